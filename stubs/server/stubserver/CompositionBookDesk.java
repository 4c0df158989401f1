/*
 * Stand-in for the app's composition endpoints of one's own writing (php_shark
 * check/check-composition/*): the user's compositions (get-my-composition-list,
 * get-my-composition-info, save-composition, save-multiple-composition, delete-my-composition),
 * the editor's sentence help (resolve-sentence, search-recommend-sentence), the teacher's
 * evaluation (article-evaluation) and the composition photo recognition (upload-question-pic,
 * get-task-ocrresult). Sentences come from data/composition-library.json; the recognition is a
 * plain stand-in computed from the uploaded photos: the homework desk finds the lines of writing,
 * and each line is read as the next piece of the handwriting text in data/composition-ocr.json,
 * as long as the line's ink is wide; a short first line is the title, a short line ends a
 * paragraph, and the words of the file's typo list are marked with their corrections.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Own compositions list newest first in pages of {@value #PAGE_SIZE}, the cursor lastId being the
 * running number of the last one sent. Recommended sentences are the library compositions'
 * sentences that share a word of two characters (or the one character) with the asked text, best
 * first, at most {@value #MAX_SENTENCES}. A sentence is rated beautiful when it uses an idiom or
 * word of the library, too long above {@value #LONG_SENTENCE} characters, and could say more
 * below {@value #SHORT_SENTENCE}.
 */
public class CompositionBookDesk {

    private static final String PATH = "check/check-composition/";
    static final int PAGE_SIZE = 10;
    static final int MAX_SENTENCES = 5;
    static final int LONG_SENTENCE = 30;
    static final int SHORT_SENTENCE = 6;

    /** The desk of the running server (tests read its bookkeeping). */
    private static CompositionBookDesk current;

    /** One composition of a user. */
    static class Mine {
        int number;
        String id;
        String title;
        String content;
        long addTime;
        long updateTime;
    }

    /** One uploaded photo of a recognition task. */
    static class Photo {
        int imgId;
        String imgUrl;
        int polls;
        List<JsonObject> lines;
    }

    /** One recognition task: the photos a user registered under it. */
    static class Task {
        int taskId;
        String userId;
        int imgCnt;
        final List<Photo> photos = new ArrayList<Photo>();
    }

    private final StubServer server;
    private final JsonObject handwriting;
    /** The library compositions' sentences, each with its composition id. */
    private final List<String[]> sentences = new ArrayList<String[]>();
    /** Words the library knows: idioms, hot words, tags and the handwriting file's vocabulary. */
    private final List<String> words = new ArrayList<String>();
    private final Map<String, Map<String, Mine>> books = new HashMap<String, Map<String, Mine>>();
    private final Map<Integer, Task> tasks = new HashMap<Integer, Task>();
    private int nextNumber = 1;
    private int nextId = 3001;
    private int nextTaskId = 7000;
    private int nextImgId = 8000;

    private CompositionBookDesk(StubServer server, JsonObject library, JsonObject handwriting) {
        this.server = server;
        this.handwriting = handwriting;
        for (JsonElement e : library.getAsJsonArray("compositions")) {
            JsonObject composition = e.getAsJsonObject();
            for (String sentence : composition.get("content").getAsString().split("(?<=[。！？])")) {
                if (!sentence.trim().isEmpty()) {
                    sentences.add(new String[]{sentence.trim(), composition.get("id").getAsString()});
                }
            }
            for (JsonElement tag : composition.getAsJsonArray("tags")) {
                words.add(tag.getAsString());
            }
        }
        for (JsonElement e : library.getAsJsonArray("materials")) {
            if (e.getAsJsonObject().get("type").getAsInt() == 4) {
                words.add(e.getAsJsonObject().get("title").getAsString());
            }
        }
        for (JsonElement e : library.getAsJsonArray("hotWords")) {
            words.add(e.getAsJsonObject().get("word").getAsString());
        }
        for (JsonElement e : handwriting.getAsJsonArray("vocabulary")) {
            words.add(e.getAsString());
        }
    }

