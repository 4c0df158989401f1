/*
 * Stand-in for the API server's dictation endpoints: the lesson tree of a dictation textbook
 * (subject/{english,chinese}/get-section), the words of chosen lessons with the word audio this
 * server serves under static/dictation (subject/{english,chinese}/preview-questions), the
 * recognition-feedback options and the feedback the user sends (check/check-english/
 * get-english-feedback-list, feedback-to-ocrfault) and the photo check of a written English
 * dictation sheet (check/check-english/upload-question-pic, get-task-ocrresult). Lessons come
 * from data/dictation-lessons.json,
 * one unit list per subject, the same for every textbook and term; ids are numbers built from the
 * textbook id, the term, the unit and the lesson, so a lesson id tells where its words are.
 * The sheet check reads the photo as the homework check does (HomeworkDesk: every line of ink is
 * one answer, wrong when clearly shorter than the longest line): line n is the answer to the n-th
 * word of the posted questionList; a short line reads as the word's first letters in proportion
 * to its length, and lines past the list are outside the dictation. The result's "data" is
 * DES-encrypted like the homework check's. Test scope only.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DictationDesk {

    /** The desk of the running server (tests read its bookkeeping). */
    private static DictationDesk current;

    /** One checked dictation sheet: its task and the page the user uploaded. */
    private static class Sheet {
        int taskId;
        String userId;
        HomeworkDesk.Page page;
    }

    private final Map<Integer, Sheet> sheets = new HashMap<Integer, Sheet>();
    private int nextSheetId = 7000;
    private final JsonObject lessons;
    private final JsonObject feedbackOptions;
    /** The feedback the users sent, in order. */
    final List<JsonObject> feedback = new ArrayList<JsonObject>();

    private DictationDesk(File dataDir) throws IOException {
        lessons = read(new File(dataDir, "dictation-lessons.json"));
        feedbackOptions = read(new File(dataDir, "dictation-feedback.json"));
    }

    static void register(final StubServer server) {
        final DictationDesk desk;
        try {
            desk = new DictationDesk(new File(System.getProperty("basedir", "."), "stubs/server/data"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        current = desk;
        for (final String subject : new String[]{"english", "chinese"}) {
            server.endpoint("subject/" + subject + "/get-section", new StubServer.Endpoint() {
                @Override
                public JsonObject handle(Request request) throws StubServer.Refusal {
                    return StubServer.ok(desk.sections(subject, number(request, "jiaoCaiId"), number(request, "volume")));
                }
            });
            server.endpoint("subject/" + subject + "/preview-questions", new StubServer.Endpoint() {
                @Override
                public JsonObject handle(Request request) throws StubServer.Refusal {
                    server.user(request);
                    return StubServer.ok(desk.preview(subject, request));
                }
            });
        }
        server.endpoint("check/check-english/get-english-feedback-list", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                JsonElement texts = desk.feedbackOptions.get(request.param("type"));
                if (texts == null) {
                    throw new StubServer.Refusal(20000, "参数错误");
                }
                JsonArray options = new JsonArray();
                for (int i = 0; i < texts.getAsJsonArray().size(); i++) {
                    JsonObject option = new JsonObject();
                    // Options count from 1: the form takes index 0 for "none chosen".
                    option.addProperty("index", i + 1);
                    option.addProperty("text", texts.getAsJsonArray().get(i).getAsString());
                    options.add(option);
                }
                return StubServer.ok(options);
            }
        });
        server.endpoint("check/check-english/upload-question-pic", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return StubServer.ok(desk.uploadSheet(server.user(request), request));
            }
        });
        server.endpoint("check/check-english/get-task-ocrresult", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return desk.sheetResult(server.user(request), request);
            }
        });
        server.endpoint("check/check-english/feedback-to-ocrfault", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                Accounts.User user = server.user(request);
                JsonObject entry = new JsonObject();
                entry.add("userId", user.info.get("userId"));
                for (String name : new String[]{"taskId", "imgId", "feedbackIndex", "comment", "point"}) {
                    entry.addProperty(name, request.param(name));
                }
                synchronized (desk.feedback) {
                    desk.feedback.add(entry);
                }
                return StubServer.ok(new JsonObject());
            }
        });
    }

    /**
     * Checks the uploaded sheet against the dictated words (questionList: a JSON array of
     * {courseSectionId, questionId}) under a new task.
     */
    private JsonObject uploadSheet(Accounts.User user, Request request) throws StubServer.Refusal {
        HomeworkDesk homework = HomeworkDesk.current;
        String imgUrl = request.param("imgUrl");
        File file = homework.storedFile(imgUrl);
        if (file == null) {
            throw new StubServer.Refusal(20000, "图片不存在");
        }
        JsonElement list = Request.parseJson(String.valueOf(request.param("questionList")));
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) {
            throw new StubServer.Refusal(20000, "参数错误");
        }
        JsonArray questions = list.getAsJsonArray();
        Sheet sheet = new Sheet();
        sheet.page = new HomeworkDesk.Page();
        sheet.page.imgUrl = imgUrl;
        synchronized (homework) {
            homework.check(sheet.page, file);
        }
        float longest = 0;
        for (JsonObject result : sheet.page.results) {
            longest = Math.max(longest, result.getAsJsonArray("pos").get(2).getAsFloat());
        }
        for (int i = 0; i < sheet.page.results.size(); i++) {
            JsonObject result = sheet.page.results.get(i);
            String word = "";
            if (i < questions.size()) {
                String questionId = questions.get(i).getAsJsonObject().get("questionId").getAsString();
                word = word(questionId);
                result.addProperty("questionId", questionId);
            } else {
                result.addProperty("answer", 2);
                result.addProperty("reason", "不在本次听写的范围");
            }
            if (result.get("answer").getAsInt() != 1 && word.length() > 1) {
                float end = result.getAsJsonArray("pos").get(2).getAsFloat();
                word = word.substring(0, Math.max(1, Math.min(word.length() - 1, Math.round(word.length() * end / longest))));
            }
            result.addProperty("knowName", word);
            result.getAsJsonObject("content").addProperty("data", word);
        }
        synchronized (sheets) {
            sheet.taskId = nextSheetId++;
            sheet.page.imgId = nextSheetId++;
            sheet.userId = user.id();
            sheets.put(sheet.taskId, sheet);
        }
        JsonObject data = new JsonObject();
        data.addProperty("taskId", sheet.taskId);
        data.addProperty("imgId", sheet.page.imgId);
        return data;
    }

    /**
     * The sheet's result, DES-encrypted: status 0 (checking) on the first poll, then the check's
     * status with a level by the share of right answers (1 from 90%, 2 from 70%, 3 from 50%, else 4).
     */
    private JsonObject sheetResult(Accounts.User user, Request request) throws StubServer.Refusal {
        Sheet sheet;
        synchronized (sheets) {
            sheet = sheets.get((int) number(request, "taskId"));
        }
        if (sheet == null || !sheet.userId.equals(user.id())
                || !String.valueOf(request.param("imgId")).contains(String.valueOf(sheet.page.imgId))) {
            throw new StubServer.Refusal(20000, "任务不存在");
        }
        int status;
        synchronized (sheet) {
            status = sheet.page.polls++ == 0 ? 0 : sheet.page.status;
        }
        JsonObject detail = HomeworkDesk.current.detail(sheet.page, status, new HashMap<Integer, String>());
        int rate = detail.has("rightRate") ? detail.get("rightRate").getAsInt() : 0;
        JsonObject data = new JsonObject();
        data.addProperty("taskId", sheet.taskId);
        data.addProperty("level", status != 1 ? 0 : rate >= 90 ? 1 : rate >= 70 ? 2 : rate >= 50 ? 3 : 4);
        data.addProperty("status", status == 0 ? 0 : 1);
        data.addProperty("totalCnt", 1);
        data.addProperty("completeCnt", status == 0 ? 0 : 1);
        JsonArray details = new JsonArray();
        details.add(detail);
        data.add("taskDetail", details);
        JsonObject reply = StubServer.ok(null);
        reply.addProperty("data", HomeworkDesk.encrypt(data.toString()));
        return reply;
    }

    /** The English word a question id names (lesson id × 100 + place), or "" if it names none. */
    private String word(String questionId) {
        long id;
        try {
            id = Long.parseLong(questionId);
        } catch (NumberFormatException e) {
            return "";
        }
        JsonArray unitLessons = unit("english", id / 100);
        int l = (int) (id / 100 % 10);
        int k = (int) (id % 100);
        if (unitLessons == null || l < 1 || l > unitLessons.size()) {
            return "";
        }
        JsonArray words = unitLessons.get(l - 1).getAsJsonObject().getAsJsonArray("words");
        return k >= 1 && k <= words.size() ? words.get(k - 1).getAsString() : "";
    }

    /** The recognition feedback users sent so far (userId, taskId, imgId, feedbackIndex, comment, point). */
    public static List<JsonObject> feedback() {
        synchronized (current.feedback) {
            return new ArrayList<JsonObject>(current.feedback);
        }
    }

    private static long number(Request request, String name) throws StubServer.Refusal {
        try {
            return Long.parseLong(request.param(name));
        } catch (RuntimeException e) {
            throw new StubServer.Refusal(20000, "参数错误");
        }
    }

    /** The units (chapter groups) of a textbook's term with their lessons. */
    private JsonArray sections(String subject, long jiaoCaiId, long volume) {
        JsonArray units = lessons.getAsJsonArray(subject);
        JsonArray groups = new JsonArray();
        for (int u = 0; u < units.size(); u++) {
            JsonObject unit = units.get(u).getAsJsonObject();
            JsonObject group = new JsonObject();
            group.addProperty("courseSectionId", String.valueOf(id(jiaoCaiId, volume, u + 1, 0)));
            group.addProperty("sectionName", unit.get("name").getAsString());
            JsonArray list = new JsonArray();
            JsonArray unitLessons = unit.getAsJsonArray("lessons");
            for (int l = 0; l < unitLessons.size(); l++) {
                JsonObject lesson = new JsonObject();
                lesson.addProperty("courseSectionId", String.valueOf(id(jiaoCaiId, volume, u + 1, l + 1)));
                lesson.addProperty("sectionName", unitLessons.get(l).getAsJsonObject().get("name").getAsString());
                list.add(lesson);
            }
            group.add("list", list);
            groups.add(group);
        }
        return groups;
    }

    /**
     * The words of the lessons in courseSectionId (a JSON array as text). Lessons without words
     * come back with an empty list; when no chosen lesson has words, the unit's other lessons
     * with words come back as related lessons instead.
     */
    private JsonObject preview(String subject, Request request) throws StubServer.Refusal {
        JsonElement ids = Request.parseJson(String.valueOf(request.param("courseSectionId")));
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) {
            throw new StubServer.Refusal(20000, "参数错误");
        }
        JsonArray lessonList = new JsonArray();
        JsonArray related = new JsonArray();
        int words = 0;
        for (JsonElement element : ids.getAsJsonArray()) {
            long id;
            try {
                id = Long.parseLong(element.getAsString());
            } catch (RuntimeException e) {
                throw new StubServer.Refusal(20000, "参数错误");
            }
            JsonObject section = section(subject, id, request);
            if (section == null) {
                continue;
            }
            words += section.getAsJsonArray("list").size();
            lessonList.add(section);
            if (related.size() == 0) {
                JsonArray unitLessons = unit(subject, id);
                for (int l = 1; l <= unitLessons.size(); l++) {
                    JsonObject other = section(subject, id / 10 * 10 + l, request);
                    if (other.getAsJsonArray("list").size() > 0) {
                        related.add(other);
                    }
                }
            }
        }
        JsonObject data = new JsonObject();
        if (words > 0) {
            data.add("lessonList", lessonList);
        } else {
            data.add("relateLessonList", related);
        }
        data.addProperty("feedbackUrl", request.base() + "/static/dictation/feedback.html");
        data.addProperty("questionUrl", request.base() + "/static/dictation/question.html");
        return data;
    }

    /** A lesson's unit (its lessons), from the lesson id; null if the id names none. */
    private JsonArray unit(String subject, long id) {
        int u = (int) (id / 10 % 10);
        JsonArray units = lessons.getAsJsonArray(subject);
        return u >= 1 && u <= units.size()
                ? units.get(u - 1).getAsJsonObject().getAsJsonArray("lessons") : null;
    }

    private JsonObject section(String subject, long id, Request request) {
        JsonArray unitLessons = unit(subject, id);
        int l = (int) (id % 10);
        if (unitLessons == null || l < 1 || l > unitLessons.size()) {
            return null;
        }
        int u = (int) (id / 10 % 10);
        JsonObject lesson = unitLessons.get(l - 1).getAsJsonObject();
        JsonObject section = new JsonObject();
        section.addProperty("thirdLevelCourseSectionId", id);
        section.addProperty("sectionName", lesson.get("name").getAsString());
        JsonArray list = new JsonArray();
        JsonArray words = lesson.getAsJsonArray("words");
        for (int k = 0; k < words.size(); k++) {
            JsonObject question = new JsonObject();
            question.addProperty("content", words.get(k).getAsString());
            question.addProperty("english".equals(subject) ? "english_audio" : "audio", request.base()
                    + "/static/dictation/" + subject + "-" + u + "-" + l + "-" + (k + 1) + ".wav");
            JsonObject item = new JsonObject();
            item.addProperty("questionId", String.valueOf(id * 100 + k + 1));
            item.addProperty("question", question.toString());
            item.addProperty("courseSectionId", String.valueOf(id));
            list.add(item);
        }
        section.add("list", list);
        return section;
    }

    /** Lesson ids: textbook, term, unit, lesson as digits (unit and lesson one digit each). */
    private static long id(long jiaoCaiId, long volume, int unit, int lesson) {
        return (jiaoCaiId * 10 + volume) * 100 + unit * 10 + lesson;
    }

    private static JsonObject read(File file) throws IOException {
        return Request.parseJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }
}
