/*
 * Stores the light or dark theme choice in the shared "player" preferences, applies the matching
 * style to an activity, and resolves colour attributes from the current theme.
 */
package com.example.localmusic;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

/**
 * 主题模式工具：持久化 DARK/LIGHT 并给 Activity 套用对应 style。
 */
public final class ThemeKit {

    public static final int DARK = 0;
    public static final int LIGHT = 1;
    public static final String PREFS = "player";
    public static final String KEY_MODE = "theme_mode";

    private ThemeKit() {}

    public static int mode(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_MODE, DARK);
    }

    public static void setMode(Context ctx, int mode) {
        // Any value other than LIGHT is stored as DARK, so 5 becomes 0.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_MODE, mode == LIGHT ? LIGHT : DARK).apply();
    }

    /** 按当前模式套用 style。 */
    public static void apply(Activity a) {
        // This has to run before the activity inflates its views, since setTheme does not restyle
        // views that already exist.
        a.setTheme(mode(a) == LIGHT ? R.style.AppTheme_Light : R.style.AppTheme);
    }

    /** 主题属性取色 → ARGB。兼容 resourceId/dataType 两种写法。 */
    public static int color(Context ctx, int attrId) {
        TypedValue tv = new TypedValue();
        if (ctx.getTheme().resolveAttribute(attrId, tv, true)) {
            if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return tv.data;
            }
            // A reference to a colour resource is looked up with getColor, while a non-colour
            // value without a resource id returns its raw data.
            return tv.resourceId != 0 ? ctx.getColor(tv.resourceId) : tv.data;
        }
        return 0xFF888888; // 兜底
    }
}
