package com.vivo.vcodeimpl.json;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.vivo.vcodecommon.RuleUtil;

import java.lang.reflect.Type;

/**
 * @desc 上报数据类型使用默认的{@link Gson}解析时数据类型转换器，实现了{@link JsonSerializer}和{@link
 * JsonDeserializer}接口，重写了
 * {@link JsonSerializer#serialize(Object, Type, JsonSerializationContext)}和{@link
 * JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)}方法，主要是用于转换单个对象类型
 */

public class GsonTypeAdapter<T> implements JsonDeserializer<T>, JsonSerializer<T> {

    private static final String TAG = RuleUtil.genTag(GsonTypeAdapter.class);
    private Gson gson;
    private Class<T> clazz;

    public GsonTypeAdapter(Class<T> type) {
        this.clazz = type;

        // 注意，不要用静态
        this.gson = new Gson();
    }

    /**
     * Gson invokes this call-back method during deserialization when it encounters a field of the
     * specified type.
     * <p>In the implementation of this call-back method, you should consider invoking
     * {@link JsonDeserializationContext#deserialize(JsonElement, Type)} method to create objects
     * for any non-trivial field of the returned object. However, you should never invoke it on the
     * the same type passing {@code json} since that will cause an infinite loop (Gson will call your
     * call-back method again).</p>
     *
     * @param json    The Json data being deserialized
     * @param typeOfT The type of the Object to deserialize to
     * @param context
     * @return a deserialized object of the specified type typeOfT which is a subclass of {@code T}
     * @throws JsonParseException if json is not in the expected format of {@code typeofT}
     */
    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Expects the element to be a string primitive holding JSON, the shape serialize produces.
        // An object or array element fails in getAsString.
        return gson.fromJson(json.getAsString(), clazz);
    }

    /**
     * Gson invokes this call-back method during serialization when it encounters a field of the
     * specified type.
     * <p>In the implementation of this call-back method, you should consider invoking
     * {@link JsonSerializationContext#serialize(Object, Type)} method to create JsonElements for any
     * non-trivial field of the {@code src} object. However, you should never invoke it on the
     * {@code src} object itself since that will cause an infinite loop (Gson will call your
     * call-back method again).</p>
     *
     * @param src       the object that needs to be converted to Json.
     * @param typeOfSrc the actual type (fully genericized version) of the source object.
     * @param context
     * @return a JsonElement corresponding to the specified object.
     */
    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        // Example: an object whose JSON is {"a":1} becomes the string value "{\"a\":1}" in the
        // outer document.
        return new JsonPrimitive(this.gson.toJson(src));
    }
}
