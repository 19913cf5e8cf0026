/*
 * Mutable holders for one module's config, filled through setters by ConfigUtils and read by
 * ConfigCenter, the stores and the uploaders. Field initialisers supply every default, so new
 * ModuleConfig(id) holds a default Module and no event list, and new EventConfig(id) is a delay
 * event with posting on and any network allowed. The few derived getters turn raw server values
 * into usable ones: the frq rate becomes a millisecond interval, string switches become booleans,
 * netType becomes an int, and params become a name list.
 */
package com.vivo.vcodeimpl.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A module's config as the collection server sends it (read and written by ConfigUtils): the
 * module's settings and the configs of its events. A config built with only a module id holds the
 * defaults and no events.
 */
public class ModuleConfig {
    /**
     * Final because it is the identity of the config. ConfigCenter drops a server answer whose id
     * differs from the requested one, and EventConfigStore uses it as the prefs key.
     */
    private final String moduleId;
    private String moduleVersion;
    private boolean forbid;
    private long ptime;
    private long ctime;
    /**
     * Starts with the Module defaults, so a config built from an id alone still answers
     * getModule(). DataEventStore reads getModule().getSingleRealUrl() without a null check.
     */
    private Module module = new Module();
    /**
     * Null until set. ConfigCenter.getEventConfig treats null as "no events" and returns null for
     * every event id.
     */
    private List<EventConfig> eventConfigs;

