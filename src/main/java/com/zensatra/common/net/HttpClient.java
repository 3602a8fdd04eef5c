/*
 * Sends form-encoded POST requests on a new thread per call and hands the outcome back on the main
 * thread. httpPost starts the thread. post does the blocking work and returns either the body text
 * or an HttpClientError. The Handler bound to the main looper then gives that value to the
 * listener, choosing the method by the value's type. One shared instance is kept, though it holds
 * no per-request state.
 */
package com.zensatra.common.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zensatra.common.utils.FileUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClient {
    private static HttpClient mInstance;

    /**
     * Bound to the main looper, so listener calls run on the UI thread whichever thread finished
     * the request.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static synchronized HttpClient getInstance() {
        if (mInstance == null) {
            mInstance = new HttpClient();
        }
        return mInstance;
    }

    /**
     * Posts params form-encoded off the main thread; the listener hears on the main thread: the
     * body for a 2xx answer, an error otherwise.
     */
    public void httpPost(Context context, final String url, final Map<String, String> params,
                         final HttpResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // I/O failures come back as an HttpClientError value rather than an exception, and
                // the main-thread runnable tells the two outcomes apart with instanceof.
                final Object result = post(url, params);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result instanceof HttpClientError) {
                            listener.onFailed((HttpClientError) result);
                        } else {
                            listener.onSucceed(result);
                        }
                    }
                });
            }
        }).start();
    }

    private static Object post(String url, Map<String, String> params) {
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // The separator goes before every pair but the first, so {a=1, b=x y} gives
                // a=1&b=x+y, because URLEncoder turns a space into +. A null value goes out as the
                // text null, and the pair order is whatever the map's entrySet gives.
                form.append(form.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // setDoOutput makes the connection send a body, and for HttpURLConnection that also
            // makes the request a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Integer division keeps only the hundreds digit, so 204 / 100 is 2 and passes, while
            // 302 or 404 become an error without the body being read.
            if (status / 100 != 2) {
                return new HttpClientError("HTTP " + status);
            }
            // readString reads the stream to its end and closes it.
            return FileUtil.readString(connection.getInputStream());
        } catch (IOException e) {
            return new HttpClientError(e.toString());
        }
    }

    public interface HttpResponseListener {
        void onSucceed(Object json);

        void onFailed(HttpClientError e);
    }
}
