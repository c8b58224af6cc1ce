/*
 * Builds a settings screen that writes each choice straight into the "player" SharedPreferences
 * when a chip or row is tapped, so nothing needs saving on exit. onCreate reads the stored values
 * into fields, builds each chip group with buildChips, and highlights the chosen chip with
 * refreshChips; each tap handler updates its field, writes the preference and re-highlights.
 * Playlist rows are rebuilt from PlaylistStore by renderSources after every create, rename, delete
 * or selection. The folder list lives in the folders field and is mirrored to prefs by
 * saveFolders. Changes that affect the library set KEY_RESCAN instead of scanning here, and
 * removing the last folder stops PlaybackService.
 */
package com.example.localmusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置与歌单管理：
 *   1) 主题（深色 / 浅色）
 *   2) 播放来源：全部歌曲 / 某个自建歌单
 *   3) 新建歌单（起名）/ 管理歌单（重命名·删除）
 *   4) 音乐文件夹：选扫描根目录（ACTION_OPEN_DOCUMENT_TREE，多个，最多 6 个）；
 *      每个文件夹显示可读路径，可单独移除
 *   5) 降音策略、logo 动画、播放呼吸灯、猫猫头模式、均衡器入口
 *   6) 清除歌单与本地设置（只清本 app 数据，不删除手机里的音乐文件）
 */
public class SettingsActivity extends Activity {

    /**
     * Request code for the folder picker; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int REQ_FOLDER = 200;
    private static final String PREFS = "player";
    private static final String KEY_DUCK = "duck_policy";
    private static final String KEY_LOGO_MODE = "logo_mode"; // 0=无特效 1=变色 2=旋转 3=旋转+变色
    private static final String KEY_PLAY_BREATH = "play_breath"; // true=开启 false=关闭
    private static final String KEY_STYLE = "disco_style"; // 0=关 1=猫猫头
    private static final String KEY_DISCO = "disco_mode";
    /**
     * Chip order differs from the stored logo_mode values: index 3 "无特效" maps to mode 0 and
     * indices 0 to 2 map to modes 1 to 3, through logoSelectedIndex and logoModeOf.
     */
    private static final String[] LOGO_LABELS = {"变色", "旋转", "旋转+变色", "无特效"};
    private static final String[] DISCO_LABELS = {"关闭", "猫猫头"};
    private static final String[] BREATH_LABELS = {"开启", "关闭"};
    /**
     * Maps a disco chip index to the value stored under KEY_STYLE; here index and value are the
     * same.
     */
    private static final int[] DISCO_VALUES = {0, 1};
    /**
     * Folder tree URIs are stored as one newline-separated string under this key.
     */
    private static final String KEY_FOLDERS = "folder_uris";
    /**
     * Name of the selected playlist; an empty string means all songs.
     */
    private static final String KEY_CURRENT = "current_playlist";
    /**
     * Boolean flag raised whenever the folders change or the user asks for a rescan; this screen
     * only writes it.
     */
    private static final String KEY_RESCAN = "rescan_request";
    private static final String[] THEME_LABELS = {"深色", "浅色"};

    private LinearLayout llFolders;
    private LinearLayout llSources;
    private ViewGroup llDuck;
    private LinearLayout llTheme;
    private int themeMode;
    /**
     * Pixels per dp; every size below is dp times this value, e.g. 6 dp at density 2.0 gives 12
     * px, with the int cast truncating any fraction.
     */
    private float density;
    private SharedPreferences prefs;
    private PlaylistStore store;
    private int duckPolicy;
    private boolean playBreath = true;
    private int logoMode = 1;
    private int discoStyle;
    /**
     * Tree URI strings in the order they were added; onActivityResult skips duplicates, and
     * pickFolder stops adding at 6.
     */
    private final List<String> folders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so that the inflated layout picks up
        // the chosen theme.
        ThemeKit.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        density = getResources().getDisplayMetrics().density;
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        store = new PlaylistStore(this);
        duckPolicy = prefs.getInt(KEY_DUCK, PlaybackService.POLICY_DUCK);
        logoMode = prefs.getInt(KEY_LOGO_MODE, 1);
        playBreath = prefs.getBoolean(KEY_PLAY_BREATH, true);
        // When KEY_STYLE was never written, the boolean KEY_DISCO decides: true gives style 1, and
        // false or absent gives 0.
        discoStyle = prefs.getInt(KEY_STYLE, prefs.getBoolean(KEY_DISCO, false) ? 1 : 0);
        // Values above 1 are clamped to 1 and written back, which keeps the stored style within
        // the two chip choices.
        if (discoStyle > 1) { discoStyle = 1; prefs.edit().putInt(KEY_STYLE, discoStyle).apply(); }

