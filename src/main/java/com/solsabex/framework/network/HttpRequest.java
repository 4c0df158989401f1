/*
 * Blocking client for JSON APIs over HttpURLConnection. The three public calls only choose the
 * method, body and content type and then share send. send opens the connection, writes the body as
 * fixed-length UTF-8, and reads the reply from the normal or error stream into the result.
 * IOException and JSONException never escape; they are recorded on the result.
 */
package com.solsabex.framework.network;

import com.solsabex.framework.http.Header;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Sends one API request and fills the result object with the reply. The call blocks, so it runs on
 * a worker thread (onProcess, the services' threads).
 * <ul>
 * <li>{@link #get(String, HttpResult)}: GET of the URL as built by the caller.</li>
 * <li>{@link #post(String, String, HttpResult)}: POST of the text as given (JSON), content type
 * application/json, UTF-8.</li>
 * <li>{@link #post(String, List, HttpResult)}: POST of the pairs as a UTF-8
 * application/x-www-form-urlencoded form.</li>
 * </ul>
 * The reply text (UTF-8) is parsed as JSON; the result reads the envelope (see {@link HttpResult})
 * and then its own {@link HttpResult#parse(JSONObject)}. The result passed in is returned; when
 * no JSON reply comes it carries {@link HttpResult#ERROR_CODE_NETWORK}.
 */
public class HttpRequest<T extends HttpResult> {

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    public T get(String url, T result) {
        return send("GET", url, null, null, result);
    }

    public T post(String url, String body, T result) {
        return send("POST", url, body, "application/json; charset=utf-8", result);
    }

    public T post(String url, List<Header> params, T result) {
        StringBuilder form = new StringBuilder();
        try {
            for (Header param : params) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // A null value is sent as an empty field: pairs (a, "x y") and (b, null) become
                // a=x+y&b=.
                String value = param.getValue() == null ? "" : param.getValue();
                form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        return send("POST", url, form.toString(),
                "application/x-www-form-urlencoded; charset=utf-8", result);
    }

    private T send(String method, String url, String body, String contentType, T result) {
        HttpURLConnection connection = null;
        try {
            // As Android's own connection does, characters a URL may not hold as they are (quotes
            // and braces of JSON put unencoded into a query) are percent-encoded on the way out.
            okhttp3.HttpUrl canonical = okhttp3.HttpUrl.parse(url);
            // Falls back to java.net.URL when HttpUrl cannot parse the string, e.g. for a scheme
            // other than http or https.
            connection = (HttpURLConnection) (canonical != null ? canonical.uri().toURL() : new URL(url)).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // The length is the UTF-8 byte count, not the character count, so non-ASCII text
                // is sized correctly.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, because getInputStream
            // throws for them; the JSON error envelope is then still parsed.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream can be null, e.g. for an empty error reply; the empty text then fails
            // JSON parsing and is recorded as a network error.
            String raw = in == null ? "" : readText(in);
            // Stored before parsing, so the raw text is kept even when it is not valid JSON.
            result.setRawResult(raw);
            JSONObject json = new JSONObject(raw);
            result.readEnvelope(json);
            try {
                result.parse(json);
            } catch (RuntimeException e) {
                // Error replies carry no "data", which many result classes read unchecked; the
                // error code read above is what the caller needs then.
                if (result.isAvailable()) {
                    throw e;
                }
            }
        } catch (IOException e) {
            result.setNetworkError(e.toString());
        } catch (JSONException e) {
            // A reply that is not a JSON object, empty text included, is treated like a network
            // failure.
            result.setNetworkError(e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Bytes are collected first and decoded once, so a multi-byte character split across
            // two reads is not broken.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
