/*
 * Holds one event for single-event storage. It builds on DbEntity's module, event and time fields
 * and adds the event body as a JSON string, plus metadata about that body. Each SerializedName key
 * sets the field's short JSON name, so renaming a Java field leaves serialized data readable, but
 * changing a key does not.
 */
package com.vivo.vcodeimpl.db.single;

import com.google.gson.annotations.SerializedName;
import com.vivo.vcodeimpl.db.base.DbEntity;
import com.vivo.vcodeimpl.util.CommonParamsUtils;

/**
 * <p> 数据封装类，用于单个文件入库.</p>
 */
public class SingleDbEntity extends DbEntity {

    @SerializedName("ms")
    private String msgName;

    @SerializedName("no")
    private String serialNo;

    @SerializedName("event")
    private String eventJson;

    /**
     * Stored separately from eventJson and never computed from it. Within this class, only
     * setDataSize and JSON deserialization assign it.
     */
    @SerializedName("size")
    private long dataSize;

    @SerializedName("netLimit")
    private int netLimitFlag;

    /**
     * Every instance built with the default constructor gets a new UUID. When Gson deserializes
     * through that constructor, the UUID is generated first and then replaced by any rid value in
     * the JSON.
     */
    @SerializedName("rid")
    private String requestId = CommonParamsUtils.generateUuid();

    @Override
    public long getEventTime() {
        return eventTime;
    }

    @Override
    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    @Override
    public String getDbType() {
        return "single";
    }

    /**
     * get serial number
     *
     * @return serialNo
     */
    public String getSerialNo() {
        return serialNo;
    }

    /**
     * set serial number
     *
     * @param serialNo
     */
    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * get message name
     *
     * @return msgName
     */
    public String getMsgName() {
        return msgName;
    }

    /**
     * set message name
     *
     * @param msgName
     */
    public void setMsgName(String msgName) {
        this.msgName = msgName;
    }

    /**
     * get event json
     *
     * @return eventJson
     */
    public String getEventJson() {
        return eventJson;
    }

    /**
     * set event json
     *
     * @param eventJson
     */
    public void setEventJson(String eventJson) {
        this.eventJson = eventJson;
    }

    public long getDataSize() {
        return dataSize;
    }

    public void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }

    public int getNetLimitFlag() {
        return netLimitFlag;
    }

    public void setNetLimitFlag(int netLimitFlag) {
        this.netLimitFlag = netLimitFlag;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
