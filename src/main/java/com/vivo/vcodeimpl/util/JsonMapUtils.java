/*
 * Converts between JSON text, org.json objects and string maps, and measures a map's byte size.
 * Most converters return null for null, empty or unparsable input instead of throwing.
 */
package com.vivo.vcodeimpl.util;

import android.text.TextUtils;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMapUtils {
    private static final String TAG = RuleUtil.genTag(JsonMapUtils.class);

    /**
     * 计算Map的字节大小(UTF-8方式编码)
     */
    public static int getMapByteSize(Map<String, String> map) {
        // Sums the encoded byte lengths of each non-empty key and value, and empty ones add
        // nothing. Example: {"ab":"c"} gives 2 + 1 = 3.
        int size = 0;
        if (map == null || map.isEmpty()) {
            return size;
        }
        Set<String> keys = map.keySet();
        for (String key : keys) {
            if (!TextUtils.isEmpty(key)) {
                size += key.getBytes().length;
            }
            String value = map.get(key);
            if (!TextUtils.isEmpty(value)) {
                size += value.getBytes().length;
            }
        }
        return size;
    }

    public static Map<String, String> jsonToMap(String jsonStr) {
        // The literal text null, in any letter case, is treated like an empty string and yields
        // null.
        if (TextUtils.isEmpty(jsonStr) || "null".equalsIgnoreCase(jsonStr)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            return jsonObjectToMap(jsonObject);
        } catch (JSONException e) {
            LogUtil.w(TAG, "JsonToMap parse json error!");
        }
        return null;
    }

    public static Map<String, String> jsonObjectToMap(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        HashMap<String, String> map = new HashMap<>();
        // A key whose value getString cannot return is skipped, and the loop goes on with the
        // remaining keys; an empty JSONObject gives an empty map, not null.
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            String key;
            try {
                key = it.next();
                map.put(key, jsonObject.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return map;
    }

    public static String mapToJsonString(Map<String, String> map) {
        String jsonStr = null;
        // A null or empty map returns null, the same result as a failed conversion, so callers
        // cannot tell the two apart.
        if (map == null || map.size() == 0) {
            return jsonStr;
        }

        try {
            JSONObject jsonObject = new JSONObject(map);
            jsonStr = jsonObject.toString();
        } catch (Exception e) {
            LogUtil.e(TAG, "map2json parse error ", e);
        }

        return jsonStr;
    }

    public static JSONObject mapToJsonObject(Map<String, String> map) {
        JSONObject jsonObject = null;
        if (map == null || map.size() == 0) {
            return null;
        }

        try {
            jsonObject = new JSONObject(map);
        } catch (Exception e) {
            LogUtil.e(TAG, "map2json parse error ", e);
        }

        return jsonObject;
    }

    /**
     * 返回map中key对应的值，map为空或值为空时返回defaultData
     */
    public static <T, P> P getOrDefault(Map<T, ? extends P> map, T key, P defaultData) {
        if (map == null) {
            return defaultData;
        }

        P targetData = map.get(key);
        // A key mapped to null gives defaultData just as a missing key does.
        if (targetData == null) {
            return defaultData;
        }

        return targetData;
    }
}
