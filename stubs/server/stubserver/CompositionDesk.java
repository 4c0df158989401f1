/*
 * Stand-in for the app's composition library endpoints (php_shark check/check-composition/*):
 * the banner and categories (get-xmind-url), material search (search-source-material), hot words,
 * the collections of compositions and materials (collect-*, delete-collect-*, get-collect-*-list),
 * the composition detail and its rating (get-collection-composition-info, evaluate-composition)
 * and the material detail (get-source-material-detail). The library is read from
 * data/composition-library.json; each user's collections, ratings and searches are kept per server.
 * Think maps (get-xmind-list, get-xmind-composition-info, xmind-done-study) come from
 * data/composition-thinkmaps.json; each user's studied nodes are kept per server.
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
 * Compositions are items of type 1 (id "compositionId" in lists); materials have types 2..4
 * (quote, sentence, idiom). A search matches an item whose title, content or tags contain the text
 * (all items for an empty text) and whose grade is at most the asked grade. Hot words rank by the
 * data file's counts plus this server's searches; each call for one caller gives the next batch
 * of {@value #HOT_WORDS_BATCH}. Collections list newest first in pages of pageSize, the cursor
 * lastId being the collection number of the last item sent.
 */
public class CompositionDesk {

    /** The desk of the running server, for {@link #collected(String)}. */
    private static CompositionDesk current;

    private static final String PATH = "check/check-composition/";
    static final int HOT_WORDS_BATCH = 8;

    /** One collected item: its running number (the paging cursor) and what the app sent. */
    static class Collected {
        final int number;
        final JsonObject item;

        Collected(int number, JsonObject item) {
            this.number = number;
            this.item = item;
        }
    }

    /** One user's collections and ratings. */
    static class Shelf {
        final Map<String, Collected> compositions = new LinkedHashMap<String, Collected>();
        /** Keyed by "id|type", as the app names materials when it removes them. */
        final Map<String, Collected> materials = new LinkedHashMap<String, Collected>();
        final Map<String, Integer> stars = new HashMap<String, Integer>();
    }

    private final StubServer server;
    private final JsonObject library;
    private final Map<String, JsonObject> compositions = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> materials = new LinkedHashMap<String, JsonObject>();
    private final Map<String, Integer> hotWordCounts = new LinkedHashMap<String, Integer>();
    private final Map<String, Integer> hotWordCursors = new HashMap<String, Integer>();
    private final Map<String, Shelf> shelves = new HashMap<String, Shelf>();
    /** Composition id to each rater's stars, over all users. */
    private final Map<String, Map<String, Integer>> ratings = new HashMap<String, Map<String, Integer>>();
    private int nextNumber = 1;

    private CompositionDesk(StubServer server, JsonObject library) {
        this.server = server;
        this.library = library;
        for (JsonElement e : library.getAsJsonArray("compositions")) {
            compositions.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : library.getAsJsonArray("materials")) {
            materials.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : library.getAsJsonArray("hotWords")) {
            hotWordCounts.put(e.getAsJsonObject().get("word").getAsString(), e.getAsJsonObject().get("count").getAsInt());
        }
    }

