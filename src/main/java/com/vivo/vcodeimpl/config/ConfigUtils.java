/*
 * Converts module and event configuration between in-memory objects and JSON, and answers gating
 * questions for reporting and config requests. The gate methods read the singleton ConfigCenter
 * and TrackerConfigImpl, so they reflect whatever config is currently stored there. Serialization
 * runs moduleConfigToJson into moduleToJson and eventToJson, and eventToJson into paramToJson;
 * parsing mirrors this through jsonToModuleConfig, jsonToModule, jsonToEventConfig and
 * jsonToParam. Parameter names are encrypted on the way out and, when parsing with isCloud set,
 * decrypted on the way in, with a "::" marker for names whose encryption failed. The size and
 * queue getters fall back to fixed defaults when a module has no stored config.
 */
package com.vivo.vcodeimpl.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.config.ModuleConfig.EventConfig;
import com.vivo.vcodeimpl.config.ModuleConfig.Module;
import com.vivo.vcodeimpl.config.ModuleConfig.Param;
import com.vivo.vcodeimpl.event.alert.FuseManager;
import com.vivo.vcodeimpl.security.SecUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUtils {
    private static final String TAG = RuleUtil.genTag("ConfigUtils");

    /**
     * Looks the module up in ConfigCenter and delegates; if ConfigCenter returns null for the id,
     * the answer is false.
     */
    public static boolean canReport(String moduleId) {
        return canReport(ConfigCenter.getInstance().getModuleConfig(moduleId));
    }

    /**
     * Logs only on the disabled path, so callers can use it as a cheap gate on every report
     * attempt.
     */
    public static boolean checkTrackerEnabled() {
        if (!TrackerConfigImpl.getInstance().isTrackerEnabled()) {
            LogUtil.i(TAG, "tracker not enabled");
            return false;
        }
        return true;
    }

    /**
     * Checks run in a fixed order and stop at the first failure: missing config, tracker disabled,
     * module fused, module forbidden or without an event list, then network unavailable. The
     * result is true only when every check passes.
     */
    public static boolean canReport(ModuleConfig moduleConfig) {
        if (moduleConfig == null) {
            return false;
        }

        if (!checkTrackerEnabled()) {
            return false;
        }

        String moduleId = moduleConfig.getModuleId();
        if (FuseManager.getInstance().isFusing(moduleId)) {
            LogUtil.w(TAG, moduleId + " is fusing! not report!");
            return false;
        }

        // A null event list is treated the same as an explicit forbid.
        if (moduleConfig.isForbid() || moduleConfig.getEventConfigs() == null) {
            LogUtil.i(TAG, moduleId + " report data is forbid");
            return false;
        }

        Context context = TrackerConfigImpl.getInstance().getContext();
        if (!NetworkUtils.isAvailable(context)) {
            LogUtil.i(TAG, "network unavailable!");
            return false;
        }

        return true;
    }

    /**
     * Returns the event's security value, or "1" when ConfigCenter has no config for this module
     * and event pair.
     */
    public static String getEventFlag(String moduleId, String eventId) {
        ModuleConfig.EventConfig eventConfig = ConfigCenter.getInstance().getEventConfig(moduleId, eventId);
        String result = "1";
        if (eventConfig != null) {
            result = eventConfig.getSecurity();
        }
        return result;
    }

    /**
     * False when the event is unknown or no network is up. Otherwise the network type matters only
     * for net type code 1, where anything but Wi-Fi is refused: code 1 on mobile data returns
     * false, while code 0 on mobile data returns true.
     */
    public static boolean isEventNetworkAllowed(Context context, String moduleId, String eventId) {
        ModuleConfig.EventConfig eventConfig = ConfigCenter.getInstance().getEventConfig(moduleId, eventId);
        if (eventConfig == null) {
            return false;
        }

        if (!NetworkUtils.isAvailable(context)) {
            return false;
        }

        //只允许wifi
        if (eventConfig.getNetTypeCode() == 1) {
            if (NetworkUtils.getNetWorkType(context) != ConnectivityManager.TYPE_WIFI) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the module JSON field by field; a JSONException stops further puts, but the partly
     * filled object is still returned, so callers never get null. "events" is always written, as
     * an empty array when there are no event configs.
     */
    public static JSONObject moduleConfigToJson(ModuleConfig config) {
        JSONObject json = new JSONObject();
        try {
            json.put("mid", config.getModuleId());
            json.put("mvs", config.getModuleVersion());
            json.put("forbid", config.isForbid());
            json.put("ptime", config.getPtime());
            json.put("ctime", config.getCtime());
            json.put("module", moduleToJson(config.getModule()));
            JSONArray jsonArray = new JSONArray();
            List<EventConfig> eventConfigs = config.getEventConfigs();
            if (eventConfigs != null && eventConfigs.size() != 0) {
                for (EventConfig ec : eventConfigs) {
                    jsonArray.put(eventToJson(ec));
                }
            }
            json.put("events", jsonArray);
        } catch (JSONException e) {
            LogUtil.e(TAG, "config2Json put json error ", e);
        }
        return json;
    }

    /**
     * Keys match those read by jsonToModule. When args is null, putting null removes the "args"
     * key from the Android JSONObject, so parsing later leaves args unset rather than empty.
     */
    public static JSONObject moduleToJson(Module module) {
        JSONObject json = new JSONObject();
        try {
            json.put("singleDelayUrl", module.getSingleDelayUrl());
            json.put("singleRealUrl", module.getSingleRealUrl());
            json.put("pathDelayUrl", module.getPathDelayUrl());
            json.put("pathRealUrl", module.getPathRealUrl());
            json.put("postDelay", module.getPostDelay());
            json.put("pcq", module.getPcq());
            json.put("lcq", module.getLcq());
            json.put("wifiMax", module.getWifiMax());
            json.put("mobileMax", module.getMobileMax());
            json.put("uploadImei", module.getUploadImei());
            json.put("period", module.getPeriod());

            json.put("frq", module.getFrq());
            json.put("retry", module.getRetry());
            json.put("wifiMaxF", module.getWifiMaxF());
            json.put("mobileMaxF", module.getMobileMaxF());
            json.put("packageName", module.getPackageName());
            json.put("sign", module.getSign());
            JSONArray args = null;
            List<String> list = module.getArgs();
            if (list != null) {
                args = new JSONArray();
                for (String s : list) {
                    args.put(s);
                }
            }
            json.put("args", args);

        } catch (JSONException e) {
            LogUtil.e(TAG, "config2Json put json error ", e);
        }
        return json;
    }

    /**
     * Names are encrypted with SecUtils; if encryption returns null, the plain name is written
     * with a trailing "::" so jsonToParam can tell it apart from ciphertext. An empty name or ds
     * is omitted entirely.
     */
    private static JSONObject paramToJson(Param param) {
        JSONObject json = new JSONObject();
        try {
            String name = param.getName();
            if (!TextUtils.isEmpty(name)) {
                String cipherName = SecUtils.encryptData(name);
                if (cipherName != null) {
                    json.put("name", cipherName);
                } else {
                    json.put("name", name + "::");
                }
            }
            String ds = param.getDs();
            if (!TextUtils.isEmpty(ds)) {
                json.put("ds", ds);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "eventParam2Json error ", e);
        }
        return json;
    }

    /**
     * Both "params" and "mobileStatusList" are always present, as empty arrays when the lists are
     * null or empty. On the reverse parse, mobileStatusList therefore becomes an empty list rather
     * than staying unset.
     */
    public static JSONObject eventToJson(EventConfig config) {
        JSONObject json = new JSONObject();
        try {
            json.put("eventId", config.getEventId());
            json.put("postType", config.getPostType());
            json.put("jump", config.getJump());
            json.put("ground", config.getGround());
            json.put("security", config.getSecurity());
            json.put("synSwitch", config.getSynSwitch());
            json.put("postSwitch", config.getPostSwitch());
            json.put("netType", config.getNetType());
            json.put("desensitize", config.getDesensitize());
            json.put("type", config.getType());
            JSONArray paramArray = new JSONArray();
            List<Param> eventParams = config.getParams();
            if (eventParams != null && eventParams.size() != 0) {
                for (Param param : eventParams) {
                    paramArray.put(paramToJson(param));
                }
            }
            json.put("params", paramArray);
            JSONArray mobileStatusArray = new JSONArray();
            List<String> mobileStatusList = config.getMobileStatusList();
            if (mobileStatusList != null) {
                for (String s : mobileStatusList) {
                    mobileStatusArray.put(s);
                }
            }
            json.put("mobileStatusList", mobileStatusArray);
        } catch (JSONException e) {
            LogUtil.e(TAG, "config2Json put json error ", e);
        }
        return json;
    }

    /**
     * Returns null for null JSON or a missing or empty "mid". Other fields are set only when
     * present, so ModuleConfig defaults survive. isCloud is passed down to parameter parsing to
     * decide whether names need decrypting.
     */
    public static ModuleConfig jsonToModuleConfig(JSONObject json, boolean isCloud) {
        if (json == null) {
            return null;
        }
        String moduleId = json.optString("mid");
        if (TextUtils.isEmpty(moduleId)) {
            return null;
        }
        ModuleConfig config = new ModuleConfig(moduleId);
        long ptime = json.optLong("ptime", -1);
        if (ptime != -1) {
            config.setPtime(ptime);
        }
        long ctime = json.optLong("ctime", -1);
        if (ctime != -1) {
            config.setCtime(ctime);
        }

        String mvs = json.optString("mvs");
        if (!TextUtils.isEmpty(mvs)) {
            config.setModuleVersion(mvs);
        }
        JSONObject moduleJson = json.optJSONObject("module");
        if (moduleJson != null) {
            config.setModule(jsonToModule(moduleJson));
        }

        // Records the ids parsed from this JSON so the merge below can skip stored configs that
        // were just replaced.
        List<String> eventIds = new ArrayList<>();
        JSONArray events = json.optJSONArray("events");
        List<EventConfig> eventConfigs = new ArrayList<>();
        if (events != null && events.length() != 0) {
            // Non-object entries and events without an id are skipped silently.
            for (int i = 0; i < events.length(); i++) {

                JSONObject ec = events.optJSONObject(i);
                if (ec != null) {
                    EventConfig eventConfig = jsonToEventConfig(ec, isCloud);
                    if (eventConfig == null) {
                        continue;
                    }
                    eventIds.add(eventConfig.getEventId());
                    eventConfigs.add(eventConfig);
                }
            }
            // 将已经存在但是没有下发的事件一并合并到配置
            List<EventConfig> existEventConfigs = EventConfigStore.getEventConfigs(config.getModuleId());
            if (existEventConfigs != null) {
                for (EventConfig eventConfig : existEventConfigs) {
                    if (!eventIds.contains(eventConfig.getEventId())) {
                        eventConfigs.add(eventConfig);
                    }
                }
            }
        }
        // Forbid is recomputed from the final list rather than read from the JSON "forbid" key. An
        // empty list forbids the module, and any event enables it.
        config.setEventConfigs(eventConfigs);
        if (eventConfigs.size() == 0) {
            config.setForbid(true);
        } else {
            config.setForbid(false);
        }

        return config;
    }

    /**
     * Each field keeps the Module default when its key is missing, empty or equal to the -1
     * sentinel, so a real value of -1 cannot be configured. optInt and optLong also coerce numeric
     * strings.
     */
    public static Module jsonToModule(JSONObject moduleJson) {
        Module module = new Module();
        String singleDelayUrl = moduleJson.optString("singleDelayUrl");
        if (!TextUtils.isEmpty(singleDelayUrl)) {
            module.setSingleDelayUrl(singleDelayUrl);
        }
        String singleRealUrl = moduleJson.optString("singleRealUrl");
        if (!TextUtils.isEmpty(singleRealUrl)) {
            module.setSingleRealUrl(singleRealUrl);
        }
        String pathDelayUrl = moduleJson.optString("pathDelayUrl");
        if (!TextUtils.isEmpty(pathDelayUrl)) {
            module.setPathDelayUrl(pathDelayUrl);
        }
        String pathRealUrl = moduleJson.optString("pathRealUrl");
        if (!TextUtils.isEmpty(pathRealUrl)) {
            module.setPathRealUrl(pathRealUrl);
        }
        int postDelay = moduleJson.optInt("postDelay", -1);
        if (postDelay != -1) {
            module.setPostDelay(postDelay);
        }
        int pcq = moduleJson.optInt("pcq", -1);
        if (pcq != -1) {
            module.setPcq(pcq);
        }
        int lcq = moduleJson.optInt("lcq", -1);
        if (lcq != -1) {
            module.setLcq(lcq);
        }
        long wifiMax = moduleJson.optLong("wifiMax", -1);
        if (wifiMax != -1) {
            module.setWifiMax(wifiMax);
        }
        long mobileMax = moduleJson.optLong("mobileMax", -1);
        if (mobileMax != -1) {
            module.setMobileMax(mobileMax);
        }
        String uploadImei = moduleJson.optString("uploadImei");
        if (!TextUtils.isEmpty(uploadImei)) {
            module.setUploadImei(uploadImei);
        }

        int frq = moduleJson.optInt("frq", -1);
        if (frq != -1) {
            module.setFrq(frq);
        }
        int retry = moduleJson.optInt("retry", -1);
        if (retry != -1) {
            module.setRetry(retry);
        }
        // wifiMaxF and mobileMaxF are read as int and widened to long, unlike wifiMax and
        // mobileMax, which are read with optLong.
        int wifiMaxF = moduleJson.optInt("wifiMaxF", -1);
        if (wifiMaxF != -1) {
            module.setWifiMaxF((long) wifiMaxF);
        }
        int mobileMaxF = moduleJson.optInt("mobileMaxF", -1);
        if (mobileMaxF != -1) {
            module.setMobileMaxF((long) mobileMaxF);
        }
        // Only a period from 1 to 720 inclusive is accepted; 0, -1 or 721 leave the default in
        // place.
        int period = moduleJson.optInt("period", -1);
        if (0 < period && period <= 720L) {
            module.setPeriod(period);
        }
        String packageName = moduleJson.optString("packageName");
        if (!TextUtils.isEmpty(packageName)) {
            module.setPackageName(packageName);
        }
        String sign = moduleJson.optString("sign");
        if (!TextUtils.isEmpty(sign)) {
            module.setSign(sign);
        }

        // Each element is read with optString, so non-string entries are stored as their string
        // form.
        JSONArray args = moduleJson.optJSONArray("args");
        if (args != null) {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < args.length(); i++) {
                list.add(args.optString(i));
            }
            module.setArgs(list);
        }

        return module;
    }

    /**
     * Returns null when "eventId" is missing or empty, and jsonToModuleConfig then skips the
     * event. The other string fields keep their defaults when absent or empty.
     */
    public static EventConfig jsonToEventConfig(JSONObject event, boolean isCloud) {
        String id = event.optString("eventId");
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        EventConfig eventConfig = new EventConfig(id);
        String postType = event.optString("postType");
        if (!TextUtils.isEmpty(postType)) {
            eventConfig.setPostType(postType);
        }
        String jump = event.optString("jump");
        if (!TextUtils.isEmpty(jump)) {
            eventConfig.setJump(jump);
        }
        String ground = event.optString("ground");
        if (!TextUtils.isEmpty(ground)) {
            eventConfig.setGround(ground);
        }
        String security = event.optString("security");
        if (!TextUtils.isEmpty(security)) {
            eventConfig.setSecurity(security);
        }
        String synSwitch = event.optString("synSwitch");
        if (!TextUtils.isEmpty(synSwitch)) {
            eventConfig.setSynSwitch(synSwitch);
        }
        String postSwitch = event.optString("postSwitch");
        if (!TextUtils.isEmpty(postSwitch)) {
            eventConfig.setPostSwitch(postSwitch);
        }
        String netType = event.optString("netType");
        if (!TextUtils.isEmpty(netType)) {
            eventConfig.setNetType(netType);
        }
        // Unlike the other string fields, desensitize is set even when empty, so a missing key
        // overwrites any default with an empty string.
        String desensitize = event.optString("desensitize");
        eventConfig.setDesensitize(desensitize);

        String type = event.optString("type");
        if (!TextUtils.isEmpty(type)) {
            eventConfig.setType(type);
        }

        // A missing or empty params array leaves params unset; non-object elements are dropped.
        JSONArray params = event.optJSONArray("params");
        if (params != null && params.length() != 0) {
            List<Param> list = new ArrayList<>();
            for (int i = 0; i < params.length(); i++) {
                JSONObject paramJson = params.optJSONObject(i);
                if (paramJson != null) {
                    // The event config is passed in so that a failed name decryption can mark the
                    // whole event invalid.
                    list.add(jsonToParam(paramJson, isCloud, eventConfig));
                }
            }
            eventConfig.setParams(list);
        }

        JSONArray mobileStatusList = event.optJSONArray("mobileStatusList");
        if (mobileStatusList != null) {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < mobileStatusList.length(); i++) {
                list.add(mobileStatusList.optString(i));
            }
            eventConfig.setMobileStatusList(list);
        }

        return eventConfig;
    }

    /**
     * Builds a Param from one JSON entry. Without isCloud the name is taken exactly as stored,
     * while ds is copied whenever it is non-empty.
     */
    private static Param jsonToParam(JSONObject paramJson, boolean isCloud, EventConfig eventConfig) {
        Param param = new Param();
        String name = paramJson.optString("name");
        if (!TextUtils.isEmpty(name)) {
            // A name carrying "::" has every "::" occurrence removed and is kept as plain text.
            // Any other name is decrypted, and a null result marks the event invalid and leaves
            // the param without a name.
            if (isCloud) {
                // "::" marks a name stored as plain text because encryption failed
                if (name.contains("::")) {
                    name = name.replace("::", "");
                } else {
                    name = SecUtils.decryptData(name);
                    if (name == null) {
                        eventConfig.setValid(false);
                    }
                }
            }
            // Guards against the null from a failed decryption and against a decryption that
            // yields an empty string.
            if (!TextUtils.isEmpty(name)) {
                param.setName(name);
            }
        }

        String ds = paramJson.optString("ds");
        if (!TextUtils.isEmpty(ds)) {
            param.setDs(ds);
        }
        return param;
    }

    /**
     * Unlike canReport, this checks the fuse first and ignores the module's forbid flag and stored
     * config, so a forbidden or unknown module can still fetch config.
     */
    public static boolean canRequestConfig(String moduleId) {
        if (FuseManager.getInstance().isFusing(moduleId)) {
            LogUtil.d(TAG, moduleId + " is fusing, can not request config");
            return false;
        }
        if (!TrackerConfigImpl.getInstance().isTrackerEnabled()) {
            LogUtil.d(TAG, "tracker not enable, can not request config");
            return false;
        }

        Context context = TrackerConfigImpl.getInstance().getContext();
        if (!NetworkUtils.isAvailable(context)) {
            LogUtil.d(TAG, "network unavailable, can not request config");
            return false;
        }
        return true;
    }

    /**
     * True only when the size is strictly above 20480, so exactly 20480 does not count as
     * exceeded.
     */
    public static boolean isSizeExceeded(long currentSize) {
        if (currentSize > 20480L) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The module value is treated as megabytes and multiplied by 1048576 to get bytes; with no
     * stored config, the default 400 gives 419430400 bytes.
     */
    public static long getWifiMaxBytes(String moduleId) {
        ModuleConfig moduleConfig = ConfigCenter.getInstance().getModuleConfig(moduleId);
        long wifiMaxSize = 400L;
        if (moduleConfig != null) {
            wifiMaxSize = moduleConfig.getModule().getWifiMax();
        }
        return wifiMaxSize * 1048576L;
    }

    /**
     * Uses the same megabyte-to-byte conversion as the Wi-Fi limit; the default 20 gives 20971520
     * bytes.
     */
    public static long getMobileMaxBytes(String moduleId) {
        ModuleConfig moduleConfig = ConfigCenter.getInstance().getModuleConfig(moduleId);
        long mobileMaxSize = 20L;
        if (moduleConfig != null) {
            mobileMaxSize = moduleConfig.getModule().getMobileMax();
        }
        return mobileMaxSize * 1048576L;

    }

    /**
     * Uses the failure-size limit rather than the normal limit; the default 100 gives 104857600
     * bytes.
     */
    public static long getWifiMaxFailBytes(String moduleId) {
        ModuleConfig moduleConfig = ConfigCenter.getInstance().getModuleConfig(moduleId);
        long wifiMaxFailSize = 100L;
        if (moduleConfig != null) {
            wifiMaxFailSize = moduleConfig.getModule().getWifiMaxF();
        }
        return wifiMaxFailSize * 1048576L;
    }

    /**
     * Uses the mobile failure-size limit; the default 5 gives 5242880 bytes.
     */
    public static long getMobileMaxFailBytes(String moduleId) {
        ModuleConfig moduleConfig = ConfigCenter.getInstance().getModuleConfig(moduleId);
        long mobileMaxFailSize = 5L;
        if (moduleConfig != null) {
            mobileMaxFailSize = moduleConfig.getModule().getMobileMaxF();
        }
        return mobileMaxFailSize * 1048576L;
    }

    /**
     * Returns the module's post delay, or 3 when no config is stored; the value is passed through
     * without unit conversion.
     */
    public static long getPostDelay(String moduleId) {
        ModuleConfig moduleConfig = ConfigCenter.getInstance().getModuleConfig(moduleId);
        if (moduleConfig == null) {
            return 3L;
        }
        return moduleConfig.getModule().getPostDelay();
    }

    /**
     * Falls back to 100 when the module has no stored config.
     */
    public static long getPcq(String moduleId) {
        ModuleConfig moduleConfig = ConfigCenter.getInstance().getModuleConfig(moduleId);
        if (moduleConfig == null) {
            return 100L;
        }
        return moduleConfig.getModule().getPcq();
    }

    /**
     * Falls back to 3000 when the module has no stored config.
     */
    public static long getLcq(String moduleId) {
        ModuleConfig moduleConfig = ConfigCenter.getInstance().getModuleConfig(moduleId);
        if (moduleConfig == null) {
            return 3000L;
        }
        return moduleConfig.getModule().getLcq();
    }


}
