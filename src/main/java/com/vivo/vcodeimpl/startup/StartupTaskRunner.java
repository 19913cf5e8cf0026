/*
 * Keeps the latest battery level, charging state and screen state in volatile fields that one
 * receiver, registered in run, updates, and builds each event's status map from them plus a
 * network query made at call time. Until run is called, battery stays -1, charging false and
 * screen on true.
 */
package com.vivo.vcodeimpl.startup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.config.ConfigCenter;
import com.vivo.vcodeimpl.config.ModuleConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The last task of init: starts following the device status (battery and screen broadcasts), from
 * which getCommonStatus gives each event the values its config's mobileStatusList names:
 * "net" (network type, -1 none, 0 mobile, 1 Wi-Fi), "battery" (level in percent, -1 unknown),
 * "charging" and "screen" (on) as "1"/"0". Other names are skipped.
 */
public final class StartupTaskRunner {

    private static final String TAG = RuleUtil.genTag(StartupTaskRunner.class);

    /**
     * Volatile because the receiver writes these on the main thread while getCommonStatus may read
     * them on any thread; each is written whole, so a reader sees either the old or the new value.
     */
    private volatile int mBatteryLevel = -1;
    private volatile boolean mCharging;
    /**
     * Starts true so a read before run, or when there is no PowerManager, reports the screen as
     * on.
     */
    private volatile boolean mScreenOn = true;

    /**
     * One receiver for all three actions, passed to onStatusChanged for each broadcast.
     */
    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onStatusChanged(intent);
        }
    };

    private StartupTaskRunner() {
    }

    private static class InstanceHolder {
        private static final StartupTaskRunner INSTANCE = new StartupTaskRunner();
    }

    public static StartupTaskRunner getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void run() {
        // The application context keeps the registration from being tied to an activity's life.
        Context context = TrackerConfigImpl.getInstance().getContext().getApplicationContext();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // Seeds the screen state, because the screen broadcasts are not sticky and would only
            // report the next change.
            mScreenOn = powerManager.isInteractive();
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The battery broadcast is sticky: its last value comes back at once.
        Intent battery = context.registerReceiver(mStatusReceiver, filter);
        // The sticky battery intent is fed through the same handler, so level and charging are set
        // before any new broadcast arrives; it is null when none has been sent yet.
        if (battery != null) {
            onStatusChanged(battery);
        }
        LogUtil.d(TAG, "status receiver registered");
    }

    private void onStatusChanged(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Integer percent: level 45 of scale 50 gives 90, and level 1 of scale 3 gives 33. A
            // missing extra or a scale of 0 gives -1, so there is never a division by zero.
            mBatteryLevel = (level >= 0 && scale > 0) ? level * 100 / scale : -1;
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging as well; discharging, not charging and unknown all
            // give false.
            mCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            mScreenOn = true;
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            mScreenOn = false;
        }
    }

    /**
     * @return null when the event's config names no status
     */
    public Map<String, String> getCommonStatus(String moduleId, String eventId) {
        // Looked up on every call, so a changed config applies from the next event on.
        ModuleConfig.EventConfig eventConfig = ConfigCenter.getInstance().getEventConfig(moduleId, eventId);
        if (eventConfig == null) {
            return null;
        }
        List<String> names = eventConfig.getMobileStatusList();
        // Null rather than an empty map when nothing is asked for; a list of only unknown names
        // still gives an empty map.
        if (names == null || names.isEmpty()) {
            return null;
        }
        Map<String, String> status = new HashMap<>();
        // A repeated name just puts its key again, so each name appears once in the result.
        for (String name : names) {
            switch (name) {
                case "net":
                    // Unlike the other values, the network type is read live rather than taken
                    // from a broadcast.
                    status.put(name, String.valueOf(
                            NetworkUtils.getNetWorkType(TrackerConfigImpl.getInstance().getContext())));
                    break;
                case "battery":
                    status.put(name, String.valueOf(mBatteryLevel));
                    break;
                case "charging":
                    status.put(name, mCharging ? "1" : "0");
                    break;
                case "screen":
                    status.put(name, mScreenOn ? "1" : "0");
                    break;
                default:
                    break;
            }
        }
        return status;
    }
}
