/*
 * Stand-in for the app's API server (see StubServer): its account book. Users come from
 * stubs/server/data/users.json (registered accounts and the defaults of a guest account); guest
 * accounts and tokens are made here and kept in memory for the life of one server.
 * Test scope only, never part of the app.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Users, the tokens issued to them and the guest account of each device. A user is kept as the
 * JSON object the app's UserInfoResponse reads ("userId", "mobile", "name", "role", "identity",
 * "grade", "sex", "cityId", "*JiaoCaiId", "*JiaoCai", ...). Registered users have role 1, guests
 * role 0 (the app counts only role 1 as logged in).
 */
class Accounts {

    /** The fields update-role-info may change, and whether they are numbers. */
    private static final String[] TEXT_FIELDS = {"name", "headPhoto", "schoolName", "birthday", "schoolId"};
    private static final String[] INT_FIELDS = {"identity", "grade", "sex", "cityId"};
    private static final String[][] JIAO_CAI_FIELDS = {
            {"mathJiaoCaiId", "mathJiaoCai", "math"},
            {"chineseJiaoCaiId", "chineseJiaoCai", "chinese"},
            {"englishJiaoCaiId", "englishJiaoCai", "english"}};

    static class User {
        final JsonObject info;
        /** The server's own key of the account; a guest's userId on the wire is "0" (LoginHelper.isGuest). */
        final String key;
        boolean agreePrivacy;
        String channelId;

        User(JsonObject info) {
            this(info, info.get("userId").getAsString());
        }

        User(JsonObject info, String key) {
            this.info = info;
            this.key = key;
        }

        String id() {
            return key;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final JsonObject touristDefaults;
    private final JsonObject textbooks;
    private final Map<String, User> usersById = new HashMap<String, User>();
    private final Map<String, User> usersByToken = new HashMap<String, User>();
    private final Map<String, User> touristsByDevice = new HashMap<String, User>();
    private final Map<String, String> channelsByDevice = new HashMap<String, String>();
    private long nextUserId;

    Accounts(JsonObject book, JsonObject textbooks) {
        this.textbooks = textbooks;
        this.touristDefaults = book.getAsJsonObject("tourist");
        this.nextUserId = book.get("firstNewUserId").getAsLong();
        for (JsonElement element : book.getAsJsonArray("users")) {
            User user = new User(element.getAsJsonObject().deepCopy());
            fillJiaoCaiNames(user.info);
            usersById.put(user.id(), user);
        }
    }

    /**
     * Guest login: a caller that still holds a guest's token gets that guest back; otherwise the
     * device's guest account, made on its first call (new id); a device that sends no id and no
     * guest token gets a new account every time. The account keeps its token until logout; after
     * a logout it gets a new one.
     */
    synchronized User touristLogin(String token, String deviceId) {
        User user = byToken(token);
        if (user != null && user.info.get("role").getAsInt() != 0) {
            user = null;
        }
        if (user == null && deviceId != null && !deviceId.isEmpty()) {
            user = touristsByDevice.get(deviceId);
        }
        if (user == null) {
            JsonObject info = touristDefaults.deepCopy();
            info.addProperty("userId", "0");
            info.addProperty("mobile", "");
            user = new User(info, String.valueOf(nextUserId++));
            usersById.put(user.id(), user);
            if (deviceId != null && !deviceId.isEmpty()) {
                touristsByDevice.put(deviceId, user);
            }
        }
        if (!user.info.has("token") || !usersByToken.containsKey(user.info.get("token").getAsString())) {
            issueToken(user);
        }
        return user;
    }

    /**
     * Login by phone (the SMS code already checked): the registered user with this mobile, made on
     * its first login as a member (role 1) with no identity yet. Keeps its token until logout.
     */
    synchronized User login(String mobile) {
        User user = byMobile(mobile);
        if (user == null) {
            JsonObject info = touristDefaults.deepCopy();
            info.addProperty("userId", String.valueOf(nextUserId++));
            info.addProperty("mobile", mobile);
            info.addProperty("role", 1);
            info.addProperty("name", "用户" + mobile.substring(mobile.length() - 4));
            user = new User(info);
            usersById.put(user.id(), user);
        }
        if (!user.info.has("token") || !usersByToken.containsKey(user.info.get("token").getAsString())) {
            issueToken(user);
        }
        return user;
    }

    /** The registered user with this mobile, or null. */
    synchronized User byMobile(String mobile) {
        for (User each : usersById.values()) {
            if (mobile.equals(each.info.get("mobile").getAsString())) {
                return each;
            }
        }
        return null;
    }

    /** Deletes the account: its tokens are no longer accepted and its phone logs in as new. */
    synchronized void delete(User user) {
        usersById.remove(user.id());
        usersByToken.values().removeIf(each -> each == user);
        touristsByDevice.values().removeIf(each -> each == user);
    }

    /** Whether another registered user already goes by this name. */
    synchronized boolean nameTaken(String name, User asker) {
        for (User each : usersById.values()) {
            if (each != asker && each.info.get("role").getAsInt() == 1
                    && name.equals(each.info.get("name").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** Sets one text field of a user (one the server works out, such as a school's name). */
    synchronized void put(User user, String field, String value) {
        user.info.addProperty(field, value);
    }

    /** The user a token was issued to, or null for a token never issued or logged out. */
    synchronized User byToken(String token) {
        return token == null ? null : usersByToken.get(token);
    }

    /** Records the push channel of a device (and of its user, when the caller is logged in). */
    synchronized void registerChannel(String deviceId, User user, String channelId) {
        channelsByDevice.put(deviceId == null ? "" : deviceId, channelId);
        if (user != null) {
            user.channelId = channelId;
        }
    }

    /** Ends the session of this token; the token is no longer accepted. */
    synchronized void logout(String token) {
        User user = usersByToken.remove(token);
        if (user != null && token.equals(user.info.get("token").getAsString())) {
            user.info.addProperty("token", "");
        }
    }

    /**
     * Applies the fields update-role-info sends (numbers may come as text); a textbook id also
     * sets the textbook's name. Unknown fields and values that are not numbers are ignored.
     */
    synchronized void update(User user, Request request) {
        for (String field : TEXT_FIELDS) {
            if (request.param(field) != null) {
                user.info.addProperty(field, request.param(field));
            }
        }
        for (String field : INT_FIELDS) {
            Long value = number(request.param(field));
            if (value != null) {
                user.info.addProperty(field, value.intValue());
            }
        }
        for (String[] field : JIAO_CAI_FIELDS) {
            Long value = number(request.param(field[0]));
            if (value != null) {
                user.info.addProperty(field[0], value);
            }
        }
        fillJiaoCaiNames(user.info);
    }

    /** The user as the app reads it (UserInfoResponse's "data"). */
    synchronized JsonObject toJson(User user) {
        return user.info.deepCopy();
    }

    private void issueToken(User user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        user.info.addProperty("token", token.toString());
        usersByToken.put(token.toString(), user);
    }

    private void fillJiaoCaiNames(JsonObject info) {
        for (String[] field : JIAO_CAI_FIELDS) {
            if (info.has(field[0])) {
                String name = StubServer.jiaoCaiName(textbooks, field[2], info.get(field[0]).getAsLong());
                if (name != null) {
                    info.addProperty(field[1], name);
                }
            }
        }
    }

    private static Long number(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
