package com.vivo.vcodeimpl.net;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.io.IoUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.event.alert.FuseManager;
import com.vivo.vcodeimpl.event.quality.QualityManager;
import com.vivo.vcodeimpl.json.JsonHelper;
import com.vivo.vcodeimpl.util.CommonParamsUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Plain HTTP POST shared by the config request and the event uploads.
 */
public final class HttpUtils {
    private static final String TAG = RuleUtil.genTag(HttpUtils.class);

    private static final int TIMEOUT_MILLIS = 15000;

    private HttpUtils() {
    }

    /**
     * Posts the body to the url and returns the response text, or null when the request fails or
     * the server answers with anything but 200.
     */
    public static String post(String url, byte[] body, String contentType) {
        HttpURLConnection connection = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each get 15 s, so a stalled server holds the calling thread for up
            // to about 30 s.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // The body is streamed with a fixed Content-Length and is not buffered by the
            // connection.
            connection.setFixedLengthStreamingMode(body.length);
            out = connection.getOutputStream();
            out.write(body);
            out.flush();
            // Reading the code sends the request. Any non-200 answer, redirects included, gives
            // null.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                LogUtil.w(TAG, "post " + url + " failed, code = " + code);
                return null;
            }
            in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int len;
            while ((len = in.read(bytes)) != -1) {
                buffer.write(bytes, 0, len);
            }
            // The answer is decoded as UTF-8 whatever charset the server names.
            return buffer.toString("UTF-8");
        } catch (Exception e) {
            LogUtil.e(TAG, "post " + url + " error " + e);
            return null;
        } finally {
            // Runs on every path, so streams and the connection are released even when a step
            // above throws.
            IoUtil.closeQuietly(out);
            IoUtil.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The module's common params, for the body or the query of an upload.
     */
    public static Map<String, String> getCommonParams(String moduleId) {
        PostEventDataDto dto = new PostEventDataDto();
        CommonParamsUtils.fillCommonParams(dto, moduleId);
        return new JsonHelper<>(PostEventDataDto.class).build().toMap(dto);
    }

    /**
     * Posts one upload of the module and counts its traffic and result; true when the server took
     * it.
     */
    public static boolean upload(String moduleId, String url, byte[] body, String contentType, boolean isFile) {
        String response = post(url, body, contentType);
        // Traffic and quality count the bytes sent, failed posts included. The response size is
        // not counted.
        FuseManager.getInstance().countTraffic(moduleId, body.length, response != null, isFile);
        QualityManager.getInstance().onUpload(moduleId, body.length, response != null, isFile);
        LogUtil.d(TAG, "upload " + moduleId + " " + body.length + " bytes, response = " + response);
        return response != null;
    }
}
