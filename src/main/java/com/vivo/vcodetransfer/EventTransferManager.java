/*
 * Client-side entry point that validates event reports and forwards them over Binder to the
 * service registered under IEventTransfer.VCODE_SERVICE. Each report method checks the IDs and
 * payload first, throwing IllegalArgumentException before any service lookup. It then resolves the
 * service on every call through findService and hands the arguments to the IEventTransfer from
 * EventTransferNative.asInterface. If the service is absent, the report is dropped after a
 * warning. A RemoteException from the call is logged rather than rethrown, so callers only ever
 * see argument errors.
 */
package com.vivo.vcodetransfer;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import vcode.log.VLog;

import java.util.Map;

/**
 * 客户端接口管理类
 */
public class EventTransferManager {
    private static final String TAG = "VCode/EventTransfer";

    /**
     * The holder class defers creating the instance until getInstance first touches it, and JVM
     * class initialization makes that creation thread-safe without locking.
     */
    private static class SingletonHolder {
        private static final EventTransferManager INSTANCE = new EventTransferManager();
    }

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private EventTransferManager() {
    }

    public static EventTransferManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 获取VCode服务的远端接口
     *
     * @return 远端Binder接口实例，服务不存在时为null
     */
    private IEventTransfer findService() {
        // 获取Binder
        IBinder binder = ServiceManager.checkService(IEventTransfer.VCODE_SERVICE);
        // checkService does not wait for registration, so an unregistered service shows up here as
        // null instead of blocking the caller.
        if (binder != null) {
            // In the service's own process this returns the local object; elsewhere it wraps the
            // binder in EventTransferProxy.
            return EventTransferNative.asInterface(binder);
        }

        VLog.w(TAG, "vcodenot found, maybe crash or upgrading");
        return null;
    }

    /**
     * 单事件接口：有起止时间
     *
     * @param moduleId  module ID，非空
     * @param eventId   event ID，非空
     * @param startTime 单事件的开始时间
     * @param endTime   单事件的结束时间
     * @param map       参数，非空
     * @throws IllegalArgumentException ID或参数不合法
     */
    public void reportSingleEvent(String moduleId, String eventId, long startTime, long endTime,
                                  Map map) throws IllegalArgumentException {
        checkIds(moduleId, eventId);
        checkMap(map);
        // The lookup is repeated for each report, so a restarted service is reached on the next
        // call without any reconnect logic.
        IEventTransfer transfer = findService();
        if (transfer != null) {
            try {
                transfer.singleEvent(moduleId, eventId, startTime, endTime, map);
            } catch (RemoteException e) {
                VLog.e(TAG, "", e);
            }
        }
    }

    /**
     * 结对事件接口：有起始参数和结束参数
     *
     * @param moduleId    module ID，非空
     * @param eventId     event ID，非空
     * @param mapBegin    起始事件参数
     * @param mapFinished 结束事件参数，非空
     * @throws IllegalArgumentException ID或参数不合法
     */
    public void reportTraceEvent(String moduleId, String eventId, Map mapBegin,
                                 Map mapFinished) throws IllegalArgumentException {
        checkIds(moduleId, eventId);
        // Only the finish map must be non-empty; mapBegin may be null or empty and is passed on
        // unchanged.
        checkMap(mapFinished);
        IEventTransfer transfer = findService();
        if (transfer != null) {
            try {
                transfer.traceEvent(moduleId, eventId, mapBegin, mapFinished);
            } catch (RemoteException e) {
                VLog.e(TAG, "", e);
            }
        }
    }

    /**
     * 带有二进制数据的单事件接口，超过128K时使用共享内存传输
     *
     * @param moduleId module ID，非空
     * @param eventId  event ID，非空
     * @param json     事件参数，非空
     * @param data     事件数据
     * @param len      数据长度，不超过512K
     * @throws IllegalArgumentException ID或参数不合法
     */
    public void reportDataEvent(String moduleId, String eventId, String json,
                                byte[] data, int len) throws IllegalArgumentException {
        checkIds(moduleId, eventId);
        // len must lie in 1..524288 bytes (512 KiB) and equal data.length; for example, a
        // 600000-byte array throws, and so does len 10 with an 11-byte array.
        if (json == null || len <= 0 || len > 1024 * 512
                || data == null || data.length != len) {
            throw new IllegalArgumentException("illegal parameters");
        }
        IEventTransfer transfer = findService();
        if (transfer != null) {
            try {
                // Payloads up to 131072 bytes (128 KiB) travel inline in the parcel. Larger ones,
                // up to the 512 KiB cap, go through dataEventAShMem, which wraps the bytes in an
                // ASharedMemoryCompat.
                if (len <= 1024 * 128) {
                    transfer.dataEvent(moduleId, eventId, json, data, len);
                } else {
                    transfer.dataEventAShMem(moduleId, eventId, json, data, len);
                }
            } catch (RemoteException e) {
                VLog.e(TAG, "", e);
            }
        }
    }

    /**
     * 校验参数合法性
     *
     * @param map 参数
     * @throws IllegalArgumentException 参数不合法
     */
    private void checkMap(Map map) throws IllegalArgumentException {
        if (map == null) {
            throw new IllegalArgumentException("map is null");
        }
        // Rejects an empty map, so every accepted map holds at least one entry.
        if (map.size() < 1) {
            throw new IllegalArgumentException("map length illegal");
        }
    }

    /**
     * 校验ID合法性
     *
     * @param module 模块
     * @param event  事件
     * @throws IllegalArgumentException ID不合法
     */
    private void checkIds(String module, String event) throws IllegalArgumentException {
        if (module == null) {
            throw new IllegalArgumentException("moduleId is null");
        }
        if (event == null) {
            throw new IllegalArgumentException("eventId is null");
        }
        int moduleLength = module.length();
        // moduleId must be 2 to 10 characters and eventId 2 to 64; for example, "m" or an
        // 11-character module ID throws.
        if (moduleLength > 10 || moduleLength < 2) {
            throw new IllegalArgumentException("moduleId length illegal");
        }
        int eventLength = event.length();
        if (eventLength > 64 || eventLength < 2) {
            throw new IllegalArgumentException("eventId length illegal");
        }
    }
}
