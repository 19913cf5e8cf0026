/*
 * Collects one quality report for a module: descriptive values set through setters, plus eight
 * nested counter objects reached through getters and filled through their increment methods. The
 * constructor creates each nested object, and the getters hand out those same objects, so
 * increments made by callers land in this record. Gson serializes the whole object under the short
 * @SerializedName keys.
 */
package com.vivo.vcodeimpl.event.quality.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The timestamp field is set from the wall clock when an instance is constructed, so it records
 * creation time, not the time of serialization.
 */
public class QualityEventInfo {
    // -----------以下为描述信息------------
    @SerializedName("t")
    private long timestamp = System.currentTimeMillis(); // 信息创建时间
    @SerializedName("st")
    private long startTime; // SDK模块首次使用时间
    @SerializedName("aid")
    private String appId; // 接入方appid
    @SerializedName("mid")
    private String moduleId; // 事件模块id
    @SerializedName("du")
    private long duration; // 本地使用时长
    @SerializedName("tu")
    private long totalUsage; // 本地使用总时长
    /**
     * The -1 default is written out when setErrorReason is never called; a later call replaces it
     * outright, so only the last reason is kept.
     */
    @SerializedName("ar")
    private int errorReason = -1; // 致使上传质量事件结果无效的异常原因，-1表示没发生
    @SerializedName("fd")
    private long freeDisk; // 剩余磁盘
    @SerializedName("fw")
    private long freeMemory; // 剩余运行内存

    @SerializedName("ts")
    private long sessionCount; // 会话总数
    @SerializedName("uss")
    private long uniqueSessions; // 模块内唯一会话数
    @SerializedName("mt")
    private long modifiedTime; // 磁盘缓存事件/会话最后修改时间
    @SerializedName("cs")
    private long cacheSize; // 缓存大小
    @SerializedName("wt")
    private long waitTime; // 等待时间
    /**
     * Mobile and wifi traffic use two separate NetworkUsedInfo objects, so each keeps its own
     * total.
     */
    @SerializedName("um")
    private NetworkUsedInfo mobileUsage; // 移动网络使用情况
    @SerializedName("uw")
    private NetworkUsedInfo wifiUsage; // Wifi网络使用情况
    @SerializedName("cf")
    private CryptFailureInfo cryptFailureInfo;
    @SerializedName("uf")
    private UploadFailureInfo uploadFailureInfo;
    @SerializedName("pf")
    private ParamFailureInfo paramFailureInfo;
    @SerializedName("d")
    private DiscardInfo discardInfo;
    @SerializedName("ci")
    private ConfigFailureInfo configFailureInfo;
    @SerializedName("ui")
    private UpgradeFailureInfo upgradeFailureInfo;

    /**
     * Creating every nested object here means a fresh instance's getters return non-null objects,
     * and Gson writes each group even when all of its counters are zero. Gson also uses this
     * no-argument constructor when reading, before filling fields from the JSON.
     */
    public QualityEventInfo() {
        cryptFailureInfo = new CryptFailureInfo();
        uploadFailureInfo = new UploadFailureInfo();
        paramFailureInfo = new ParamFailureInfo();
        discardInfo = new DiscardInfo();
        mobileUsage = new NetworkUsedInfo();
        wifiUsage = new NetworkUsedInfo();
        configFailureInfo = new ConfigFailureInfo();
        upgradeFailureInfo = new UpgradeFailureInfo();
    }

    /**
     * 累计会话总数
     */
    public void incrementSessionCount() {
        // Adds one per call. There is no setter, so the count only grows from zero, unlike
        // uniqueSessions.
        sessionCount++;
    }

    public long getUniqueSessions() {
        return uniqueSessions;
    }

    /**
     * 模块内唯一会话数
     *
     * @param uniqueSessions 会话数
     */
    public void setUniqueSessions(long uniqueSessions) {
        // Replaces the stored value rather than adding to it.
        this.uniqueSessions = uniqueSessions;
    }

    public CryptFailureInfo getCryptFailureInfo() {
        return cryptFailureInfo;
    }

    public ParamFailureInfo getParamFailureInfo() {
        return paramFailureInfo;
    }

    public UploadFailureInfo getUploadFailureInfo() {
        return uploadFailureInfo;
    }

    public DiscardInfo getDiscardInfo() {
        return discardInfo;
    }

    /**
     * 本地使用时长
     *
     * @param duration 使用时长
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * 设置总的使用时长
     */
    public void setTotalUsage(long totalUsage) {
        this.totalUsage = totalUsage;
    }

    /**
     * 设置开始使用时间
     *
     * @param startTime 开始使用时间
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * 设置缓存大小
     *
     * @param cacheSize 缓存大小
     */
    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * 设置最后修改时间
     *
     * @param modifiedTime 最后修改时间
     */
    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    /**
     * 设置缓存上传等待时间
     *
     * @param waitTime 缓存上传等待时间
     */
    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
    }

    /**
     * Returns the field itself, so increments on the returned object change this report directly.
     */
    public NetworkUsedInfo getMobileUsage() {
        return mobileUsage;
    }

    public NetworkUsedInfo getWifiUsage() {
        return wifiUsage;
    }

    public ConfigFailureInfo getConfigFailureInfo() {
        return configFailureInfo;
    }

    public UpgradeFailureInfo getUpgradeFailureInfo() {
        return upgradeFailureInfo;
    }

    /**
     * 记录致使上传质量事件结果无效的异常原因
     *
     * @param reason 异常原因
     */
    public void setErrorReason(int reason) {
        this.errorReason = reason;
    }

    /**
     * 设置磁盘剩余空间
     *
     * @param freeDisk 剩余空间
     */
    public void setFreeDisk(long freeDisk) {
        this.freeDisk = freeDisk;
    }

    /**
     * 设置内存剩余空间
     *
     * @param freeMemory 剩余空间
     */
    public void setFreeMemory(long freeMemory) {
        this.freeMemory = freeMemory;
    }
}
