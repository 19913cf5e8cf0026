/*
 * Measures spans of use between begin and end calls, keeps them in a record list persisted to a
 * cache file, and reports each finished span as a single event. begin reopens the last record when
 * its end lies within the session timeout, and otherwise appends a new one; end closes the last
 * record and adds the uptime elapsed. Both run under mLock, while cache writes and reports run
 * later on the event thread's Handler. A process kill writes the list at once.
 */
package com.vivo.vcodeimpl.event.session.duration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Keep;
import android.text.format.DateUtils;

import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcode.interf.IKillProcess;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.StringUtil;
import com.vivo.vcodecommon.cache.CacheImpl;
import com.vivo.vcodecommon.cache.CacheUtil;
import com.vivo.vcodecommon.cache.ICache;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.module.CommonEventUtil;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.TrackerImpl;
import com.vivo.vcodeimpl.event.EventThreadManager;
import com.vivo.vcodeimpl.event.exception.JavaExceptionHandler;
import com.vivo.vcodeimpl.event.session.SessionTime;
import com.vivo.vcodeimpl.event.session.SessionTimeoutChecker;
import com.vivo.vcodeimpl.killprocess.KillProcessManager;

import java.util.HashMap;

@Keep
public final class DurationEvent implements IKillProcess {
    private static final String TAG = RuleUtil.genTag(DurationEvent.class);

    private static final String FILE_NAME = "dur"; //会话记录文件
    private static final String CURRENT_VERSION = "1";
    private static final String KEY_VERSION = "v";

    private static final int DELAY_REPORT_INIT = 30 * 1000; // 启动后第一次的处理
    /**
     * While an UPDATE_CACHE message is pending, further requests are dropped, so several ends
     * within 3 000 ms cause only one write.
     */
    private static final int DELAY_UPDATE_CACHE = 3 * 1000; // 存储间隔
    private final ICache<DurationRecordList> mCache;
    /**
     * Holds records in begin order, with the last one being the current or latest span; after
     * construction it is touched only under mLock.
     */
    private DurationRecordList mInfos;
    private final MessageHandler mHandler;

    private final Object mLock = new Object();

    /**
     * Falls back to an empty list when the cache yields nothing, so mInfos is never null
     * afterwards.
     */
    private DurationEvent() {
        Context context = TrackerConfigImpl.getInstance().getContext();
        mCache = new CacheImpl<>(DurationRecordList.class, CacheUtil.getFile(context, FILE_NAME));
        mInfos = mCache.read();
        if (mInfos == null) {
            mInfos = new DurationRecordList();
        }
        mHandler = new MessageHandler(EventThreadManager.getInstance().getLooper());
    }

    private static class InstanceHolder {
        private static final DurationEvent INSTANCE = new DurationEvent();
    }

    public static DurationEvent getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void init() {
        // The first report, 30 s out, sends records loaded from the cache even if end is never
        // called in this process.
        reportDelayed(DELAY_REPORT_INIT);
        KillProcessManager.getInstance().register(this);
        LogUtil.d(TAG, "DurationEvent init");
    }

    private void removeReport() {
        if (mHandler.hasMessages(MessageHandler.REPORT)) {
            mHandler.removeMessages(MessageHandler.REPORT);
        }
    }

    private void reportDelayed(long delayMillis) {
        if (!TrackerConfigImpl.getInstance().isTrackerEnabled()) {
            return;
        }
        // A pending REPORT is kept rather than replaced, so its earlier time wins; removeReport
        // must run first to push it back.
        if (!mHandler.hasMessages(MessageHandler.REPORT)) {
            mHandler.sendEmptyMessageDelayed(MessageHandler.REPORT, delayMillis);
        }
    }

    /**
     * 记录一次统计的开始
     *
     * @param curTimeMillis 统计开始时的当前系统时间(毫秒)
     * @param upTimeMillis  统计开始时刻距离开机的时间(毫秒)
     */
    public void begin(long curTimeMillis, long upTimeMillis) {
        LogUtil.d(TAG, StringUtil.concat("DurationEvent begin:", curTimeMillis, ", upTime:", upTimeMillis));
        synchronized (mLock) {
            // A zero in either argument drops the call, so begin never stores the zero times that
            // end rejects.
            if (curTimeMillis == 0 || upTimeMillis == 0) {
                LogUtil.e(TAG, "DurationEvent begin invalid params");
                return;
            }
            int size = mInfos.getDurations().size();
            if (size > 0) {
                // 会话没过期就只修改会话Begin时间,过期就新建一个
                DurationRecord lastRecord = mInfos.getDurations().get(size - 1);
                // Compares against the last record's end wall-clock time. With a 30 000 ms
                // timeout, an end at 1 000 000 and a begin at 1 020 000 differ by 20 000, so the
                // record is reopened. A record that never ended has end time 0 and counts as
                // expired for any real wall-clock time.
                if (!SessionTimeoutChecker.isSessionExpired(curTimeMillis, lastRecord.getEndSession().getCurrentTime())) {
                    // Only the begin uptime moves, so the first start stays as the reported begin
                    // time and the next end adds to the same duration. The report queued by end is
                    // then cancelled, so the reopened record is not sent mid-session.
                    lastRecord.getBeginSession().setUpTime(upTimeMillis);
                    //修改会话开始时间则取消上报
                    removeReport();
                    return;
                }
            }
            // 会话已过期或之前没有旧数据，则新增
            DurationRecord newRecord = new DurationRecord();
            SessionTime beginSession = newRecord.getBeginSession();
            beginSession.setCurrentTime(curTimeMillis);
            beginSession.setUpTime(upTimeMillis);
            mInfos.getDurations().add(newRecord);
        }
    }

