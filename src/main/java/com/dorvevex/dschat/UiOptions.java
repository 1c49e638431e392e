/*
 * Stores and reads a few string preferences in the private "chat_display" SharedPreferences,
 * accepting only known keys whose values fit a per-key rule. Both read and write go through
 * allowed, so a value that breaks its rule is never saved, and read turns it into "".
 */
package com.dorvevex.dschat;

import android.content.Context;

/** Allow-listed display and model-provider preferences stored in "chat_display". */
public final class UiOptions {
    private UiOptions() {}

    /**
     * Each known key has either a fixed set of values or a pattern. Null input and unknown keys
     * are rejected. For example, font accepts "3" but rejects "5" and "12".
     */
    private static boolean allowed(String key, String value) {
        if (key == null || value == null) return false;
        switch (key) {
            case "theme":
                return value.equals("system") || value.equals("light") || value.equals("dark");
            case "locale":
                return value.equals("system") || value.equals("zh-CN") || value.equals("en-US");
            case "voice":
                // One letter or digit followed by up to 39 letters, digits, underscores or
                // hyphens, so 1 to 40 characters in all.
                return value.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,39}");
            case "font":
                return value.length() == 1 && value.charAt(0) >= '0' && value.charAt(0) <= '4';
            case "typeface":
                return value.matches("[a-z][a-z0-9-]{0,39}");
            case "collapse":
                return value.equals("0") || value.equals("1");
            case "provider":
                return value.equals("deepseek") || value.equals("workbuddy") || value.equals("custom");
            case "workbuddyModel":
                return value.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,63}");
            default:
                return false;
        }
    }

    /**
     * Unknown keys return "" without opening the preferences. A stored value is checked again by
     * allowed, so anything saved outside write that breaks the rule also reads back as "".
     */
    public static String read(Context context, String key) {
        if (key == null || (!key.equals("locale") && !key.equals("theme") && !key.equals("voice") && !key.equals("font")
                && !key.equals("collapse") && !key.equals("typeface") && !key.equals("provider")
                && !key.equals("workbuddyModel"))) {
            return "";
        }
        String value = context.getSharedPreferences("chat_display", Context.MODE_PRIVATE).getString(key, "");
        return allowed(key, value) ? value : "";
    }

    /**
     * Rejected input returns false before an editor is opened. commit() writes synchronously and
     * reports whether the save succeeded.
     */
    public static boolean write(Context context, String key, String value) {
        return allowed(key, value)
                && context.getSharedPreferences("chat_display", Context.MODE_PRIVATE)
                    .edit().putString(key, value).commit();
    }
}
