/*
 * Builds the equalizer screen entirely in code: an enable toggle, an output-device picker, then
 * either a style row or a saved-curve card depending on the device, and a row of band faders with
 * live value and frequency labels. Shared state lives in the enabled, device, preset and
 * customSelected fields and the gains array. Each curve change (fader drag, style chip, reset,
 * loading a saved curve) writes gains, syncs faders and labels, repaints the chips, saves through
 * EqController and pings the playback service if it is running. onCreate loads state before
 * building the UI because construction reads it.
 */
package com.example.localmusic;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * 均衡器页。
 *
 * 三段结构：
 *   ① 启用区   开启 / 关闭
 *   ② 输出设备块   手机扬声器 / 耳机 / 自定义
 *   ③ 风格（仅扬声器 / 耳机时出现）+ 自定义模式下的"我的配置"
 *
 * 自定义模式里曲线是唯一来源，切过去时不再从"风格"那里读起点。
 */
public class EqActivity extends Activity {

    /** 风格按钮排 */
    private ViewGroup llPreset;
    /** 启用区 */
    private ViewGroup llEnabled;
    /** 风格块（自定义时整块隐藏） */
    private View presetBlock;
    /** 设备块 */
    private ViewGroup llDevice;
    /** 设备下面那行说明 */
    private TextView tvDeviceHint;
    /** 自定义卡（只在选＂自定义＂时显示） */
    private View customCard;
    /** 自定义列表容器 */
    private ViewGroup llCustom;
    /** 空列表提示 */
    private TextView tvCustomEmpty;

    /**
     * Scale factor for dp(); it is set in onCreate before buildUi, so any dp() call made before
     * that would return 0.
     */
    private float density;
    /**
     * One fader per band, indexed by band; filled by buildColumn, which is why later loops
     * null-check each entry.
     */
    private final EqBandView[] bars = new EqBandView[EqController.BANDS];
    /** 15 列下面那行的数值，拖动时同步更新。 */
    private final TextView[] valueLabels = new TextView[EqController.BANDS];
    /**
     * The working curve, one gain per band; this single array is what drags, styles and loaded
     * customs write and what saves and "save as custom" read.
     */
    private final float[] gains = new float[EqController.BANDS];

    /**
     * Mirrors the stored enabled flag; chip 0 means on and chip 1 means off.
     */
    private boolean enabled;
    /**
     * Device index as used here: 0 phone speaker, 1 headphones, 2 custom (see the hints in
     * refreshDeviceChips).
     */
    private int device;
    /**
     * Index into STYLE_NAMES, or -1 after a manual drag or a loaded custom; with -1 paint matches
     * no chip, so no style is lit.
     */
    private int preset;
    /** 选中的自定义条目索引；-1 表示未选中任何自定义条目。 */
    private int customSelected = -1;

    @Override
    protected void onCreate(Bundle b) {
        // Applied before super.onCreate so the theme is in place before the window is created and
        // before buildUi reads theme colors.
        ThemeKit.apply(this);
        super.onCreate(b);
        density = getResources().getDisplayMetrics().density;

        enabled = EqController.isEnabled(this);
        device = EqController.loadDevice(this);
        preset = EqController.loadPreset(this);
        // Copies the stored curve into the fixed-length field; arraycopy throws if the loaded
        // array is shorter than BANDS.
        float[] saved = EqController.loadGains(this);
        System.arraycopy(saved, 0, gains, 0, gains.length);

        // Chips are created unpainted, so each refresh runs after the views exist;
        // refreshDeviceChips also sets the style/custom block visibility and the hint text.
        setContentView(buildUi());
        refreshEnabledChips();
        refreshDeviceChips();
        refreshPresetChips();
        refreshCustoms();
    }

    /**
     * Builds the whole view tree: a header, the main card (enable, device, style), the fader card,
     * the custom card and a footer tip. Chip rows and labels are kept in fields for the refresh
     * methods.
     */
    private View buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundResource(R.drawable.bg_main);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = dp(16);
        root.setPadding(p, p, p, dp(28));
        scroll.addView(root);

        /* 标题 + 归零 */
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(0, 0, 0, dp(14));
        root.addView(head);

