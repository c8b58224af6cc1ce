/*
 * Equalizer store and engine. The static side keeps the EQ state in the "eq" SharedPreferences
 * (on/off, output device, style index, the 15-band curve and the saved custom curves as JSON) and
 * holds the band centres and the style tables. An instance, owned by PlaybackService, attaches a
 * DynamicsProcessing pre-EQ to the player's audio session and applies the curve to it.
 */
package com.example.localmusic;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.DynamicsProcessing;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 15 段均衡器：偏好存取 + DynamicsProcessing 挂接。
 */
public class EqController {

    /**
     * Sets the length of FREQS, of every PRESETS row and of the arrays loadGains returns. It is
     * also the pre-EQ band count passed to DynamicsProcessing in attach. apply reads
     * gains[0..BANDS-1], so a shorter array there throws ArrayIndexOutOfBoundsException.
     */
    public static final int BANDS = 15;
    /** 各段中心频率（Hz） */
    public static final float[] FREQS = {25, 40, 63, 100, 160, 250, 400, 630, 1000,
            1600, 2500, 4000, 6300, 10000, 16000};
    /** 输出设备：0 手机扬声器，1 耳机，2 自定义 */
    public static final String[] DEVICE_NAMES = {"手机扬声器", "耳机", "自定义"};
    /** 风格；第 0 个是平直（归零） */
    public static final String[] STYLE_NAMES = {"原声", "流行", "摇滚", "人声", "古典", "电子"};
    /** [设备表][风格][段]，表 0 手机扬声器（只动 160Hz~6.3kHz），表 1 耳机（全频段） */
    public static final float[][][] PRESETS = {
            {
                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                    {0, 0, 0, 0, 2, 2, 1, 0, -1, 0, 1, 2, 3, 0, 0},
                    {0, 0, 0, 0, 4, 3, 1, -1, -1, 1, 3, 4, 4, 0, 0},
                    {0, 0, 0, 0, -2, -1, 1, 3, 4, 4, 3, 2, 1, 0, 0},
                    {0, 0, 0, 0, 2, 1, 0, 0, 0, 0, 1, 2, 2, 0, 0},
                    {0, 0, 0, 0, 5, 3, 0, -1, 0, 1, 2, 3, 4, 0, 0},
            },
            {
                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                    {-1, 0, 1, 2, 3, 2, 0, -1, -1, 0, 1, 2, 3, 3, 2},
                    {4, 4, 3, 2, 1, -1, -2, -1, 0, 1, 3, 4, 4, 4, 3},
                    {-3, -3, -2, -1, 0, 1, 2, 3, 4, 4, 3, 2, 1, 0, -1},
                    {3, 3, 2, 2, 1, 0, 0, 0, 0, 0, 1, 2, 2, 3, 3},
                    {5, 5, 4, 3, 1, 0, -1, -1, 0, 1, 2, 3, 4, 4, 4},
            },
    };

    /**
     * Every static accessor goes through this one private preference file, so the on/off flag,
     * device, style index, curve and custom list all live together.
     */
    private static final String PREFS = "eq";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_DEVICE = "device";
    private static final String KEY_PRESET = "preset";
    private static final String KEY_GAINS = "gains";
    private static final String KEY_CUSTOMS = "customs";

    /** 一条存下来的曲线 */
    public static class Custom {
        /**
         * The name is the only key deleteCustom matches on. Nothing stops two entries from sharing
         * a name.
         */
        public String name;
        public float[] gains;
        public Custom(String name, float[] gains) { this.name = name; this.gains = gains; }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to off until setEnabled(true) has been stored.
     */
    public static boolean isEnabled(Context ctx) { return prefs(ctx).getBoolean(KEY_ENABLED, false); }

    public static void setEnabled(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean(KEY_ENABLED, on).apply();
    }

    /**
     * Defaults to 0. PRESETS holds tables only for devices 0 and 1, so device 2 has no style table
     * in this class.
     */
    public static int loadDevice(Context ctx) { return prefs(ctx).getInt(KEY_DEVICE, 0); }

    public static void setDevice(Context ctx, int device) {
        prefs(ctx).edit().putInt(KEY_DEVICE, device).apply();
    }

    /**
     * Defaults to 0 when nothing is stored. saveGains stores any int, and JobsTest expects -1
     * after a fader drag.
     */
    public static int loadPreset(Context ctx) { return prefs(ctx).getInt(KEY_PRESET, 0); }

    /** 总是 BANDS 长；没存过就是全 0。 */
    public static float[] loadGains(Context ctx) {
        // A fresh zero array is the fallback for every failure path. A missing key parses as "[]"
        // and leaves all bands at 0.
        float[] g = new float[BANDS];
        try {
            JSONArray a = new JSONArray(prefs(ctx).getString(KEY_GAINS, "[]"));
            // Stored entries past BANDS are ignored, and missing ones stay 0. optDouble turns a
            // non-numeric entry into 0 instead of throwing.
            for (int i = 0; i < BANDS && i < a.length(); i++) g[i] = (float) a.optDouble(i, 0);
        } catch (Exception ignored) {}
        return g;
    }

