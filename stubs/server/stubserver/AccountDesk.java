/*
 * Stand-in for the API server's account and profile endpoints (see StubServer): the SMS gateway
 * that issues login codes (user/user/send-sms), phone login (user/user/login), account deletion
 * (user/user/delete-user), the "Mine" tab's extra rows (user/app/ext-info) and the school
 * directory (user/app/get-city-school, user/app/get-match-school). Data: account-schools.json
 * (schools per county code), account-ext.json (extra rows), static/city.json (area names).
 * Test scope only, never part of the app.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Codes sent by SMS are kept per phone number (the last one sent counts, once); tests read what
 * "arrived on the phone" through {@link #lastCode(String)}.
 */
public class AccountDesk {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /** The desk of the running server, for {@link #lastCode(String)}. */
    private static AccountDesk current;

    private final Accounts accounts;
    private final JsonObject schools;
    private final JsonObject ext;
    private final JsonArray areas;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> sent = new HashMap<String, String>();
    private final Map<String, Integer> sends = new HashMap<String, Integer>();

    private AccountDesk(Accounts accounts, File dataDir) throws IOException {
        this.accounts = accounts;
        schools = read(new File(dataDir, "account-schools.json")).getAsJsonObject();
        ext = read(new File(dataDir, "account-ext.json")).getAsJsonObject();
        areas = read(new File(dataDir, "static/city.json")).getAsJsonArray();
    }

    /** The last SMS code the running server sent to this phone, or null. */
    public static String lastCode(String mobile) {
        synchronized (current) {
            return current.sent.get(mobile);
        }
    }

    /** How many SMS codes the running server has sent to this phone. */
    public static int codesSent(String mobile) {
        synchronized (current) {
            Integer count = current.sends.get(mobile);
            return count == null ? 0 : count;
        }
    }

    /** Whether the running server keeps an account for this phone. */
    public static boolean hasAccount(String mobile) {
        return current.accounts.byMobile(mobile) != null;
    }

    static void register(StubServer server) {
        try {
            current = new AccountDesk(server.accounts(),
                    new File(new File(System.getProperty("basedir", ".")), "stubs/server/data"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final AccountDesk desk = current;
        server.endpoint("user/user/send-sms", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                desk.send(request.param("mobile"));
                return StubServer.ok(new JsonObject());
            }
        });
        server.endpoint("user/user/login", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                String mobile = request.param("mobile");
                desk.check(mobile, request.param("code"));
                JsonObject data = desk.accounts.toJson(desk.accounts.login(mobile));
                data.addProperty("needChooseIdentity", data.get("identity").getAsInt() == 0 ? "1" : "0");
                return StubServer.ok(data);
            }
        });
        server.endpoint("user/user/delete-user", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                Accounts.User user = server.user(request);
                desk.check(desk.accounts.toJson(user).get("mobile").getAsString(), request.param("code"));
                desk.accounts.delete(user);
                return StubServer.ok(new JsonObject());
            }
        });
        // The account book's update, plus what only this desk knows: names in use (10002) and
        // the name of a chosen school.
        server.endpoint("user/user/update-role-info", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                Accounts.User user = server.user(request);
                String name = request.param("name");
                if (name != null && desk.accounts.nameTaken(name, user)) {
                    throw new StubServer.Refusal(10002, "该姓名已被使用");
                }
                desk.accounts.update(user, request);
                String schoolId = request.param("schoolId");
                if (schoolId != null) {
                    desk.accounts.put(user, "schoolName", desk.schoolName(schoolId));
                }
                return StubServer.ok(desk.accounts.toJson(user));
            }
        });
        server.endpoint("user/app/ext-info", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                server.user(request);
                return StubServer.ok(Request.parseJson(desk.ext.toString().replace("{server}", request.base())));
            }
        });
        server.endpoint("user/app/get-city-school", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) {
                String cityId = request.param("cityId");
                JsonArray list = cityId != null && desk.schools.has(cityId)
                        ? desk.schools.getAsJsonArray(cityId).deepCopy() : new JsonArray();
                return StubServer.ok(list);
            }
        });
        server.endpoint("user/app/get-match-school", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) {
                return StubServer.ok(desk.match(request.param("cityId"), request.param("keywords")));
            }
        });
    }

    /** Sends a new 4-digit code to a valid phone number; the last one sent is the one that counts. */
    private synchronized void send(String mobile) throws StubServer.Refusal {
        if (mobile == null || !MOBILE.matcher(mobile).matches()) {
            throw new StubServer.Refusal(20000, "手机号码格式错误");
        }
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(mobile, code);
        sent.put(mobile, code);
        sends.put(mobile, sends.getOrDefault(mobile, 0) + 1);
    }

    /** Accepts the code last sent to this phone, once; refuses an empty or wrong code. */
    private synchronized void check(String mobile, String code) throws StubServer.Refusal {
        if (code == null || code.trim().isEmpty()) {
            throw new StubServer.Refusal(20000, "请输入验证码");
        }
        if (mobile == null || !code.trim().equals(codes.get(mobile))) {
            throw new StubServer.Refusal(20021, "验证码不正确");
        }
        codes.remove(mobile);
    }

    /**
     * Schools whose name holds the keywords, within the area whose code starts the county's code
     * (a province "110000", city "110100" or county; none or empty: everywhere), each with its
     * location names (province, city, county).
     */
    private JsonArray match(String cityId, String keywords) {
        String prefix = cityId == null ? "" : cityId.replaceAll("0+$", "");
        JsonArray found = new JsonArray();
        for (Map.Entry<String, JsonElement> county : schools.entrySet()) {
            if (!county.getKey().startsWith(prefix)) {
                continue;
            }
            for (JsonElement element : county.getValue().getAsJsonArray()) {
                JsonObject school = element.getAsJsonObject();
                if (keywords != null && !school.get("schoolName").getAsString().contains(keywords.trim())) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.add("schoolId", school.get("schoolId"));
                item.add("schoolName", school.get("schoolName"));
                item.addProperty("cityId", county.getKey());
                JsonArray location = new JsonArray();
                locate(areas, county.getKey(), location);
                item.add("location", location);
                found.add(item);
            }
        }
        return found;
    }

    /** The name of the school with this id, or "" for an unknown one. */
    private String schoolName(String schoolId) {
        for (Map.Entry<String, JsonElement> county : schools.entrySet()) {
            for (JsonElement element : county.getValue().getAsJsonArray()) {
                JsonObject school = element.getAsJsonObject();
                if (school.get("schoolId").getAsString().equals(schoolId)) {
                    return school.get("schoolName").getAsString();
                }
            }
        }
        return "";
    }

    /** Adds the names on the path to the area with this code; true when it was found. */
    private static boolean locate(JsonArray level, String code, JsonArray names) {
        for (JsonElement element : level) {
            JsonObject area = element.getAsJsonObject();
            names.add(area.get("v").getAsString());
            if (area.get("k").getAsString().equals(code)
                    || (area.has("l") && locate(area.getAsJsonArray("l"), code, names))) {
                return true;
            }
            names.remove(names.size() - 1);
        }
        return false;
    }

    private static JsonElement read(File file) throws IOException {
        return Request.parseJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
