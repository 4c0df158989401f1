/*
 * Stand-in for the API server's app-level endpoints (see StubServer): releases for the update
 * check (user/app/version) with the APK file they point at (static/ocr-release.apk, a placeholder),
 * the open-screen and pop-up adverts the home config carries (user/app/config), and the push
 * channel registrations (user/user/register-channel) it counts. The endpoints wrap the server's
 * own answers for these paths. Test scope only, never part of the app.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * State per server: the release published last (none: the app's version is current), the adverts
 * published for the open screen and the pop-up window, and how often each push channel was
 * registered. Tests publish through the static methods, which act on the running server's desk.
 */
public class AppDesk {

    /** The APK every release points at, under the server's static files. */
    static final String APK_PATH = "static/ocr-release.apk";

    private static AppDesk current;

    private JsonObject release;
    private final JsonArray openScreen = new JsonArray();
    private final JsonArray popWindows = new JsonArray();
    private final Map<String, Integer> registrations = new HashMap<String, Integer>();

    /**
     * Publishes a release: versionCode as the version text (e.g. "2"), type 2 for a forced
     * update, the description the update dialog shows.
     */
    public static void publishRelease(String version, int type, String description) {
        JsonObject info = new JsonObject();
        info.addProperty("type", type);
        info.addProperty("version", version);
        info.addProperty("name", version + ".0");
        info.addProperty("pubDate", "2026-12-01");
        info.addProperty("newFeature", description);
        info.addProperty("description", description);
        synchronized (current) {
            current.release = info;
        }
    }

    /**
     * Publishes an advert shown from now for a day, on the open screen or as the pop-up window;
     * its picture is one of the server's static files. Returns the advert's id.
     */
    public static String publishAdvert(boolean openScreen, String title, String picture, String gotoPath) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject item = new JsonObject();
        synchronized (current) {
            JsonArray list = openScreen ? current.openScreen : current.popWindows;
            String id = (openScreen ? "open-" : "pop-") + (list.size() + 1);
            item.addProperty("itemId", id);
            item.addProperty("title", title);
            item.addProperty("imgUrl", "{server}/static/" + picture);
            item.addProperty("gotoUrl", "{server}/" + gotoPath);
            item.addProperty("isCycleShow", "1");
            item.addProperty("startTime", now - 60);
            item.addProperty("endTime", now + 24 * 3600);
            list.add(item);
            return id;
        }
    }

    /** How many requests the running server had to register this push channel id. */
    public static int registrations(String channelId) {
        synchronized (current) {
            Integer count = current.registrations.get(channelId);
            return count == null ? 0 : count;
        }
    }

    static void register(final StubServer server) {
        current = new AppDesk();
        final AppDesk desk = current;
        final StubServer.Endpoint version = server.endpointAt("user/app/version");
        final StubServer.Endpoint config = server.endpointAt("user/app/config");
        final StubServer.Endpoint registerChannel = server.endpointAt("user/user/register-channel");
        // A release newer than the version the app sends (its versionCode); else the server's
        // answer that the app is current.
        server.endpoint("user/app/version", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                synchronized (desk) {
                    if (desk.release != null && number(desk.release.get("version").getAsString())
                            > number(request.param("version"))) {
                        JsonObject info = desk.release.deepCopy();
                        info.addProperty("downloadUrl", request.base() + "/" + APK_PATH);
                        return StubServer.ok(info);
                    }
                }
                return version.handle(request);
            }
        });
        // The home config with the adverts published so far; the key changes with the list, so
        // the app caches a new list.
        server.endpoint("user/app/config", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                JsonObject reply = config.handle(request);
                JsonObject data = reply.getAsJsonObject("data");
                if (data != null) {
                    synchronized (desk) {
                        data.add("openScreen", adverts("open-screen", desk.openScreen, request));
                        data.add("popWindows", adverts("pop-windows", desk.popWindows, request));
                    }
                }
                return reply;
            }
        });
        server.endpoint("user/user/register-channel", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                String channelId = request.param("channelId");
                synchronized (desk) {
                    Integer count = desk.registrations.get(channelId);
                    desk.registrations.put(channelId, count == null ? 1 : count + 1);
                }
                return registerChannel.handle(request);
            }
        });
    }

    private static JsonObject adverts(String key, JsonArray list, Request request) {
        JsonObject adverts = new JsonObject();
        adverts.addProperty("key", key + "-" + list.size());
        adverts.add("list", Request.parseJson(list.toString().replace("{server}", request.base())));
        return adverts;
    }

    /** The version's digits as one number ("2.3.1" is 231), as the app reads it; -1 if none. */
    private static int number(String version) {
        try {
            return Integer.parseInt(version == null ? "" : version.replace(".", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
