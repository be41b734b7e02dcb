/*
 * Sends a GET report to the client log endpoint without blocking. The URL is built from an
 * operation name and preformatted parameters, and the response or failure is only logged, never
 * returned to the caller.
 */
package com.alpha.mrthen.android;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AsyncHttpClient {

    public static void ReportToBI(String operation, String[] params) throws Exception {
        StringBuilder args = new StringBuilder();
        args.append("?");
        args.append("operation=").append(operation);
        // Each param is appended as given after '&', so callers must pass encoded key=value text;
        // e.g. operation "login" with {"a=1","b=2"} gives "?operation=login&a=1&b=2".
        for (String param : params) {
            args.append("&").append(param);
        }
        String url = BuildConfig.CLIENT_LOG_URL + args;
        Log.d("BI", "ReportToBI: url > " + url);
        new OkHttpClient().newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("BI", "ReportToBI.onFailure: ");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("BI", "ReportToBI.onResponse: " + response.body().string());
            }
        });
    }
}
