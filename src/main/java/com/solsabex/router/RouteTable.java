/*
 * Maps fixed scene names to fully qualified fragment class names in a singleton that is filled
 * once, when the class loads.
 */
package com.solsabex.router;

import java.util.HashMap;

/**
 * Scene name to fragment class name, for every screen marked with {@code @Scene}.
 */
public class RouteTable {

    private static final RouteTable INSTANCE = new RouteTable();
    private final HashMap<String, String> routes = new HashMap<>();

    /**
     * Routes are written only in this constructor and are never changed afterwards.
     */
    private RouteTable() {
        routes.put("scene_main", "com.cyvorio.ocr.modules.MainFragment");
        routes.put("scene_login", "com.cyvorio.ocr.modules.login.LoginRegisterFragment");
        routes.put("scene_think_map", "com.cyvorio.ocr.modules.composition.ThinkMapFragment");
        routes.put("scene_wrong_word", "com.cyvorio.ocr.modules.composition.WrongWordFragment");
        routes.put("scene_composition_detail", "com.cyvorio.ocr.modules.composition.OcrCompositionDetailFragment");
        routes.put("web_fragment", "com.cyvorio.rc.commons.web.WebFragment");
        routes.put("base_web_fragment", "com.cyvorio.rc.commons.web.BaseWebFragment");
        routes.put("HomeworkCheckGuideFragment", "com.cyvorio.rc.ocr.HomeworkCheckGuideFragment");
    }

    public static RouteTable getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the class name typed as Object, so callers cast it to String; a name that is not in
     * the table gives null.
     */
    public Object get(String name) {
        return routes.get(name);
    }
}