    /**
     * 记录一次统计的结束
     *
     * @param curTimeMillis 统计结束时的当前系统时间(毫秒)
     * @param upTimeMillis  统计结束时刻距离开机的时间(毫秒)
     */
    synchronized public void end(long curTimeMillis, long upTimeMillis) {
        LogUtil.d(TAG, StringUtil.concat("DurationEvent end:", curTimeMillis, ", upTime:", upTimeMillis));
        synchronized (mLock) {
            if (mInfos.getDurations().size() < 1) {
                LogUtil.e(TAG, "DurationEvent: no begin, ignore the end");
                return;
            }
            DurationRecord record = mInfos.getDurations().get(mInfos.getDurations().size() - 1);
            SessionTime beginSession = record.getBeginSession();
            if (beginSession.getCurrentTime() == 0 || beginSession.getUpTime() == 0) {
                mInfos.getDurations().remove(record);
                LogUtil.e(TAG, "DurationEvent: invalid begin, ignore the end");
                return;
            }
            // Time since boot must have advanced, which it does not after a reboot. In that case
            // the whole record is removed, including any duration summed before it was reopened.
            if (upTimeMillis <= beginSession.getUpTime()) {
                mInfos.getDurations().remove(record);
                LogUtil.e(TAG, "DurationEvent: upTime end < begin");
                return;
            }
            SessionTime endSession = record.getEndSession();
            endSession.setCurrentTime(curTimeMillis);
            endSession.setUpTime(upTimeMillis);
            // Uptime, not wall-clock time, gives the duration, so clock changes do not affect it.
            // Example: a begin upTime of 5 000 and an end upTime of 65 000 add 60 000 ms.
            record.addDuration(upTimeMillis - beginSession.getUpTime());
            updateCache();
            // Waiting the timeout plus one second lets a begin within the timeout cancel the
            // report and reopen the record; a 30 000 ms timeout gives a 31 000 ms delay.
            reportDelayed(TrackerConfigImpl.getInstance().getSessionTimeoutMillis() + DateUtils.SECOND_IN_MILLIS);
        }
    }

    /**
     * 存储缓存
     */
    private void updateCache() {
        if (!mHandler.hasMessages(MessageHandler.UPDATE_CACHE)) {
            mHandler.sendEmptyMessageDelayed(MessageHandler.UPDATE_CACHE, DELAY_UPDATE_CACHE);
        }
    }

    /**
     * 数据有效,上报
     */
    private void tryReportLocked() {
        LogUtil.d(TAG, "tryReportLocked start");
        DurationRecord unfinished = null;
        // 若末尾是未完成会话，那么不上报，留给下次补上报
        int size = mInfos.getDurations().size();
        if (size < 1) {
            LogUtil.i(TAG, "DurationEvent tryReportLocked empty");
            return;
        }
        DurationRecord last = mInfos.getDurations().get(size - 1);
        // An end time of 0 marks the last record as still open: it is copied aside, skipped by the
        // loop and put back after the list is cleared.
        if (last.getEndSession().getCurrentTime() == 0) {
            unfinished = last.copy();
            size--;
        }
        if (size < 1) {
            LogUtil.i(TAG, "DurationEvent tryReportLocked session empty");
            return;
        }
        String moduleId = TrackerConfigImpl.getInstance().getModuleId();
        String durationId = CommonEventUtil.getDurationEventId(moduleId);
        HashMap<String, String> extInfo = new HashMap<>(1);
        extInfo.put(KEY_VERSION, CURRENT_VERSION);
        SingleEvent event;
        for (int i = 0; i < size; i++) {
            DurationRecord record = mInfos.getDurations().get(i);
            long beginTime = record.getBeginSession().getCurrentTime();
            long duration = record.getDuration();
            LogUtil.d(TAG, "tryReportLocked process onSingleEvent");
            event = new SingleEvent(moduleId, durationId, beginTime, duration, extInfo);
            TrackerImpl.getInstance().onSingleEvent(event);
        }
        // After this, only the open record, if any, remains, and updateCache brings the file in
        // line with the list.
        mInfos.getDurations().clear();
        if (unfinished != null) {
            mInfos.getDurations().add(unfinished);
        }
        updateCache();
        LogUtil.d(TAG, "tryReportLocked end");
    }

    @Override
    public void onKillProcess() {
        // A pending write is dropped because flush writes right away; a queued REPORT stays in
        // place.
        mHandler.removeMessages(MessageHandler.UPDATE_CACHE);
        flush();
    }

    /**
     * Writes under mLock so the list cannot change mid-write. A Throwable goes to the exception
     * handler instead of reaching the kill path or the event thread.
     */
    private void flush() {
        synchronized (mLock) {
            try {
                mCache.write(mInfos);
            } catch (Throwable e) {
                JavaExceptionHandler.getInstance().handle(Thread.currentThread(), e, false);
            }
        }
    }

    private class MessageHandler extends Handler {
        static final int REPORT = 0;
        static final int UPDATE_CACHE = 1;

        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REPORT: {
                    synchronized (mLock) {
                        try {
                            tryReportLocked();
                        } catch (Throwable throwable) {
                            JavaExceptionHandler.getInstance().handle(Thread.currentThread(), throwable, false);
                        }
                    }
                }
                break;
                case UPDATE_CACHE:
                    flush();
                    break;
                default:
                    LogUtil.w(TAG, "can't reach forever");
                    break;
            }
        }
    }
}
