/*
 * Static wrappers around one shared Gson instance that turn objects into JSON strings and back,
 * reading a String or an already parsed JsonObject, targeted by Class or by reflective Type.
 */
package com.velrelor.app.xwywuxtfc.uitl;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class JsonUtils
{

    /**
     * Gson instances are thread-safe, so every call reuses this one.
     */
    private static Gson mGson = new Gson();

    public static <T> String serialize(T src)
    {
        return mGson.toJson(src);
    }

    /**
     * 将 json字符串反序列化成对象
     */
    public static <T> T deserialize(String json, Class<T> classOfT)
            throws JsonSyntaxException
    {
        return mGson.fromJson(json, classOfT);
    }

    public static <T> T deserialize(JsonObject json, Class<T> classOfT)
            throws JsonSyntaxException
    {
        return mGson.fromJson(json, classOfT);
    }

    /**
     * Takes a Type for generic targets such as List<Foo>, which a Class cannot express because of
     * erasure.
     */
    public static <T> T deserialize(String json, Type typeOfT)
            throws JsonSyntaxException
    {
        return mGson.fromJson(json, typeOfT);
    }

}
