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
    private static HomeworkDesk current;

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
        server.endpoint("check/check/upload-question-pic", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return desk.uploadQuestionPic(request);
            }
        });
        server.endpoint("check/check/get-task-ocrresult", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return desk.taskResult(request);
            }
        });
        server.endpoint("check/check/feedback-to-ocrfault", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return desk.overrule(request);
            }
        });
        server.endpoint("check/check/add-wrong-question", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return desk.addWrongQuestion(request);
            }
        });
        server.endpoint("check/check/del-wrong-question", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return desk.delWrongQuestion(request);
            }
        });
        server.endpoint("user/share/add-certificate", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return desk.addCertificate(request);
            }
        });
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
    private void check(Page page, File file) {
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

    private JsonObject detail(Page page, int status, Map<Integer, String> book) {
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
    private File storedFile(String url) {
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

    private static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
