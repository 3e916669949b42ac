package com.velrelor.app.xwywuxtfc.uitl;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asynchronous form POST. The answer body is handed over as text; both callbacks run on the main
 * thread, so post may be called from any thread.
 */
public class OkHttpUtils {

    private static final OkHttpClient mClient = new OkHttpClient();

    /**
     * A POST of params as application/x-www-form-urlencoded, one field per entry, each value as
     * its text (String.valueOf). Entries whose value is null are left out.
     */
    public static Call newCall(String url, Map<String, ?> params) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    form.add(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return mClient.newCall(new Request.Builder().url(url).post(form.build()).build());
    }

    /**
     * Sends the request in the background. onSuccess gets the body of a 2xx answer; onFailure gets
     * the network error, or an IOException naming the status of any other answer.
     */
    public static void post(String url, final ResultCallback<String> callback, Map<String, ?> params) {
        newCall(url, params).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        deliverFailure(callback, new IOException("HTTP " + response.code()));
                        return;
                    }
                    final String text = body.string();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(text);
                        }
                    });
                } catch (IOException e) {
                    deliverFailure(callback, e);
                }
            }
        });
    }

    private static void deliverFailure(final ResultCallback<String> callback, final Exception e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(e);
            }
        });
    }

    public static abstract class ResultCallback<T> {
        public abstract void onSuccess(T response);

        public abstract void onFailure(Exception e);
    }
}
