/*
 * Sends one analytics upload over HTTP. A subclass supplies the body, MIME type and default path;
 * makeRequest POSTs the body and hands the response text to onSuccess or onFail. The target URL is
 * resolved from Configuration on every call, so a changed analytics_url applies from the next
 * upload. Exceptions from connecting, writing or reading are reported through onFail rather than
 * thrown.
 */
package com.talvetro.analysis;

import com.talvetro.gc.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs one body and reports the answer. makeRequest blocks; SkyNetInternal calls it from its own
 * upload thread, so the hooks run on that thread too.
 */
abstract class UploadFileRequest {

    public abstract void onSuccess(String responseString);

    public abstract void onFail(String response);

    public abstract String getPath();

    public abstract byte[] getUploadData();

    public abstract String getMIMEType();

    /**
     * analytics_url in assets/dgc.properties, when set, replaces getPath().
     */
    private String getUrl() {

        Configuration.load(SkyNetInternal.getInstance().getApplicationConext());
        String url = Configuration.getSetting("analytics_url");
        // A blank or whitespace-only analytics_url counts as unset; for example, "  " falls back
        // to getPath().
        return url != null && url.trim().length() > 0 ? url.trim() : getPath();

    }

    void makeRequest() {

        HttpURLConnection conn = null;

        try {
            byte[] data = getUploadData();

            conn = (HttpURLConnection) new URL(getUrl()).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", getMIMEType());
            // Fixed-length streaming sends a Content-Length of data.length and streams the body
            // without buffering it; the bytes written must match that count.
            conn.setFixedLengthStreamingMode(data.length);

            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();

            int code = conn.getResponseCode();
            // For status 400 and above getInputStream would throw, so the error stream is read
            // instead; it can be null when the server sent no body.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    body.write(buf, 0, n);
                }
                in.close();
            }

            // The body is decoded as UTF-8 whatever charset the server declares.
            String response = body.toString("UTF-8");

            if (code >= 200 && code < 300) {
                onSuccess(response);
            } else {
                // An empty error body is replaced by the status; for example, a bare 503 reports
                // "HTTP 503". A 3xx answer that was not followed also lands here.
                onFail(response.length() > 0 ? response : "HTTP " + code);
            }

        } catch (Exception e) {
            onFail(e.toString());
        } finally {
            if (conn != null) {
                // Runs whether the request succeeded, failed or threw, so the connection is always
                // released.
                conn.disconnect();
            }
        }

    }

}