    static void register(StubServer server) {
        File file = new File(System.getProperty("basedir", "."), "stubs/server/data/composition-library.json");
        JsonObject library;
        try {
            library = Request.parseJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("no " + file, e);
        }
        final CompositionDesk desk = new CompositionDesk(server, library);
        current = desk;
        server.endpoint(PATH + "get-xmind-url", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) {
                return StubServer.ok(desk.banner(request));
            }
        });
        server.endpoint(PATH + "search-source-material", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) {
                return StubServer.ok(desk.search(request));
            }
        });
        server.endpoint(PATH + "hot-words", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) {
                return StubServer.ok(desk.hotWords(request));
            }
        });
        server.endpoint(PATH + "collect-composition", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return StubServer.ok(desk.collectComposition(request));
            }
        });
        server.endpoint(PATH + "delete-collect-composition", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return StubServer.ok(desk.deleteCompositions(request));
            }
        });
        server.endpoint(PATH + "collect-source-material", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return StubServer.ok(desk.collectMaterial(request));
            }
        });
        server.endpoint(PATH + "delete-collect-source-material", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return StubServer.ok(desk.deleteMaterials(request));
            }
        });
        server.endpoint(PATH + "get-collect-composition-list", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return StubServer.ok(desk.collectList(request, true));
            }
        });
        server.endpoint(PATH + "get-collect-source-material-list", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return StubServer.ok(desk.collectList(request, false));
            }
        });
        server.endpoint(PATH + "get-collection-composition-info", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return StubServer.ok(desk.compositionDetail(request));
            }
        });
        server.endpoint(PATH + "evaluate-composition", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return StubServer.ok(desk.evaluate(request));
            }
        });
        server.endpoint(PATH + "get-source-material-detail", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return StubServer.ok(desk.materialDetail(request));
            }
        });
        desk.registerThinkMaps(server);
    }

    private JsonObject banner(Request request) {
        JsonObject banner = library.getAsJsonObject("banner");
        JsonObject data = new JsonObject();
        data.addProperty("photo", banner.get("photo").getAsString().replace("{server}", request.base()));
        data.addProperty("url", banner.get("url").getAsString().replace("{server}", request.base()));
        data.add("typeMaps", library.getAsJsonArray("categories").deepCopy());
        return data;
    }

    private synchronized JsonObject search(Request request) {
        String text = request.param("text") == null ? "" : request.param("text").trim();
        int grade = number(request.param("grade"));
        if (!text.isEmpty()) {
            Integer count = hotWordCounts.get(text);
            hotWordCounts.put(text, count == null ? 1 : count + 1);
        }
        Shelf shelf = shelf(request);
        JsonArray found = new JsonArray();
        for (JsonObject composition : compositions.values()) {
            if (matches(composition, text, grade)) {
                JsonObject item = compositionItem(composition);
                item.addProperty("hasCollect", shelf != null && shelf.compositions.containsKey(id(composition)) ? 1 : 0);
                found.add(item);
            }
        }
        for (JsonObject material : materials.values()) {
            if (matches(material, text, grade)) {
                JsonObject item = material.deepCopy();
                item.addProperty("hasCollect", shelf != null && shelf.materials.containsKey(key(material)) ? 1 : 0);
                found.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("text", text.isEmpty() ? library.get("searchHint").getAsString() : text);
        data.add("sourceMaterial", found);
        return data;
    }

    private synchronized JsonObject hotWords(Request request) {
        List<Map.Entry<String, Integer>> ranked = new ArrayList<Map.Entry<String, Integer>>(hotWordCounts.entrySet());
        Collections.sort(ranked, (a, b) -> b.getValue() - a.getValue());
        String caller = String.valueOf(request.token());
        Integer cursor = hotWordCursors.get(caller);
        int start = cursor == null || cursor >= ranked.size() ? 0 : cursor;
        JsonArray words = new JsonArray();
        for (int i = start; i < Math.min(start + HOT_WORDS_BATCH, ranked.size()); i++) {
            words.add(ranked.get(i).getKey());
        }
        hotWordCursors.put(caller, start + HOT_WORDS_BATCH);
        JsonObject data = new JsonObject();
        data.add("words", words);
        return data;
    }

    private synchronized JsonObject collectComposition(Request request) throws StubServer.Refusal {
        Shelf shelf = ownShelf(request);
        String id = request.param("compositionId");
        if (id == null || !compositions.containsKey(id)) {
            throw new StubServer.Refusal(20000, "参数错误");
        }
        if (!shelf.compositions.containsKey(id)) {
            JsonObject item = new JsonObject();
            item.addProperty("compositionId", id);
            item.addProperty("title", request.param("title"));
            item.addProperty("description", request.param("description"));
            item.addProperty("tags", request.param("tags"));
            shelf.compositions.put(id, new Collected(nextNumber++, item));
        }
        return new JsonObject();
    }

    /** Ids come comma-separated; empty pieces (a trailing comma) are skipped. */
    private synchronized JsonObject deleteCompositions(Request request) throws StubServer.Refusal {
        Shelf shelf = ownShelf(request);
        String ids = request.param("compositionId");
        for (String id : (ids == null ? "" : ids).split(",")) {
            shelf.compositions.remove(id.trim());
        }
        return new JsonObject();
    }

    private synchronized JsonObject collectMaterial(Request request) throws StubServer.Refusal {
        Shelf shelf = ownShelf(request);
        String id = request.param("id");
        JsonObject material = id == null ? null : materials.get(id);
        if (material == null || !String.valueOf(material.get("type").getAsInt()).equals(request.param("type"))) {
            throw new StubServer.Refusal(20000, "参数错误");
        }
        if (!shelf.materials.containsKey(key(material))) {
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("type", material.get("type").getAsInt());
            item.addProperty("tag", material.get("tag").getAsString());
            item.addProperty("title", request.param("title"));
            item.addProperty("content", request.param("content"));
            item.addProperty("materialSource", request.param("materialSource"));
            shelf.materials.put(key(material), new Collected(nextNumber++, item));
        }
        return new JsonObject();
    }

    /** ids is a JSON array of "id|type". */
    private synchronized JsonObject deleteMaterials(Request request) throws StubServer.Refusal {
        Shelf shelf = ownShelf(request);
        JsonElement ids = Request.parseJson(request.param("ids") == null ? "" : request.param("ids"));
        if (ids == null || !ids.isJsonArray()) {
            throw new StubServer.Refusal(20000, "参数错误");
        }
        for (JsonElement key : ids.getAsJsonArray()) {
            shelf.materials.remove(key.getAsString());
        }
        return new JsonObject();
    }

    private synchronized JsonObject collectList(Request request, boolean ofCompositions) throws StubServer.Refusal {
        Shelf shelf = ownShelf(request);
        int lastId = number(request.param("lastId"));
        int pageSize = Math.max(number(request.param("pageSize")), 1);
        List<Collected> all = new ArrayList<Collected>((ofCompositions ? shelf.compositions : shelf.materials).values());
        Collections.reverse(all);
        JsonArray page = new JsonArray();
        int cursor = lastId;
        for (Collected collected : all) {
            if (page.size() < pageSize && (lastId <= 0 || collected.number < lastId)) {
                page.add(collected.item.deepCopy());
                cursor = collected.number;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("lastId", cursor);
        data.addProperty("totalCount", all.size());
        data.add(ofCompositions ? "compositionList" : "materialList", page);
        return data;
    }

    private synchronized JsonObject compositionDetail(Request request) throws StubServer.Refusal {
        JsonObject composition = composition(request);
        Shelf shelf = shelf(request);
        JsonObject data = composition.deepCopy();
        data.remove("idioms");
        data.remove("grade");
        data.addProperty("compositionId", id(composition));
        data.addProperty("description", summary(composition));
        data.addProperty("hasCollect", shelf != null && shelf.compositions.containsKey(id(composition)) ? 1 : 0);
        Integer own = shelf == null ? null : shelf.stars.get(id(composition));
        data.addProperty("hasStar", own == null ? 0 : own);
        Map<String, Integer> all = ratings.get(id(composition));
        int count = all == null ? 0 : all.size();
        int sum = 0;
        if (all != null) {
            for (int star : all.values()) {
                sum += star;
            }
        }
        data.addProperty("starPersonCount", count);
        data.addProperty("recommendStar", count == 0 ? 0 : Math.round((float) sum / count));
        data.addProperty("recommendNum", count == 0 ? "0" : String.format("%.1f", (float) sum / count));
        JsonArray idioms = new JsonArray();
        for (JsonElement idiomId : composition.getAsJsonArray("idioms")) {
            JsonObject idiom = materials.get(idiomId.getAsString());
            if (idiom != null) {
                JsonObject item = idiom.deepCopy();
                item.addProperty("idiom", idiom.get("title").getAsString());
                item.addProperty("hasCollect", shelf != null && shelf.materials.containsKey(key(idiom)) ? 1 : 0);
                idioms.add(item);
            }
        }
        data.add("idioms", idioms);
        return data;
    }

    /** A user rates a composition once, with 1 to 5 stars. */
    private synchronized JsonObject evaluate(Request request) throws StubServer.Refusal {
        Shelf shelf = ownShelf(request);
        JsonObject composition = composition(request);
        int star = number(request.param("star"));
        if (star < 1 || star > 5) {
            throw new StubServer.Refusal(20000, "参数错误");
        }
        if (shelf.stars.containsKey(id(composition))) {
            throw new StubServer.Refusal(20001, "已经评价过了");
        }
        shelf.stars.put(id(composition), star);
        Map<String, Integer> all = ratings.get(id(composition));
        if (all == null) {
            all = new HashMap<String, Integer>();
            ratings.put(id(composition), all);
        }
        all.put(server.user(request).id(), star);
        return new JsonObject();
    }

    private synchronized JsonObject materialDetail(Request request) throws StubServer.Refusal {
        JsonObject material = request.param("id") == null ? null : materials.get(request.param("id"));
        if (material == null) {
            throw new StubServer.Refusal(20000, "参数错误");
        }
        Shelf shelf = shelf(request);
        JsonObject data = material.deepCopy();
        // The detail names an idiom by its word, a quote or sentence by its text.
        if (material.get("type").getAsInt() == 4) {
            data.addProperty("idiom", material.get("title").getAsString());
            data.addProperty("name", material.get("title").getAsString());
        } else {
            data.addProperty("text", material.get("content").getAsString());
        }
        data.addProperty("hasCollect", shelf != null && shelf.materials.containsKey(key(material)) ? 1 : 0);
        return data;
    }

    private JsonObject composition(Request request) throws StubServer.Refusal {
        String id = request.param("compositionId");
        JsonObject composition = id == null ? null : compositions.get(id);
        if (composition == null) {
            throw new StubServer.Refusal(20000, "参数错误");
        }
        return composition;
    }

    /** A composition as a search row: type 1, its tags, and the start of its text. */
    private static JsonObject compositionItem(JsonObject composition) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id(composition));
        item.addProperty("type", 1);
        item.addProperty("tag", "经典范文");
        item.addProperty("title", composition.get("title").getAsString());
        item.addProperty("content", composition.get("content").getAsString());
        item.add("tags", composition.getAsJsonArray("tags").deepCopy());
        return item;
    }

    private static String summary(JsonObject composition) {
        String content = composition.get("content").getAsString();
        return content.length() > 30 ? content.substring(0, 30) : content;
    }

    private static boolean matches(JsonObject item, String text, int grade) {
        if (item.get("grade").getAsInt() > grade) {
            return false;
        }
        if (text.isEmpty()) {
            return true;
        }
        String tags = item.has("tags") ? item.get("tags").toString() : "";
        return item.get("title").getAsString().contains(text) || item.get("content").getAsString().contains(text)
                || tags.contains(text);
    }

    private static String id(JsonObject item) {
        return item.get("id").getAsString();
    }

    private static String key(JsonObject material) {
        return id(material) + "|" + material.get("type").getAsInt();
    }

    /** The caller's shelf, or null for a caller without a valid token. */
    private Shelf shelf(Request request) {
        Accounts.User user = server.accounts().byToken(request.token());
        return user == null ? null : shelfOf(user);
    }

    private Shelf ownShelf(Request request) throws StubServer.Refusal {
        return shelfOf(server.user(request));
    }

    private Shelf shelfOf(Accounts.User user) {
        Shelf shelf = shelves.get(user.id());
        if (shelf == null) {
            shelf = new Shelf();
            shelves.put(user.id(), shelf);
        }
        return shelf;
    }

    private static int number(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** What a user has collected on the running server: composition ids and material "id|type" keys. */
    public static List<String> collected(String userId) {
        synchronized (current) {
            return current.collectedBy(userId);
        }
    }

    private List<String> collectedBy(String userId) {
        List<String> all = new ArrayList<String>();
        Shelf shelf = shelves.get(userId);
        if (shelf != null) {
            all.addAll(shelf.compositions.keySet());
            all.addAll(shelf.materials.keySet());
        }
        return all;
    }

    // ---- Think maps: get-xmind-list, get-xmind-composition-info, xmind-done-study ----
    // The maps of each grade and volume (one per unit) and their example compositions are read from
    // data/composition-thinkmaps.json; which top-level nodes each user has studied is kept per server.

    private JsonObject thinkMaps;
    /** User key to map id to the ids of the studied top-level nodes. */
    private final Map<String, Map<String, java.util.Set<String>>> studied =
            new HashMap<String, Map<String, java.util.Set<String>>>();

    private void registerThinkMaps(StubServer server) {
        File file = new File(System.getProperty("basedir", "."), "stubs/server/data/composition-thinkmaps.json");
        try {
            thinkMaps = Request.parseJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("no " + file, e);
        }
        server.endpoint(PATH + "get-xmind-list", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) {
                return StubServer.ok(xmindList(request));
            }
        });
        server.endpoint(PATH + "get-xmind-composition-info", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) {
                return StubServer.ok(xmindExamples(request));
            }
        });
        server.endpoint(PATH + "xmind-done-study", new StubServer.Endpoint() {
            @Override
            public JsonObject handle(Request request) throws StubServer.Refusal {
                return StubServer.ok(xmindDone(request));
            }
        });
    }

    /** The maps of the asked grade and volume by unit, each with the caller's studied nodes in node order. */
    private synchronized JsonObject xmindList(Request request) {
        int grade = number(request.param("grade"));
        int volume = number(request.param("volume"));
        Accounts.User user = server.accounts().byToken(request.token());
        List<JsonObject> maps = new ArrayList<JsonObject>();
        for (JsonElement e : thinkMaps.getAsJsonArray("xminds")) {
            JsonObject map = e.getAsJsonObject();
            if (map.get("grade").getAsInt() == grade && map.get("volume").getAsInt() == volume) {
                maps.add(map);
            }
        }
        Collections.sort(maps, (a, b) -> a.get("unit").getAsInt() - b.get("unit").getAsInt());
        JsonArray list = new JsonArray();
        for (JsonObject map : maps) {
            JsonObject item = map.deepCopy();
            item.remove("grade");
            item.remove("volume");
            java.util.Set<String> done = user == null ? null : studiedBy(user.id()).get(map.get("xmindId").getAsString());
            JsonArray doneIds = new JsonArray();
            for (JsonElement node : map.getAsJsonArray("node")) {
                String nodeId = node.getAsJsonObject().get("id").getAsString();
                if (done != null && done.contains(nodeId)) {
                    doneIds.add(nodeId);
                }
            }
            item.add("doneNodeIds", doneIds);
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("xmindList", list);
        return data;
    }

    /**
     * The example compositions named in "examples" (comma-separated), each cut to its first "count"
     * parts (one part per top-level node; at least one, at most all).
     */
    private JsonObject xmindExamples(Request request) {
        String names = request.param("examples") == null ? "" : request.param("examples");
        int count = number(request.param("count"));
        JsonObject examples = thinkMaps.getAsJsonObject("examples");
        JsonArray list = new JsonArray();
        for (String name : names.split(",")) {
            JsonObject example = examples.getAsJsonObject(name.trim());
            if (example == null) {
                continue;
            }
            JsonArray parts = example.getAsJsonArray("parts");
            JsonArray textList = new JsonArray();
            for (int i = 0; i < Math.max(1, Math.min(count, parts.size())); i++) {
                textList.add(parts.get(i).deepCopy());
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", name.trim());
            item.addProperty("title", example.get("title").getAsString());
            item.add("textList", textList);
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("compositionList", list);
        return data;
    }

    /** Records that the caller has studied a top-level node of a map. */
    private synchronized JsonObject xmindDone(Request request) throws StubServer.Refusal {
        Accounts.User user = server.user(request);
        String xmindId = request.param("xmindId");
        String nodeId = request.param("nodeId");
        for (JsonElement e : thinkMaps.getAsJsonArray("xminds")) {
            JsonObject map = e.getAsJsonObject();
            if (!map.get("xmindId").getAsString().equals(xmindId)) {
                continue;
            }
            for (JsonElement node : map.getAsJsonArray("node")) {
                if (node.getAsJsonObject().get("id").getAsString().equals(nodeId)) {
                    Map<String, java.util.Set<String>> maps = studiedBy(user.id());
                    if (!maps.containsKey(xmindId)) {
                        maps.put(xmindId, new java.util.LinkedHashSet<String>());
                    }
                    maps.get(xmindId).add(nodeId);
                    return new JsonObject();
                }
            }
        }
        throw new StubServer.Refusal(20000, "参数错误");
    }

    private Map<String, java.util.Set<String>> studiedBy(String userKey) {
        Map<String, java.util.Set<String>> maps = studied.get(userKey);
        if (maps == null) {
            maps = new HashMap<String, java.util.Set<String>>();
            studied.put(userKey, maps);
        }
        return maps;
    }

    /** The top-level nodes of a map a user has studied on the running server, in the order studied. */
    public static List<String> studied(String userKey, String xmindId) {
        synchronized (current) {
            java.util.Set<String> done = current.studiedBy(userKey).get(xmindId);
            return done == null ? new ArrayList<String>() : new ArrayList<String>(done);
        }
    }
}
