/*
 * Gives API objects a Gson that reads and writes Date through NetDateTimeAdapter, and a toString
 * that returns the object's JSON.
 */
package com.caltaren.app.api.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class JsonApiObject {
    public static Gson getGson() {
        // Builds a new Gson on each call.
        return new GsonBuilder().registerTypeAdapter(Date.class, new NetDateTimeAdapter())
                .create();
    }

    @Override
    public String toString() {
        return getGson().toJson(this);
    }
}
