/*
 * Wraps a Gson instance for one type T. Callers register classes with addAdapterClass, then call
 * build, then use toJson or toMap. gson is null until build runs, and classes added after build
 * take effect only after build is called again.
 */
package com.vivo.vcodeimpl.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.vivo.vcodecommon.RuleUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

/**
 * <p>An {@link Gson} instance wrapper.</p>
 */
public class JsonHelper<T> {
    private static final String TAG = RuleUtil.genTag(JsonHelper.class);
    /**
     * The anonymous TypeToken subclass captures the generic Map<String, String> type, which a
     * plain class literal cannot express.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, String>>() {

    }.getType();
    private final Class<T> clazz;
    private Gson gson;
    private ArrayList<Class<?>> typeAdapters; // 数据类型集合

    public JsonHelper(Class<T> clazz) {
        this.clazz = clazz;
    }

    /**
     * 添加类适配器.
     *
     * @return JsonHelper
     */
    public JsonHelper<T> addAdapterClass(Class<?> adapterClass) {
        if (typeAdapters == null) {
            typeAdapters = new ArrayList<>();
        }
        typeAdapters.add(adapterClass);
        return this;
    }

    public JsonHelper<T> build() {
        GsonBuilder builder = new GsonBuilder().enableComplexMapKeySerialization().disableHtmlEscaping();
        if (typeAdapters != null) {
            for (Class<?> typeClass : typeAdapters) {
                // Each registered class is written as a JSON string that contains that object's
                // own JSON, through GsonTypeAdapter.
                builder.registerTypeAdapter(typeClass, new GsonTypeAdapter<>(typeClass));
            }
        }
        gson = builder.create();
        return this;
    }

    /**
     * Converts an object to JSON {@link String}.
     *
     * @param t the parsed object
     * @return a String contains JSON format data
     */
    public String toJson(T t) {
        return gson.toJson(t);
    }

    public Map<String, String> toMap(T t) {
        // Converts to JSON text and reads it back. Top-level numbers become strings, so {"a":1}
        // gives a="1", but a nested object value makes fromJson throw.
        return gson.fromJson(toJson(t), MAP_TYPE);
    }
}
