package com.dorvevex.dschat;

import org.json.JSONArray;
import org.json.JSONObject;

/** The typefaces the page offers; each id passes UiOptions' typeface rule. */
final class FontCatalog {
    private static final String[][] FONTS = {
        { "system", "系统默认", "var(--dsw-font-family, system-ui, sans-serif)" },
        { "sans", "黑体", "'Noto Sans CJK SC', 'Source Han Sans SC', sans-serif" },
        { "serif", "宋体", "'Noto Serif CJK SC', 'Source Han Serif SC', serif" },
        { "mono", "等宽", "'Droid Sans Mono', monospace" },
    };

    private FontCatalog() {}

    /** A JSON array of {id, name, family}, "system" first. */
    static String json() {
        JSONArray list = new JSONArray();
        try {
            for (String[] font : FONTS) list.put(new JSONObject().put("id", font[0]).put("name", font[1]).put("family", font[2]));
        } catch (Exception ignored) {
            // put only throws for a null key
        }
        return list.toString();
    }
}
