/*
 * Stand-in for the app's API server: the php_shark host (OcrApi.getServerUrl and the arrays in
 * res/values/arrays.xml, "https://qa.example:8001/"), its php_pay host ("/pay/"), the cloud upload
 * storage and the static files the server's replies point at. It serves HTTPS on 127.0.0.1:8001
 * with target/stubs/server.p12 (made by pom.xml's stub-cert step), and the picture host
 * images.example over plain HTTP on 127.0.0.1:80 (the files under stubs/server/data/images.example,
 * a request's query ignored); the tests' hosts file (stubs/server/hosts) sends the app's host names
 * here. Data files are read from stubs/server/data at start; all state lives in memory per server,
 * so tests stay independent.
 * Test scope only (a test source root), never part of the app.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The API server stand-in. {@link #start()} runs one server in this JVM (again returns the running
 * one), {@link #stop()} ends it; a new start begins with fresh state.
 * <p>
 * Replies are the envelope the app's HttpResult reads: {"errno":0,"errmsg":"","data":...}.
 * A path it does not serve answers errno 10004 (logged to stderr); a user-scoped endpoint called
 * without a token this server issued (or with a logged-out one) answers errno 20003.
 */
public class StubServer {

    public static final int PORT = 8001;
    /** The port of the picture host's plain HTTP URLs. */
    public static final int IMAGES_PORT = 80;

    /** Holds the running HttpServers JVM-wide, so a server started from another class loader
     * (another Robolectric sandbox) is stopped before a new one takes the port. */
    private static final String RUNNING_KEY = "stubserver.running";

    private static StubServer running;

    /** A request the server refuses: the reply's errno (an HTTP status for uploads) and errmsg. */
    static class Refusal extends Exception {
        final int errno;

        Refusal(int errno, String message) {
            super(message);
            this.errno = errno;
        }
    }

    /** One endpoint: answers the whole reply object, or throws a refusal (errno, errmsg). */
    interface Endpoint {
        JsonObject handle(Request request) throws Refusal;
    }

    private final HttpsServer server;
    private final HttpServer images;
    private final ExecutorService executor;
    private final File dataDir;
    private final JsonObject appConfig;
    private final JsonObject appVersion;
    private final JsonObject textbooks;
    private final JsonObject cityVersion;
    private final Accounts accounts;
    private final UploadDesk uploads;
    private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();

    public static synchronized StubServer start() {
        if (running == null) {
            Object other = System.getProperties().get(RUNNING_KEY);
            if (other instanceof HttpServer[]) {
                for (HttpServer server : (HttpServer[]) other) {
                    server.stop(0);
                }
            }
            try {
                running = new StubServer();
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start", e);
            }
            System.getProperties().put(RUNNING_KEY, new HttpServer[] {running.server, running.images});
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.images.stop(0);
            running.executor.shutdownNow();
            System.getProperties().remove(RUNNING_KEY);
            running = null;
        }
    }

