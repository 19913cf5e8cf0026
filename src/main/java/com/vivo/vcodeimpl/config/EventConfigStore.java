/*
 * Saves and loads each module's config as one JSON string in private SharedPreferences, keyed by
 * module id. ConfigCenter saves a config after a good server answer and loads one when a module is
 * first set up. Text that cannot be parsed counts as nothing stored, so the caller falls back to
 * the defaults.
 */
package com.vivo.vcodeimpl.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.config.ModuleConfig.EventConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored module configs: the JSON of ConfigUtils.moduleConfigToJson, one text per module id,
 * in the SharedPreferences file "vcode_module_config".
 */
public final class EventConfigStore {
    private static final String TAG = RuleUtil.genTag(EventConfigStore.class);
    private static final String PREFS_NAME = "vcode_module_config";

    private EventConfigStore() {
    }

    /**
     * Uses the context held by TrackerConfigImpl, so that context must be set before any load or
     * save.
     */
    private static SharedPreferences getPrefs() {
        return TrackerConfigImpl.getInstance().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The module's stored config JSON, or null when none is stored.
     */
    static JSONObject load(String moduleId) {
        // The null default tells "never saved" apart from any stored text.
        String text = getPrefs().getString(moduleId, null);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            LogUtil.e(TAG, "stored config of " + moduleId + " unreadable", e);
            return null;
        }
    }

    static void save(ModuleConfig config) {
        // apply() updates the prefs in memory at once and writes to disk in the background.
        // Because the key is the config's own module id, a later save replaces the earlier one.
        getPrefs().edit().putString(config.getModuleId(), ConfigUtils.moduleConfigToJson(config).toString()).apply();
    }

    /**
     * The events of the module's stored config, or null when none is stored.
     */
    public static List<EventConfig> getEventConfigs(String moduleId) {
        JSONObject json = load(moduleId);
        if (json == null) {
            return null;
        }
        // An empty list, not null, when the stored JSON has no "events" array, so callers can tell
        // "stored with no events" from "nothing stored".
        List<EventConfig> eventConfigs = new ArrayList<>();
        JSONArray events = json.optJSONArray("events");
        if (events != null) {
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                // Entries that are not objects, or that jsonToEventConfig turns down, are skipped.
                // true reads the names the same way ConfigCenter reads stored and server JSON.
                EventConfig eventConfig = event == null ? null : ConfigUtils.jsonToEventConfig(event, true);
                if (eventConfig != null) {
                    eventConfigs.add(eventConfig);
                }
            }
        }
        return eventConfigs;
    }
}