        // Folders must be loaded before renderFolders runs below.
        loadFolders();

        // 标题栏返回键
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        llSources = findViewById(R.id.ll_sources);
        llFolders = findViewById(R.id.ll_folders);
        llDuck = findViewById(R.id.ll_duck);
        llTheme = findViewById(R.id.ll_theme);

        // 主题（深色/浅色）：切换立即重建
        themeMode = ThemeKit.mode(this);
        // Tapping the current theme does nothing. A new theme is saved through ThemeKit, and
        // recreate() rebuilds the activity so that onCreate applies it again.
        buildChips(llTheme, THEME_LABELS, themeMode, i -> {
            if (i != themeMode) {
                themeMode = i;
                ThemeKit.setMode(this, i);
                refreshChips(llTheme, themeMode);
                recreate();
            }
        });
        // buildChips only creates the chips, and the highlight comes from this refreshChips call;
        // every chip group below follows the same pattern.
        refreshChips(llTheme, themeMode);

        renderSources();
        renderFolders();

        // 降音策略
        buildChips(llDuck, PlaybackService.POLICY_LABELS, duckPolicy, i -> {
            // The chip index is stored directly as the duck policy, so the order of POLICY_LABELS
            // defines the stored values.
            duckPolicy = i;
            prefs.edit().putInt(KEY_DUCK, duckPolicy).apply();
            refreshDuckChips();
        });
        refreshDuckChips();

        // Logo 动画模式
        ViewGroup llLogoMode = findViewById(R.id.ll_logo_mode);
        buildChips(llLogoMode, LOGO_LABELS, logoSelectedIndex(), i -> {
            // Converts the chip index back to a stored mode, e.g. index 3 becomes mode 0 and index
            // 1 becomes mode 2.
            logoMode = logoModeOf(i);
            prefs.edit().putInt(KEY_LOGO_MODE, logoMode).apply();
            refreshLogoModeChips();
        });
        refreshLogoModeChips();

        // 播放呼吸灯
        ViewGroup llBreath = findViewById(R.id.ll_play_breath);
        // Chip 0 means on and chip 1 means off, so true maps to index 0.
        buildChips(llBreath, BREATH_LABELS, playBreath ? 0 : 1, i -> {
            playBreath = i == 0;
            prefs.edit().putBoolean(KEY_PLAY_BREATH, playBreath).apply();
            refreshBreathChips();
        });
        refreshBreathChips();