        TextView back = new TextView(this);
        back.setText("‹");
        back.setTextSize(18);
        back.setGravity(Gravity.CENTER);
        back.setTextColor(ThemeKit.color(this, R.attr.cTextSoft));
        back.setBackgroundResource(R.drawable.chip_bg);
        back.setOnClickListener(v -> finish());
        head.addView(back, new LinearLayout.LayoutParams(dp(32), dp(32)));

        TextView title = new TextView(this);
        title.setText("均衡器");
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(ThemeKit.color(this, R.attr.cTextPrimary));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tp.leftMargin = dp(12);
        head.addView(title, tp);

        TextView reset = new TextView(this);
        reset.setText("归零");
        reset.setTextSize(12);
        reset.setGravity(Gravity.CENTER);
        reset.setPadding(dp(14), dp(7), dp(14), dp(7));
        reset.setTextColor(ThemeKit.color(this, R.attr.cChipText));
        reset.setBackgroundResource(R.drawable.chip_bg);
        // Reset reuses the style path, so it also turns the EQ on and shows a toast. While on the
        // custom device it still loads the headphone table, because applyStyle maps device 2 to
        // table 1.
        reset.setOnClickListener(v -> {
            /* 归零即套用第 0 个风格 */
            applyStyle(0, false);
        });
        head.addView(reset);

        /* 一张大卡包住①启用 ②设备 ③风格，三段共用一个背景 */
        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setBackgroundResource(R.drawable.bg_bottom_card);
        int mp = dp(18);
        main.setPadding(mp, dp(16), mp, dp(16));
        root.addView(main);

        /* ① 启用区，独立一行开关。 */
        main.addView(caption("启用"));
        // FlowLayout lets chips wrap onto new lines when the row is too narrow.
        llEnabled = new FlowLayout(this);
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        elp.topMargin = dp(10);
        main.addView(llEnabled, elp);
        makeChips(llEnabled,
                new String[]{"开启", "关闭"},
                idx -> {
                    // Chip index 0 is "on"; this matches refreshEnabledChips, which paints index
                    // enabled ? 0 : 1.
                    enabled = (idx == 0);
                    EqController.setEnabled(this, enabled);
                    refreshEnabledChips();
                    /* 保存并通知正在运行的播放服务 */
                    persistBoot();
                });

        main.addView(divider());

        /* ② 输出设备块。三选互斥，决定用哪套预设 / 自定义。 */
        main.addView(caption("输出设备"));
        llDevice = new FlowLayout(this);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dlp.topMargin = dp(10);
        main.addView(llDevice, dlp);
        // The chip order in DEVICE_NAMES is the device index passed to setDevice.
        makeChips(llDevice, EqController.DEVICE_NAMES, this::setDevice);

        /* ② 下方说明。 */
        tvDeviceHint = new TextView(this);
        tvDeviceHint.setTextSize(11);
        tvDeviceHint.setLineSpacing(dp(3), 1f);
        tvDeviceHint.setTextColor(ThemeKit.color(this, R.attr.cTextMuted));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.topMargin = dp(8);
        main.addView(tvDeviceHint, hlp);

        /* ③ 风格块（自定义时会整块隐藏） */
        presetBlock = new LinearLayout(this);
        ((LinearLayout) presetBlock).setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        main.addView(presetBlock, plp);