    private StubServer() throws Exception {
        File root = new File(System.getProperty("basedir", "."));
        dataDir = new File(root, "stubs/server/data");
        appConfig = readJson("app-config.json");
        appVersion = readJson("app-version.json");
        textbooks = readJson("textbooks.json");
        cityVersion = readJson("city-version.json");
        accounts = new Accounts(readJson("users.json"), textbooks);
        uploads = new UploadDesk(new File(root, "stubs/server/id_rsa_test.key"),
                new File(root, "target/stubs/uploads"));
        registerEndpoints();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        InputStream in = new FileInputStream(new File(root, "target/stubs/server.p12"));
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "stub-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "application/json; charset=utf-8",
                            error(10001, "服务器错误").toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();

        images = HttpServer.create(new InetSocketAddress("127.0.0.1", IMAGES_PORT), 0);
        images.setExecutor(executor);
        images.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    sendDataFile(exchange, "images.example", exchange.getRequestURI().getPath());
                } finally {
                    exchange.close();
                }
            }
        });
        images.start();
    }

    private void registerEndpoints() {
        // php_shark: accounts
        endpoints.put("user/user/tourist-login", new Endpoint() {
            @Override
            public JsonObject handle(Request request) {
                return ok(accounts.toJson(accounts.touristLogin(request.token(), request.param("deviceId"))));
            }
        });
        endpoints.put("user/user/logout", new Endpoint() {
            @Override
            public JsonObject handle(Request request) {
                // Ending a session that is unknown or already expired is a no-op, not an error.
                accounts.logout(request.token());
                return ok(new JsonObject());
            }
        });
        endpoints.put("user/user/update-role-info", new Endpoint() {
            @Override
            public JsonObject handle(Request request) throws Refusal {
                Accounts.User user = user(request);
                accounts.update(user, request);
                return ok(accounts.toJson(user));
            }
        });
        endpoints.put("user/user/agree-privacy", new Endpoint() {
            @Override
            public JsonObject handle(Request request) throws Refusal {
                Accounts.User user = user(request);
                synchronized (accounts) {
                    user.agreePrivacy = true;
                }
                return ok(new JsonObject());
            }
        });
        endpoints.put("user/user/register-channel", new Endpoint() {
            @Override
            public JsonObject handle(Request request) throws Refusal {
                String channelId = request.param("channelId");
                if (channelId == null || channelId.isEmpty()) {
                    throw new Refusal(20000, "参数错误");
                }
                accounts.registerChannel(request.param("deviceId"), accounts.byToken(request.token()), channelId);
                JsonObject data = new JsonObject();
                data.addProperty("isOk", 1);
                return ok(data);
            }
        });
        // php_shark: app
        endpoints.put("user/app/config", new Endpoint() {
            @Override
            public JsonObject handle(Request request) {
                JsonObject data = resolve(appConfig, request).getAsJsonObject();
                Accounts.User user = accounts.byToken(request.token());
                synchronized (accounts) {
                    data.addProperty("isAgreePrivacy", user != null && user.agreePrivacy ? 1 : 0);
                }
                data.addProperty("unreadCount", 0);
                data.addProperty("hasNewUnreadReport", 0);
                data.addProperty("englishJiaoCaiKey", textbookKey("englishDictation"));
                data.addProperty("chineseDictationJiaoCaiKey", textbookKey("chineseDictation"));
                return ok(data);
            }
        });
        endpoints.put("user/app/version", new Endpoint() {
            @Override
            public JsonObject handle(Request request) {
                return ok(resolve(appVersion, request));
            }
        });
        endpoints.put("user/app/city-version", new Endpoint() {
            @Override
            public JsonObject handle(Request request) {
                return ok(resolve(cityVersion, request));
            }
        });
        // php_shark: subjects
        endpoints.put("subject/subject/get-jiao-cai", new Endpoint() {
            @Override
            public JsonObject handle(Request request) throws Refusal {
                String types = request.param("type");
                JsonObject data = new JsonObject();
                for (String type : (types == null ? "" : types).split(",")) {
                    if (!textbooks.has(type.trim())) {
                        throw new Refusal(20000, "参数错误");
                    }
                    data.add(type.trim(), textbooks.get(type.trim()).deepCopy());
                }
                return ok(data);
            }
        });
        // php_pay: upload tokens (Qiniu, UFile)
        Endpoint uploadToken = new Endpoint() {
            @Override
            public JsonObject handle(Request request) throws Refusal {
                return uploads.exchange(request, accounts);
            }
        };
        endpoints.put("pay/common/qiniu/get-access-token", uploadToken);
        endpoints.put("pay/common/ufile/setting", uploadToken);
        // Each area's endpoints (one line each):
        DictationDesk.register(this);
        AccountDesk.register(this);
        CompositionDesk.register(this);
        HomeworkDesk.register(this);
        AsrDesk.register(this);
        AppDesk.register(this);
        CompositionBookDesk.register(this);
    }

    /** Adds an endpoint of an area's desk (paths as above, without the leading slash). */
    void endpoint(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** The endpoint registered for a path so far (a desk may wrap it), or null. */
    Endpoint endpointAt(String path) {
        return endpoints.get(path);
    }

    Accounts accounts() {
        return accounts;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        String path = request.path;
        if (path.equals(UploadDesk.UPLOAD_PATH)) {
            try {
                JsonObject reply = new JsonObject();
                reply.addProperty("url", uploads.upload(request));
                sendJson(exchange, 200, reply);
            } catch (Refusal refusal) {
                JsonObject reply = new JsonObject();
                reply.addProperty("error", refusal.getMessage());
                sendJson(exchange, refusal.errno, reply);
            }
            return;
        }
        if (path.startsWith(UploadDesk.FILES_PATH)) {
            sendFile(exchange, uploads.file(path.substring(UploadDesk.FILES_PATH.length())));
            return;
        }
        if (path.startsWith("static/")) {
            sendDataFile(exchange, "static", path.substring("static/".length()));
            return;
        }
        Endpoint endpoint = endpoints.get(path);
        JsonObject reply;
        if (endpoint == null) {
            System.err.println("stubserver: no endpoint for " + request.method + " /" + path);
            reply = error(10004, "不合法的请求");
        } else {
            try {
                reply = endpoint.handle(request);
            } catch (Refusal refusal) {
                reply = error(refusal.errno, refusal.getMessage());
            }
        }
        sendJson(exchange, 200, reply);
    }

    /** The caller of a user-scoped endpoint; refuses with 20003 unless its token is valid. */
    Accounts.User user(Request request) throws Refusal {
        Accounts.User user = accounts.byToken(request.token());
        if (user == null) {
            throw new Refusal(20003, "Token错误或失效");
        }
        return user;
    }

    /** The server's key of the account a token was issued to (a guest's userId is "0"), or null. */
    public static synchronized String account(String token) {
        Accounts.User user = running == null ? null : running.accounts.byToken(token);
        return user == null ? null : user.id();
    }

    /** Whether the account a token was issued to has agreed to the privacy terms. */
    public static synchronized boolean agreedPrivacy(String token) {
        if (running == null) {
            return false;
        }
        synchronized (running.accounts) {
            Accounts.User user = running.accounts.byToken(token);
            return user != null && user.agreePrivacy;
        }
    }

    private String textbookKey(String type) {
        return textbooks.has(type) ? textbooks.getAsJsonObject(type).get("key").getAsString() : "";
    }

    /** The name of a textbook version by its id in the subject's list, or null. */
    static String jiaoCaiName(JsonObject textbooks, String subject, long jiaoCaiId) {
        if (!textbooks.has(subject)) {
            return null;
        }
        for (JsonElement grade : textbooks.getAsJsonObject(subject).getAsJsonArray("jiaoCaiList")) {
            JsonArray versions = grade.getAsJsonObject().getAsJsonArray("list");
            for (JsonElement version : versions) {
                if (version.getAsJsonObject().get("jiaoCaiId").getAsLong() == jiaoCaiId) {
                    return version.getAsJsonObject().get("name").getAsString();
                }
            }
        }
        return null;
    }

    /** A copy of data-file JSON with "{server}" replaced by this server's base URL. */
    private static JsonElement resolve(JsonObject data, Request request) {
        String text = data.toString().replace("{server}", request.base());
        return Request.parseJson(text);
    }

    static JsonObject ok(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errno", 0);
        reply.addProperty("errmsg", "");
        reply.add("data", data);
        return reply;
    }

    private static JsonObject error(int errno, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errno", errno);
        reply.addProperty("errmsg", message);
        return reply;
    }

    private JsonObject readJson(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        return Request.parseJson(text).getAsJsonObject();
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the file at that path under a folder of stubs/server/data, or 404 when there is none. */
    private void sendDataFile(HttpExchange exchange, String folder, String name) throws IOException {
        File file = new File(new File(dataDir, folder), name);
        sendFile(exchange, name.contains("..") || !file.isFile() ? null : file);
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file == null) {
            send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName().toLowerCase();
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".wav") ? "audio/wav"
                : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