        // 猫猫头模式（开启时需要录音权限）
        ViewGroup llDisco = findViewById(R.id.ll_disco);
        buildChips(llDisco, DISCO_LABELS, discoStyle, i -> {
            discoStyle = DISCO_VALUES[i];
            // Both keys are written together so that KEY_DISCO stays in step with the style: it is
            // true exactly when the style is above 0.
            prefs.edit().putInt(KEY_STYLE, discoStyle).putBoolean(KEY_DISCO, discoStyle > 0).apply();
            refreshDiscoChips();
            // Recording permission is requested only when the style is turned on and the
            // permission is not yet granted; this class does not read the grant result.
            if (discoStyle > 0
                && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 9002);
            }
        });
        refreshDiscoChips();

        findViewById(R.id.btn_pick_folder).setOnClickListener(v -> pickFolder());
        findViewById(R.id.btn_rescan).setOnClickListener(v -> {
            // Only raises the rescan flag and closes the screen; no scanning happens here.
            prefs.edit().putBoolean(KEY_RESCAN, true).apply();
            toast("回到列表会自动重新扫描");
            finish();
        });
        findViewById(R.id.btn_clear).setOnClickListener(v -> confirmClear());
        findViewById(R.id.btn_eq).setOnClickListener(v ->
            startActivity(new Intent(this, EqActivity.class)));
    }

    /** 播放来源：选「全部歌曲」或某个歌单 */
    private void renderSources() {
        if (llSources == null) return;
        llSources.removeAllViews();
        // An absent key reads as empty, which selects the all-songs row.
        String current = prefs.getString(KEY_CURRENT, "");
        // Each row's click writes the choice and calls renderSources again, which clears and
        // rebuilds the list so the highlight moves.
        addRow(llSources, "全部歌曲", TextUtils.isEmpty(current), v -> {
            prefs.edit().putString(KEY_CURRENT, "").apply();
            renderSources();
            toast("已切换为全部歌曲");
        });
        for (PlaylistStore.Playlist playlist : store.all()) {
            addRow(llSources, playlist.name + "（" + playlist.uris.size() + " 首）",
                playlist.name.equals(current), v -> {
                    prefs.edit().putString(KEY_CURRENT, playlist.name).apply();
                    renderSources();
                    toast("已切换到「" + playlist.name + "」");
                });
        }
        // 新建歌单
        addRow(llSources, "＋ 新建歌单", false, v -> promptName("新建歌单", "", name -> {
            // Names are unique: a name already found in the store is rejected before create is
            // called.
            if (store.find(name) != null) { toast("已经有同名歌单了"); return; }
            store.create(name);
            renderSources();
            toast("已创建「" + name + "」");
        }));
        // The manage row appears only when at least one playlist exists.
        if (!store.all().isEmpty()) {
            addRow(llSources, "管理歌单（重命名 / 删除）", false, v -> showManageDialog());
        }
    }

    // ============================ 歌单：重命名 / 删除 ============================

    private void showManageDialog() {
        // The same list snapshot feeds both the labels and the click handler, so the index which
        // points at the playlist shown in that row.
        final List<PlaylistStore.Playlist> all = store.all();
        if (all.isEmpty()) { toast("还没有歌单"); return; }
        String[] items = new String[all.size()];
        for (int i = 0; i < all.size(); i++) items[i] = all.get(i).name + "（" + all.get(i).uris.size() + " 首）";
        new AlertDialog.Builder(this)
            .setTitle("管理歌单")
            .setItems(items, (d, which) -> showPlaylistActions(all.get(which)))
            .setNegativeButton("关闭", null).show();
    }

    private void showPlaylistActions(final PlaylistStore.Playlist playlist) {
        String[] actions = {"重命名", "删除"};
        new AlertDialog.Builder(this).setTitle(playlist.name)
            .setItems(actions, (d, which) -> {
                if (which == 0) {
                    promptName("重命名歌单", playlist.name, newName -> {
                        // The current-selection check runs before store.rename, so it does not
                        // depend on what rename does to the playlist object.
                        String old = prefs.getString(KEY_CURRENT, "");
                        boolean wasCurrent = playlist.name.equals(old);
                        // A false return from rename means the new name is taken; in that case
                        // nothing else changes.
                        if (!store.rename(playlist, newName)) { toast("已有同名歌单，换个名字"); return; }
                        // If the renamed playlist was the play source, the stored selection
                        // follows the new name.
                        if (wasCurrent) prefs.edit().putString(KEY_CURRENT, newName).apply();
                        renderSources();
                    });
                } else {
                    new AlertDialog.Builder(this).setTitle("删除歌单")
                        .setMessage("确定删除「" + playlist.name + "」？只删歌单，不删音乐文件。")
                        .setPositiveButton("删除", (d2, w) -> {
                            String old = prefs.getString(KEY_CURRENT, "");
                            // The selection is reset to all songs before the delete, so
                            // KEY_CURRENT is not left naming a playlist that no longer exists.
                            if (playlist.name.equals(old)) prefs.edit().putString(KEY_CURRENT, "").apply();
                            store.delete(playlist);
                            renderSources();
                            toast("已删除");
                        }).setNegativeButton("取消", null).show();
                }
            }).setNegativeButton("关闭", null).show();
    }

    // ============================ 文件夹 ============================

    private void renderFolders() {
        if (llFolders == null) return;
        llFolders.removeAllViews();
        // With no folders, a hint line is shown in place of the rows.
        if (folders.isEmpty()) {
            TextView tip = new TextView(this);
            tip.setText("还没有选择文件夹，点下面按钮选一个");
            tip.setTextColor(ThemeKit.color(this, R.attr.cTextMuted));
            tip.setTextSize(12);
            tip.setPadding(0, (int) (6 * density), 0, (int) (6 * density));
            llFolders.addView(tip);
            return;
        }
        // 每个文件夹单独一行 + 「移除」按钮（可单独删除某个文件夹的扫描范围）
        for (final String uri : folders) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, (int) (6 * density), 0, (int) (6 * density));

            TextView name = new TextView(this);
            name.setText(prettyFolder(uri));
            name.setTextColor(ThemeKit.color(this, R.attr.cChipText));
            name.setTextSize(12);
            name.setMaxLines(2);
            // Long paths are cut in the middle, so both the volume prefix and the last folder name
            // stay visible.
            name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            // Zero width with weight 1 makes the path take all the space left after the remove
            // button.
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView del = new TextView(this);
            del.setText("移除");
            del.setTextColor(ThemeKit.color(this, R.attr.cDanger));
            del.setTextSize(12);
            del.setPadding((int) (10 * density), (int) (5 * density), (int) (10 * density), (int) (5 * density));
            del.setBackgroundResource(R.drawable.chip_bg);
            del.setOnClickListener(v -> confirmRemoveFolder(uri));
            row.addView(del);

            llFolders.addView(row);
        }
    }

    private void confirmRemoveFolder(final String uri) {
        new AlertDialog.Builder(this)
            .setTitle("移除文件夹")
            .setMessage("只取消对这个目录的访问授权，不会删除手机里的文件。")
            .setPositiveButton("移除", (d, w) -> {
                // The folder is dropped from the list and saved before the permission is released,
                // so a failed release still leaves the folder removed.
                folders.remove(uri);
                saveFolders();
                try {
                    getContentResolver().releasePersistableUriPermission(
                        Uri.parse(uri),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception ignored) {}
                // Removing a folder changes the library, so the rescan flag is raised.
                // stopPlaybackIfNoFolders then stops playback only if this was the last folder.
                prefs.edit().putBoolean(KEY_RESCAN, true).apply();
                renderFolders();
                stopPlaybackIfNoFolders();
            }).setNegativeButton("取消", null).show();
    }

    /** 选文件夹（系统树选择器），最多 6 个；打不开时弹 toast 提示 */
    private void pickFolder() {
        // The limit of 6 is checked only before the picker opens.
        if (folders.size() >= 6) { toast("最多添加 6 个文件夹"); return; }
        toast("正在打开系统文件夹选择器…");
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        pick.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // The picker opens at the first saved folder when there is one; a URI that fails to parse
        // just leaves the extra unset.
        if (!folders.isEmpty()) {
            try { pick.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(folders.get(0))); }
            catch (Exception ignored) {}
        }
        // startActivityForResult can throw when no activity handles the tree intent; the toast
        // then shows the exception's class name.
        try {
            startActivityForResult(pick, REQ_FOLDER);
        } catch (Exception e1) {
            toast("打不开系统文件夹选择器：" + e1.getClass().getSimpleName()
                + "，可到系统设置里授予文件访问权限再试");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_FOLDER) return;
        // Cancelling, or a result with no URI, leaves folders unchanged.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            toast("没有选择文件夹");
            return;
        }
        Uri uri = data.getData();
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        boolean writable = false;
        // Read and write access are requested together first. If that throws, read access alone is
        // tried, and writable stays false so the toast reports read-only access.
        try { getContentResolver().takePersistableUriPermission(uri, flags); writable = true; }
        catch (Exception e) {
            // 拿不到写权限时退回只读
            try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            catch (Exception ignored) {}
        }
        String key = uri.toString();
        // A folder picked twice is stored only once, but the rescan flag and the redraw below
        // still run.
        if (!folders.contains(key)) {
            folders.add(key);
            saveFolders();
        }
        prefs.edit().putBoolean(KEY_RESCAN, true).apply();
        renderFolders();
        toast(writable ? "已添加，回到列表自动扫描" : "已添加（只读，重命名/删除会不可用）");
    }

    private void loadFolders() {
        folders.clear();
        String raw = prefs.getString(KEY_FOLDERS, "");
        if (!TextUtils.isEmpty(raw)) {
            // Entries are trimmed and blank or whitespace-only lines are skipped, so stray
            // newlines in the stored string add nothing.
            for (String s : raw.split("\n")) if (!TextUtils.isEmpty(s.trim())) folders.add(s.trim());
        }
    }

    private void saveFolders() {
        // An empty list is stored as an empty string, which loadFolders reads back as no folders.
        prefs.edit().putString(KEY_FOLDERS, TextUtils.join("\n", folders)).apply();
    }

    /**
     * Turns a tree URI into a readable path from its document ID, e.g. a decoded ID of
     * primary:Music/Pop becomes 内部存储/Music/Pop; in any other ID each colon becomes a slash. If
     * parsing fails, the raw URI string is shown instead.
     */
    private static String prettyFolder(String uriString) {
        try {
            Uri uri = Uri.parse(uriString);
            String docId = DocumentsContract.getTreeDocumentId(uri);
            return Uri.decode(docId).replace("primary:", "内部存储/").replace(':', '/');
        } catch (Exception e) {
            return uriString;
        }
    }

    // ============================ 小部件 ============================

    /** 单选行（选中高亮） */
    private void addRow(LinearLayout container, String text, boolean selected, View.OnClickListener onClick) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setTextSize(13);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * density);
        row.setPadding(pad, (int) (10 * density), pad, (int) (10 * density));
        // Selected rows use the on text colour and background; other rows use the normal chip
        // ones.
        row.setTextColor(ThemeKit.color(this, selected ? R.attr.cChipOnText : R.attr.cChipText));
        row.setBackgroundResource(selected ? R.drawable.chip_bg_on : R.drawable.chip_bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = (int) (6 * density);
        row.setLayoutParams(lp);
        row.setOnClickListener(onClick);
        container.addView(row);
    }

    private interface OnPick { void onPick(int index); }

    /**
     * Clears the group first, so calling this again does not duplicate chips. Each chip reports
     * its own index to onPick, and the highlight is left to refreshChips, which callers run right
     * after.
     */
    private void buildChips(ViewGroup flex, String[] labels, int selected, OnPick onPick) {
        flex.removeAllViews();
        for (int i = 0; i < labels.length; i++) {
            // Copied to a final local so that each lambda captures its own index.
            final int idx = i;
            TextView t = new TextView(this);
            t.setText(labels[i]);
            t.setTextSize(12);
            t.setGravity(Gravity.CENTER);
            t.setPadding((int) (14 * density), (int) (7 * density), (int) (14 * density), (int) (7 * density));
            ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mp.rightMargin = (int) (6 * density);
            mp.bottomMargin = (int) (6 * density);
            t.setLayoutParams(mp);
            t.setOnClickListener(v -> onPick.onPick(idx));
            flex.addView(t);
        }
    }

    private void refreshBreathChips() {
        refreshChips(findViewById(R.id.ll_play_breath), playBreath ? 0 : 1);
    }

    private void refreshDiscoChips() {
        refreshChips(findViewById(R.id.ll_disco), Math.max(0, Math.min(3, discoStyle)));
    }

    private void refreshLogoModeChips() {
        refreshChips(findViewById(R.id.ll_logo_mode), logoSelectedIndex());
    }

    /** logo 模式 -> 胶囊下标（0变色/1旋转/2旋转+变色/3无特效） */
    private int logoSelectedIndex() {
        // Mode 0 (no effect) sits last at index 3, and modes 1 to 3 shift down by one, e.g. mode 1
        // gives index 0.
        return logoMode == 0 ? 3 : logoMode - 1;
    }

    /** 胶囊下标 -> logo 模式 */
    private int logoModeOf(int idx) {
        return idx == 3 ? 0 : idx + 1;
    }

    private void refreshDuckChips() {
        refreshChips(llDuck, duckPolicy);
    }

    /**
     * Every child is cast to TextView, so a group must hold only chips made by buildChips. A
     * selected index outside 0 to count-1 highlights no chip.
     */
    private void refreshChips(ViewGroup flex, int selected) {
        if (flex == null) return;
        int onText = ThemeKit.color(this, R.attr.cChipOnText);
        int offText = ThemeKit.color(this, R.attr.cChipText);
        for (int i = 0; i < flex.getChildCount(); i++) {
            View c = flex.getChildAt(i);
            boolean on = i == selected;
            c.setBackgroundResource(on ? R.drawable.chip_bg_on : R.drawable.chip_bg);
            ((TextView) c).setTextColor(on ? onText : offText);
        }
    }

    // ============================ 对话框 ============================

    /** 输入歌单名（新建/重命名） */
    private void promptName(String title, String initial, NameCallback callback) {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(initial);
        // Puts the cursor after the prefilled name, e.g. at position 4 for a four-character name.
        input.setSelection(initial.length());
        FrameLayout wrap = new FrameLayout(this);
        int pad = (int) (8 * density);
        wrap.setPadding((int) (20 * density), pad, (int) (20 * density), 0);
        wrap.addView(input, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(this).setTitle(title).setView(wrap)
            .setPositiveButton("确定", (d, w) -> {
                // Surrounding spaces are trimmed. An empty result shows a toast, and the dialog
                // closes without calling back.
                String name = input.getText().toString().trim();
                if (name.isEmpty()) { toast("名字不能为空"); return; }
                callback.onName(name);
            }).setNegativeButton("取消", null).show();
    }

    private interface NameCallback { void onName(String name); }

    private void confirmClear() {
        new AlertDialog.Builder(this).setTitle("清除歌单与本地设置")
            .setMessage("会清空歌单、已选文件夹和全部设置。不会删除手机里的音乐文件。")
            .setPositiveButton("清除", (d, w) -> clearLocalData())
            .setNegativeButton("取消", null).show();
    }

    private void clearLocalData() {
        try {
            // Releases every persisted URI grant the app holds, not only those in folders. A
            // failure ends the loop and is ignored.
            for (UriPermission p : getContentResolver().getPersistedUriPermissions()) {
                getContentResolver().releasePersistableUriPermission(p.getUri(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } catch (Exception ignored) {}
        // Clears the player, playlists and eq preference files plus the library cache. The rescan
        // flag is written only after this clear, because clearing the file afterwards would erase
        // it.
        prefs.edit().clear().apply();
        getSharedPreferences("playlists", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("eq", MODE_PRIVATE).edit().clear().apply();
        LibraryCache.clear(this);
        // 通知列表重新扫描
        prefs.edit().putBoolean(KEY_RESCAN, true).apply();
        // In-memory state is reset to match the cleared prefs before the views are redrawn.
        folders.clear();
        duckPolicy = PlaybackService.POLICY_DUCK;
        logoMode = 1;
        playBreath = true;
        discoStyle = 0;
        renderFolders();
        renderSources();
        refreshDuckChips();
        refreshLogoModeChips();
        refreshBreathChips();
        refreshDiscoChips();
        // A theme the clear reset is applied by rebuilding the screen, as the theme chips do.
        if (themeMode != ThemeKit.mode(this)) recreate();
        // With folders now empty, this call always stops the playback service.
        stopPlaybackIfNoFolders();
        toast("已清除，回到列表重新选择文件夹");
    }

    /** 没有任何文件夹时停止播放服务 */
    private void stopPlaybackIfNoFolders() {
        // Playback continues while any folder is left; failures to stop the service are ignored.
        if (!folders.isEmpty()) return;
        try {
            stopService(new Intent(this, PlaybackService.class));
        } catch (Exception ignored) {}
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
