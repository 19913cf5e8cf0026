package com.vivo.vcodeimpl.db.multifile;

import com.google.gson.annotations.SerializedName;
import com.vivo.vcodecommon.StringUtil;
import com.vivo.vcodeimpl.db.base.DbEntity;

/**
 * <p> 数据封装类，用于多文件入库，描述文件ID、上传次数、请求URL相关信息.</p>
 */
public class FileDbEntity extends DbEntity {

    /**
     * Serialized as "retry". Stored data depends on this key, so it must not change independently.
     */
    @SerializedName("retry")
    private int retryTimes;

    @SerializedName("url")
    private String url;

    @SerializedName("fileId")
    private String fileId;

    /**
     * Get file id.
     *
     * @return the file id
     */
    public String getFileId() {
        return fileId;
    }

    /**
     * Sets file id.
     *
     * @param fileId the file id
     */
    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    /**
     * Gets retry times.
     *
     * @return the retry times
     */
    public int getRetryTimes() {
        return retryTimes;
    }

    /**
     * Sets retry times.
     *
     * @param retryTimes the retry times
     */
    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    /**
     * Gets url.
     *
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets url.
     *
     * @param url the url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // Labels startTime but prints eventTime. The quotes after moduleId and eventId are opened
        // but never closed in the output.
        return StringUtil.concat("FileDbEntity{"
                , "id="
                , rowId
                , ", moduleId='"
                , moduleId
                , ", eventId='"
                , eventId
                , ", startTime='"
                , eventTime
                , ", fileId="
                , fileId
                , ", retryTimes="
                , retryTimes
                , ", url="
                , url
                , '}');
    }

    @Override
    public String getDbType() {
        return "file";
    }
}
