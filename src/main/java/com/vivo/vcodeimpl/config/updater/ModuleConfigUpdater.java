package com.vivo.vcodeimpl.config.updater;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.config.ConfigCenter;
import com.vivo.vcodeimpl.dispatch.ModuleIdManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Refreshes the config of every known module (the other modules and the built-in ones) from the
 * server, as the AIEngine app does at start.
 */
public final class ModuleConfigUpdater {
    private static final String TAG = RuleUtil.genTag(ModuleConfigUpdater.class);

    private static class InstanceHolder {
        private static final ModuleConfigUpdater INSTANCE = new ModuleConfigUpdater();
    }

    public static ModuleConfigUpdater getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private ModuleConfigUpdater() {
    }

    public void update() {
        // A copy, so adding the built-in ids leaves ModuleIdManager's list as it is.
        List<String> moduleIds = new ArrayList<>(ModuleIdManager.getOtherModuleIds());
        moduleIds.addAll(ModuleIdManager.getBuiltInModuleIds());
        LogUtil.d(TAG, "update configs of " + moduleIds);
        for (String moduleId : moduleIds) {
            // Each module passes ConfigCenter's one-hour guard on its own, so calling update often
            // sends at most one request per module per hour. A null ModuleInfo is skipped there.
            ConfigCenter.getInstance().syncConfigFromServer(ModuleIdManager.getModuleInfo(moduleId));
        }
    }
}
