/*
 * Sends form POSTs through one shared OkHttp client with 15-second connect and read timeouts.
 * sendPost blocks its thread until the whole reply has been read or the call fails.
 */
package com.ttlock.bl.sdk.net;

import com.ttlock.bl.sdk.util.LogUtil;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpRequest {
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    /**
     * Blocking form POST. Null values are left out; the reply body, or "" on any failure.
     */
    public static String sendPost(String url, Map map) {
        FormBody.Builder body = new FormBody.Builder();
        // The map is raw, so each entry is cast. Keys and values become text through
        // String.valueOf; for example the Integer 42 becomes "42".
        for (Object entry : map.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            if (e.getKey() != null && e.getValue() != null) {
                body.add(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        Request request = new Request.Builder().url(url).post(body.build()).build();
        // try-with-resources closes the response, which frees the connection even when reading the
        // body throws.
        try (Response response = CLIENT.newCall(request).execute()) {
            // execute does not throw on an HTTP error status, so a 4xx or 5xx body comes back like
            // a success. The caller has to read errcode.
            return response.body() == null ? "" : response.body().string();
        } catch (Exception e) {
            LogUtil.w("post " + url + " failed: " + e.getMessage());
            return "";
        }
    }
}
