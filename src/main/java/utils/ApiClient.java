/*
 * Posts URL-encoded form data with HttpURLConnection. post encodes the parameters on the caller's
 * thread, runs the request on a shared cached thread pool and posts the outcome to the main
 * looper, where exactly one of onSuccess or onError is called.
 */
package utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends a form POST to the app's server on a background thread and hands the reply body back on
 * the main thread.
 */
public class ApiClient {

    /**
     * Shared by all instances; a cached pool starts threads as needed and reuses idle ones, so
     * requests run in parallel.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context context;

    public interface ApiCallback {
        void onSuccess(String body);

        void onError(String message);
    }

    public ApiClient(Context context) {
        this.context = context;
    }

    public void post(String url, Map<String, ?> params, ApiCallback callback) {
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (form.length() > 0) form.append('&');
                // Pairs follow the map's iteration order and are encoded as UTF-8. Values go
                // through String.valueOf, so a null value is sent as "null"; {a=1, b=x y} gives
                // a=1&b=x+y.
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
        EXECUTOR.execute(() -> {
            String body = null;
            String error;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Only a 2xx status reads the body: a 404 becomes the error "HTTP 404" and the
                // reply body is dropped.
                if (status >= 200 && status < 300) {
                    try (InputStream in = connection.getInputStream()) {
                        body = read(in);
                    }
                    error = null;
                } else {
                    error = "HTTP " + status;
                }
                connection.disconnect();
            } catch (Exception e) {
                // Any failure, from a bad URL to a timeout (15 s to connect, 30 s to read),
                // becomes the error text, using toString when the exception has no message.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // Copied into new locals because the lambda below can only capture effectively final
            // ones.
            String reply = body;
            String failure = error;
            mainHandler.post(() -> {
                if (failure == null) callback.onSuccess(reply);
                else callback.onError(failure);
            });
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
