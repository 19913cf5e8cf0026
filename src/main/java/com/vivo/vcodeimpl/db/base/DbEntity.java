package com.vivo.vcodeimpl.db.base;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;

/**
 * <p> Basic database entity.</p>
 */
public abstract class DbEntity {

    /**
     * Base for stored rows. The JSON names fixed here are shared by every subclass, so renaming
     * them affects every stored type.
     */
    @SerializedName("eventId")
    protected String eventId;

    @SerializedName("moduleId")
    protected String moduleId;

    @SerializedName("eventTime")
    protected long eventTime;

    @SerializedName("_id")
    protected int rowId;

    /**
     * Gets row id.
     *
     * @return the row id
     */
    public int getRowId() {
        return rowId;
    }

    /**
     * Sets row id.
     *
     * @param rowId the row id
     */
    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    /**
     * Gets event id.
     *
     * @return the event id
     */
    public String getEventId() {
        return eventId;
    }

    /**
     * Sets event id.
     *
     * @param eventId the event id
     */
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    /**
     * Returns a fixed type label from each subclass: "file", "single" or "trace".
     */
    public abstract String getDbType();

    /**
     * Gets module id.
     *
     * @return the module id
     */
    public String getModuleId() {
        return moduleId;
    }

    /**
     * Sets module id.
     *
     * @param moduleId the module id
     */
    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * Gets event time.
     *
     * @return the event time
     */
    public long getEventTime() {
        return eventTime;
    }

    /**
     * Sets event time.
     *
     * @param eventTime the event time
     */
    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    /**
     * Never returns false. An empty or null eventId or moduleId throws NullPointerException
     * instead, so callers must catch it rather than test the result.
     */
    public final boolean validate() {
        if (TextUtils.isEmpty(eventId) || TextUtils.isEmpty(moduleId)) {
            LogUtil.e(RuleUtil.genTag(this.getClass()), "db entity invalid!!!");
            throw new NullPointerException("db entity, moduleId or eventId should not be null!");
        }
        return true;
    }
}
