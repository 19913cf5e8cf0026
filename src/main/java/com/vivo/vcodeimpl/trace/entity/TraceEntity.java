/*
 * Holds one trace event as it moves between the tracker, the trace tables and upload.
 * TraceEventStore writes these fields to columns, storing the three maps as JSON text and setup as
 * 1/0, and rebuilds the entity from a row in queryRows. Row id, event id, module id and event time
 * are inherited from DbEntity. The Gson names give the JSON keys when the entity is serialized.
 */
package com.vivo.vcodeimpl.trace.entity;

import com.google.gson.annotations.SerializedName;
import com.vivo.vcodeimpl.db.base.DbEntity;
import com.vivo.vcodeimpl.util.CommonParamsUtils;

import java.util.Map;

public class TraceEntity extends DbEntity {


    @SerializedName("params")
    private Map<String, String> params;
    @SerializedName("pierceParams")
    private Map<String, String> pierceParams;
    @SerializedName("preParams")
    private Map<String, String> preParams;
    /**
     * Defaults to an empty string, which a rebuilt non-setup row keeps because queryRows reads tid
     * only for setup rows.
     */
    @SerializedName("traceId")
    private String traceId = "";
    /**
     * queryRows compares this against the network type: a row with 0 is returned on mobile or
     * Wi-Fi, and a row with 1 only on Wi-Fi.
     */
    @SerializedName("netLimit")
    private int netLimit;
    @SerializedName("sessionId")
    private String sessionId;
    @SerializedName("size")
    private long size;
    /**
     * When false, queryRows skips net_limit, tid, pre_params and size on read, even though
     * insertEntity always writes them.
     */
    @SerializedName("setup")
    private boolean setup;
    @SerializedName("no")
    private String no;
    @SerializedName("ms")
    private String ms;
    /**
     * Every new instance gets a fresh id from generateUuid, and queryRows replaces it with the
     * stored rid.
     */
    @SerializedName("rid")
    private String rid = CommonParamsUtils.generateUuid();

    public Map<String, String> getPierceParams() {
        return pierceParams;
    }

    public void setPierceParams(Map<String, String> pierceParams) {
        this.pierceParams = pierceParams;
    }

    public void setPreParams(Map<String, String> preParams) {
        this.preParams = preParams;
    }

    public Map<String, String> getPreParams() {
        return preParams;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public int getNetLimit() {
        return netLimit;
    }

    public void setNetLimit(int netLimit) {
        this.netLimit = netLimit;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isSetup() {
        return setup;
    }

    public void setSetup(boolean setup) {
        this.setup = setup;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getMs() {
        return ms;
    }

    public void setMs(String ms) {
        this.ms = ms;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    @Override
    public String toString() {
        // The label and fields here leave out rid, and id shows the inherited rowId.
        return "TraceDbEntity{" +
                "params=" + params +
                ", pierceParams=" + pierceParams +
                ", preParams=" + preParams +
                ", traceId='" + traceId + '\'' +
                ", netLimit=" + netLimit +
                ", sessionId='" + sessionId + '\'' +
                ", size=" + size +
                ", setup=" + setup +
                ", no='" + no + '\'' +
                ", ms='" + ms + '\'' +
                ", id=" + rowId +
                ", eventId='" + eventId + '\'' +
                ", moduleId='" + moduleId + '\'' +
                ", eventTime=" + eventTime +
                '}';
    }

    @Override
    public String getDbType() {
        return "trace";
    }
}