        ((LinearLayout) presetBlock).addView(divider());
        TextView st = caption("风格");
        ((LinearLayout) presetBlock).addView(st, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        llPreset = new FlowLayout(this);
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.topMargin = dp(10);
        ((LinearLayout) presetBlock).addView(llPreset, flp);
        // Chip index doubles as the second index into PRESETS and as the preset value.
        makeChips(llPreset, EqController.STYLE_NAMES,
                idx -> applyStyle(idx, false));

        /* 15 道推子，横着均匀铺开。 */
        LinearLayout bandsCard = new LinearLayout(this);
        bandsCard.setOrientation(LinearLayout.VERTICAL);
        bandsCard.setBackgroundResource(R.drawable.bg_bottom_card);
        bandsCard.setPadding(dp(10), dp(16), dp(10), dp(16));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.topMargin = dp(12);
        root.addView(bandsCard, bp);
        TextView hint = caption("15 段 · 上下拖动调节");
        hint.setGravity(Gravity.CENTER);
        bandsCard.addView(hint, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout bandRow = new LinearLayout(this);
        bandRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams brp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        brp.topMargin = dp(14);
        bandsCard.addView(bandRow, brp);
        // One equal-width column per band; buildColumn also registers the fader and value label in
        // the arrays.
        for (int i = 0; i < EqController.BANDS; i++) {
            bandRow.addView(buildColumn(i));
        }

        /* ④ 自定义卡：只在选＂自定义＂时显示。 */
        customCard = new LinearLayout(this);
        // Initial visibility from the loaded device; refreshDeviceChips in onCreate sets it again.
        customCard.setVisibility(device == 2 ? View.VISIBLE : View.GONE);
        ((LinearLayout) customCard).setOrientation(LinearLayout.VERTICAL);
        customCard.setBackgroundResource(R.drawable.bg_bottom_card);
        customCard.setPadding(dp(18), dp(16), dp(18), dp(16));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.topMargin = dp(12);
        root.addView(customCard, clp);
        ((LinearLayout) customCard).addView(caption("我的配置"));
        tvCustomEmpty = new TextView(this);
        tvCustomEmpty.setText("调好上面 15 段后点下面的按钮，就会存成一条。点头加载，长按删除。");
        tvCustomEmpty.setTextSize(11);
        tvCustomEmpty.setLineSpacing(dp(3), 1f);
        tvCustomEmpty.setTextColor(ThemeKit.color(this, R.attr.cTextMuted));
        LinearLayout.LayoutParams elp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        elp2.topMargin = dp(8);
        ((LinearLayout) customCard).addView(tvCustomEmpty, elp2);
        llCustom = new FlowLayout(this);
        LinearLayout.LayoutParams ccp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ccp.topMargin = dp(10);
        ((LinearLayout) customCard).addView(llCustom, ccp);

        TextView save = new TextView(this);
        save.setText("＋ 把当前曲线存起来");
        save.setTextSize(13);
        save.setGravity(Gravity.CENTER);
        save.setTextColor(ThemeKit.color(this, R.attr.cChipOnText));
        save.setBackgroundResource(R.drawable.chip_bg_on);
        save.setOnClickListener(v -> saveCurrentAsCustom());
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
        sp.topMargin = dp(6);
        ((LinearLayout) customCard).addView(save, sp);

        TextView tip = new TextView(this);
        tip.setText("均衡器走系统的 DynamicsProcessing，只在播放时生效；关掉就完全旁路，不额外耗电。");
        tip.setTextSize(11);
        tip.setTextColor(ThemeKit.color(this, R.attr.cTextMuted));
        tip.setLineSpacing(dp(3), 1f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(14);
        root.addView(tip, lp);

        return scroll;
    }

    /** 单列：上方推子，下方数值标签，再下方频率。 */
    private View buildColumn(int idx) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        EqBandView bar = new EqBandView(this);
        bar.setIndex(idx);
        bar.setGain(gains[idx]);
        // A drag makes the curve manual: preset goes to -1 and any custom selection is cleared so
        // no chip claims the curve. The new value is saved and pushed on every change event.
        bar.setOnGainChanged((i, g) -> {
            gains[i] = g;
            preset = -1;
            /* 手动调过之后就不再停在任何自定义上 */
            if (customSelected >= 0) { customSelected = -1; refreshCustoms(); }
            refreshPresetChips();
            updateValue(i);
            persist();
        });
        bars[idx] = bar;
        col.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(190)));

        /* 推子下面：当前增益数值，随拖动实时更新。 */
        TextView val = new TextView(this);
        val.setTextSize(8);
        val.setIncludeFontPadding(false);
        val.setMaxLines(1);
        val.setGravity(Gravity.CENTER);
        val.setTextColor(ThemeKit.color(this, R.attr.cAccent1));
        valueLabels[idx] = val;
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vlp.topMargin = dp(6);
        col.addView(val, vlp);
        // Must run after valueLabels[idx] is assigned; otherwise updateValue sees null and returns
        // without setting text.
        updateValue(idx);

