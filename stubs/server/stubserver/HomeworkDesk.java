/*
 * Stand-in for the API server's homework photo check (check/check/*: upload-question-pic,
 * get-task-ocrresult, feedback-to-ocrfault, add-wrong-question, del-wrong-question) and
 * user/share/add-certificate. The recognition is a plain stand-in computed from the uploaded
 * photo: every band of dark rows (a line of writing) is one question, marked wrong when its ink
 * stops more than 5% of the page width short of the longest line (the answer is missing or short). The "data" of result replies is
 * DES-encrypted as the app's DesCipher reads it. Test scope only, never part of the app.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.imageio.ImageIO;

public class HomeworkDesk {

    /** The desk of the running server (tests read its bookkeeping). */
    static HomeworkDesk current;

    /** The key the app's DesCipher decrypts with (DES takes its first 8 bytes). */
    private static final String DES_KEY = "<key-part-1>" + "<key-part-2>";

    /** One uploaded page of a task. */
    static class Page {
        int imgId;
        String imgUrl;
        int polls;
        /** Status once checked: 1 checked, -1 no question found. */
        int status;
        final List<JsonObject> results = new ArrayList<JsonObject>();
    }

    /** One check task: the pages the user registered under it. */
    static class Task {
        int taskId;
        String userId;
        int imgCnt;
        final List<Page> pages = new ArrayList<Page>();
        /** When the task was registered, epoch seconds (the check records list it by this). */
        final long time = System.currentTimeMillis() / 1000;
    }

    private final StubServer server;
    private final File uploadDir;
    private final Map<Integer, Task> tasks = new HashMap<Integer, Task>();
    /** Wrong-question book per user: resultId → image url of the question. */
    private final Map<String, Map<Integer, String>> wrongBooks = new HashMap<String, Map<Integer, String>>();
    /** Certificates per user, in the order added: the content array text and reward version. */
    private final Map<String, List<String[]>> certificates = new HashMap<String, List<String[]>>();
    private int nextTaskId = 1000;
    private int nextImgId = 5000;
    private int nextResultId = 90000;

    private HomeworkDesk(StubServer server) {
        this.server = server;
        this.uploadDir = new File(new File(System.getProperty("basedir", ".")), "target/stubs/uploads");
    }

    static void register(StubServer server) {
        final HomeworkDesk desk = new HomeworkDesk(server);
        current = desk;
        server.endpoint("check/check/upload-question-pic", desk::uploadQuestionPic);
        server.endpoint("check/check/get-task-ocrresult", desk::taskResult);
        server.endpoint("check/check/feedback-to-ocrfault", desk::overrule);
        server.endpoint("check/check/add-wrong-question", desk::addWrongQuestion);
        server.endpoint("check/check/del-wrong-question", desk::delWrongQuestion);
        server.endpoint("user/share/add-certificate", desk::addCertificate);
        desk.registerRecords(server);
    }

    /** Registers an uploaded photo under a new task (taskId 0) or the caller's task. */
    private synchronized JsonObject uploadQuestionPic(Request request) throws StubServer.Refusal {
        Accounts.User user = server.user(request);
        String imgUrl = request.param("imgUrl");
        File file = storedFile(imgUrl);
        if (file == null) {
            throw new StubServer.Refusal(20000, "图片不存在");
        }
        int taskId = intParam(request, "taskId");
        Task task = tasks.get(taskId);
        if (task == null || !task.userId.equals(user.id())) {
            task = new Task();
            task.taskId = nextTaskId++;
            task.userId = user.id();
            tasks.put(task.taskId, task);
        }
        task.imgCnt = Math.max(intParam(request, "imgCnt"), task.pages.size() + 1);
        Page page = new Page();
        page.imgId = nextImgId++;
        page.imgUrl = imgUrl;
        check(page, file);
        task.pages.add(page);
        JsonObject data = new JsonObject();
        data.addProperty("taskId", task.taskId);
        data.addProperty("imgId", page.imgId);
        return StubServer.ok(data);
    }

    /**
     * The task's pages (or the one named by imgId), DES-encrypted. A page answers status 0
     * (checking) on its first poll and its result from the next one on.
     */
    private synchronized JsonObject taskResult(Request request) throws StubServer.Refusal {
        Accounts.User user = server.user(request);
        Task task = ownTask(request, user);
        int imgId = intParam(request, "imgId");
        Map<Integer, String> book = wrongBook(user);
        JsonArray details = new JsonArray();
        int complete = 0;
        for (Page page : task.pages) {
            if (imgId != 0 && page.imgId != imgId) {
                continue;
            }
            int status = page.polls++ == 0 ? 0 : page.status;
            if (status != 0) {
                complete++;
            }
            details.add(detail(page, status, book));
        }
        if (imgId != 0 && details.size() == 0) {
            throw new StubServer.Refusal(20000, "图片不存在");
        }
        JsonObject data = new JsonObject();
        data.addProperty("taskId", task.taskId);
        data.addProperty("level", 0);
        data.addProperty("status", complete == details.size() ? 1 : 0);
        data.addProperty("totalCnt", task.imgCnt);
        data.addProperty("completeCnt", complete);
        data.add("taskDetail", details);
        JsonObject reply = StubServer.ok(null);
        reply.addProperty("data", encrypt(data.toString()));
        return reply;
    }

    /** The user overrules one mark: the result at the posted region turns right↔wrong. */
    private synchronized JsonObject overrule(Request request) throws StubServer.Refusal {
        Accounts.User user = server.user(request);
        Task task = ownTask(request, user);
        int imgId = intParam(request, "imgId");
        JsonElement region = Request.parseJson(String.valueOf(request.param("data")));
        for (Page page : task.pages) {
            if (page.imgId != imgId) {
                continue;
            }
            for (JsonObject result : page.results) {
                if (region != null && region.isJsonArray() && samePos(result.getAsJsonArray("pos"), region.getAsJsonArray())) {
                    result.addProperty("answer", result.get("answer").getAsInt() == 1 ? 2 : 1);
                    return StubServer.ok(new JsonObject());
                }
            }
        }
        throw new StubServer.Refusal(20000, "题目不存在");
    }

    private synchronized JsonObject addWrongQuestion(Request request) throws StubServer.Refusal {
        Accounts.User user = server.user(request);
        int resultId = intParam(request, "resultId");
        if (findResult(user, resultId) == null) {
            throw new StubServer.Refusal(20000, "题目不存在");
        }
        wrongBook(user).put(resultId, String.valueOf(request.param("imgUrl")));
        noteWrongQuestion(user, resultId);
        return StubServer.ok(new JsonObject());
    }

    /** Removes the listed results (a JSON array text of ids, e.g. "[90001,90002]") or, with isAll 1, the whole book. */
    private synchronized JsonObject delWrongQuestion(Request request) throws StubServer.Refusal {
        Accounts.User user = server.user(request);
        Map<Integer, String> book = wrongBook(user);
        if (intParam(request, "isAll") == 1) {
            book.clear();
        } else {
            String ids = request.param("resultId");
            for (String id : (ids == null ? "" : ids).replaceAll("[\\[\\]\"]", "").split(",")) {
                if (!id.trim().isEmpty()) {
                    book.remove(Integer.parseInt(id.trim()));
                }
            }
        }
        return StubServer.ok(new JsonObject());
    }

    private synchronized JsonObject addCertificate(Request request) throws StubServer.Refusal {
        Accounts.User user = server.user(request);
        String content = request.param("content");
        JsonElement parsed = content == null ? null : Request.parseJson(content);
        if (parsed == null || !parsed.isJsonArray() || parsed.getAsJsonArray().size() == 0
                || parsed.getAsJsonArray().get(0).getAsString().trim().isEmpty()) {
            throw new StubServer.Refusal(20000, "参数错误");
        }
        List<String[]> list = certificates.get(user.id());
        if (list == null) {
            list = new ArrayList<String[]>();
            certificates.put(user.id(), list);
        }
        list.add(new String[]{content, String.valueOf(request.param("rewardVersion"))});
        JsonObject data = new JsonObject();
        data.addProperty("count", list.size());
        return StubServer.ok(data);
    }

    /**
     * The lines of writing this desk reads on a stored upload (its "pos" boxes, and "answer" 2 for
     * a line that stops short), for other desks' stand-in recognition; null for an unknown URL.
     */
    static List<JsonObject> readLines(String imgUrl) {
        synchronized (current) {
            File file = current.storedFile(imgUrl);
            if (file == null) {
                return null;
            }
            Page page = new Page();
            current.check(page, file);
            return page.results;
        }
    }

    /** The "data" text of a result reply, encrypted as the app's DesCipher reads it. */
    static String encryptData(String text) {
        return encrypt(text);
    }

    /** The certificate contents (JSON array texts: name, count, date) a user was given, oldest first. */
    public static List<String> certificates(String userId) {
        List<String> contents = new ArrayList<String>();
        synchronized (current) {
            if (current.certificates.containsKey(userId)) {
                for (String[] certificate : current.certificates.get(userId)) {
                    contents.add(certificate[0]);
                }
            }
        }
        return contents;
    }

    /** How many questions of a user's checked pages are marked wrong now. */
    public static int wrongAnswers(String userId) {
        int wrong = 0;
        synchronized (current) {
            for (Task task : current.tasks.values()) {
                for (Page page : task.userId.equals(userId) ? task.pages : new ArrayList<Page>()) {
                    for (JsonObject result : page.results) {
                        wrong += result.get("answer").getAsInt() == 1 ? 0 : 1;
                    }
                }
            }
        }
        return wrong;
    }

    /** How many questions each page of a user's newest task holds, in upload order. */
    public static List<Integer> pageQuestions(String userId) {
        List<Integer> counts = new ArrayList<Integer>();
        synchronized (current) {
            Task newest = null;
            for (Task task : current.tasks.values()) {
                if (task.userId.equals(userId) && (newest == null || task.taskId > newest.taskId)) {
                    newest = task;
                }
            }
            for (Page page : newest == null ? new ArrayList<Page>() : newest.pages) {
                counts.add(page.results.size());
            }
        }
        return counts;
    }

    /** The result ids in a user's wrong-question book. */
    public static List<Integer> wrongBook(String userId) {
        synchronized (current) {
            Map<Integer, String> book = current.wrongBooks.get(userId);
            return book == null ? new ArrayList<Integer>() : new ArrayList<Integer>(book.keySet());
        }
    }

    /**
     * Reads the page: rows with ink (dark pixels) form lines; each line is one question with its
     * ink's bounding box as fractions of the page. A line whose ink ends more than 5% of the width
     * before the longest line's is wrong.
     */
    void check(Page page, File file) {
        BufferedImage image = null;
        try {
            image = ImageIO.read(file);
        } catch (Exception e) {
            image = null;
        }
        page.status = -1;
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rowInk = new int[height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (dark(image.getRGB(x, y))) {
                    rowInk[y]++;
                }
            }
        }
        int minInk = Math.max(2, width / 200);
        int gap = Math.max(2, height / 100);
        int y = 0;
        int number = 1;
        List<Integer> rights = new ArrayList<Integer>();
        while (y < height) {
            if (rowInk[y] < minInk) {
                y++;
                continue;
            }
            int top = y;
            int bottom = y;
            int blank = 0;
            while (y < height && blank <= gap) {
                if (rowInk[y] >= minInk) {
                    bottom = y;
                    blank = 0;
                } else {
                    blank++;
                }
                y++;
            }
            if (bottom - top + 1 < Math.max(2, height / 200)) {
                continue;
            }
            int left = width;
            int right = -1;
            for (int row = top; row <= bottom; row++) {
                for (int x = 0; x < width; x++) {
                    if (dark(image.getRGB(x, row))) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
                }
            }
            rights.add(right);
            JsonObject result = new JsonObject();
            JsonArray pos = new JsonArray();
            pos.add(round((float) left / width));
            pos.add(round((float) top / height));
            pos.add(round((float) (right + 1) / width));
            pos.add(round((float) (bottom + 1) / height));
            result.add("pos", pos);
            result.addProperty("resultId", nextResultId++);
            result.addProperty("questionId", "q" + page.imgId + "-" + number);
            result.addProperty("knowName", "第" + number + "题");
            JsonObject content = new JsonObject();
            content.addProperty("data", "第" + number + "题");
            result.add("content", content);
            page.results.add(result);
            number++;
        }
        int longest = 0;
        for (int right : rights) {
            longest = Math.max(longest, right);
        }
        for (int i = 0; i < page.results.size(); i++) {
            boolean wrong = rights.get(i) < longest - width / 20;
            page.results.get(i).addProperty("answer", wrong ? 2 : 1);
            page.results.get(i).addProperty("reason", wrong ? "答案不完整" : "");
        }
        page.status = page.results.isEmpty() ? -1 : 1;
    }

    JsonObject detail(Page page, int status, Map<Integer, String> book) {
        JsonObject detail = new JsonObject();
        detail.addProperty("imgId", page.imgId);
        detail.addProperty("imgUrl", page.imgUrl);
        detail.addProperty("status", status);
        if (status != 1) {
            detail.add("result", new JsonArray());
            return detail;
        }
        int wrong = 0;
        JsonArray results = new JsonArray();
        for (JsonObject stored : page.results) {
            JsonObject result = stored.deepCopy();
            result.addProperty("inWrongQuestion", book.containsKey(result.get("resultId").getAsInt()) ? 1 : 0);
            if (result.get("answer").getAsInt() != 1) {
                wrong++;
            }
            results.add(result);
        }
        int total = page.results.size();
        detail.addProperty("totalCount", total);
        detail.addProperty("errorCount", wrong);
        detail.addProperty("correctCount", total - wrong);
        detail.addProperty("rightRate", total == 0 ? 0 : (total - wrong) * 100 / total);
        detail.add("result", results);
        return detail;
    }

    private Task ownTask(Request request, Accounts.User user) throws StubServer.Refusal {
        Task task = tasks.get(intParam(request, "taskId"));
        if (task == null || !task.userId.equals(user.id())) {
            throw new StubServer.Refusal(20000, "任务不存在");
        }
        return task;
    }

    private JsonObject findResult(Accounts.User user, int resultId) {
        for (Task task : tasks.values()) {
            if (!task.userId.equals(user.id())) {
                continue;
            }
            for (Page page : task.pages) {
                for (JsonObject result : page.results) {
                    if (result.get("resultId").getAsInt() == resultId) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    private Map<Integer, String> wrongBook(Accounts.User user) {
        Map<Integer, String> book = wrongBooks.get(user.id());
        if (book == null) {
            book = new LinkedHashMap<Integer, String>();
            wrongBooks.put(user.id(), book);
        }
        return book;
    }

    /** The file this server stored for an upload URL (…/files/<name>), or null. */
    File storedFile(String url) {
        if (url == null || !url.contains("/" + UploadDesk.FILES_PATH)) {
            return null;
        }
        String name = url.substring(url.lastIndexOf("/" + UploadDesk.FILES_PATH) + UploadDesk.FILES_PATH.length() + 1);
        File file = new File(uploadDir, name);
        return name.contains("..") || name.contains("/") || !file.isFile() ? null : file;
    }

    private static boolean samePos(JsonArray a, JsonArray b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (Math.abs(a.get(i).getAsDouble() - b.get(i).getAsDouble()) > 0.001) {
                return false;
            }
        }
        return true;
    }

    private static boolean dark(int rgb) {
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        return (r * 299 + g * 587 + b * 114) / 1000 < 110;
    }

    private static float round(float value) {
        return Math.round(value * 10000f) / 10000f;
    }

    private static int intParam(Request request, String name) {
        try {
            return Integer.parseInt(request.param(name).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    // ---- Check records, wrong-question book list, honor wall and share coins ----

    /** Tasks per page of check records. */
    private static final int RECORD_PAGE = 10;
    /** Entries per page of the wrong-question book. */
    private static final int WRONG_BOOK_PAGE = 10;
    /** Certificates per page of the honor wall. */
    private static final int HONOR_PAGE = 9;
    /** Coins a share earns, once a day per kind (the "count" of app-config's shareCoin/recCoin). */
    private static final int SHARE_COIN = 10;

    /** Per user: resultId in the wrong-question book → {wrongQuestionId, addTime in s}. */
    private final Map<String, Map<Integer, long[]>> wrongEntries = new HashMap<String, Map<Integer, long[]>>();
    private int nextWrongQuestionId = 1;
    /** Per user: coins earned by shares, and the day ("yyyyMMdd" + type) of each share reward. */
    private final Map<String, Integer> coins = new HashMap<String, Integer>();
    private final Map<String, List<String>> coinDays = new HashMap<String, List<String>>();

    private void registerRecords(StubServer server) {
        server.endpoint("check/check/get-growth-record", this::growthRecord);
        server.endpoint("check/check/del-history", request -> delHistory(request, false));
        server.endpoint("check/check/del-all-historys", request -> delHistory(request, true));
        server.endpoint("check/check/get-wrong-question-list", this::wrongQuestionList);
        server.endpoint("user/user/honor-wall", this::honorWall);
        server.endpoint("user/share/get-share-coin", this::shareCoin);
    }

    /**
     * The user's check tasks, newest first, RECORD_PAGE at a time after lastTaskId, with every
     * page's marks, and the weekly reports of the weeks they fall in that have ended
     * (before lastReportTime when given); DES-encrypted like the task results.
     */
    private synchronized JsonObject growthRecord(Request request) throws StubServer.Refusal {
        Accounts.User user = server.user(request);
        int lastTaskId = intParam(request, "lastTaskId");
        long lastReportTime = longParam(request, "lastReportTime");
        Map<Integer, String> book = wrongBook(user);
        List<Task> own = ownTasks(user);
        int totalPages = 0;
        for (Task task : own) {
            totalPages += task.pages.size();
        }
        List<Task> page = new ArrayList<Task>();
        boolean hasMore = false;
        for (Task task : own) {
            if (lastTaskId != 0 && task.taskId >= lastTaskId) {
                continue;
            }
            if (page.size() == RECORD_PAGE) {
                hasMore = true;
                break;
            }
            page.add(task);
        }
        JsonArray list = new JsonArray();
        for (Task task : page) {
            JsonObject item = new JsonObject();
            JsonArray details = new JsonArray();
            int complete = 0;
            for (Page p : task.pages) {
                complete += p.status != 0 ? 1 : 0;
                JsonObject detail = detail(p, p.status, book);
                detail.addProperty("picUrl", p.imgUrl);
                detail.addProperty("totalQuestionCount", p.results.size());
                detail.addProperty("correctQuestionCount", p.results.size() - wrongCount(p));
                details.add(detail);
            }
            item.addProperty("taskId", task.taskId);
            item.addProperty("status", complete == task.pages.size() ? 1 : 0);
            item.addProperty("totalCnt", task.pages.size());
            item.addProperty("completeCnt", complete);
            item.addProperty("time", task.time);
            item.addProperty("date", day("MM月dd日", task.time));
            item.addProperty("week", WEEKDAYS[calendar(task.time).get(java.util.Calendar.DAY_OF_WEEK) - 1]);
            item.addProperty("picUrlMini", task.pages.isEmpty() ? "" : task.pages.get(0).imgUrl);
            item.add("taskDetail", details);
            list.add(item);
        }
        long oldest = hasMore ? page.get(page.size() - 1).time : 0;
        JsonArray reports = new JsonArray();
        for (long monday : reportTimes(own)) {
            if ((lastReportTime == 0 || monday < lastReportTime) && monday >= oldest) {
                JsonObject report = new JsonObject();
                report.addProperty("reportTime", monday);
                report.addProperty("reportUrl", request.base() + "reports/weekly?userId=" + user.id()
                        + "&day=" + day("yyyyMMdd", monday));
                report.addProperty("title", "拍照批改周报");
                report.addProperty("desc", day("MM月dd日", monday - 7 * 86400) + "-" + day("MM月dd日", monday - 86400));
                reports.add(report);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("totalPages", totalPages);
        data.addProperty("hasMore", hasMore ? 1 : 0);
        data.add("list", list);
        data.add("reportList", reports);
        JsonObject reply = StubServer.ok(null);
        reply.addProperty("data", encrypt(data.toString()));
        return reply;
    }

    /** Deletes the listed tasks (taskId: a JSON array text, e.g. "[1000,1001]") or all of the user's. */
    private synchronized JsonObject delHistory(Request request, boolean all) throws StubServer.Refusal {
        Accounts.User user = server.user(request);
        List<Integer> ids = new ArrayList<Integer>();
        String text = request.param("taskId");
        for (String id : (text == null ? "" : text).replaceAll("[\\[\\]\"]", "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Integer.parseInt(id.trim()));
            }
        }
        for (Task task : ownTasks(user)) {
            if (all || ids.contains(task.taskId)) {
                tasks.remove(task.taskId);
            }
        }
        return StubServer.ok(new JsonObject());
    }

    /** The wrong-question book, last added first, WRONG_BOOK_PAGE at a time after lastWrongQuestionId. */
    private synchronized JsonObject wrongQuestionList(Request request) throws StubServer.Refusal {
        Accounts.User user = server.user(request);
        long last = longParam(request, "lastWrongQuestionId");
        Map<Integer, String> book = wrongBook(user);
        Map<Integer, long[]> entries = wrongEntries(user);
        entries.keySet().retainAll(book.keySet());
        List<Integer> order = new ArrayList<Integer>(book.keySet());
        java.util.Collections.reverse(order);
        JsonArray list = new JsonArray();
        boolean hasMore = false;
        for (int resultId : order) {
            long[] entry = entries.get(resultId);
            if (last != 0 && entry[0] >= last) {
                continue;
            }
            if (list.size() == WRONG_BOOK_PAGE) {
                hasMore = true;
                break;
            }
            JsonObject item = new JsonObject();
            item.addProperty("wrongQuestionId", entry[0]);
            item.addProperty("resultId", resultId);
            item.addProperty("imgUrl", book.get(resultId));
            item.addProperty("addTime", entry[1]);
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.addProperty("totalCount", book.size());
        data.addProperty("hasMore", hasMore ? 1 : 0);
        data.add("list", list);
        return StubServer.ok(data);
    }

    /** The user's certificates, newest first, HONOR_PAGE at a time after lastCertId (certId: 1, 2, … in the order given). */
    private synchronized JsonObject honorWall(Request request) throws StubServer.Refusal {
        Accounts.User user = server.user(request);
        int last = intParam(request, "lastCertId");
        List<String[]> given = certificates.containsKey(user.id()) ? certificates.get(user.id()) : new ArrayList<String[]>();
        JsonArray list = new JsonArray();
        boolean hasMore = false;
        for (int certId = given.size(); certId >= 1; certId--) {
            if (last != 0 && certId >= last) {
                continue;
            }
            if (list.size() == HONOR_PAGE) {
                hasMore = true;
                break;
            }
            JsonObject item = new JsonObject();
            item.addProperty("certId", certId);
            item.addProperty("version", given.get(certId - 1)[1]);
            item.add("content", Request.parseJson(given.get(certId - 1)[0]));
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.addProperty("hasMore", hasMore ? 1 : 0);
        data.add("list", list);
        return StubServer.ok(data);
    }

    /** A completed share earns SHARE_COIN coins once a day per type (1 result card, 2 recommend). */
    private synchronized JsonObject shareCoin(Request request) throws StubServer.Refusal {
        Accounts.User user = server.user(request);
        String key = day("yyyyMMdd", System.currentTimeMillis() / 1000) + "-" + intParam(request, "type");
        List<String> days = coinDays.get(user.id());
        if (days == null) {
            days = new ArrayList<String>();
            coinDays.put(user.id(), days);
        }
        int earned = days.contains(key) ? 0 : SHARE_COIN;
        days.add(key);
        int total = (coins.containsKey(user.id()) ? coins.get(user.id()) : 0) + earned;
        coins.put(user.id(), total);
        JsonObject data = new JsonObject();
        data.addProperty("coin", earned);
        data.addProperty("total", total);
        return StubServer.ok(data);
    }

    /** Coins a user earned by sharing. */
    public static int coins(String userId) {
        synchronized (current) {
            Integer total = current.coins.get(userId);
            return total == null ? 0 : total;
        }
    }

    /** The task ids of a user's check records, newest first. */
    public static List<Integer> records(String userId) {
        List<Integer> ids = new ArrayList<Integer>();
        synchronized (current) {
            for (Task task : current.ownTasks(userId)) {
                ids.add(task.taskId);
            }
        }
        return ids;
    }

    private void noteWrongQuestion(Accounts.User user, int resultId) {
        wrongEntries(user).put(resultId, new long[]{nextWrongQuestionId++, System.currentTimeMillis() / 1000});
    }

    private Map<Integer, long[]> wrongEntries(Accounts.User user) {
        Map<Integer, long[]> entries = wrongEntries.get(user.id());
        if (entries == null) {
            entries = new HashMap<Integer, long[]>();
            wrongEntries.put(user.id(), entries);
        }
        return entries;
    }

    private List<Task> ownTasks(Accounts.User user) {
        return ownTasks(user.id());
    }

    private List<Task> ownTasks(String userId) {
        List<Task> own = new ArrayList<Task>();
        for (Task task : tasks.values()) {
            if (task.userId.equals(userId) && !task.pages.isEmpty()) {
                own.add(task);
            }
        }
        java.util.Collections.sort(own, new java.util.Comparator<Task>() {
            @Override
            public int compare(Task a, Task b) {
                return b.taskId - a.taskId;
            }
        });
        return own;
    }

    private static int wrongCount(Page page) {
        int wrong = 0;
        for (JsonObject result : page.results) {
            wrong += result.get("answer").getAsInt() == 1 ? 0 : 1;
        }
        return wrong;
    }

    /** The Mondays (00:00, epoch s) after each ended week holding one of the tasks, newest first. */
    private static List<Long> reportTimes(List<Task> own) {
        List<Long> mondays = new ArrayList<Long>();
        long now = System.currentTimeMillis() / 1000;
        for (Task task : own) {
            java.util.Calendar c = calendar(task.time);
            c.set(java.util.Calendar.HOUR_OF_DAY, 0);
            c.set(java.util.Calendar.MINUTE, 0);
            c.set(java.util.Calendar.SECOND, 0);
            c.set(java.util.Calendar.MILLISECOND, 0);
            while (c.get(java.util.Calendar.DAY_OF_WEEK) != java.util.Calendar.MONDAY) {
                c.add(java.util.Calendar.DAY_OF_MONTH, -1);
            }
            c.add(java.util.Calendar.DAY_OF_MONTH, 7);
            long monday = c.getTimeInMillis() / 1000;
            if (monday <= now && !mondays.contains(monday)) {
                mondays.add(monday);
            }
        }
        java.util.Collections.sort(mondays, java.util.Collections.reverseOrder());
        return mondays;
    }

    private static final String[] WEEKDAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    private static java.util.Calendar calendar(long seconds) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(seconds * 1000);
        return c;
    }

    private static String day(String pattern, long seconds) {
        return new java.text.SimpleDateFormat(pattern, java.util.Locale.CHINA).format(new java.util.Date(seconds * 1000));
    }

    private static long longParam(Request request, String name) {
        try {
            return Long.parseLong(request.param(name).trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
