/*
 * Converts objects to and from JSON with Gson, creating a new Gson instance on each call.
 */
package com.vivo.vcodeimpl.util;

import com.google.gson.Gson;

public class GsonUtils {
    public static String toJson(Object object) {
        return new Gson().toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return new Gson().fromJson(json, classOfT);
    }
}
