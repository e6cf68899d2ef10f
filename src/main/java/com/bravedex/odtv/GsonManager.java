package com.bravedex.odtv;

import com.google.gson.Gson;

/**
 * One shared Gson for every server response; Gson instances are thread-safe.
 */
final class GsonManager {

    private static final Gson GSON = new Gson();

    private GsonManager() {
    }

    static <T> T fromJson(String json, Class<T> classOfT) {
        return GSON.fromJson(json, classOfT);
    }
}