        /* 再下面：频率。15 段窄一点，字号要小。 */
        TextView frq = new TextView(this);
        frq.setTextSize(7);
        frq.setIncludeFontPadding(false);
        frq.setMaxLines(1);
        frq.setGravity(Gravity.CENTER);
        frq.setTextColor(ThemeKit.color(this, R.attr.cTextMuted));
        frq.setText(freqText(idx));
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.topMargin = dp(2);
        col.addView(frq, flp);
        return col;
    }

    /** Hz → "80" / "1k" / "1.5k"，不写 Hz 单位，只留数字。 */
    private String freqText(int idx) {
        // Examples: 80 gives "80", 1000 gives "1k", 1500 gives "1.5k", 12500 gives "12.5k". Below
        // 1000 the int cast drops any fraction, so 62.5 would show "62".
        float f = EqController.FREQS[idx];
        if (f >= 1000f) {
            float k = f / 1000f;
            String s = (f % 1000f == 0f) ? String.valueOf((int) k) : trim(k);
            return s + "k";
        }
        return String.valueOf((int) f);
    }

    private String trim(float k) {
        // Locale.US keeps '.' as the decimal separator whatever the device locale; one decimal
        // place.
        return String.format(java.util.Locale.US, "%.1f", k);
    }

    /** 把该列实时增益显示出来，一位小数。 */
    private void updateValue(int idx) {
        TextView v = valueLabels[idx];
        if (v == null) return;
        float g = gains[idx];
        /* 接近 0 时显示 "0"，非零时带符号，拉正拉负一眼看懂 */
        String s = Math.abs(g) < 0.05f ? "0" : String.format(java.util.Locale.US, "%+.1f", g);
        v.setText(s);
        v.setTextColor(Math.abs(g) < 0.05f
                ? ThemeKit.color(this, R.attr.cTextMuted)
                : ThemeKit.color(this, R.attr.cAccent1));
    }

    private TextView caption(String t) {
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextSize(13);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(ThemeKit.color(this, R.attr.cTextPrimary));
        return tv;
    }

    /** 给一排做胶囊按钮（启用 / 设备 / 风格都用这个）。 */
    private void makeChips(ViewGroup parent, String[] items, ChipTap tap) {
        // Children are added in item order, so child index equals item index; paint and the tap
        // callbacks rely on that.
        for (int i = 0; i < items.length; i++) {
            TextView t = new TextView(this);
            t.setText(items[i]);
            t.setTextSize(12);
            t.setGravity(Gravity.CENTER);
            t.setPadding(dp(14), dp(7), dp(14), dp(7));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(6);
            lp.bottomMargin = dp(6);
            t.setLayoutParams(lp);
            // A final copy of the loop index is needed for the lambda to capture it.
            final int idx = i;
            t.setOnClickListener(v -> tap.onTap(idx));
            parent.addView(t);
        }
    }

    private interface ChipTap { void onTap(int idx); }

    private View divider() {
        View v = new View(this);
        v.setBackgroundColor(ThemeKit.color(this, R.attr.cCardStroke));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        lp.topMargin = dp(14);
        lp.bottomMargin = dp(14);
        v.setLayoutParams(lp);
        return v;
    }

    /**
     * Repaints the device chips, toggles between the style block and the custom card (never both
     * shown), and swaps the hint text for the current device.
     */
    private void refreshDeviceChips() {
        paint(llDevice, device);
        boolean custom = device == 2;
        /* 输出设备没选自定义时只显示风格；
           选自定义，就只显示自定义卡，把风格隐藏掉。两边不重叠。 */
        if (presetBlock != null)
            presetBlock.setVisibility(custom ? View.GONE : View.VISIBLE);
        if (customCard != null)
            customCard.setVisibility(custom ? View.VISIBLE : View.GONE);
        if (tvDeviceHint != null) {
            String h;
            // Any device other than 0 or 1 falls to the custom hint.
            if (device == 0) {
                h = "手机扬声器 200Hz 以下没有输出，低频段一律归零，"
                        + "增益只压在 160Hz~6.3kHz，所以切风格能听出区别。";
            } else if (device == 1) {
                h = "耳机是全频段，低频和超高频都能放开，这里的风格差别比手机外放明显得多。";
            } else {
                h = "自己调 15 段，调完存成一条，随时点回来。";
            }
            tvDeviceHint.setText(h);
        }
    }

    private void refreshEnabledChips() {
        paint(llEnabled, enabled ? 0 : 1);
    }

    private void refreshPresetChips() {
        paint(llPreset, preset);
    }

    /** 给一排按钮刷新选中态（chip_bg / chip_bg_on + 字色）。 */
    private void paint(ViewGroup parent, int selectedIdx) {
        // Guard for calls made before buildUi has created the row.
        if (parent == null) return;
        int on = ThemeKit.color(this, R.attr.cChipOnText);
        int off = ThemeKit.color(this, R.attr.cChipText);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View c = parent.getChildAt(i);
            // A selectedIdx of -1 or out of range lights no chip. The cast below assumes every
            // child is a TextView, which holds for rows built by makeChips.
            boolean s = i == selectedIdx;
            c.setBackgroundResource(s ? R.drawable.chip_bg_on : R.drawable.chip_bg);
            ((TextView) c).setTextColor(s ? on : off);
        }
    }

    /** 自定义列表重刷一遍。空列表给个提示。 */
    private void refreshCustoms() {
        // Rebuilds the whole list from storage on each call, so the chips always reflect the saved
        // set.
        if (llCustom == null) return;
        llCustom.removeAllViews();
        List<EqController.Custom> cs = EqController.loadCustoms(this);
        if (tvCustomEmpty != null)
            tvCustomEmpty.setVisibility(cs.isEmpty() ? View.VISIBLE : View.GONE);
        // Drops a selection that no longer points at an entry, for example after the list shrank.
        if (customSelected >= cs.size()) customSelected = -1;
        int on = ThemeKit.color(this, R.attr.cChipOnText);
        int off = ThemeKit.color(this, R.attr.cChipText);
        for (int i = 0; i < cs.size(); i++) {
            EqController.Custom c = cs.get(i);
            TextView t = new TextView(this);
            t.setText(c.name);
            t.setTextSize(12);
            t.setGravity(Gravity.CENTER);
            t.setPadding(dp(14), dp(7), dp(14), dp(7));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(6);
            lp.bottomMargin = dp(6);
            t.setLayoutParams(lp);
            boolean s = i == customSelected;
            t.setBackgroundResource(s ? R.drawable.chip_bg_on : R.drawable.chip_bg);
            t.setTextColor(s ? on : off);
            final int idx = i;
            // The click captures both the index and the entry as they were at this rebuild.
            t.setOnClickListener(v -> applyCustom(idx, c));
            // Returning true consumes the long press, so the normal click does not also fire.
            t.setOnLongClickListener(v -> { confirmDeleteCustom(c); return true; });
            llCustom.addView(t);
        }
    }

    /** 把当前 15 段存成下一个空号名字，不问名字。 */
    private void saveCurrentAsCustom() {
        // Picks the lowest unused number: with "我的配置 1" and "我的配置 3" saved, n stops at 2.
        List<EqController.Custom> cs = EqController.loadCustoms(this);
        int n = 1;
        while (hasCustom(cs, "我的配置 " + n)) n++;
        String name = "我的配置 " + n;
        // Saves the live gains array as it is now, including unsaved manual drags.
        EqController.saveCustom(this, name, gains);
        customSelected = cs.size(); // 追加到队尾
        refreshCustoms();
        toast("已存为「" + name + "」");
    }

    private boolean hasCustom(List<EqController.Custom> cs, String name) {
        for (EqController.Custom c : cs) if (c.name.equals(name)) return true;
        return false;
    }

    /** 加载一条自定义，把 15 段换过来；设备不变。 */
    private void applyCustom(int idx, EqController.Custom c) {
        // An entry with the wrong band count is ignored with no change and no message.
        if (c.gains.length != EqController.BANDS) return;
        for (int i = 0; i < EqController.BANDS; i++) {
            gains[i] = c.gains[i];
            EqBandView b = bars[i];
            if (b != null) b.setGain(gains[i]);
            updateValue(i);
        }
        /* 这条加载进来就是手动态了，preset 清成 -1 */
        preset = -1;
        // Lights this entry; preset stays -1 so no style chip is lit.
        customSelected = idx;
        // Loading a curve also turns the EQ on, the same as choosing a style.
        if (!enabled) {
            enabled = true;
            EqController.setEnabled(this, true);
            refreshEnabledChips();
        }
        refreshPresetChips();
        refreshCustoms();
        persistBoot();
        toast("已加载「" + c.name + "」");
    }

    /**
     * Deletes by name after a confirmation; the "keep" button has no listener, so it just closes
     * the dialog.
     */
    private void confirmDeleteCustom(EqController.Custom c) {
        new android.app.AlertDialog.Builder(this)
                .setTitle("删除配置")
                .setMessage("删掉「" + c.name + "」？这条曲线就找不回来了。")
                .setNegativeButton("留着", null)
                .setPositiveButton("删除", (d, w) -> {
                    EqController.deleteCustom(this, c.name);
                    // Indices shift after a delete, so the selection is cleared rather than kept.
                    customSelected = -1;
                    refreshCustoms();
                    toast("已删除");
                })
                .show();
    }

    /**
     * Stores the device, then repaints. Switching to custom keeps the current curve. Any other
     * device reloads a style table, which replaces manual edits: after a drag (preset -1), moving
     * to the speaker applies PRESETS[0][0] silently.
     */
    private void setDevice(int idx) {
        device = idx;
        EqController.setDevice(this, idx);
        refreshDeviceChips();

        boolean custom = idx == 2;
        if (presetBlock != null)
            presetBlock.setVisibility(custom ? View.GONE : View.VISIBLE);
        if (customCard != null)
            customCard.setVisibility(custom ? View.VISIBLE : View.GONE);

        /* 自定义：曲线保持不变，只提示一下。
           风格：按当前 preset 重铺一遍，让 PRESETS[设备][preset] 生效，
           这样切设备就能听出差别。 */
        if (custom) {
            toast("自定义：下面的曲线随你调，调完存一条");
        } else {
            // A preset of -1 falls back to style 0; silent is true so only the device change is
            // visible.
            applyStyle(preset >= 0 ? preset : 0, true);
        }
    }

    /**
     * Loads one style row for the current device into gains and the faders, clears any custom
     * selection, turns the EQ on if needed, repaints and saves. Out-of-range indices do nothing.
     */
    private void applyStyle(int p, boolean silent) {
        if (p < 0 || p >= EqController.STYLE_NAMES.length) return;
        preset = p;
        customSelected = -1;
        // Only the speaker (0) has its own table; headphones and custom both read table 1.
        int dev = (device == 0) ? 0 : 1;
        float[] src = EqController.PRESETS[dev][p];
        for (int i = 0; i < EqController.BANDS; i++) {
            gains[i] = src[i];
            EqBandView b = bars[i];
            if (b != null) b.setGain(gains[i]);
            updateValue(i);
        }
        /* 一选风格就默认开启 */
        if (!enabled) {
            enabled = true;
            EqController.setEnabled(this, true);
            refreshEnabledChips();
        }
        refreshPresetChips();
        refreshCustoms();
        persistBoot();
        // Silent calls (device switches) skip the toast; taps and reset show the device and style
        // names.
        if (!silent) {
            toast("已切换到「" + EqController.DEVICE_NAMES[device] + " · "
                    + EqController.STYLE_NAMES[p] + "」");
        }
    }

    /**
     * Saves the curve together with the current preset index, then notifies the service.
     */
    private void persist() {
        EqController.saveGains(this, gains, preset);
        pushToService();
    }

    /**
     * Same save and notify as persist, used by the enable toggle and by style and custom loads.
     */
    private void persistBoot() {
        EqController.saveGains(this, gains, preset);
        pushToService();
    }

    /** 播放服务若在运行，立刻把最新曲线推过去。 */
    private void pushToService() {
        // Checked first because startService would otherwise launch the service just to refresh
        // the EQ.
        if (!serviceRunning()) return;
        // Any failure to start the service is swallowed so the screen keeps working; the stored
        // curve is still saved.
        try {
            Intent i = new Intent(this, PlaybackService.class)
                    .setAction("com.example.localmusic.action.EQ_REFRESH");
            startService(i);
        } catch (Throwable ignored) {}
    }

    /**
     * Scans up to 64 running services for this package's PlaybackService by package and class
     * name; any exception counts as not running.
     */
    private boolean serviceRunning() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am == null) return false;
            for (ActivityManager.RunningServiceInfo s
                    : am.getRunningServices(64)) {
                if (s.service != null && getPackageName().equals(s.service.getPackageName())
                        && PlaybackService.class.getName().equals(s.service.getClassName()))
                    return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Truncates toward zero: dp(3) at density 2.75 is 8.25, which becomes 8.
     */
    private int dp(int v) { return (int) (v * density); }
}