    /**
     * Gains and preset go in one editor, so they are committed together. apply() writes to disk
     * asynchronously but updates the in-memory prefs at once.
     */
    public static void saveGains(Context ctx, float[] gains, int preset) {
        prefs(ctx).edit().putString(KEY_GAINS, toJson(gains).toString())
                .putInt(KEY_PRESET, preset).apply();
    }

    /**
     * Each stored gains array keeps its stored length and is not forced to BANDS.
     */
    public static List<Custom> loadCustoms(Context ctx) {
        List<Custom> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs(ctx).getString(KEY_CUSTOMS, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                JSONArray ga = o.getJSONArray("gains");
                float[] g = new float[ga.length()];
                for (int j = 0; j < g.length; j++) g[j] = (float) ga.optDouble(j, 0);
                // An entry without "name" or "gains" throws here. The catch then ends the loop, so
                // entries read before it are kept and later ones are dropped.
                out.add(new Custom(o.getString("name"), g));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** 追加到队尾 */
    public static void saveCustom(Context ctx, String name, float[] gains) {
        // This is a read-modify-write of the whole JSON list. Each call reloads it, appends and
        // rewrites, so a name that already exists is added again.
        List<Custom> cs = loadCustoms(ctx);
        cs.add(new Custom(name, gains.clone()));
        saveCustoms(ctx, cs);
    }

    public static void deleteCustom(Context ctx, String name) {
        List<Custom> cs = loadCustoms(ctx);
        // Removes every entry with that exact name, so duplicates all go at once. An unknown name
        // leaves the list unchanged but still rewrites it.
        cs.removeIf(c -> c.name.equals(name));
        saveCustoms(ctx, cs);
    }

    private static void saveCustoms(Context ctx, List<Custom> cs) {
        JSONArray a = new JSONArray();
        try {
            // If a put throws partway, the entries already added are still written below.
            for (Custom c : cs) a.put(new JSONObject().put("name", c.name).put("gains", toJson(c.gains)));
        } catch (Exception ignored) {}
        prefs(ctx).edit().putString(KEY_CUSTOMS, a.toString()).apply();
    }

    private static JSONArray toJson(float[] g) {
        JSONArray a = new JSONArray();
        try {
            // JSONArray.put(double) throws for NaN or infinite values. The catch then ends the
            // loop, and the later bands are missing from the array.
            for (float v : g) a.put(v);
        } catch (Exception ignored) {}
        return a;
    }

    /**
     * Both fields are set together in attach and cleared together in release. session 0 means no
     * effect is held.
     */
    private DynamicsProcessing dp;
    private int session;

    /** 挂到播放器的音频会话；同一会话不重复挂，≤0 的会话忽略。 */
    public void attach(int audioSessionId) {
        // Session ids of 0 or below are skipped. Repeating attach with the session already held
        // keeps the live effect and the bands it has.
        if (audioSessionId <= 0 || (dp != null && audioSessionId == session)) return;
        // Drops any effect on a previous session first, so one controller holds at most one
        // DynamicsProcessing.
        release();
        // Arguments in order: variant, 2 channels, pre-EQ on with BANDS bands, multiband
        // compressor off with 0 bands, post-EQ off with 0 bands, limiter off.
        DynamicsProcessing.Config cfg = new DynamicsProcessing.Config.Builder(
                DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2,
                true, BANDS, false, 0, false, 0, false).build();
        dp = new DynamicsProcessing(0, audioSessionId, cfg);
        session = audioSessionId;
    }

    /** 把曲线写进 pre-EQ；每段的截止频率取到下一段中心的几何中点。 */
    public void apply(boolean enabled, float[] gains) {
        // Before attach, apply does nothing and nothing is remembered. Callers must apply again
        // after each attach.
        if (dp == null) return;
        for (int i = 0; i < BANDS; i++) {
            // Each band's cutoff is the geometric mean of its centre and the next one; the last
            // band uses 20000 Hz. Example: band 0 gives sqrt(25*40) ≈ 31.6 Hz, band 8 gives
            // sqrt(1000*1600) ≈ 1265 Hz.
            float cutoff = i + 1 < BANDS ? (float) Math.sqrt(FREQS[i] * FREQS[i + 1]) : 20000f;
            dp.setPreEqBandAllChannelsTo(i, new DynamicsProcessing.EqBand(true, cutoff, gains[i]));
        }
        // The bands are written even when disabled. So turning the effect back on uses the curve
        // last applied.
        dp.setEnabled(enabled);
    }

    /**
     * Can be called when nothing is attached. Clearing session lets the next attach create an
     * effect for any positive id.
     */
    public void release() {
        if (dp != null) dp.release();
        dp = null;
        session = 0;
    }
}
