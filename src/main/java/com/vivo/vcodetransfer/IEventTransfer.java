/*
 * Binder contract shared by EventTransferProxy on the client and EventTransferNative on the
 * service. It names the service lookup key, the interface token and the transaction codes. Each
 * method maps to one TRANSACTION_ constant, and both sides must agree on these values and on
 * argument order.
 */
package com.vivo.vcodetransfer;

import android.os.IInterface;
import android.os.RemoteException;
import android.support.annotation.Keep;

import com.vivo.vcodetransfer.ashmemholder.ASharedMemoryHolderCompat;

import java.util.Map;

/**
 * Binder接口
 */
@Keep
public interface IEventTransfer extends IInterface {
    // 服务名称
    String VCODE_SERVICE = "vcode";

    // 接口名称
    String DESCRIPTOR = "com.vivo.vcodetransfer.IEventTransfer";

    // 以下所有的整型常量都表示Binder服务端注册的接口方法
    // 这些方法构成Binder接口，对应客户端代理Proxy和服务端本地对象Stub
    int TRANSACTION_singleEvent = 1;
    /**
     * Codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION, and onTransact matches them
     * by value, so each must stay unique.
     */
    int TRANSACTION_traceEvent = 2;
    int TRANSACTION_dataEvent = 3;
    int TRANSACTION_simpleEvent = 4;
    int TRANSACTION_dispatchEvent = 5;
    int TRANSACTION_dataEventAShMem = 6;
    /**
     * The only code whose call waits for a reply; the proxy sends every other code one-way.
     */
    int TRANSACTION_getAshMemHolderCompat = 7;

    // 单事件接口
    void singleEvent(String module, String event, long startTime, long endTime, Map attributes)
            throws RemoteException;

    // 结对事件接口
    void traceEvent(String module, String event, Map start, Map end)
            throws RemoteException;

    // 带有二进制数据的单事件接口
    void dataEvent(String module, String event, String attributes, byte[] data, int length)
            throws RemoteException;

    // 带有附加字符串的单事件接口
    void simpleEvent(String module, String event, String attributes)
            throws RemoteException;

    // 带有附加数据的单事件接口
    void dispatchEvent(String module, String event, Map data)
            throws RemoteException;

    // 通过共享内存传输数据的单事件接口
    void dataEventAShMem(String module, String event, String attributes, byte[] data, int length)
            throws RemoteException;

    // 获取共享内存对象
    ASharedMemoryHolderCompat getASharedMemoryHolderCompat()
            throws RemoteException;
}