    static void register(StubServer server) {
        final CompositionBookDesk desk = new CompositionBookDesk(server, readData("composition-library.json"),
                readData("composition-ocr.json"));
        current = desk;
        server.endpoint(PATH + "get-my-composition-list", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return StubServer.ok(desk.myList(request));
            }
        });
        server.endpoint(PATH + "get-my-composition-info", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return StubServer.ok(desk.toJson(desk.own(request, request.param("id"))));
            }
        });
        server.endpoint(PATH + "save-composition", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return StubServer.ok(desk.save(request));
            }
        });
        server.endpoint(PATH + "save-multiple-composition", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return StubServer.ok(desk.saveMultiple(request));
            }
        });
        server.endpoint(PATH + "delete-my-composition", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return StubServer.ok(desk.delete(request));
            }
        });
        server.endpoint(PATH + "resolve-sentence", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) {
                return StubServer.ok(desk.resolve(request));
            }
        });
        server.endpoint(PATH + "search-recommend-sentence", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) {
                return StubServer.ok(desk.recommend(request));
            }
        });
        server.endpoint(PATH + "article-evaluation", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return StubServer.ok(desk.evaluate(request));
            }
        });
        server.endpoint(PATH + "upload-question-pic", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return StubServer.ok(desk.uploadPhoto(request));
            }
        });
        server.endpoint(PATH + "get-task-ocrresult", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                JsonObject reply = StubServer.ok(null);
                reply.addProperty("data", HomeworkDesk.encryptData(desk.taskResult(request).toString()));
                return reply;
            }
        });
    }

    private static JsonObject readData(String name) {
        File file = new File(System.getProperty("basedir", "."), "stubs/server/data/" + name);
        try {
            return Request.parseJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("no " + file, e);
        }
    }

    // ---- own compositions ----

    private Map<String, Mine> book(Request request) throws StubServer.Refusal {
        String userId = server.user(request).id();
        Map<String, Mine> book = books.get(userId);
        if (book == null) {
            book = new LinkedHashMap<String, Mine>();
            books.put(userId, book);
        }
        return book;
    }

    private synchronized Mine own(Request request, String id) throws StubServer.Refusal {
        Mine mine = id == null ? null : book(request).get(id);
        if (mine == null) {
            throw new StubServer.Refusal(20000, "作文不存在");
        }
        return mine;
    }

    private JsonObject toJson(Mine mine) {
        JsonObject item = new JsonObject();
        item.addProperty("id", mine.id);
        item.addProperty("title", mine.title);
        item.addProperty("content", mine.content);
        item.addProperty("addTime", mine.addTime);
        item.addProperty("updateTime", mine.updateTime);
        return item;
    }

    /** Newest (last saved) first. */
    private synchronized JsonObject myList(Request request) throws StubServer.Refusal {
        List<Mine> all = new ArrayList<Mine>(book(request).values());
        Collections.sort(all, (a, b) -> b.number - a.number);
        int lastId = number(request.param("lastId"));
        JsonArray page = new JsonArray();
        int cursor = lastId;
        for (Mine mine : all) {
            if (page.size() < PAGE_SIZE && (lastId <= 0 || mine.number < lastId)) {
                page.add(toJson(mine));
                cursor = mine.number;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("lastId", cursor);
        data.addProperty("totalCount", all.size());
        data.add("compositionList", page);
        return data;
    }

    /** Saves under the given id (one of the caller's), or as a new composition without one. */
    private synchronized JsonObject save(Request request) throws StubServer.Refusal {
        String id = request.param("id");
        Mine mine = id == null || id.isEmpty() ? create(request, 0) : own(request, id);
        mine.title = String.valueOf(request.param("title"));
        mine.content = String.valueOf(request.param("content"));
        mine.updateTime = System.currentTimeMillis() / 1000;
        mine.number = nextNumber++;
        return toJson(mine);
    }

    private Mine create(Request request, long addTime) throws StubServer.Refusal {
        Mine mine = new Mine();
        mine.id = String.valueOf(nextId++);
        mine.addTime = addTime > 0 ? addTime : System.currentTimeMillis() / 1000;
        mine.number = nextNumber++;
        book(request).put(mine.id, mine);
        return mine;
    }

    /**
     * compositionList: a JSON array of {id, title, content, addTime, updateTime}; an id the caller
     * owns is updated, any other ("0", a guest draft's) makes a new composition.
     */
    private synchronized JsonObject saveMultiple(Request request) throws StubServer.Refusal {
        JsonElement list = Request.parseJson(String.valueOf(request.param("compositionList")));
        if (list == null || !list.isJsonArray()) {
            throw new StubServer.Refusal(20000, "参数错误");
        }
        Map<String, Mine> book = book(request);
        int saved = 0;
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject item = e.getAsJsonObject();
            String id = item.has("id") ? item.get("id").getAsString() : "";
            Mine mine = book.containsKey(id) ? book.get(id) : create(request, item.has("addTime") ? item.get("addTime").getAsLong() : 0);
            mine.title = item.has("title") ? item.get("title").getAsString() : "";
            mine.content = item.has("content") ? item.get("content").getAsString() : "";
            mine.updateTime = item.has("updateTime") ? item.get("updateTime").getAsLong() : mine.addTime;
            saved++;
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", saved);
        return data;
    }

    /** id: one id or several, comma-separated; empty pieces are skipped. */
    private synchronized JsonObject delete(Request request) throws StubServer.Refusal {
        Map<String, Mine> book = book(request);
        String ids = request.param("id");
        for (String id : (ids == null ? "" : ids).split(",")) {
            book.remove(id.trim());
        }
        return new JsonObject();
    }

    // ---- sentence help ----

    /** The library's words in the sentence, in the order they stand there. */
    private JsonObject resolve(Request request) {
        String sentence = request.param("keyWord") == null ? "" : request.param("keyWord");
        List<int[]> found = new ArrayList<int[]>();
        for (int w = 0; w < words.size(); w++) {
            int at = sentence.indexOf(words.get(w));
            if (at >= 0 && !contains(found, words, words.get(w))) {
                found.add(new int[]{at, w});
            }
        }
        Collections.sort(found, (a, b) -> a[0] - b[0]);
        JsonArray keywords = new JsonArray();
        for (int[] f : found) {
            keywords.add(words.get(f[1]));
        }
        JsonObject data = new JsonObject();
        data.add("keywords", keywords);
        return data;
    }

    private static boolean contains(List<int[]> found, List<String> words, String word) {
        for (int[] f : found) {
            if (words.get(f[1]).equals(word)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject recommend(Request request) {
        String text = request.param("keyWord") == null ? "" : request.param("keyWord");
        List<Object[]> scored = new ArrayList<Object[]>();
        for (String[] sentence : sentences) {
            int score = shared(text, sentence[0]);
            if (score > 0 && !sentence[0].equals(text.trim())) {
                scored.add(new Object[]{score, sentence});
            }
        }
        Collections.sort(scored, (a, b) -> (Integer) b[0] - (Integer) a[0]);
        JsonArray list = new JsonArray();
        for (int i = 0; i < Math.min(MAX_SENTENCES, scored.size()); i++) {
            String[] sentence = (String[]) scored.get(i)[1];
            JsonObject item = new JsonObject();
            item.addProperty("content", sentence[0]);
            item.addProperty("compositionId", sentence[1]);
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("sentenceList", list);
        return data;
    }

    /** How many of the text's two-character words (or its one character) the sentence holds. */
    private static int shared(String text, String sentence) {
        String plain = text.replaceAll("[\\p{P}\\s　]", "");
        if (plain.length() == 1) {
            return sentence.contains(plain) ? 1 : 0;
        }
        int count = 0;
        for (int i = 0; i + 2 <= plain.length(); i++) {
            if (sentence.contains(plain.substring(i, i + 2))) {
                count++;
            }
        }
        return count;
    }

    /** Sentences end at 。！？!? or a line end; pos is [start, end] with end inclusive. */
    private JsonObject evaluate(Request request) throws StubServer.Refusal {
        String text = request.param("text");
        if (text == null || text.trim().isEmpty()) {
            throw new StubServer.Refusal(20000, "参数错误");
        }
        JsonArray beautiful = new JsonArray();
        JsonArray maybeGood = new JsonArray();
        JsonArray bad = new JsonArray();
        int start = 0;
        int count = 0;
        for (int i = 0; i <= text.length(); i++) {
            boolean end = i == text.length() || "。！？!?\n".indexOf(text.charAt(i)) >= 0;
            if (!end) {
                continue;
            }
            int last = i < text.length() && text.charAt(i) != '\n' ? i : i - 1;
            String sentence = text.substring(start, last + 1);
            String plain = sentence.replaceAll("[\\p{P}\\s　]", "");
            int from = start + (sentence.length() - sentence.replaceAll("^[\\s　]+", "").length());
            if (!plain.isEmpty()) {
                count++;
                String word = firstWord(sentence);
                if (word != null) {
                    beautiful.add(segment(from, last, "用上了「" + word + "」，写得生动。"));
                } else if (plain.length() > LONG_SENTENCE) {
                    bad.add(segment(from, last, "句子太长，读起来有些吃力，可以拆成两句。"));
                } else if (plain.length() < SHORT_SENTENCE) {
                    maybeGood.add(segment(from, last, "句子有点短，可以写得更具体些。"));
                }
            }
            start = i + 1;
        }
        int characters = text.replaceAll("[\\p{P}\\s　]", "").length();
        JsonObject shortSentences = new JsonObject();
        shortSentences.add("beautiful", beautiful);
        shortSentences.add("maybe_good", maybeGood);
        shortSentences.add("bad", bad);
        JsonObject data = new JsonObject();
        data.addProperty("evaluationText", "全文共" + characters + "字，" + count + "句，有" + beautiful.size()
                + "处好句。" + (bad.size() > 0 ? "注意把长句子写短一些。" : "语句通顺，继续加油！"));
        data.add("shortSentences", shortSentences);
        return data;
    }

    private String firstWord(String sentence) {
        for (String word : words) {
            if (word.length() >= 4 && sentence.contains(word)) {
                return word;
            }
        }
        return null;
    }

    private static JsonObject segment(int start, int end, String reason) {
        JsonObject item = new JsonObject();
        JsonArray pos = new JsonArray();
        pos.add(start);
        pos.add(end);
        item.add("pos", pos);
        item.addProperty("reason", reason);
        return item;
    }

    // ---- photo recognition ----

    /** Registers an uploaded photo under a new task (taskId 0) or the caller's task. */
    private synchronized JsonObject uploadPhoto(Request request) throws StubServer.Refusal {
        Accounts.User user = server.user(request);
        String imgUrl = request.param("imgUrl");
        List<JsonObject> lines = HomeworkDesk.readLines(imgUrl);
        if (lines == null) {
            throw new StubServer.Refusal(20000, "图片不存在");
        }
        Task task = tasks.get(number(request.param("taskId")));
        if (task == null || !task.userId.equals(user.id())) {
            task = new Task();
            task.taskId = nextTaskId++;
            task.userId = user.id();
            tasks.put(task.taskId, task);
        }
        task.imgCnt = Math.max(number(request.param("imgCnt")), task.photos.size() + 1);
        Photo photo = new Photo();
        photo.imgId = nextImgId++;
        photo.imgUrl = imgUrl;
        photo.lines = lines;
        task.photos.add(photo);
        JsonObject data = new JsonObject();
        data.addProperty("taskId", task.taskId);
        data.addProperty("imgId", photo.imgId);
        return data;
    }

    /**
     * The asked photos (imgId: a JSON array of ids; all when absent), newest first. A photo
     * answers status 0 (reading) on its first poll and its lines from the next one on.
     */
    private synchronized JsonObject taskResult(Request request) throws StubServer.Refusal {
        Accounts.User user = server.user(request);
        Task task = tasks.get(number(request.param("taskId")));
        if (task == null || !task.userId.equals(user.id())) {
            throw new StubServer.Refusal(20000, "任务不存在");
        }
        JsonElement asked = Request.parseJson(String.valueOf(request.param("imgId")));
        List<JsonArray> read = read(task);
        JsonArray details = new JsonArray();
        int complete = 0;
        for (int i = 0; i < task.photos.size(); i++) {
            Photo photo = task.photos.get(i);
            if (asked != null && asked.isJsonArray() && asked.getAsJsonArray().size() > 0
                    && !asked.getAsJsonArray().toString().matches(".*[\\[,\"]" + photo.imgId + "[\\],\"].*")) {
                continue;
            }
            int status = photo.polls++ == 0 ? 0 : read.get(i).size() == 0 ? -1 : 1;
            complete += status == 0 ? 0 : 1;
            JsonObject detail = new JsonObject();
            detail.addProperty("imgId", photo.imgId);
            detail.addProperty("imgUrl", photo.imgUrl);
            detail.addProperty("status", status);
            detail.add("result", status == 1 ? read.get(i) : new JsonArray());
            details.add(detail);
        }
        JsonArray newestFirst = new JsonArray();
        for (int i = details.size() - 1; i >= 0; i--) {
            newestFirst.add(details.get(i));
        }
        JsonObject data = new JsonObject();
        data.addProperty("taskId", task.taskId);
        data.addProperty("status", complete == task.imgCnt ? 1 : 0);
        data.addProperty("totalCnt", task.imgCnt);
        data.addProperty("completeCnt", complete);
        data.add("taskDetail", newestFirst);
        return data;
    }

    /** Reads the task's photos in upload order, the handwriting text running on from photo to photo. */
    private List<JsonArray> read(Task task) {
        String text = handwriting.get("text").getAsString();
        int perLine = handwriting.get("charsPerLine").getAsInt();
        JsonObject typos = handwriting.getAsJsonObject("typos");
        List<JsonArray> pages = new ArrayList<JsonArray>();
        int cursor = 0;
        int paragraph = 1;
        for (int p = 0; p < task.photos.size(); p++) {
            List<JsonObject> lines = task.photos.get(p).lines;
            JsonArray results = new JsonArray();
            for (int j = 0; j < lines.size() && cursor < text.length(); j++) {
                JsonObject line = lines.get(j);
                JsonArray pos = line.getAsJsonArray("pos");
                boolean isShort = line.get("answer").getAsInt() != 1;
                JsonObject result = new JsonObject();
                result.add("pos", pos.deepCopy());
                result.addProperty("answer", 1);
                JsonArray correct = new JsonArray();
                if (p == 0 && j == 0 && isShort && lines.size() > 1) {
                    result.addProperty("line", handwriting.get("title").getAsString());
                    result.addProperty("groupId", "g0");
                } else {
                    float width = pos.get(2).getAsFloat() - pos.get(0).getAsFloat();
                    int n = Math.max(1, Math.round(width * perLine));
                    String piece = text.substring(cursor, Math.min(text.length(), cursor + n));
                    cursor += piece.length();
                    result.addProperty("line", piece);
                    result.addProperty("groupId", "g" + paragraph);
                    for (Map.Entry<String, JsonElement> typo : typos.entrySet()) {
                        for (int at = piece.indexOf(typo.getKey()); at >= 0; at = piece.indexOf(typo.getKey(), at + 1)) {
                            JsonObject fix = new JsonObject();
                            fix.addProperty("right", typo.getValue().getAsString());
                            JsonArray index = new JsonArray();
                            index.add(at);
                            index.add(at + typo.getKey().length());
                            fix.add("index", index);
                            correct.add(fix);
                        }
                    }
                    if (isShort) {
                        paragraph++;
                    }
                }
                result.add("correct", correct);
                results.add(result);
            }
            pages.add(results);
        }
        return pages;
    }

    private static int number(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- for tests ----

    /** The titles of a user's compositions on the running server, newest first. */
    public static List<String> titles(String userId) {
        synchronized (current) {
            List<Mine> all = new ArrayList<Mine>();
            if (current.books.containsKey(userId)) {
                all.addAll(current.books.get(userId).values());
            }
            Collections.sort(all, (a, b) -> b.number - a.number);
            List<String> titles = new ArrayList<String>();
            for (Mine mine : all) {
                titles.add(mine.title);
            }
            return titles;
        }
    }

    /** The content of a user's composition with this title, or null. */
    public static String content(String userId, String title) {
        synchronized (current) {
            Map<String, Mine> book = current.books.get(userId);
            for (Mine mine : book == null ? new ArrayList<Mine>() : book.values()) {
                if (mine.title.equals(title)) {
                    return mine.content;
                }
            }
            return null;
        }
    }

    /** For each recognition task of a user, oldest first: the photo count the app announced and the photos it uploaded. */
    public static List<int[]> recognitions(String userId) {
        synchronized (current) {
            List<int[]> all = new ArrayList<int[]>();
            for (Task task : current.tasks.values()) {
                if (task.userId.equals(userId)) {
                    all.add(new int[]{task.imgCnt, task.photos.size()});
                }
            }
            return all;
        }
    }
}
