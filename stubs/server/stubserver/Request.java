/*
 * Stand-in for the app's API server (see StubServer): one HTTP request as the server reads it.
 * Test scope only, never part of the app.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One request: method, path (leading and doubled slashes dropped, so "//user/user/x" is
 * "user/user/x"), query, and the body as the app sends it: JSON (application/json),
 * a form (application/x-www-form-urlencoded) or parts (multipart/form-data).
 */
class Request {

    /** One part of a multipart body. */
    static class Part {
        String name;
        String fileName;
        byte[] content;
    }

    final String method;
    final String path;
    final String host;
    final Map<String, String> query;
    final byte[] body;
    final JsonObject json;
    final Map<String, String> form;
    final Map<String, Part> parts;

    Request(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/").replaceAll("^/", "");
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        host = hostHeader == null || hostHeader.isEmpty() ? "qa.example:" + StubServer.PORT : hostHeader;
        query = parsePairs(exchange.getRequestURI().getRawQuery());
        body = readAll(exchange.getRequestBody());
        String rawType = exchange.getRequestHeaders().getFirst("Content-Type");
        rawType = rawType == null ? "" : rawType;
        String type = rawType.toLowerCase();
        JsonObject jsonBody = null;
        Map<String, String> formBody = new HashMap<String, String>();
        Map<String, Part> partsBody = new HashMap<String, Part>();
        String text = new String(body, StandardCharsets.UTF_8);
        if (type.startsWith("application/json")) {
            JsonElement element = parseJson(text);
            jsonBody = element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            formBody = parsePairs(text);
        } else if (type.startsWith("multipart/form-data")) {
            String boundary = rawType.substring(type.indexOf("boundary=") + "boundary=".length())
                    .split(";")[0].replace("\"", "").trim();
            partsBody = parseMultipart(body, boundary);
        }
        json = jsonBody;
        form = formBody;
        parts = partsBody;
    }

    /** The base URL of this server as the client named it, e.g. "https://qa.example:8001". */
    String base() {
        return "https://" + host;
    }

    /** A parameter from the JSON body, the form or the query, in that order; null if absent. */
    String param(String name) {
        if (json != null && json.has(name) && !json.get(name).isJsonNull()) {
            JsonElement value = json.get(name);
            return value.isJsonPrimitive() ? value.getAsString() : value.toString();
        }
        if (form.containsKey(name)) {
            return form.get(name);
        }
        if (parts.containsKey(name) && parts.get(name).fileName == null) {
            return new String(parts.get(name).content, StandardCharsets.UTF_8);
        }
        return query.get(name);
    }

    /** The caller's token, or null when it sends none (empty, or the text "null"). */
    String token() {
        String token = param("token");
        if (token == null || token.isEmpty() || "null".equals(token)) {
            token = query.get("token");
        }
        return token == null || token.isEmpty() || "null".equals(token) ? null : token;
    }

    static JsonElement parseJson(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> parsePairs(String text) {
        Map<String, String> pairs = new HashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return pairs;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            pairs.put(decode(name), decode(value));
        }
        return pairs;
    }

    /** URL-decodes; the app appends some values raw, so text that is not valid stays as sent. */
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static Map<String, Part> parseMultipart(byte[] body, String boundary) {
        Map<String, Part> result = new HashMap<String, Part>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.UTF_8);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, headerEnd, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            part.name = headerParam(headers, "name");
            part.fileName = headerParam(headers, "filename");
            part.content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            if (part.name != null) {
                result.put(part.name, part);
            }
            pos = next;
        }
        return result;
    }

    private static String headerParam(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
