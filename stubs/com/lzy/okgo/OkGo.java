// Stand-in for OkGo (com.lzy.okgo, served by no registry here): real HTTP with the JDK's HttpURLConnection on a
// worker thread, POST parameters form-encoded, the callback posted on the main looper.
package com.lzy.okgo;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class OkGo {

    public static <T> Request<T> get(String url) {
        return new Request<>("GET", url);
    }

    public static <T> Request<T> post(String url) {
        return new Request<>("POST", url);
    }

    public static class Request<T> {

        private final String method;
        private final String url;
        private final StringBuilder form = new StringBuilder();

        Request(String method, String url) {
            this.method = method;
            this.url = url;
        }

        /**
         * The tag is dropped in this stub, while OkGo keeps it so that requests can be cancelled
         * by tag.
         */
        public Request<T> tag(Object tag) {
            return this;
        }

        public Request<T> params(String key, String value, boolean... isReplace) {
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key, StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            return this;
        }

        public void execute(StringCallback callback) {
            new Thread(() -> {
                Response<String> response;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    // In this stub the parameters reach only a POST body; OkGo appends a GET
                    // request's parameters to its URL.
                    if ("POST".equals(method)) {
                        connection.setDoOutput(true);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    try (InputStream in = connection.getInputStream()) {
                        response = new Response<>(new String(in.readAllBytes(), StandardCharsets.UTF_8), null);
                    }
                } catch (Exception e) {
                    response = new Response<>(null, e);
                }
                Response<String> result = response;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (result.getException() == null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(result);
                    }
                });
            }).start();
        }
    }
}
