/*
 * Base for JSON-over-HTTP requests. A subclass supplies its URL and a sendRequest that calls
 * sendRequest(Class), which serializes the request's non-transient fields, posts them, parses the
 * reply into response and reports the outcome to the shared static handler. Transient fields hold
 * results and diagnostics, so they stay out of the request body.
 */
package com.caltaren.app.api.json;

import android.util.Log;

import com.caltaren.app.TVApp;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

public abstract class BaseRequestObject<T> extends JsonApiObject {
    public String sessionID;
    public transient String apiVersion = null;
    public transient T response;

    public static final int REPEAT_COUNT = 0;
    public static final boolean REPEAT_IF_FAIL = true;

    public static final String VERSION_2 = "2.0";

    /**
     * Static, so one handler receives the outcome of every request; Gson also skips static fields
     * when serializing.
     */
    public static IRequestFailHandler sOnFailHandler;
    public transient Exception requestException;
    public transient int responseCode;
    public transient String debugResponseDump;
    public transient String debugRequestDump;

    protected abstract String getUrl();

    public abstract boolean sendRequest();

    protected boolean sendRequest(Class<T> responseType) {
        return sendRequest(responseType, 0);
    }

	private boolean sendRequest(Class<T> responseType, int repeat) {
        boolean result = false;
        String responseJson = null;
        try {
            responseJson = processRequest();
            // The request dump is taken after the call; transient fields such as response and the
            // dumps themselves stay out of it.
            debugRequestDump = getGson().toJson(this);
            debugResponseDump = responseJson;
            response = getGson().fromJson(responseJson, responseType);
            if(sOnFailHandler != null)
                sOnFailHandler.onSucces();
            result = true;
        } catch (InterruptedIOException e) {
            requestException = e;
            if (e instanceof SocketTimeoutException) {
                if(sOnFailHandler != null)
                    sOnFailHandler.onFail(this, e);
            } else
                Thread.currentThread().interrupt();
        } catch (Exception e) {
            requestException = e;
            e.printStackTrace();
            // With REPEAT_COUNT at 0 this check fails on the first attempt, so any other exception
            // goes straight to the handler.
            if(repeat < REPEAT_COUNT)
                result = sendRequest(responseType, repeat + 1);
            else {
                if(sOnFailHandler != null)
                    sOnFailHandler.onFail(this, e);
            }
        }

		return result;
	}

    protected String processRequest() throws IOException {
        String requestJson = getGson().toJson(this);
        RequestBody body = RequestBody.create(TVApp.JSON, requestJson);
        Request request = new Request.Builder().url(getUrl()).post(body).build();
        Log.i("REQUEST", getUrl());
        Response response = TVApp.sHttpClient.newCall(request).execute();
        // The status code is stored but not checked, so a non-2xx body is still returned and
        // parsed.
        responseCode = response.code();
        return response.body().string();
    }

    public static void tryClose(Closeable res) {
        // Ignores null and swallows any error thrown by close.
        if (res != null)
            try {
                res.close();
            } catch (Exception e) {
            }
    }

    public static interface IRequestFailHandler {
        void onFail(Object request, Exception e);
        void onSucces();
    }
}