    public ModuleConfig(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getModuleVersion() {
        return moduleVersion;
    }

    public void setModuleVersion(String moduleVersion) {
        this.moduleVersion = moduleVersion;
    }

    public boolean isForbid() {
        return forbid;
    }

    public void setForbid(boolean forbid) {
        this.forbid = forbid;
    }

    public long getPtime() {
        return ptime;
    }

    public void setPtime(long ptime) {
        this.ptime = ptime;
    }

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public List<EventConfig> getEventConfigs() {
        return eventConfigs;
    }

    public void setEventConfigs(List<EventConfig> eventConfigs) {
        this.eventConfigs = eventConfigs;
    }

    /**
     * Module-wide settings. Sizes (wifiMax, mobileMax and the fail limits) are in MB per day,
     * postDelay and period in minutes.
     */
    public static class Module {
        private String singleDelayUrl;
        private String singleRealUrl;
        private String pathDelayUrl;
        private String pathRealUrl;
        /**
         * Default timings are a 3-minute postDelay and a 60-minute period, as stated in the Module
         * comment.
         */
        private int postDelay = 3;
        /**
         * pcq is the count of waiting rows at which the stores start an upload (see
         * DataEventStore.uploadEvents).
         */
        private int pcq = 100;
        private int lcq = 3000;
        /**
         * Daily caps: 400 MB on Wi-Fi and 20 MB on mobile. The F variants (100 and 5) are the fail
         * limits.
         */
        private long wifiMax = 400L;
        private long mobileMax = 20L;
        private long wifiMaxF = 100L;
        private long mobileMaxF = 5L;
        private String uploadImei;
        private int period = 60;
        // The most calls per second the module may make; 0 is no limit.
        private int frq;
        private int retry = 3;
        private String packageName;
        private String sign;
        // The common params the module's uploads carry; null gives all (CommonParamsUtils).
        private List<String> args;

        public String getSingleDelayUrl() {
            return singleDelayUrl;
        }

        public void setSingleDelayUrl(String singleDelayUrl) {
            this.singleDelayUrl = singleDelayUrl;
        }

        public String getSingleRealUrl() {
            return singleRealUrl;
        }

        public void setSingleRealUrl(String singleRealUrl) {
            this.singleRealUrl = singleRealUrl;
        }

        public String getPathDelayUrl() {
            return pathDelayUrl;
        }

        public void setPathDelayUrl(String pathDelayUrl) {
            this.pathDelayUrl = pathDelayUrl;
        }

        public String getPathRealUrl() {
            return pathRealUrl;
        }

        public void setPathRealUrl(String pathRealUrl) {
            this.pathRealUrl = pathRealUrl;
        }

        public int getPostDelay() {
            return postDelay;
        }

        public void setPostDelay(int postDelay) {
            this.postDelay = postDelay;
        }

        public int getPcq() {
            return pcq;
        }

        public void setPcq(int pcq) {
            this.pcq = pcq;
        }

        public int getLcq() {
            return lcq;
        }

        public void setLcq(int lcq) {
            this.lcq = lcq;
        }

        public long getWifiMax() {
            return wifiMax;
        }

        public void setWifiMax(long wifiMax) {
            this.wifiMax = wifiMax;
        }

        public long getMobileMax() {
            return mobileMax;
        }

        public void setMobileMax(long mobileMax) {
            this.mobileMax = mobileMax;
        }

        public long getWifiMaxF() {
            return wifiMaxF;
        }

        public void setWifiMaxF(long wifiMaxF) {
            this.wifiMaxF = wifiMaxF;
        }

        public long getMobileMaxF() {
            return mobileMaxF;
        }

        public void setMobileMaxF(long mobileMaxF) {
            this.mobileMaxF = mobileMaxF;
        }

        public String getUploadImei() {
            return uploadImei;
        }

        public void setUploadImei(String uploadImei) {
            this.uploadImei = uploadImei;
        }

        public int getPeriod() {
            return period;
        }

        public void setPeriod(int period) {
            this.period = period;
        }

        public int getFrq() {
            return frq;
        }

        public void setFrq(int frq) {
            this.frq = frq;
        }

        /**
         * The shortest time in milliseconds between two calls of the module, from frq; 0 when
         * there is no limit.
         */
        public long getMinInterval() {
            // Integer division: frq 4 gives 250 ms and frq 3 gives 333 ms, dropping the remainder.
            // Any frq above 1000 gives 0, the same as no limit, and a zero or negative frq also
            // gives 0.
            return frq > 0 ? 1000L / frq : 0L;
        }

        public int getRetry() {
            return retry;
        }

        public void setRetry(int retry) {
            this.retry = retry;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getSign() {
            return sign;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }

        public List<String> getArgs() {
            return args;
        }

        public void setArgs(List<String> args) {
            this.args = args;
        }
    }

    /**
     * One event's config. The switches are the strings "1" (on) and "0" (off); netType "1" allows
     * Wi-Fi only, "0" any network; postType "1" is a realtime event, "0" a delay event.
     */
    public static class EventConfig {
        private final String eventId;
        /**
         * These defaults make a bare EventConfig a delay event that may post on any network, with
         * syncing off and security "1".
         */
        private String postType = "0";
        private String jump = "0";
        private String ground = "0";
        private String security = "1";
        private String synSwitch = "0";
        private String postSwitch = "1";
        private String netType = "0";
        private String desensitize;
        private String type = "0";
        /**
         * Starts empty rather than null; getParamsName still returns null for it.
         */
        private List<Param> params = new ArrayList<>();
        private List<String> mobileStatusList;
        // False when a param name could not be decrypted; the names are then not checked.
        private boolean valid = true;

        public EventConfig(String eventId) {
            this.eventId = eventId;
        }

        public String getEventId() {
            return eventId;
        }

        public String getPostType() {
            return postType;
        }

        public void setPostType(String postType) {
            this.postType = postType;
        }

        /**
         * Only the exact string "1" counts, so null or any other value means a delay event.
         */
        public boolean isRealtimePost() {
            return "1".equals(postType);
        }

        public String getJump() {
            return jump;
        }

        public void setJump(String jump) {
            this.jump = jump;
        }

        public String getGround() {
            return ground;
        }

        public void setGround(String ground) {
            this.ground = ground;
        }

        public String getSecurity() {
            return security;
        }

        public void setSecurity(String security) {
            this.security = security;
        }

        public String getSynSwitch() {
            return synSwitch;
        }

        public void setSynSwitch(String synSwitch) {
            this.synSwitch = synSwitch;
        }

        /**
         * Same rule as isRealtimePost: only "1" is on.
         */
        public boolean isSynSwitchOn() {
            return "1".equals(synSwitch);
        }

        public String getPostSwitch() {
            return postSwitch;
        }

        public void setPostSwitch(String postSwitch) {
            this.postSwitch = postSwitch;
        }

        /**
         * Posting is on by default ("1"). A null or unknown value turns it off.
         */
        public boolean isPostSwitchOn() {
            return "1".equals(postSwitch);
        }

        public String getNetType() {
            return netType;
        }

        public void setNetType(String netType) {
            this.netType = netType;
        }

        /**
         * netType as a number; 0 when it is not one.
         */
        public int getNetTypeCode() {
            try {
                // "1" gives 1 and "0" gives 0. Null or a non-number such as "wifi" throws
                // NumberFormatException and gives 0, so such events may use any network.
                return Integer.parseInt(netType);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public String getDesensitize() {
            return desensitize;
        }

        public void setDesensitize(String desensitize) {
            this.desensitize = desensitize;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public List<Param> getParams() {
            return params;
        }

        public void setParams(List<Param> params) {
            this.params = params;
        }

        /**
         * A new list of the params' names on each call (callers add to it), or null when the event
         * names no params.
         */
        public List<String> getParamsName() {
            // Null, not an empty list, for both null and empty params, so callers must check for
            // null before adding.
            if (params == null || params.isEmpty()) {
                return null;
            }
            // Params with a null name are skipped. The list can therefore be shorter than params,
            // and empty, not null, if every name is null.
            List<String> names = new ArrayList<>();
            for (Param param : params) {
                if (param.getName() != null) {
                    names.add(param.getName());
                }
            }
            return names;
        }

        public List<String> getMobileStatusList() {
            return mobileStatusList;
        }

        public void setMobileStatusList(List<String> mobileStatusList) {
            this.mobileStatusList = mobileStatusList;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        /**
         * Whether params may be checked against the names: only when every name was read.
         */
        public boolean isCheckFlag() {
            // Reads the valid flag that the reader clears through setValid(false) when a name
            // cannot be decrypted.
            return valid;
        }
    }

    /**
     * A param of an event: its name and its ds value.
     */
    public static class Param {
        private String name;
        private String ds;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDs() {
            return ds;
        }

        public void setDs(String ds) {
            this.ds = ds;
        }
    }
}
