/*
 * Blocking HTTP form POST plus a WebView SSL-error handler. sendPost builds a form body, sends it
 * with the given headers and folds every outcome, exceptions included, into a HitResult rather
 * than throwing. It can block for both timeouts, so it belongs off the main thread, as in
 * HttpUtils.postAsync.
 */
package com.syberen.moga.mogasdk.utils;

import android.app.Activity;
import android.content.Context;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public final class ConnectionUtils {

    /**
     * Outcome of one request: success on HTTP 200 with its body.
     */
    public static final class HitResult {
        /**
         * success is true only for HTTP 200; result holds the body then and is null otherwise, and
         * error holds the status message or exception text on failure and is null on success.
         */
        private final boolean success;
        private final String result;
        private final String error;
        /**
         * Stays -1 when no status line was read, for example when connecting failed.
         */
        private final int responseCode;

        HitResult(boolean success, String result, String error, int responseCode) {
            this.success = success;
            this.result = result;
            this.error = error;
            this.responseCode = responseCode;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getResult() {
            return result;
        }

        public String getError() {
            return error;
        }

        public int getResponseCode() {
            return responseCode;
        }
    }

    /**
     * Posts the data as a form, with the headers set, and waits for the answer.
     */
    public static HitResult sendPost(Context context, String url, HashMap<String, String> data, HashMap<String, String> headers) {
        HttpURLConnection connection = null;
        int responseCode = -1;
        try {
            StringBuilder body = new StringBuilder();
            // Body order follows the HashMap's iteration, not the caller's order; e.g. {a="x y",
            // b=null} encodes as a=x+y and b= joined by '&' in either order.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Connecting and reading may each wait up to 15 seconds.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Caller headers are set after the default Content-Type, so a Content-Type header from
            // the caller replaces it.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            responseCode = connection.getResponseCode();
            // A status of 400 or higher is read from the error stream, which may be null, in which
            // case the body is empty.
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            }
            String text = bytes.toString("UTF-8");
            // Any other status, 201 or 204 included, is a failure even though its body was read.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return new HitResult(true, text, null, responseCode);
            }
            return new HitResult(false, null, connection.getResponseMessage(), responseCode);
        } catch (Exception e) {
            // A malformed URL, a timeout or any other exception becomes a failure result instead
            // of propagating.
            return new HitResult(false, null, e.toString(), responseCode);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A page whose certificate does not verify is not loaded.
     */
    public static void handleWebviewSSLError(Activity activity, SslErrorHandler handler, SslError error) {
        // Logs the error and cancels, so the WebView does not load the page.
        ZaitunUtils.LogE("Moga", "SSL error: " + error);
        handler.cancel();
    }
}
