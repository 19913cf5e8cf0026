/*
 * Collects device, system and build values once into a static string map and copies them into
 * outgoing DTOs and event parameter maps. init stores the two version numbers and then fills the
 * map, so it has to run before fillCommonParams or fillRequestConfig, which would otherwise read
 * null for most fields. The device id and the ufsid are resolved lazily through a memory, stored
 * record, system lookup chain, and each result is cached back into the same map. fillCommonParams
 * picks fields per module from the module config's args list, while fillRequestConfig copies a
 * fixed subset.
 */
package com.vivo.vcodeimpl.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.vivo.vcode.bean.ModuleInfo;
import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcode.bean.TraceEvent;
import com.vivo.vcodecommon.DeviceUtil;
import com.vivo.vcodecommon.PackageUtil;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.SystemUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.config.ConfigCenter;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.device.DeviceIdInfo;
import com.vivo.vcodeimpl.dispatch.ModuleIdManager;
import com.vivo.vcodeimpl.identifier.EnvironmentManager;
import com.vivo.vcodeimpl.net.PostEventDataDto;
import com.vivo.vcodeimpl.net.RequestConfigDto;
import com.vivo.vcodeimpl.startup.StartupTaskRunner;
import com.vivo.vcodeimpl.storage.sp.records.DeviceIdRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class CommonParamsUtils {
    private static final String TAG = RuleUtil.genTag(CommonParamsUtils.class);

    /**
     * Static cache shared by every method here, keyed by the same short names the DTO setters use;
     * initParams fills it and getDeviceId and getUfsid update it.
     */
    private static HashMap<String, String> commonParams = new HashMap<>();
    private static long sdkVersion;
    private static long implVersion;
    /**
     * Both stay 0 until initScreenSize reads display metrics; a zero width is what tells
     * initScreenSize the size still needs reading.
     */
    private static int screenHeight;
    private static int screenWidth;

    /**
     * The versions are assigned before initParams because initParams writes them into the map as
     * strings. If TrackerConfigImpl returns a null context, the screen size lookup throws the
     * declared NullPointerException on the first call.
     */
    public static void init(long sdkVersion, long implVersion) throws NullPointerException {
        CommonParamsUtils.sdkVersion = sdkVersion;
        CommonParamsUtils.implVersion = implVersion;
        initParams();
        LogUtil.d(TAG, "CommonParamsUtils init");
    }

    private static void initParams() {
        Context context = TrackerConfigImpl.getInstance().getContext();
        initScreenSize(context);
        commonParams.put("adro", SystemUtil.getAndroidVer());
        commonParams.put("prd", SystemUtil.getPDName());
        commonParams.put("model", SystemUtil.getModelName());

        // The map has no e or did entry yet, so getUfsid and getDeviceId run their full lookups
        // and cache their results themselves; these puts then store the same values again.
        commonParams.put("e", getUfsid());
        commonParams.put("cm", SystemUtil.getCountryCode());
        commonParams.put("svs", SystemUtil.getSoftwareVersion());
        commonParams.put("p", getScreenResolution());
        commonParams.put("rom", SystemUtil.getRomVersion());
        commonParams.put("custom", SystemUtil.getCustomName());
        commonParams.put("sdk", String.valueOf(getSdkVersion()));
        commonParams.put("implVer", String.valueOf(getImplVersion()));
        commonParams.put("ps", SystemUtil.getProcessName(context));
        commonParams.put("did", getDeviceId(context));
    }

    public static String getScreenResolution() {
        return screenWidth + "*" + screenHeight;
    }

    private static void initScreenSize(Context context) {
        // Skips the lookup once a nonzero width is stored. If no WindowManager is returned, the
        // new DisplayMetrics keeps its zero fields, so the lookup is tried again on the next init.
        if (screenWidth == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            if (wm != null) {
                wm.getDefaultDisplay().getMetrics(dm);
            }
            screenHeight = dm.heightPixels;
            screenWidth = dm.widthPixels;
        }
    }

    /**
     * Resolves the id from the cached map, then the stored record, then the IMEI from the system.
     * Only a valid IMEI is saved back to the record, but whatever was found, valid or not, goes
     * into the map, so an invalid result makes the whole lookup run again on the next call.
     */
    public static String getDeviceId(Context context) {
        String did = commonParams.get("did");
        if (!isValidId(did)) {
            // did
            did = DeviceIdRecord.getDeviceId();
            if (!isValidId(did)) {
                // imei
                did = SystemUtil.getImei(context);
                if (isValidId(did)) {
                    DeviceIdRecord.saveDeviceId(did);
                }
            }
            commonParams.put("did", did);
        }
        return did;
    }

    /**
     * An id counts as valid when it is non-empty and equals neither of the two fixed strings
     * below; either of those is rejected just like an empty id.
     */
    public static boolean isValidId(String id) {
        return !TextUtils.isEmpty(id) && !"123456789012345".equals(id) && !"100000000000010".equals(id);
    }

    /**
     * When the cached did equals the second string rejected by isValidId and a VAID is available,
     * the VAID is returned instead; any other value, including null, is returned unchanged.
     */
    public static String getDeviceIdForRequest() {
        String did = commonParams.get("did");
        if ("100000000000010".equals(did)) {
            String vaid = EnvironmentManager.getInstance().getVaid();
            if (vaid != null) {
                return vaid;
            }
        }

        return did;
    }

    /**
     * Same three-step lookup as getDeviceId, but only emptiness is checked: memory map, then the
     * stored record, then SystemUtil, and a non-empty system value is saved to the record. An
     * empty result is still cached in the map and is looked up again on the next call.
     */
    public static String getUfsid() {
        String ufsId = commonParams.get("e");
        if (TextUtils.isEmpty(ufsId)) {
            // 内存中没有,取sp保存的
            ufsId = DeviceIdRecord.getUfsid();
            if (TextUtils.isEmpty(ufsId)) {
                // sp也没有保存，取值并保存
                ufsId = SystemUtil.getUfsid();
                if (!TextUtils.isEmpty(ufsId)) {
                    DeviceIdRecord.saveUfsid(ufsId);
                }
            }
            commonParams.put("e", ufsId);
        }
        return ufsId;
    }

    /**
     * Reads the part after the single pipe in a module id. Example: "abc|00003" splits into two
     * parts and returns "3". "abc", "a|b|c" or an empty id return "1", and so does any suffix
     * other than 00002 to 00004.
     */
    public static String getSourceType(String moduleId) {
        String sourceType = "1";

        if (TextUtils.isEmpty(moduleId)) {
            return sourceType;
        }

        String[] moduleIdSplit = moduleId.split("\\|");
        if (moduleIdSplit.length != 2) {
            return sourceType;
        }

        String callSource = moduleIdSplit[1];
        switch (callSource) {
            case "00002":
                sourceType = "2";
                break;

            case "00003":
                sourceType = "3";
                break;

            case "00004":
                sourceType = "4";
                break;

            default:
                sourceType = "1";
                break;
        }

        return sourceType;
    }

    /**
     * Copies the fields named in the module's args list into dto. Without a module config nothing
     * is filled; a missing ModuleInfo only leaves the four module fields unset.
     */
    public static void fillCommonParams(PostEventDataDto dto, String moduleId) {
        Context context = TrackerConfigImpl.getInstance().getContext();
        if (dto == null) {
            dto = new PostEventDataDto();
        }

        ModuleConfig moduleConfig = ConfigCenter.getInstance().getModuleConfig(moduleId);
        if (moduleConfig == null) {
            LogUtil.e(TAG, "setCommonParams config is null!!");
            return;
        }

        ModuleInfo moduleInfo = ModuleIdManager.getModuleInfo(moduleId);
        String custom = commonParams.get("custom");
        if (moduleInfo == null) {
            LogUtil.e(TAG, "setCommonParams moduleInfo is null!!");
        }

        // The module's "args" from the server config are the list.
        List<String> commonParamList = moduleConfig.getModule().getArgs();
        // A module with no args gets the single *ALL* entry, and the list is written back into its
        // config so later calls find it already present.
        if (commonParamList == null) {
            commonParamList = new ArrayList<>();
            commonParamList.add("*ALL*");
            moduleConfig.getModule().setArgs(commonParamList);
        }

        // Fetched once before the loop, so gaid and gaid_limited come from the same object.
        DeviceIdInfo gaidInfo = EnvironmentManager.getInstance().getAdIdInfo();

        // Keys are handled in list order and unknown keys are ignored. Example: args [did, tr]
        // sets only the device id and the current time in milliseconds.
        for (String key : commonParamList) {

            switch (key) {
                // Sets every field that the single-key cases below can set.
                case "*ALL*":
                    dto.setAdro(commonParams.get("adro"));
                    dto.setPrd(commonParams.get("prd"));
                    dto.setModel(commonParams.get("model"));
                    dto.setVaid(EnvironmentManager.getInstance().getVaid());
                    dto.setAaid(EnvironmentManager.getInstance().getAaid());
                    dto.setOaid(EnvironmentManager.getInstance().getOaid());
                    if (gaidInfo != null) {
                        dto.setGaid(gaidInfo.getAdvertisingId());
                        dto.setGaid_limited(gaidInfo.isLimitTracking());
                    }
                    dto.setDid(getDeviceId(context));
                    dto.setCm(commonParams.get("cm"));
                    dto.setSvs(commonParams.get("svs"));

                    dto.setEt(SystemUtil.getElapsedTime());
                    dto.setE(getUfsid());
                    dto.setP(commonParams.get("p"));
                    dto.setRom(commonParams.get("rom"));
                    // The custom name is sent only when it is non-empty and not the literal text
                    // unknown.
                    if (!TextUtils.isEmpty(custom) && !"unknown".equals(custom)) {
                        dto.setCustom(custom);
                    }

                    dto.setS1Time(DeviceUtil.getSimTime1(context));
                    dto.setS1Type(DeviceUtil.getSimId1(context));
                    dto.setS2Time(DeviceUtil.getSimTime2(context));
                    dto.setS2Type(DeviceUtil.getSimId2(context));

                    dto.setSdk(commonParams.get("sdk"));
                    dto.setImplVer(commonParams.get("implVer"));
                    dto.setPs(commonParams.get("ps"));

                    dto.setNr(String.valueOf(NetworkUtils.getNetWorkType(TrackerConfigImpl.getInstance().getContext())));
                    // tr is read fresh on each fill as the wall-clock time in milliseconds,
                    // written as a decimal string.
                    dto.setTr(String.valueOf(System.currentTimeMillis()));

                    if (moduleInfo != null) {
                        dto.setMid(moduleInfo.getModuleId());
                        dto.setMpkg(moduleInfo.getPkgName());
                        dto.setMvc(moduleInfo.getVersionCode());
                        dto.setMvn(moduleInfo.getVersionName());
                    }

                    // Returns rather than breaking, so keys listed after *ALL* are never
                    // processed; keys before it were already set and are simply set again.
                    return;

                case "adro":
                    dto.setAdro(commonParams.get("adro"));
                    break;
                case "prd":
                    dto.setPrd(commonParams.get("prd"));
                    break;
                case "model":
                    dto.setModel(commonParams.get("model"));
                    break;
                case "did":
                    // Goes through getDeviceId rather than the map, so a missing or invalid id
                    // triggers a new lookup.
                    dto.setDid(getDeviceId(context));
                    break;

                case "vaid":
                    dto.setVaid(EnvironmentManager.getInstance().getVaid());
                    break;

                case "oaid":
                    dto.setOaid(EnvironmentManager.getInstance().getOaid());
                    break;

                case "aaid":
                    dto.setAaid(EnvironmentManager.getInstance().getAaid());
                    break;

                case "gaid":
                    if (gaidInfo != null) {
                        dto.setGaid(gaidInfo.getAdvertisingId());
                    }
                    break;

                case "gaid_limited":
                    if (gaidInfo != null) {
                        dto.setGaid_limited(gaidInfo.isLimitTracking());
                    }
                    break;

                case "cm":
                    dto.setCm(commonParams.get("cm"));
                    break;
                case "svs":
                    dto.setSvs(commonParams.get("svs"));
                    break;

                case "et":
                    dto.setEt(SystemUtil.getElapsedTime());
                    break;
                case "e":
                    dto.setE(getUfsid());
                    break;
                case "p":
                    dto.setP(commonParams.get("p"));
                    break;
                case "rom":
                    dto.setRom(commonParams.get("rom"));
                    break;
                case "custom":
                    if (!TextUtils.isEmpty(custom) && !"unknown".equals(custom)) {
                        dto.setCustom(custom);
                    }

                    break;

                case "s1Time":
                    dto.setS1Time(DeviceUtil.getSimTime1(context));
                    break;
                case "s1Type":
                    dto.setS1Type(DeviceUtil.getSimId1(context));
                    break;
                case "s2Time":
                    dto.setS2Time(DeviceUtil.getSimTime2(context));
                    break;
                case "s2Type":
                    dto.setS2Type(DeviceUtil.getSimId2(context));
                    break;

                case "sdk":
                    dto.setSdk(commonParams.get("sdk"));
                    break;
                case "implVer":
                    dto.setImplVer(commonParams.get("implVer"));
                    break;
                case "ps":
                    dto.setPs(commonParams.get("ps"));
                    break;

                case "mid":
                    if (moduleInfo != null) {
                        dto.setMid(moduleInfo.getModuleId());
                    }
                    break;
                case "mpkg":
                    if (moduleInfo != null) {
                        dto.setMpkg(moduleInfo.getPkgName());
                    }
                    break;
                case "mvc":
                    if (moduleInfo != null) {
                        dto.setMvc(moduleInfo.getVersionCode());
                    }
                    break;
                case "mvn":
                    if (moduleInfo != null) {
                        dto.setMvn(moduleInfo.getVersionName());
                    }
                    break;

                case "nr":
                    dto.setNr(String.valueOf(NetworkUtils.getNetWorkType(TrackerConfigImpl.getInstance().getContext())));
                    break;

                case "tr":
                    dto.setTr(String.valueOf(System.currentTimeMillis()));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Copies a fixed subset of cached values without consulting any module config, and takes the
     * device id from getDeviceIdForRequest so it can carry the VAID.
     */
    public static void fillRequestConfig(RequestConfigDto dto) {
        if (dto == null) {
            dto = new RequestConfigDto();
        }

        dto.setAdro(commonParams.get("adro"));
        dto.setPrd(commonParams.get("prd"));
        dto.setDid(getDeviceIdForRequest());
        dto.setCm(commonParams.get("cm"));
        dto.setSvs(commonParams.get("svs"));
        dto.setRom(commonParams.get("rom"));
    }

    /**
     * A random, version 4 UUID in its standard 36-character text form.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static long getSdkVersion() {
        return sdkVersion;
    }

    public static long getImplVersion() {
        return implVersion;
    }

    /**
     * Adds the host app's package name and version code to the event params, but only for a legal
     * module id whose report type from ModuleIdManager is 5; other events are left untouched. A
     * null params map is replaced by a new one, which is then set back on the event.
     */
    public static void addAppParams(SingleEvent eventInfo) {
        if (!RuleUtil.isLegalModuleId(eventInfo.getModuleId())) {
            return;
        }

        int reportType = ModuleIdManager.getReportType(eventInfo.getModuleId());
        if (reportType != 5) {
            return;
        }

        Map<String, String> params = eventInfo.getParams();
        if (params == null) {
            params = new HashMap<>();
        }

        Context context = TrackerConfigImpl.getInstance().getContext();
        params.put("_app_package", context.getPackageName());
        params.put("_app_version_code", String.valueOf(PackageUtil.getAppVersionCode(context)));
        eventInfo.setParams(params);
    }

    /**
     * Same rule and steps as the SingleEvent overload, applied to a TraceEvent.
     */
    public static void addAppParams(TraceEvent eventInfo) {
        if (!RuleUtil.isLegalModuleId(eventInfo.getModuleId())) {
            return;
        }

        int reportType = ModuleIdManager.getReportType(eventInfo.getModuleId());
        if (reportType != 5) {
            return;
        }

        Map<String, String> params = eventInfo.getParams();
        if (params == null) {
            params = new HashMap<>();
        }

        Context context = TrackerConfigImpl.getInstance().getContext();
        params.put("_app_package", context.getPackageName());
        params.put("_app_version_code", String.valueOf(PackageUtil.getAppVersionCode(context)));
        eventInfo.setParams(params);
    }

    /**
     * Attaches the startup runner's common status for this module and event as one JSON string
     * under _vcode_common_status. A null status map means no change. An empty status map yields a
     * null JSONObject, so no key is added, yet a new empty params map may still be set on the
     * event.
     */
    public static void addCommonStatus(SingleEvent eventInfo) {
        if (!RuleUtil.isLegalModuleId(eventInfo.getModuleId())) {
            return;
        }

        Map<String, String> commonStatus = StartupTaskRunner.getInstance().getCommonStatus(eventInfo.getModuleId(), eventInfo.getEventId());
        if (commonStatus == null) {
            return;
        }

        Map<String, String> params = eventInfo.getParams();
        if (params == null) {
            params = new HashMap<>();
        }

        JSONObject commonStatusObj = JsonMapUtils.mapToJsonObject(commonStatus);
        if (commonStatusObj != null) {
            params.put("_vcode_common_status", commonStatusObj.toString());
        }

        eventInfo.setParams(params);
    }

    /**
     * TraceEvent counterpart of the method above, with identical steps.
     */
    public static void addCommonStatus(TraceEvent eventInfo) {
        if (!RuleUtil.isLegalModuleId(eventInfo.getModuleId())) {
            return;
        }

        Map<String, String> commonStatus = StartupTaskRunner.getInstance().getCommonStatus(eventInfo.getModuleId(), eventInfo.getEventId());
        if (commonStatus == null) {
            return;
        }

        Map<String, String> params = eventInfo.getParams();
        if (params == null) {
            params = new HashMap<>();
        }

        JSONObject commonStatusObj = JsonMapUtils.mapToJsonObject(commonStatus);
        if (commonStatusObj != null) {
            params.put("_vcode_common_status", commonStatusObj.toString());
        }

        eventInfo.setParams(params);
    }
}
