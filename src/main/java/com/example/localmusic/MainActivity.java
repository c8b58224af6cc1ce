/*
 * A local music player's main screen. The user grants folder access through the Storage Access
 * Framework, the folders are scanned on background threads into a song library, and the library is
 * shown as a searchable, sortable list that mirrors the playlist of a bound PlaybackService. Data
 * moves from allSongs (everything scanned) through buildViewList (source and sort) to
 * service.setPlaylist, then into songs (the list the service reports) and shown (the search
 * subset) that SongAdapter draws. A generation counter, scanSeq, lets background scan and metadata
 * threads throw away results once a newer scan or teardown has begun, and pendingApply holds
 * playlist rebuilds until a scan ends. Selection mode drives batch add to or removal from a
 * playlist, file deletion and rename, while a breathing play button, an animated logo and a
 * DiscoEngine spectrum start and stop with the service's play state.
 */
package com.example.localmusic;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Handles list taps itself through onItemClick; long presses, buttons and the seek bar get lambdas
 * in setupListAndButtons.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {

    private static final String TAG = "LocalMusic";
    /**
     * Request codes tell results apart in onActivityResult; REQ_DELETE marks the system consent
     * screen launched for one queued file, REQ_NOTIFICATION the notification permission prompt.
     */
    private static final int REQ_PICK_FOLDER = 100;
    private static final int REQ_NOTIFICATION = 102;
    private static final int REQ_DELETE = 103;
    /**
     * Shared-preferences file holding folders, sort state, display settings and measured heights;
     * several methods open the same file by its literal name.
     */
    private static final String PREFS = "player";
    /**
     * Key for the granted tree URIs, stored one per line and read back by loadFolders.
     */
    private static final String KEY_FOLDERS = "folder_uris";

    // 列表排序
    private static final String[] SORT_LABELS = {"按标题", "按歌手", "按时长", "随机打乱", "原始顺序"};

    /**
     * Lower-case suffixes checked by hasExt only when the provider's MIME type is not recognised;
     * the file name is lower-cased before matching.
     */
    private static final String[] AUDIO_EXTS = {
            ".mp3", ".flac", ".m4a", ".aac", ".wav", ".ogg", ".opus", ".mp4a", ".mka", ".wma", ".amr"
    };
    private static final String[] VIDEO_EXTS = {
            ".mp4", ".m4v", ".mkv", ".avi", ".mov", ".flv", ".wmv", ".webm", ".3gp", ".ts", ".mpg", ".mpeg", ".rmvb"
    };

    private PlaylistStore store;
    private ListView lvSongs;
    private TextView tvEmpty;
    private TextView tvCount;
    private TextView tvNowTitle;
    private TextView tvNowArtist;
    private TextView tvPos;
    private TextView tvDur;
    private TextView tvTimer;
    private SeekBar seekBar;
    private TextView btnPlay;
    private TextView btnMode;
    private TextView btnPrev;
    private TextView btnNext;
    private TextView btnTimer;
    private TextView btnSort;
    private TextView btnSettingsDisco;   // 迪斯科模式的设置按钮（叠在封面上）
    private TextView btnSettings;
    private int defaultStatusBarColor;
    /**
     * Index into SORT_LABELS and the branch taken in applySort; persisted under sort_mode and also
     * changed from the settings screen.
     */
    private int sortMode;
    /**
     * Lazily built map from uri to its position in manualOrder; it is set to null whenever
     * manualOrder changes so orderOf rebuilds it on next use.
     */
    private Map<String, Integer> manualIndex;
    private EditText etSearch;
    private View headerTitles;
    private int headerH;              // 顶栏高度（px），默认约 64dp，布局后量一次真实值
    private static final String K_HEADER_H = "header_h_px";

    // 选择模式的操作条
    private View selectionBar;
    private View rootCol;      // 根列（用来整份"推下去"避开状态栏）
    private int  statusBarH;   // 状态栏高度（px），根列顶部留白用
    private static final String K_SB_H = "sb_h_px";
    private TextView btnSelAll, btnSelAdd, btnSelRemove, btnSelDelete, btnSelRename, btnSelExit;

    // 迪斯科模式：顶部频谱动画
    private DiscoView discoView;
    private int discoStyle;           // 0=关，>0=开
    private int themeMode;            // ThemeKit 主题模式；变了就 recreate
    private View btnRefreshView, btnSearchView;
    private DiscoEngine disco;
    private long lastLogoClickAt;
    private int  logoClicks;
    // 录音权限只主动问一次
    private boolean micAsked;

    /**
     * Running tallies for one batch deletion, reset in beginDelete and reported by finishDelete.
     */
    private int deleteOk, deleteFail;
    /**
     * True from beginDelete until the queue drains; it blocks a second batch and blocks clearing
     * local data.
     */
    private boolean deleteRunning;

    // 多选
    private boolean selectionMode;
    /**
     * Insertion-ordered uris of selected songs; keyed by uri rather than position so a selection
     * survives filtering and re-sorting.
     */
    private final Set<String> selectedUris = new LinkedHashSet<>();
    /**
     * Songs still waiting to be deleted; processDeleteQueue takes them one at a time from the
     * front.
     */
    private final List<Song> deleteQueue = new ArrayList<>();

    /**
     * The playback order: the list the service last reported, or the locally built list when no
     * service is bound.
     */
    private final List<Song> songs = new ArrayList<>();
    /**
     * Every song from the last scan or the cache, before playlist selection and sorting.
     */
    private final List<Song> allSongs = new ArrayList<>();
    /**
     * Granted tree URIs as strings; their order is part of the cache signature.
     */
    private final List<String> folders = new ArrayList<>();

    /**
     * Main-looper handler that runs uiTick and discoWatch and is fully cleared in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // 拖动进度条时，别让自动进度把它拽回去
    private boolean userSeeking;
    // 列表正在被手指滑动：滑的过程中别自动拽回当前歌（不然正在翻歌单就翻不动了）
    private boolean listTouching;
    // 上一次自动滚过的歌（同一首别总拽回去）
    private String autoScrollUri;

    /** 扫描世代号：每次触发新一轮扫描就 ++。老线程拿自己那份号去回主线程，对不上就是作废结果直接扔。 */
    private volatile int scanSeq;
    /** 当前是否正在后台扫描。 */
    private boolean scanning;
    /** 改过要应用但目前扫描中：等扫完补一次 applySource，免得在扫描途中连环重建播放列表。 */
    private boolean pendingApply;

    /**
     * Whether bindService reported success; guards unbindService in onStop.
     */
    private boolean bound;
    /**
     * Set in onServiceConnected and cleared on disconnect or destroy; nearly every use checks it
     * for null first.
     */
    private PlaybackService service;

    private SongAdapter adapter;
    /**
     * Subset of songs that passes the search filter, same order; the adapter reads this list
     * object directly, so it is changed in place and followed by notifyDataSetChanged.
     */
    private final List<Song> shown = new ArrayList<>();
    private String searchQuery = "";

    private View searchRow;
    /**
     * Index of the current track inside shown, or -1 when nothing plays or the search hides it.
     */
    private int playingIndex = -1;

    // 当前歌单名；null = 全部歌曲
    private String currentPlaylist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 先套用户选的主题再建界面
        ThemeKit.apply(this);
        // The theme in effect is remembered so onResume can tell when the settings screen changed
        // it and recreate the activity.
        themeMode = ThemeKit.mode(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Needs the inflated layout, since it looks up the root column and header bar and pads for
        // the status bar.
        initStatusBar();

        store = new PlaylistStore(this);

        // Views must be bound and the adapter created before anything that calls refreshShown,
        // which loadCachedLibrary can do.
        bindViews();
        initSortMode();
        setupListAndButtons();

        loadFolders();
        // Folders whose persisted read grant is gone are dropped before the cache lookup, so the
        // cache signature covers only live folders.
        validateFolders();
        // Fills the list from cache right away; the service is usually not bound yet, so the local
        // lists are filled directly.
        loadCachedLibrary();
        btnMode.setText(PlaybackService.MODE_LABELS[PlaybackService.MODE_SEQUENTIAL]);
        updatePlayButton(false);
        // uiTick refreshes the timer and progress; it only reschedules itself while the service
        // reports playing.
        handler.post(uiTick);
        requestNotificationPermissionIfNeeded();

        applyDiscoMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 播放键呼吸开关变了就跟着切
        boolean breath = getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("play_breath", true);
        // Only a changed setting touches the animation, and only while playing, so returning to
        // the screen does not restart a running breath.
        if (breath != playBreath) {
            playBreath = breath;
            if (service != null && service.isPlaying()) { if (playBreath) startBreath(); else stopBreath(); }
        }
        applyTopInset();
        // 迪斯科风格按设置页偏好
        int d0 = loadDiscoStyle();
        // A changed disco setting relayouts header and spectrum; an unchanged, enabled one just
        // reattaches the engine, which startDisco itself skips when nothing plays.
        if (d0 != discoStyle) {
            discoStyle = d0;
            applyDiscoMode();
        } else if (discoStyle > 0) {
            startDisco();   // 换歌/回前台时别断
        }
        // Logo 动效模式：设置页可切，回来立刻生效
        int lm = getSharedPreferences(PREFS, MODE_PRIVATE).getInt("logo_mode", 1);
        // The logo animation restarts only when its mode changed; stopLogoAnim clears rotation and
        // colour first so the new mode starts from a plain logo.
        if (lm != logoMode) {
            logoMode = lm;
            boolean playing = service != null && service.isPlaying();
            stopLogoAnim();
            if (playing) startLogoAnim();
        }
        // 主题变了（从设置里改的）→ 重建活动
        if (ThemeKit.mode(this) != themeMode) { recreate(); return; }
        // 排序：设置页在别处改了也得跟过来
        int sm = getSharedPreferences(PREFS, MODE_PRIVATE).getInt("sort_mode", sortMode);
        // The shuffle order lives in preferences next to the mode, so a mode change made elsewhere
        // also reloads manualOrder before rebuilding around the current track.
        if (sm != sortMode) {
            sortMode = sm;
            String own = getSharedPreferences(PREFS, MODE_PRIVATE).getString("manual_order", "");
            manualOrder.clear(); manualIndex = null;
            if (!TextUtils.isEmpty(own)) for (String u : own.split("\n")) if (!TextUtils.isEmpty(u)) manualOrder.add(u);
            applySource(currentUri());
        }

        // Reread every resume because the settings screen can add or remove folders.
        loadFolders();
        // 从设置页切了歌单（它和主列表同一份播放列表，直接跟过来）
        String want = getSharedPreferences(PREFS, MODE_PRIVATE).getString("current_playlist", "");
        // Preferences store an empty string for the all-songs view while the field uses null,
        // hence the mapping; a name no longer in the store falls back to all songs.
        if (!want.equals(currentPlaylist == null ? "" : currentPlaylist)) {
            currentPlaylist = want.isEmpty() ? null : want;
            if (currentPlaylist != null && store.find(currentPlaylist) == null) currentPlaylist = null;
            // 还没建过本地索引就先等扫描；扫描回头会用最新歌单重建
            if (!libraryLoaded && !folders.isEmpty()) scanFolders();
            else applySource(currentUri());
        }
        // 设置页请求重新扫描
        if (getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("rescan_request", false)) {
            // The request flag is cleared first so a later resume does not scan a second time.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("rescan_request", false).apply();
            // 先查授权再扫描
            validateFolders();
            // With no usable folder left, any running scan is invalidated and every list plus the
            // service playlist is emptied instead of scanning.
            if (folders.isEmpty()) {
                // 没有可用文件夹：直接清空列表
                invalidateScan();
                libraryLoaded = false;
                allSongs.clear();
                songs.clear();
                refreshShown();
                updateCount();
                if (service != null) service.setPlaylist(new java.util.ArrayList<>(), null);
                updatePlayButton(false);
            } else scanFolders();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starting the service as well as binding keeps it running after onStop unbinds; a failure
        // here is only logged and leaves service null.
        Intent intent = new Intent(this, PlaybackService.class);
        try { startService(intent); } catch (Exception e) { Log.w(TAG, "启动播放服务失败", e); }
        try { bound = bindService(intent, connection, BIND_AUTO_CREATE); }
        catch (Exception e) { Log.w(TAG, "绑定播放服务失败", e); }
        // Removing before posting means repeated onStart calls never run two uiTick chains.
        handler.removeCallbacks(uiTick);
        handler.post(uiTick);
        // 只收本应用发的 session 广播
        try { registerReceiver(sessionRx, new IntentFilter("com.example.localmusic.action.SESSION"),
                android.content.Context.RECEIVER_NOT_EXPORTED); } catch (Throwable ignored) {}
    }

    @Override
    protected void onPause() {
        // 及时把播放状态落盘
        if (service != null) { try { service.saveStateNow(); } catch (Exception ignored) {} }
        super.onPause();
    }

    @Override
    protected void onStop() {
        stopDisco();
        try { unregisterReceiver(sessionRx); } catch (Throwable ignored) {}
        stopLogoAnim();
        stopBreath();
        handler.removeCallbacks(uiTick);
        // The callback is detached before unbinding so no updates reach a stopped activity;
        // onServiceConnected attaches it again on the next start.
        if (service != null) service.removeCallback(callback);
        if (bound) {
            try { unbindService(connection); } catch (Exception ignored) {}
            bound = false;
        }
        super.onStop();
    }

    /** 读迪斯科风格。旧版只有布尔 disco_mode，就地迁移。 */
    private int loadDiscoStyle() {
        // A value of -1 means the integer key was never written, which triggers the one-time
        // migration from the boolean key.
        android.content.SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        int s = sp.getInt("disco_style", -1);
        if (s < 0) {
            s = sp.getBoolean("disco_mode", false) ? 1 : 0;
            sp.edit().putInt("disco_style", s).apply();
        }
        // Any positive style collapses to 1, so a stored 2 is reported as 1 and discoView.setMode
        // always receives 0 or 1.
        return s > 0 ? 1 : 0;   // 只区分开/关
    }

    /** 系统状态栏的高度（px）。 */
    private int statusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Falls back to 24dp when the platform dimension is missing; at density 2.75 that is 66
        // px.
        return id > 0 ? getResources().getDimensionPixelSize(id)
                : (int) (24 * getResources().getDisplayMetrics().density);
    }

    /**
     * 沉浸式状态栏：根列顶部留出状态栏高度，
     * 高度从 insets 和顶栏实测值校准并记下。
     */
    private void initStatusBar() {
        rootCol = findViewById(R.id.root_col);
        // A stored height wins over the platform resource; 0 means no value has been recorded yet.
        statusBarH = getSharedPreferences(PREFS, MODE_PRIVATE).getInt(K_SB_H, 0);
        if (statusBarH <= 0) statusBarH = statusBarHeight();
        headerH = getSharedPreferences(PREFS, MODE_PRIVATE).getInt(K_HEADER_H, 0);
        // Header height defaults to 64dp until the real header is measured; at density 3 that is
        // 192 px.
        if (headerH <= 0) headerH = (int) (64 * getResources().getDisplayMetrics().density);
        defaultStatusBarColor = getWindow().getStatusBarColor();
        try {
            // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets content draw under the status bar, which
            // is why applyTopInset pads the root column.
            int fl = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (ThemeKit.mode(this) == 1) fl |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // 浅色主题用深色状态栏字
            getWindow().getDecorView().setSystemUiVisibility(fl);
            getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
                // Insets are only read on API 30 and later; below that the stored or resource
                // height stays in use.
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets b = insets.getInsets(WindowInsets.Type.statusBars());
                    // Only the first measurement is saved: once K_SB_H holds a positive number,
                    // later inset heights are ignored even if they differ.
                    if (b.top > 0 && b.top != statusBarH) {
                        // 已存过高度就不覆盖
                        boolean userOwns = getSharedPreferences(PREFS, MODE_PRIVATE).getInt(K_SB_H, 0) > 0;
                        if (!userOwns) {
                            statusBarH = b.top;
                            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(K_SB_H, statusBarH).apply();
                            applyTopInset();
                        }
                    }
                }
                // Insets are returned unconsumed so child views still receive them.
                return insets;
            });
        } catch (Throwable ignored) {}
        // 布局后量一次顶栏真实高度
        LinearLayout hb = findViewById(R.id.header_bar);
        // A posted runnable runs after the first layout pass, when the header has a height; a zero
        // height keeps the previous value.
        if (hb != null) hb.post(() -> {
            if (hb.getHeight() > 0) {
                headerH = hb.getHeight();
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(K_HEADER_H, headerH).apply();
                if (discoStyle > 0) applyDiscoMode();   // 迪斯科开着就按新高度重排
            }
        });
        applyTopInset();
    }

    /** 迪斯科模式下封面顶到屏顶，否则根列让出状态栏高度。 */
    private void applyTopInset() {
        if (rootCol == null) return;
        // In disco mode the spectrum view itself covers status bar plus header, so the column
        // takes no top padding.
        rootCol.setPadding(0, discoStyle > 0 ? 0 : statusBarH, 0, 0);
    }

    /** 切迪斯科模式：开时隐藏顶栏、显示频谱视图并透明状态栏；关时复原。 */
    private void applyDiscoMode() {
        // Returns early when the layout has no spectrum view, leaving the normal header in place.
        if (discoView == null) return;
        boolean on = discoStyle > 0;
        View header = findViewById(R.id.header_bar);
        // 量一次真实的顶栏高并记住
        if (on && header != null && header.getHeight() > 0 && header.getHeight() != headerH) {
            headerH = header.getHeight();
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(K_HEADER_H, headerH).apply();
        }
        // 频谱视图覆盖状态栏+顶栏（高变了再改，省重排）
        if (on) {
            ViewGroup.LayoutParams lp = discoView.getLayoutParams();
            // Example: a 192 px header plus a 66 px status bar gives a 258 px spectrum view;
            // layout params are only reassigned when that number changes.
            int coverH = headerH + statusBarH;
            if (lp.height != coverH) { lp.height = coverH; discoView.setLayoutParams(lp); }
        }
        // The settings button is moved onto the spectrum because hiding the header hides the
        // regular one.
        if (header != null) header.setVisibility(on ? View.GONE : View.VISIBLE);
        if (btnSettingsDisco != null) btnSettingsDisco.setVisibility(on ? View.VISIBLE : View.GONE);
        // 开时状态栏透明，让封面顶到屏顶
        try { getWindow().setStatusBarColor(on ? 0x00000000 : defaultStatusBarColor); } catch (Throwable ignored) {}
        applyTopInset();
        discoView.setVisibility(on ? View.VISIBLE : View.GONE);
        // Turning on still goes through startDisco, which stops the engine again if nothing is
        // playing.
        if (on) { discoView.setMode(discoStyle); startDisco(); } else stopDisco();
    }

    /** 播放中且有音频 session 才开频谱；否则停掉。 */
    private void startDisco() {
        if (discoView == null || discoStyle <= 0) return;
        // A session id of zero or less means there is no output to visualise, so the spectrum is
        // stopped rather than left showing stale data.
        if (service == null || !service.isPlaying() || service.getAudioSessionId() <= 0) {
            stopDisco();
            return;
        }
        discoView.setMode(discoStyle);
        if (disco == null) disco = new DiscoEngine();
        // 先开动画再挂引擎
        discoView.setAnimating(true);
        discoView.setEngine(disco);
        int id = service.getAudioSessionId();
        // When start(id) reports failure, the microphone fallback is only used if RECORD_AUDIO is
        // already granted; asking for it is left to discoWatch.
        if (!disco.start(id) && id > 0 && disco.hasMicPermission(this)) {
            disco.startMic(this);  // 系统可视化接不上且有录音权限 → 改用麦克风
        }
        // 定时检查取样是否断流
        handler.removeCallbacks(discoWatch);
        // The first watchdog run is 2 s after start, later ones every 1.5 s; removing first keeps
        // only one chain alive.
        handler.postDelayed(discoWatch, 2000);
        // The spectrum replaces the logo animation while it runs.
        stopLogoAnim();
    }

    /** 每 1.5s 检查一次：取样断流就改用麦克风（没权限则申请一次）。 */
    private final Runnable discoWatch = new Runnable() {
        public void run() {
            // Returning here ends the chain once disco mode is off or playback stops; startDisco
            // posts it again later.
            if (discoStyle <= 0 || disco == null || service == null
                    || !service.isPlaying()) return;
            // The microphone is only considered when samples stop arriving while a real session is
            // attached.
            if (disco.starving() && disco.session() > 0) {
                if (disco.hasMicPermission(MainActivity.this)) {
                    disco.startMic(MainActivity.this);
                } else if (!micAsked) {
                    // micAsked lives in this instance only, so the prompt appears at most once per
                    // activity instance; a recreated activity may ask again.
                    micAsked = true;
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 9001);
                }
            }
            // Keeps polling even after switching to the microphone, so a later stall is noticed as
            // well.
            handler.postDelayed(this, 1500);
        }
    };

    /** 播放服务广播了新的音频 session：频谱开着且没在用麦克风时换接过去。 */
    private final BroadcastReceiver sessionRx = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (discoStyle <= 0 || disco == null || service == null || !service.isPlaying()) return;
            int sid = intent.getIntExtra("session", 0);
            // The engine moves to a new session only when the microphone is not feeding it, so a
            // working mic fallback is not replaced by a visualiser session.
            if (sid > 0 && !disco.micActive() && sid != disco.session()) disco.start(sid);
        }
    };

    private void stopDisco() {
        // The watchdog is removed first so it cannot restart the microphone after stop; the
        // animation stops before the engine is detached, as the view reads from it.
        handler.removeCallbacks(discoWatch);
        if (discoView != null) discoView.setAnimating(false);   // 先停动画，再撤引擎
        if (disco != null) disco.stop();
        if (discoView != null) discoView.setEngine(null);
    }

    @Override
    protected void onDestroy() {
        stopDisco();
        invalidateScan();   // 反正实例都要没了，别让扫描线程还惦记着回来改页面
        if (service != null) service.removeCallback(callback);
        service = null;
        bound = false;
        // Clears every pending runnable and message on the main handler, including uiTick and
        // discoWatch.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ================= 扫描世代与本地缓存 =================

    /** 作废正在进行的扫描：老线程回主线程时拿自己那份世代号，对不上就别碰页面。 */
    private void invalidateScan() {
        // Example: a scan started with seq 5 finishes after this raises scanSeq to 6, so its
        // result and metadata callbacks are dropped; clearing scanning also lets applySource run
        // immediately.
        scanSeq++;
        scanning = false;
        pendingApply = false;
    }

    /** 服务连上后把界面同步到服务状态，再看要不要扫描。 */
    private void syncAll() {
        if (service == null) return;

        // The service's playlist is the starting point; the library check below may replace it.
        songs.clear();
        songs.addAll(service.getPlaylist());
        refreshShown();

        Song cur = service.getCurrentSong();
        if (cur != null) {
            showSong(cur);
            if (service.getDuration() > 0) {
                seekBar.setMax(service.getDuration());
                tvDur.setText(formatTime(service.getDuration()));
            }
            tvPos.setText(formatTime(service.getPosition()));
            seekBar.setProgress(service.getPosition());
        }
        scrollToPlaying();

        // No folders means the service playlist has no granted source, so everything is cleared
        // and nothing is scanned.
        if (folders.isEmpty()) {
            // 一个文件夹都没有：清空列表
            allSongs.clear();
            songs.clear();
            refreshShown();
            updateCount();
            service.setPlaylist(new ArrayList<>(), null);
            updatePlayButton(false);
            return;
        }

        btnMode.setText(PlaybackService.MODE_LABELS[service.getMode()]);
        updatePlayButton(service.isPlaying());
        applyPlayEffects(service.isPlaying());
        tvTimer.setVisibility(service.getTimerEndAt() > 0 ? View.VISIBLE : View.GONE);

        // 库已就绪但服务端列表和当前视图不一致：补一次
        if (libraryLoaded && !scanning) {
            // Only compared when the library is ready and no scan is running; otherwise the scan's
            // own result pushes the list later.
            List<Song> view = buildViewList();
            if (!sameLibrary(view, service.getPlaylist())) {
                // The current track's uri is passed along so the service can keep it in the
                // rebuilt list.
                service.setPlaylist(view,
                        service.getCurrentSong() == null ? null : service.getCurrentSong().uri);
            }
        }

        // 还没建过库就扫描
        if (!libraryLoaded && !scanning) scanFolders();
        else if (songs.isEmpty()) updateCount();
    }

    /** 统一刷新「XX 首 / 已选 N」这句底栏。 */
    private void updateCount() {
        // Whitespace-only queries count as no filter, matching the trim in refreshShown.
        boolean filtered = searchQuery != null && !searchQuery.trim().isEmpty();
        // In selection mode the line counts the selection against the whole playlist, not against
        // shown.
        if (selectionMode) {
            tvCount.setText(String.format(Locale.US,
                    "已选 %d 项 · 共 %d 首", selectedUris.size(), songs.size()));
            return;
        }
        if (currentPlaylist == null) {
            tvCount.setText(filtered
                    ? String.format(Locale.US, "筛出 %d 首 / 共 %d 首", shown.size(), songs.size())
                    : String.format(Locale.US, "全部歌曲 · %d 首", songs.size()));
            tvEmpty.setText(filtered ? "没找到匹配的歌" : getString(R.string.empty_hint));
        } else {
            tvCount.setText(filtered
                    ? String.format(Locale.US, "歌单「%s」筛出 %d 首", currentPlaylist, shown.size())
                    : String.format(Locale.US, "歌单「%s」· %d 首", currentPlaylist, songs.size()));
            tvEmpty.setText(filtered ? "这个歌单里没找到匹配的歌"
                    : "这个歌单还没有歌\n长按歌曲，选「加入歌单」");
        }
    }

    /** 按搜索框从当前播放列表筛出要显示的条目（不动列表顺序/服务端列表）。 */
    private void refreshShown() {
        shown.clear();
        // Query and fields are lower-cased with Locale.US so matching does not depend on device
        // language; the query " Jay " becomes "jay" and matches artist "Jay Chou".
        String q = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.US);
        if (q.isEmpty()) {
            shown.addAll(songs);
        } else {
            for (Song s : songs) {
                String t = s.title == null ? "" : s.title.toLowerCase(Locale.US);
                String a = s.artist == null ? "" : s.artist.toLowerCase(Locale.US);
                if (t.contains(q) || a.contains(q)) shown.add(s);
            }
        }
        // 刷新/扫描后，被删掉或失效的选择别留着了
        if (selectionMode && !selectedUris.isEmpty()) {
            // alive is built from shown, so selections hidden by the search are dropped too;
            // retainAll returns true only when something was removed, so the adapter is updated
            // only then.
            java.util.Set<String> alive = new java.util.HashSet<>();
            for (Song s : shown) alive.add(s.uri);
            if (selectedUris.retainAll(alive)) adapter.setSelected(selectedUris);
        }
        // 在「当前显示列表」里找正在播放的那首，高亮它
        int sel = -1;
        // Matched by uri because shown positions differ from the service's indices while a filter
        // is active.
        Song cur = service == null ? null : service.getCurrentSong();
        if (cur != null) {
            for (int i = 0; i < shown.size(); i++) {
                if (shown.get(i).uri.equals(cur.uri)) { sel = i; break; }
            }
        }
        playingIndex = sel;
        adapter.setPlayingIndex(sel);
        adapter.notifyDataSetChanged();
        updateCount();
    }

    /** 切歌后把列表滚到正在播的那首（搜索过滤中找不到就不动）。 */
    private void scrollToPlaying() {
        // Nothing to scroll to when the current track is filtered out or no track is playing.
        if (lvSongs == null || playingIndex < 0 || playingIndex >= shown.size()) return;
        if (listTouching) return;   // 用户正扳着列表，别一把拽回当前歌
        Song cur = shown.get(playingIndex);
        // Each track triggers at most one automatic scroll, so after the user scrolls away the
        // list stays put until the track changes.
        if (cur.uri.equals(autoScrollUri)) return;  // 同一首别反复自动归位
        autoScrollUri = cur.uri;
        final int pos = playingIndex;
        // Posted so the scroll runs after the adapter's data change has been laid out; pos is
        // copied because playingIndex can change before the runnable runs.
        lvSongs.post(new Runnable() {
            @Override public void run() {
                try { lvSongs.smoothScrollToPosition(pos); }
                catch (Exception e) { lvSongs.setSelection(pos); }
            }
        });
    }

    /**
     * 显示指定歌曲。
     */
    private void showSong(Song song) {
        tvNowTitle.setText(song.title);
        // The artist line is hidden when empty or when it holds the placeholder text for plain
        // local files.
        if (!TextUtils.isEmpty(song.artist) && !"本地文件".equals(song.artist)) {
            tvNowArtist.setVisibility(View.VISIBLE);
            tvNowArtist.setText(song.artist);
        } else {
            tvNowArtist.setVisibility(View.GONE);
        }

        // An unknown duration shows --:-- until onProgress or uiTick supplies the real length.
        tvDur.setText(song.duration > 0 ? formatTime(song.duration) : "--:--");
    }

    private void updatePlayButton(boolean playing) {
        // Label only; the breathing effect is switched separately in applyPlayEffects.
        btnPlay.setText(getString(playing ? R.string.pause : R.string.play));
    }

    // ================= 歌单来源（全部歌曲 / 某个歌单） =================

    /** 按当前来源（整库 或 某个歌单，按排序模式排好）重建播放列表。 */
    private void applySource(String currentUri) {
        // 正在扫描：别拿半成品的 library 去重建播放服务，扫完会补一次的
        if (scanning) { pendingApply = true; return; }
        // Example: changing sort mid-scan only sets pendingApply above, and the scan's result
        // handler then calls applySource(null) with the finished library.
        List<Song> view = buildViewList();
        // 列表变了：选择作废（按 uri 定位，重建后对不上号）——清空比选错歌安全
        if (selectionMode) exitSelection();
        // The current uri goes to the service with the new list; without a service the local lists
        // are filled directly, with one, songs is only refilled in onPlaylistChanged.
        if (service != null) service.setPlaylist(view, currentUri);
        else { songs.clear(); songs.addAll(view); refreshShown(); }
    }

    /** 当前来源的歌曲列表（已按「全部/歌单」与排序模式处理）。挑歌/播放/刷新都走它，保证列表一致。 */
    private List<Song> buildViewList() {
        List<Song> view;
        // Before the library is ready, the all-songs view re-sorts the current service list, and a
        // playlist view returns that list unsorted, so an empty library never replaces a restored
        // playlist.
        if (currentPlaylist == null) {
            // 没建好本地索引时别拿空的整库去盖列表——拿服务端列表兜底
            view = libraryLoaded ? new ArrayList<>(allSongs) : new ArrayList<>(songs);
            applySort(view);
        } else {
            // 同理：本地索引没好就先用服务端列表
            if (!libraryLoaded && !songs.isEmpty()) return new ArrayList<>(songs);
            PlaylistStore.Playlist p = store.find(currentPlaylist);
            if (p == null) {
                // 来源被删了→退回全部歌曲
                currentPlaylist = null;
                // Side effect: the stored current playlist is cleared too, so later resumes also
                // open all songs.
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("current_playlist", "").apply();
                view = new ArrayList<>(allSongs); applySort(view);
            } else {
                List<Song> sel = new ArrayList<>();
                java.util.Map<String, Song> byUri = new java.util.HashMap<>();
                // Library indexed by uri so each stored playlist uri resolves directly; uris
                // missing from the current scan are left out.
                for (Song s : allSongs) byUri.put(s.uri, s);
                for (String u : p.uris) { Song s = byUri.get(u); if (s != null) sel.add(s); }
                // Playlists are sorted like the library, so a playlist's own stored order only
                // shows in mode 4.
                view = sel; applySort(view);
            }
        }
        return view;
    }

    /** 弹输入框取歌单名（带预填）。cb 只在点了[确定]且名字非空时回调。 */
    private void promptName(String title, String initial, NameCallback cb) {
        // Shared by every naming prompt; the dialog box pads the field by 20dp on the sides and
        // 8dp on top.
        final EditText et = new EditText(this);
        et.setSingleLine(true);
        et.setHint("歌单名");
        et.setText(initial);
        if (initial != null && initial.length() > 0) et.setSelection(initial.length());
        float d = getResources().getDisplayMetrics().density;
        android.widget.FrameLayout box = new android.widget.FrameLayout(this);
        box.setPadding((int) (20 * d), (int) (8 * d), (int) (20 * d), 0);
        box.addView(et, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(box)
                .setPositiveButton("确定", (d2, w) -> {
                    String name = et.getText().toString().trim();
                    // An empty name shows a message and the dialog still closes without calling
                    // cb.
                    if (name.isEmpty()) { toast("名字不能为空"); return; }
                    cb.onName(name);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 取歌单名的回调接口（名字非空才调）。 */
    private interface NameCallback { void onName(String name); }

    /** 取 uri 所属的已授权根文件夹。 */
    private String findFolderFor(String uri) {
        for (String root : folders) {
            // Plain string-prefix test with a trailing slash against each granted root; the first
            // root in folders order wins, and null means the uri is outside every grant.
            if (uri.startsWith(root + "/")) return root;
        }
        return null;
    }

    /** 查某个授权是否带上了写权限（删除/重命名都要）。 */
    private boolean hasWriteAccess(String folderUri) {
        try {
            for (android.content.UriPermission p : getContentResolver().getPersistedUriPermissions()) {
                // The grant must equal folderUri as a string; a failure while reading grants
                // counts as no write access.
                if (p.getUri().toString().equals(folderUri) && p.isWritePermission()) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** 授权只读时，请用户重新选一遍文件夹（带写）。 */
    private void askForWritePermission(String folderUri) {
        new AlertDialog.Builder(this)
                .setTitle("需要文件夹写权限")
                .setMessage("这个文件夹目前只有读取权限。要写入或删除文件，"
                        + "需要重新选择一次该文件夹并允许修改。")
                .setPositiveButton("重新选择", (d, w) -> pickFolder())
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Keeps an exception thrown by dismiss from reaching the caller.
     */
    private void dismissQuietly(AlertDialog d) {
        try { d.dismiss(); } catch (Exception ignored) {}
    }

    // ================= 选择模式（批量加歌单 / 移出歌单 / 删文件） =================

    private void enterSelection(int pos) {
        selectionMode = true;
        // pos is an index into shown; an out-of-range pos starts selection mode with nothing
        // ticked.
        selectedUris.clear();
        // 长按那首直接勾上，省得手动回勾第一下
        if (pos >= 0 && pos < shown.size()) selectedUris.add(shown.get(pos).uri);
        adapter.setSelectionMode(true);
        adapter.setSelected(selectedUris);
        updateSelectionUi();
    }

    /**
     * The early return lets callers such as applySource call this whether or not selection is
     * active.
     */
    private void exitSelection() {
        if (!selectionMode) return;
        selectionMode = false;
        selectedUris.clear();
        adapter.setSelectionMode(false);
        adapter.setSelected(selectedUris);
        updateSelectionUi();
    }

    private void toggleSelection(Song s) {
        // remove returns false when the uri is absent, so one call both unticks and ticks.
        if (!selectedUris.remove(s.uri)) selectedUris.add(s.uri);
        adapter.setSelected(selectedUris);
        updateSelectionUi();
    }

    /**
     * A selection counts as full when it holds at least as many uris as shown: 12 of 12 clears
     * everything, 11 of 12 selects all 12.
     */
    private void toggleSelectAll() {
        // 全部选了→再点就全取消；否则全选
        if (!shown.isEmpty() && selectedUris.size() >= shown.size()) {
            selectedUris.clear();
        } else {
            selectedUris.clear();
            for (Song s : shown) selectedUris.add(s.uri);
        }
        adapter.setSelected(selectedUris);
        updateSelectionUi();
    }

    /** 选择模式刷新：操作条 + 按当前选中数显隐按钮。 */
    private void updateSelectionUi() {
        selectionBar.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // 移出歌单只在歌单视图下有意义
        btnSelRemove.setVisibility(currentPlaylist != null ? View.VISIBLE : View.GONE);
        // Uses the same full-selection rule as toggleSelectAll, so the label matches what the next
        // tap will do.
        boolean all = selectionMode && !shown.isEmpty() && selectedUris.size() >= shown.size();
        btnSelAll.setText(all ? "取消全选" : "全选");
        // 只选一首才允许重命名
        btnSelRename.setVisibility(selectionMode && selectedUris.size() == 1 ? View.VISIBLE : View.GONE);
        updateCount();
    }

    /** 列表变了：去掉已不在列表里的选择。 */
    private void pruneSelection() {
        // Unlike the pruning in refreshShown, this keeps selections merely hidden by the search,
        // since alive is built from songs.
        if (selectedUris.isEmpty()) return;
        java.util.Set<String> alive = new java.util.HashSet<>();
        for (Song s : songs) alive.add(s.uri);
        if (selectedUris.retainAll(alive)) adapter.setSelected(selectedUris);
    }

    /** 当前选中的 Song 列表（按 shown 顺序）。 */
    private List<Song> selectedSongs() {
        List<Song> out = new ArrayList<>();
        // Only songs present in shown are returned, so a selected uri not currently displayed is
        // left out.
        for (Song s : shown) if (selectedUris.contains(s.uri)) out.add(s);
        return out;
    }

    /** 批量加入歌单：选已有 or 新建，一次加完。 */
    private void addSelectedToPlaylist() {
        // Copied because the dialog callback runs later and exitSelection clears the live set.
        final List<String> uris = new ArrayList<>(selectedUris);
        if (uris.isEmpty()) { toast("先勾选歌曲"); return; }
        // Captured once so the tapped row index maps to the same playlist the label listed.
        List<PlaylistStore.Playlist> all = store.all();
        List<String> names = new ArrayList<>();
        for (PlaylistStore.Playlist p : all) names.add(p.name + "（" + p.uris.size() + " 首）");
        names.add("＋ 新建歌单并加入");
        new AlertDialog.Builder(this)
                .setTitle("加入歌单（" + uris.size() + " 首）")
                .setItems(names.toArray(new String[0]), (d, which) -> {
                    // The create row sits at index all.size(), just after the existing playlists.
                    if (which < all.size()) {
                        addUrisTo(all.get(which), uris);
                    } else {
                        promptName("新建歌单", "", name -> {
                            // A playlist already using the typed name is reused rather than
                            // creating a second one.
                            PlaylistStore.Playlist p = store.find(name);
                            if (p == null) p = store.create(name);
                            addUrisTo(p, uris);
                        });
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 把一批 uri 加进目标歌单，收起选择、反馈一句。 */
    private void addUrisTo(PlaylistStore.Playlist target, List<String> uris) {
        int added = 0;
        // Only uris for which addSong returns true are counted; 5 uris with 2 rejected report 3
        // and add the note about the rest.
        for (String u : uris) if (store.addSong(target, u)) added++;
        String dup = added < uris.size() ? "，其余已在歌单里" : "";
        toast("已加入「" + target.name + "」" + added + " 首" + dup);
        // 若恰好加进我们正在看的那个歌单，列表要跟过来
        boolean shouldRebuild = target.name.equals(currentPlaylist);
        // Whether the viewed playlist was the target is read before selection ends, then the view
        // is rebuilt without a preferred track.
        exitSelection();
        if (shouldRebuild) applySource(null);
    }

    /** 从当前歌单移出（只动歌单记录，不删源文件）。仅歌单视图可用。 */
    private void removeSelectedFromPlaylist() {
        final PlaylistStore.Playlist cur = currentPlaylist == null ? null : store.find(currentPlaylist);
        if (cur == null) { toast("当前不是歌单视图"); return; }
        // n is fixed when the dialog opens and reused in the message after removal.
        final int n = selectedUris.size();
        new AlertDialog.Builder(this)
                .setTitle("移出歌单")
                .setMessage("从「" + cur.name + "」移出 " + n + " 首？只动歌单，不删文件。")
                .setPositiveButton("移出", (d, w) -> {
                    // Iterates a copy of the selection, then leaves selection mode and rebuilds
                    // the playlist view.
                    for (String u : new ArrayList<>(selectedUris)) store.removeSong(cur, u);
                    exitSelection();
                    applySource(null);
                    toast("已移出 " + n + " 首");
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 删源文件：先二次确认，再串行删（Android 10+ 可能跳系统确认框）。 */
    private void deleteSelected() {
        // A second batch is refused while one is in progress, since the counters and queue are
        // shared.
        if (deleteRunning) { toast("正在删除，请稍候"); return; }
        List<Song> picked = selectedSongs();
        if (picked.isEmpty()) { toast("先勾选要删除的文件"); return; }
        // 只删落在已授权文件夹内的
        List<Song> inside = new ArrayList<>();
        // Songs whose uri lies under no granted folder are counted and skipped.
        int alien = 0;
        for (Song s : picked) {
            if (findFolderFor(s.uri) == null) alien++;
            else inside.add(s);
        }
        if (alien > 0) toast(alien + " 首已不在授权文件夹里，已跳过");
        if (inside.isEmpty()) return;
        // 只读授权先挡一下（删/重命名都要写权限）
        for (Song s : inside) {
            // The first root without write access opens the re-pick dialog and cancels the whole
            // batch.
            String root = findFolderFor(s.uri);
            if (root != null && !hasWriteAccess(root)) { askForWritePermission(root); return; }
        }
        new AlertDialog.Builder(this)
                .setTitle("删除源文件")
                .setMessage("将从手机里删除 " + inside.size() + " 个文件，删除后无法恢复。")
                .setPositiveButton("删除", (d, w) -> beginDelete(inside))
                .setNegativeButton("取消", null)
                .show();
    }

    // 等系统确认删除的那首
    private Song pendingDeleteSong;

    /**
     * Checked again because the confirmation dialog can be accepted after another batch has
     * started.
     */
    private void beginDelete(List<Song> picked) {
        if (deleteRunning) { toast("正在删除，请稍候"); return; }
        deleteQueue.clear();
        deleteQueue.addAll(picked);
        deleteOk = 0; deleteFail = 0;
        deleteRunning = true;
        processDeleteQueue();
    }

    /**
     * Deletes one file per call; every outcome calls this again on the main thread, so the batch
     * runs strictly one file at a time and an empty queue ends it.
     */
    private void processDeleteQueue() {
        if (deleteQueue.isEmpty()) { finishDelete(); return; }
        final Song s = deleteQueue.remove(0);
        // 删除走 ContentResolver I/O，放后台线程
        new Thread(() -> {
            // Any exception other than SecurityException counts as a plain failure for this file.
            boolean deletedOk = false;
            SecurityException need = null;
            try {
                DocumentsContract.deleteDocument(getContentResolver(), Uri.parse(s.uri));
                deletedOk = true;
            } catch (SecurityException e) {
                need = e;
            } catch (Exception e) {
                // 其他失败就是失败，下一首
            }
            // 系统确认框必须回主线程拉
            final boolean ok = deletedOk;
            final SecurityException ex = need;
            // Counters and the queue are updated here on the main thread, never on the worker.
            runOnUiThread(() -> {
                if (ok) {
                    deleteOk++;
                    processDeleteQueue();  // 自动下一首
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && ex instanceof android.app.RecoverableSecurityException) {
                    // 要等系统确认，下一首由结果回调接着删
                    pendingDeleteSong = s;
                    // On Android 10 and later the exception carries a system consent screen; the
                    // chain pauses until onActivityResult with REQ_DELETE resumes it.
                    try {
                        android.app.RecoverableSecurityException rse =
                                (android.app.RecoverableSecurityException) ex;
                        startIntentSenderForResult(
                                rse.getUserAction().getActionIntent().getIntentSender(),
                                REQ_DELETE, null, 0, 0, 0);
                    } catch (Exception se) {
                        pendingDeleteSong = null;
                        deleteFail++;
                        processDeleteQueue();  // 确认框拉不起来也得继续下一首
                    }
                } else {
                    deleteFail++;
                    processDeleteQueue();  // 自动下一首
                }
            });
        }).start();
    }

    /**
     * The rescan drops deleted files from the library; scanFolders just shows a message when no
     * folders remain.
     */
    private void finishDelete() {
        deleteRunning = false;
        String msg = "已删除 " + deleteOk + " 个文件";
        if (deleteFail > 0) msg += "，" + deleteFail + " 个失败（可能没有写权限）";
        toast(msg);
        exitSelection();
        scanFolders();  // 列表去掉已删的
    }

    // ================= 排序 / 搜索 =================

    private void initSortMode() {
        // Read once here; onResume repeats the same loading when settings change the mode.
        sortMode = getSharedPreferences(PREFS, MODE_PRIVATE).getInt("sort_mode", 0);
        // 恢复上次保存的手动顺序（按换行存的 uri）
        String own = getSharedPreferences(PREFS, MODE_PRIVATE).getString("manual_order", "");
        manualIndex = null;
        if (!TextUtils.isEmpty(own)) {
            // Blank entries from the split are skipped, so "a\n\nb" yields [a, b].
            for (String u : own.split("\n")) if (!TextUtils.isEmpty(u)) manualOrder.add(u);
        }
    }

    /**
     * Sorts in place; the comparators read title and artist directly, so songs are expected to
     * carry non-null values there.
     */
    private void applySort(List<Song> list) {
        if (sortMode == 0) {
            // Mode 0 orders by title ignoring case.
            java.util.Collections.sort(list, (a, b) -> a.title.compareToIgnoreCase(b.title));
        } else if (sortMode == 1) {
            java.util.Collections.sort(list, (a, b) -> {
                int c = a.artist.compareToIgnoreCase(b.artist);
                return c != 0 ? c : a.title.compareToIgnoreCase(b.title);
            });
        } else if (sortMode == 2) {
            // Mode 2 puts the longest track first: 240000 ms comes before 180000 ms.
            java.util.Collections.sort(list, (a, b) -> Long.compare(b.duration, a.duration));
        } else if (sortMode == 3) {
            // Mode 3 follows manualOrder; uris not in it get Integer.MAX_VALUE, and
            // Collections.sort is stable, so they keep their incoming order at the end.
            java.util.Collections.sort(list, (a, b) -> Integer.compare(orderOf(a.uri), orderOf(b.uri)));
        }
        // 4(原始顺序) 不动
    }

    private void showSortDialog() {
        new AlertDialog.Builder(this)
                .setTitle("排序")
                .setSingleChoiceItems(SORT_LABELS, sortMode, (d, which) -> {
                    d.dismiss();
                    // The shuffle entry always builds a fresh order in shuffleNow, which sets mode
                    // 3 and saves it.
                    if (which == 3) {
                        shuffleNow();
                        // 扫描中先记下，扫完才生效
                        if (scanning) toast("已记下，扫描完成后生效");
                        return;
                    }
                    sortMode = which;
                    // Choosing original order discards the saved shuffle order.
                    if (which == 4) { manualOrder.clear(); manualIndex = null; }
                    saveSort();
                    // The rebuild keeps the current track when a service is bound.
                    applySource(service != null ? currentUri() : null);
                    // 扫描中当场提示；扫完本来也会补一次
                    toast(scanning ? "已记下，扫描完成后生效" : ("已" + SORT_LABELS[which]));
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 切搜索条显/隐。隐的时候顺手清搜索。 */
    private void toggleSearch() {
        if (searchRow == null) return;
        boolean show = searchRow.getVisibility() != View.VISIBLE;
        searchRow.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            // Clearing the text fires searchWatcher, which recomputes shown; focus and the soft
            // keyboard go to the field.
            etSearch.setText("");
            searchQuery = "";
            etSearch.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
        } else {
            etSearch.setText("");  // 触发 TextWatcher 清掉过滤
            searchQuery = "";
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            // shown is recomputed explicitly after hiding so the full list is back even when the
            // field was already empty.
            refreshShown();
        }
    }

    /** 顶部 Logo 700ms 内连点三下：掉落动画；迪斯科模式下不响应。 */
    private void onLogoClicked(View anchor) {
        if (discoStyle > 0) return;
        long now = SystemClock.uptimeMillis();
        // Clicks more than 700 ms apart restart the count: clicks at 0, 400 and 900 ms fire the
        // drop, clicks at 0 and 800 ms leave the count at 1.
        if (now - lastLogoClickAt > 700) logoClicks = 0;
        lastLogoClickAt = now;
        if (++logoClicks >= 3) { logoClicks = 0; dropLogos(anchor); }
    }

    // ----- 播放特效：按键呼吸 + Logo 动效，同开同关 -----
    private ObjectAnimator breathAnim, spinAnim;
    private android.animation.ValueAnimator rainbowAnim;
    private static final long BREATH_MS = 1900;
    private static final long SPIN_MS   = 9000;
    private int  runningLogoMode = -1;   // 已在跑的模式；没变就别把动画重置
    private ImageView ivLogo;
    private int   logoMode = 1;          // 当前模式缓存：0关/1色流/2转圈/3两者
    /**
     * Random hue offset chosen each time the rainbow starts, added to the animated angle.
     */
    private float rainbowHueStart;
    private boolean playBreath = true;   // 播放按键呼吸开关（设置页里可关）

    /** 随播放状态开/停两种特效。 */
    private void applyPlayEffects(boolean playing) {
        // Both start methods return early when already running, so calling this on every state
        // change does not restart them.
        if (playing) { startLogoAnim(); startBreath(); }
        else         { stopLogoAnim(); stopBreath(); }
    }

    /** 播放键「呼吸」：缓慢缩放 + 透明度往返循环，直到停播。 */
    private void startBreath() {
        // Also returns when the animator is already running, so repeated calls keep the current
        // phase.
        if (btnPlay == null || !playBreath) return;              // 设置页关了呼吸
        if (breathAnim != null && breathAnim.isRunning()) return;
        // Pivot set to the button centre so the scale grows evenly around it.
        btnPlay.setPivotX(btnPlay.getWidth() / 2f);
        btnPlay.setPivotY(btnPlay.getHeight() / 2f);
        // One pass scales to 104.5% and fades to 72% opacity over 1.9 s; REVERSE plays it back, so
        // one full breath takes 3.8 s.
        breathAnim = ObjectAnimator.ofPropertyValuesHolder(btnPlay,
                PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.045f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.045f),
                PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.72f));
        breathAnim.setDuration(BREATH_MS);
        breathAnim.setRepeatCount(ValueAnimator.INFINITE);
        breathAnim.setRepeatMode(ValueAnimator.REVERSE);
        breathAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        breathAnim.start();
    }

    /** 停呼吸 → 键归位，还原成常态。 */
    private void stopBreath() {
        // cancel leaves the view at whatever frame it reached, so scale and alpha are reset
        // explicitly.
        if (breathAnim != null) { breathAnim.cancel(); breathAnim = null; }
        if (btnPlay != null) {
            btnPlay.setScaleX(1f); btnPlay.setScaleY(1f); btnPlay.setAlpha(1f);
        }
    }

    /** Logo 动效入口：按模式启/停。幂等（反复调只会开一次）。 */
    private void startLogoAnim() {
        if (ivLogo == null) return;
        // 已在跑这个模式 → 别重置
        if (runningLogoMode == logoMode && (rainbowAnim != null || spinAnim != null)) return;
        // A live animator for the same mode means it is already showing; otherwise everything is
        // stopped and rebuilt for logoMode.
        stopLogoAnim();
        // Mode 0 leaves the logo static after the reset.
        if (logoMode == 0) return;
        runningLogoMode = logoMode;
        if (logoMode == 1 || logoMode == 3) startLogoRainbow();
        if (logoMode == 2 || logoMode == 3) startLogoSpin();
        // 模式3：色相流转与旋转叠加
    }

    /** Logo 绕中心持续旋转（模式2/3 共用）。 */
    private void startLogoSpin() {
        if (spinAnim != null && spinAnim.isRunning()) return;   // 已在转就别重置
        // One full turn every 9 s; the linear interpolator keeps the speed even across repeats.
        spinAnim = ObjectAnimator.ofFloat(ivLogo, "rotation", 0f, 360f);
        spinAnim.setDuration(SPIN_MS);
        spinAnim.setRepeatCount(ValueAnimator.INFINITE);
        spinAnim.setInterpolator(new LinearInterpolator());
        spinAnim.start();
    }

    /** 彩虹流：色相匀速流转，18 秒一圈。 */
    private void startLogoRainbow() {
        if (ivLogo == null) return;
        if (rainbowAnim != null && rainbowAnim.isRunning()) return;
        rainbowHueStart = (float) (Math.random() * 360f);   // 每次起播从随机色相开始
        rainbowAnim = android.animation.ValueAnimator.ofFloat(0f, 360f);
        rainbowAnim.setDuration(18000);
        rainbowAnim.setRepeatCount(ValueAnimator.INFINITE);
        rainbowAnim.setInterpolator(new LinearInterpolator());
        rainbowAnim.addUpdateListener(a -> {
            if (ivLogo == null) return;
            // The angle wraps at 360: a start hue of 300 with an animated value of 100 gives 40.
            float hue = (rainbowHueStart + (float) a.getAnimatedValue()) % 360f;
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(1.6f);          // 加饱和，颜色更艳
            // Each frame builds a new matrix rotated about colour axis 0 by that angle and sets it
            // as the logo's filter.
            cm.setRotate(0, hue);
            ivLogo.setColorFilter(new ColorMatrixColorFilter(cm));
        });
        rainbowAnim.start();
    }

    /** 停 Logo 动效并复位（旋转归零 + 清滤镜）。设置页切模式要即时复位。 */
    private void stopLogoAnim() {
        // Cleared so the next startLogoAnim call does not take the already-running shortcut.
        runningLogoMode = -1;
        stopLogoRainbow();
        if (spinAnim != null) { spinAnim.cancel(); spinAnim = null; }
        if (ivLogo != null) ivLogo.setRotation(0f);
    }

    /** 停彩虹流 → 清滤镜。 */
    private void stopLogoRainbow() {
        if (rainbowAnim != null) { rainbowAnim.cancel(); rainbowAnim = null; }
        if (ivLogo != null) ivLogo.clearColorFilter();
    }

    /** Logo 掉落动画：14 个 Logo 从顶部错落落下，带随机偏移与旋转，落完移除。 */
    private void dropLogos(View anchor) {
        // A zero width means the layer has not been laid out, so there is nowhere to place the
        // logos yet.
        FrameLayout layer = findViewById(R.id.anim_layer);
        if (layer == null || layer.getWidth() == 0) return;

        final int base = Math.round(28 * getResources().getDisplayMetrics().density);
        final int w = layer.getWidth(), h = layer.getHeight();
        final int N = 14;
        // Example: a 1400 px layer gives 100 px lanes; the first logo centres near 50 px, shifted
        // by up to 17.5 px either way.
        final float laneW = w / (float) N;              // 每条泳道宽
        final Drawable tpl = getResources().getDrawable(R.drawable.ic_logo, getTheme());

        for (int i = 0; i < N; i++) {
            ImageView v = new ImageView(this);
            // A new mutated drawable per view keeps each falling logo's drawable state separate.
            Drawable d = tpl.getConstantState() != null ? tpl.getConstantState().newDrawable().mutate() : tpl;
            v.setImageDrawable(d);
            v.setAlpha(0f);
            layer.addView(v, new FrameLayout.LayoutParams(base, base));

            // 泳道中心附近随机偏移
            float startX = (i + 0.5f) * laneW + (float)((Math.random() - 0.5) * laneW * 0.35);
            // Clamped so each logo stays fully inside the layer horizontally.
            v.setX(Math.max(0f, Math.min(w - base, startX - base / 2f)));
            v.setY(-base);                              // 从顶部外开始

            float endY = h + base * 2f;                 // 落出底部
            // Logo i waits i*55 ms plus up to 120 ms, so the last one (i = 13) begins between 715
            // and 835 ms in.
            long delay = (long)(i * 55 + Math.random() * 120);     // 错开起落
            long dur   = 1250 + (long)(Math.random() * 600);       // 1.25~1.85s
            final float rot = (float)((Math.random() - 0.5) * 40);  // 随机旋转 ±20°

            // An 80 ms fade-in runs first; its end action starts the fall, and the fall's end
            // action removes the view so the layer does not keep collecting children.
            v.animate().alpha(1f).setDuration(80).setStartDelay(delay)
                    .withEndAction(() -> v.animate()
                            .translationY(endY).rotation(rot)
                            .setDuration(dur).setInterpolator(new android.view.animation.LinearInterpolator())
                            .withEndAction(() -> layer.removeView(v)).start())
                    .start();
        }
    }

    private String currentUri() {
        // null when no service is bound or no track is loaded.
        Song cur = service == null ? null : service.getCurrentSong();
        return cur == null ? null : cur.uri;
    }

    /** 真·打乱：把当前列表洗一把写进 manual_order（便能重现），然后按它刷新。 */
    private void shuffleNow() {
        // Shuffles songs, the current playlist, not allSongs, so in a playlist view only its songs
        // enter manualOrder and other library songs later sort last.
        List<Song> view = new ArrayList<>(songs);
        if (view.isEmpty()) { toast("列表里还没有歌，先扫描文件夹"); return; }

        List<String> uris = new ArrayList<>();
        for (Song s : view) uris.add(s.uri);

        boolean filtered = searchQuery != null && !searchQuery.trim().isEmpty();
        if (filtered) {
            // 搜索筛着只打乱可见的那几首，藏着的位置原样不动
            java.util.Set<String> vis = new java.util.HashSet<>();
            for (Song s : shown) vis.add(s.uri);
            // Example: songs A,B,C,D with B and D visible give slots [1,3]; if the shuffle yields
            // [D,B] the order becomes A,D,C,B.
            List<Integer> slots = new ArrayList<>();
            List<String> got = new ArrayList<>();
            for (int i = 0; i < uris.size(); i++) {
                if (vis.contains(uris.get(i))) { slots.add(i); got.add(uris.get(i)); }
            }
            java.util.Collections.shuffle(got);
            for (int k = 0; k < slots.size(); k++) uris.set(slots.get(k), got.get(k));
        } else {
            java.util.Collections.shuffle(uris);
        }

        // The shuffled uris become the mode-3 order, the cached index is discarded, and both are
        // saved before the rebuild.
        manualOrder.clear();
        manualOrder.addAll(uris);
        manualIndex = null;
        sortMode = 3;
        saveSort();
        applySource(service != null ? currentUri() : null);
        toast("列表已打乱");
    }

    /** 存模式 + 手动顺序。 */
    private void saveSort() {
        // manualOrder is stored newline-joined, the same format initSortMode and onResume split
        // on.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putInt("sort_mode", sortMode)
                .putString("manual_order", TextUtils.join("\n", manualOrder))
                .apply();
    }

    /** 打乱后的顺序表（按 uri）。 */
    private final List<String> manualOrder = new ArrayList<>();

    /** uri 在顺序表里的位置；没见过的排最后。 */
    private int orderOf(String uri) {
        // When a uri appears twice the later index overwrites the earlier one, so its last
        // position counts.
        if (manualIndex == null) {
            manualIndex = new java.util.HashMap<>();
            for (int i = 0; i < manualOrder.size(); i++) manualIndex.put(manualOrder.get(i), i);
        }
        Integer i = manualIndex.get(uri);
        return i == null ? Integer.MAX_VALUE : i;
    }

    // ================= 重命名（SAF 改源文件名） =================

    /** 只选了一首 → 弹框改名（保留原扩展名），调 renameDocument 改源文件。需写权限。 */
    private void renameSelected() {
        List<Song> picked = selectedSongs();
        if (picked.size() != 1) { toast("一次只能重命名一个"); return; }
        final Song s = picked.get(0);
        // The file must sit under a granted folder with write access before renaming is offered.
        String root = findFolderFor(s.uri);
        if (root == null) { toast("找不到这个文件所属的文件夹授权"); return; }
        if (!hasWriteAccess(root)) { askForWritePermission(root); return; }

        // 当前文件名（从 provider 取 DISPLAY_NAME；取不到退回标题），拆扩展名
        String full = queryDisplayName(Uri.parse(s.uri));
        if (full == null) full = s.title;
        int dot = full.lastIndexOf('.');
        // The extension is kept only when it is at most four characters after the dot: "song.flac"
        // splits into "song" and ".flac"; the base is always cut at the last dot.
        String ext = (dot > 0 && dot > full.length() - 6) ? full.substring(dot) : "";
        String base = dot > 0 ? full.substring(0, dot) : full;

        final android.widget.EditText et = new android.widget.EditText(this);
        et.setSingleLine(true);
        et.setText(base);
        et.setSelection(base.length());
        float d = getResources().getDisplayMetrics().density;
        android.widget.FrameLayout box = new android.widget.FrameLayout(this);
        box.setPadding((int) (20 * d), (int) (8 * d), (int) (20 * d), 0);
        box.addView(et, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Captured as a final copy for the dialog lambda.
        final String fext = ext;
        new AlertDialog.Builder(this)
                .setTitle("重命名文件")
                .setView(box)
                .setPositiveButton("确定", (dd, w2) -> {
                    String nb = et.getText().toString().trim();
                    if (nb.isEmpty()) { toast("名字不能为空"); return; }
                    doRename(s, nb + fext);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 调 renameDocument 改名；成功则同步歌单/播放列表/手动排序。 */
    private void doRename(Song s, String newName) {
        try {
            Uri oldUri = Uri.parse(s.uri);
            Uri newUri = DocumentsContract.renameDocument(getContentResolver(), oldUri, newName);
            // A null result is reported as a failed rename with no further changes.
            if (newUri == null) { toast("重命名失败，可能没有写权限"); return; }
            String oldS = s.uri, newS = newUri.toString();
            // uri 变了：同步歌单、播放列表和手动顺序
            if (!newS.equals(oldS)) {
                // The provider may return a different uri, in which case playlists, the service
                // playlist and the saved shuffle order are all rewritten to it.
                store.replaceUri(oldS, newS);
                if (service != null) service.replaceUri(oldS, newS);
                boolean orderChanged = false;
                for (int i = 0; i < manualOrder.size(); i++) {
                    if (oldS.equals(manualOrder.get(i))) { manualOrder.set(i, newS); orderChanged = true; }
                }
                if (orderChanged) { manualIndex = null; saveSort(); }
            }
            toast("已重命名为 " + newName);
            exitSelection();
            // The rescan picks up the new file name as the title.
            scanFolders();   // 刷一遍，新名字就位
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && e instanceof android.app.RecoverableSecurityException) {
                toast("系统拒绝了这次重命名，请重新选择文件夹给写权限");
            } else {
                toast("重命名失败：没有写权限");
            }
        } catch (Exception e) {
            toast("重命名失败：" + e.getClass().getSimpleName());
        }
    }

    /** 取 DISPLAY_NAME，拿不到返回 null。 */
    private String queryDisplayName(Uri uri) {
        Cursor c = null;
        try {
            c = getContentResolver().query(uri,
                    new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
            // Only the first row's single column is read; any failure returns null and the caller
            // falls back to the title.
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    // ================= 选文件夹 =================

    /** 打开系统文件夹选择器，初始位置指向第一个已授权文件夹。 */
    private void pickFolder() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Write and persistable flags are requested so delete and rename can work after restarts.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !folders.isEmpty()) {
            // On API 26 and later the picker opens at the first granted folder.
            try { intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(folders.get(0))); }
            catch (Exception ignored) {}
        }
        try { startActivityForResult(intent, REQ_PICK_FOLDER); }
        catch (Exception e) { toast("打不开系统文件夹选择器：" + e.getClass().getSimpleName()); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_DELETE) {
            // 系统确认删除的结果
            Song s = pendingDeleteSong;
            // Cleared before use so a second result for the same request cannot count the file
            // twice.
            pendingDeleteSong = null;
            if (s != null) {
                if (resultCode == RESULT_OK) {
                    try {
                        // After consent the delete is retried here on the main thread.
                        DocumentsContract.deleteDocument(getContentResolver(), Uri.parse(s.uri));
                        deleteOk++;
                    } catch (Exception ex) {
                        deleteFail++;
                    }
                } else {
                    // A declined consent counts as a failure.
                    deleteFail++;
                }
            }
            // The chain continues after success or failure, so one refusal does not stop the rest
            // of the batch.
            if (deleteRunning) processDeleteQueue();
            return;
        }

        if (requestCode != REQ_PICK_FOLDER) return;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri treeUri = data.getData();

        // 优先拿读写授权（删除/重命名要写），失败退回只读
        try {
            // Read plus write is tried first; if the system refuses, read-only is taken and later
            // write actions prompt for a re-pick.
            getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            try { getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            catch (Exception ex) { Log.w(TAG, "持久化目录授权失败", ex); }
        }

        String uriStr = treeUri.toString();
        // A folder already in the list is not added again, but a rescan still runs.
        if (!folders.contains(uriStr)) {
            folders.add(uriStr);
            saveFolders();
        }

        scanFolders();
    }

    // ================= 文件夹列表持久化 =================

    private void loadFolders() {
        folders.clear();
        String folderStr = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_FOLDERS, "");
        if (!TextUtils.isEmpty(folderStr)) {
            // Lines are trimmed and blank ones skipped, so stray whitespace in the stored value is
            // harmless to parsing.
            for (String line : folderStr.split("\n")) {
                if (!TextUtils.isEmpty(line.trim())) folders.add(line.trim());
            }
        }
    }

    private void saveFolders() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(KEY_FOLDERS, TextUtils.join("\n", folders))
                .apply();
    }

    /** 授权已失效的文件夹从列表里去掉，并提示重新选择。 */
    private void validateFolders() {
        // Nothing to check without folders.
        if (folders.isEmpty()) return;
        java.util.Set<String> live = new java.util.HashSet<>();
        try {
            for (android.content.UriPermission p : getContentResolver().getPersistedUriPermissions()) {
                if (p.isReadPermission()) live.add(p.getUri().toString());
            }
        } catch (Exception e) { return; }
        // Only grants with read permission keep a folder; if grants cannot be read at all the list
        // is left unchanged.
        if (folders.retainAll(live)) {
            saveFolders();
            toast("有文件夹的授权已失效，请重新选择");
        }
    }

    // ================= 本地 SAF 扫描 =================

    /** 当前文件夹列表的签名，曲库缓存按它区分。 */
    private String foldersSignature() {
        // Order matters: folders [A, B] and [B, A] give different signatures and so separate cache
        // entries.
        return signatureOf(folders);
    }

    private static String signatureOf(List<String> fs) {
        return TextUtils.join("\n", fs);
    }

    /** 两份曲库一致（顺序、uri、时长、标题都相同）。 */
    private boolean sameLibrary(List<Song> a, List<Song> b) {
        // Artist is not compared, so an artist-only change still counts as the same library.
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            Song x = a.get(i), y = b.get(i);
            if (!x.uri.equals(y.uri)) return false;
            if (x.duration != y.duration) return false;
            if (!TextUtils.equals(x.title, y.title)) return false;
        }
        return true;
    }

    /** 启动时先用上次缓存的曲库填列表，随后扫描再校正。 */
    private void loadCachedLibrary() {
        if (folders.isEmpty()) return;
        List<Song> cached = LibraryCache.load(this, foldersSignature());
        // null means no cache exists for this exact folder set.
        if (cached == null) return;
        allSongs.clear();
        allSongs.addAll(cached);
        // Marking the library ready makes buildViewList use the cached songs instead of the
        // service list.
        libraryLoaded = true;
        List<Song> view = buildViewList();
        if (service != null) {
            service.setPlaylist(view, service.getCurrentSong() == null ? null
                    : service.getCurrentSong().uri);
        } else {
            songs.clear();
            songs.addAll(view);
            refreshShown();
        }
    }

    /**
     * True once allSongs holds a real library, from cache or a finished scan; until then
     * buildViewList falls back to the service list.
     */
    private boolean libraryLoaded;

    /**
     * 后台平扫所选文件夹：只列文件名 / MIME / 修改时间 / 大小，不逐个打开文件读元数据。
     * 缓存里没变的文件沿用旧元数据，其余的随后在 probeMetadata 里逐首补。
     */
    private void scanFolders() {
        // Without folders the scan is skipped with a message and scanning is left unchanged.
        if (folders.isEmpty()) {
            toast("先到「设置 → 选择本地文件夹」选一个目录");
            return;
        }
        tvCount.setText("正在扫描所选文件夹…");

        // The generation this scan owns; any later increment makes its results stale.
        final int seq = ++scanSeq;       // 本次扫描的世代号，老的结果一律不认
        scanning = true;
        // Snapshot so later folder edits on the main thread do not affect the worker.
        final List<String> snapshot = new ArrayList<>(folders);
        new Thread(() -> {
            List<Song> found = new ArrayList<>();
            java.util.Set<String> seen = new java.util.HashSet<>();
            boolean treeOk = true;
            for (String folder : snapshot) {
                List<Song> inFolder = new ArrayList<>();
                if (!scanTree(Uri.parse(folder), inFolder)) {
                    treeOk = false;
                    Log.w(TAG, "扫描目录失败（保留上次索引）：" + folder);
                }
                for (Song s : inFolder) {
                    // Overlapping folders are deduplicated by uri; the copy from the earlier
                    // folder wins.
                    if (seen.add(s.uri)) found.add(s);
                }
            }

            // --- 对账：缓存里 uri/size/modified 没变的沿用旧元数据 ---
            java.util.Map<String, Song> prev = new java.util.HashMap<>();
            // The cache is read under the snapshot's signature, the same one the result is saved
            // under.
            List<Song> oldList = LibraryCache.load(this, signatureOf(snapshot));
            if (oldList != null) {
                for (Song s : oldList) prev.put(s.uri, s);
            }
            // 有目录没读上来：把缓存里的旧条目补回，免得丢歌
            if (!treeOk) {
                // When a directory failed, cached entries not found this time are kept instead of
                // vanishing from the library.
                for (Song s : prev.values()) if (seen.add(s.uri)) found.add(s);
            }
            // 其余的待补元数据
            List<Song> needProbe = new ArrayList<>();
            for (Song s : found) {
                Song o = prev.get(s.uri);
                // Unchanged files keep cached metadata; the rest go to probeMetadata.
                if (LibraryCache.reusable(o, s)) {
                    s.title = o.title;
                    s.artist = o.artist;
                    s.duration = o.duration;
                } else {
                    needProbe.add(s);
                }
            }
            final boolean treeOkFinal = treeOk;

            runOnUiThread(() -> {
                // Stale generation or a closing activity means the result is thrown away
                // untouched.
                if (seq != scanSeq || isFinishing() || isDestroyed()) return;
                scanning = false;
                // An empty result from a failed read is treated as an error and the previous list
                // stays.
                if (found.isEmpty() && !treeOkFinal) {
                    // 目录没读上来：别拿空列表盖掉旧列表
                    updateCount();
                    toast("目录读取失败，已保留上次的列表，请稍后重试");
                    return;
                }
                libraryLoaded = true;

                // Compared before overwriting so an identical rescan does not rebuild the service
                // playlist.
                boolean unchanged = sameLibrary(allSongs, found);
                allSongs.clear();
                allSongs.addAll(found);

                // Only a refresh when nothing changed, nothing is deferred and the library is
                // non-empty; otherwise the service list is rebuilt, which also consumes
                // pendingApply.
                if (unchanged && !pendingApply && !found.isEmpty()) {
                    // 曲库没变：只刷新显示，不重建服务端列表
                    refreshShown();
                } else {
                    pendingApply = false;
                    applySource(null);
                }
                // Saved even when unchanged; the cached list then serves the next launch.
                LibraryCache.saveAsync(this, signatureOf(snapshot), allSongs);
                if (found.isEmpty()) toast("这些文件夹里没有音频文件");
            });

            // Runs on this worker after the result was posted; needProbe holds the same Song
            // objects that go into allSongs, so probing updates the library in place.
            probeMetadata(needProbe, seq);
        }).start();
    }

    /** 递归平扫目录树 → Song 列表（duration/artist 留待异步补）。回 true = 所有子目录都读到了。 */
    private boolean scanTree(Uri treeUri, List<Song> out) {
        try {
            String rootDocId = DocumentsContract.getTreeDocumentId(treeUri);
            // The tree's root document is listed first; any exception marks the folder as not
            // fully read.
            return scanChildren(treeUri, rootDocId, 0, out);
        } catch (Exception e) {
            Log.w(TAG, "扫描目录失败", e);
            return false;
        }
    }

    /** 列子节点，深度和数量有上限。返回 false = 有目录没读上来。 */
    private boolean scanChildren(Uri treeUri, String parentDocId, int depth, List<Song> out) {
        // Beyond depth 10 subtrees are skipped yet reported as read, so they do not trigger the
        // cache fallback.
        if (depth > 10) return true;     // 太深就算了
        // The cap is checked against out, which is per folder, and only on entering a directory,
        // so one large directory can push past 5000.
        if (out.size() > 5000) return true; // 单个文件夹约 5000 首封顶
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId);
        Cursor c = null;
        List<String> subDirs = new ArrayList<>();
        boolean ok = true;
        try {
            c = getContentResolver().query(childrenUri, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                    DocumentsContract.Document.COLUMN_SIZE,
            }, null, null, null);
            // A null cursor counts as a failed read of this directory.
            if (c == null) {
                Log.w(TAG, "列目录返回空游标：" + parentDocId);
                return false;
            }
            while (c.moveToNext()) {
                String docId = c.getString(0);
                String name = c.getString(1);
                String mime = c.getString(2);

                // Subdirectories are collected and recursed only after the cursor closes, so one
                // cursor is open at a time.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    subDirs.add(docId);
                } else if (isMedia(name, mime)) {
                    Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
                    String displayTitle = name == null ? "未知曲目" : name;
                    int dot = displayTitle.lastIndexOf('.');
                    // The extension is stripped from the title; dot > 0 keeps names such as ".mp3"
                    // whole.
                    if (dot > 0) displayTitle = displayTitle.substring(0, dot);

                    // Artist is empty and duration 0 until probing or cache reuse fills them.
                    Song s = new Song(0, fileUri.toString(), displayTitle, "", 0);
                    s.isVideo = isVideoFile(name, mime);
                    // Modified time and size feed the cache reuse check; missing values become 0.
                    s.modified = c.isNull(3) ? 0 : c.getLong(3);
                    s.size     = c.isNull(4) ? 0 : c.getLong(4);
                    out.add(s);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "列目录失败：" + parentDocId, e);
            ok = false;  // 这一层没读全
        } finally {
            if (c != null) c.close();
        }

        // A failure in any subdirectory makes the whole tree report false.
        for (String subDocId : subDirs) {
            if (!scanChildren(treeUri, subDocId, depth + 1, out)) ok = false;
        }
        return ok;
    }

    private static boolean isMedia(String name, String mime) {
        return isAudioFile(name, mime) || isVideoFile(name, mime);
    }
    private static boolean isAudioFile(String name, String mime) {
        if (mime != null) {
            // MIME types are checked first; the extension lists only matter when the provider's
            // type is not recognised.
            if (mime.startsWith("audio/")) return true;
            if ("application/ogg".equals(mime)) return true;
            if ("application/x-flac".equals(mime)) return true;
        }
        return hasExt(name, AUDIO_EXTS);
    }
    private static boolean isVideoFile(String name, String mime) {
        if (mime != null) {
            if (mime.startsWith("video/")) return true;
            if ("application/x-matroska".equals(mime)) return true;
        }
        return hasExt(name, VIDEO_EXTS);
    }
    private static boolean hasExt(String name, String[] exts) {
        if (name == null) return false;
        String low = name.toLowerCase(Locale.US);
        // Plain suffix match after lower-casing, so "Track.MP3" counts as audio.
        for (String e : exts) if (low.endsWith(e)) return true;
        return false;
    }

    /**
     * 在后台线程逐首读时长 / 歌手 / 标题。
     * 有改动就回主线程重建一次列表并存缓存；扫描已作废就停。
     */
    private void probeMetadata(List<Song> targets, int seq) {
        boolean changed = false;
        for (int i = 0; i < targets.size(); i++) {
            // Checked before every file so an invalidated scan stops promptly.
            if (seq != scanSeq || isFinishing() || isDestroyed()) return;
            Song song = targets.get(i);
            // Songs that already have a duration are skipped.
            if (song.duration > 0) continue;
            // Tags are read into a copy; the main thread, which sorts and filters the songs, gets
            // them in one step below.
            Song probe = new Song(song.id, song.uri, song.title, song.artist, song.duration);

            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(MainActivity.this, Uri.parse(song.uri));
                String durStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A non-numeric duration throws inside parseLong and is caught below, keeping
                // whatever was read up to then.
                if (durStr != null) { probe.duration = Long.parseLong(durStr); changed = true; }

                String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                // Falls back to the album artist when the track artist is missing.
                if (TextUtils.isEmpty(artist)) {
                    artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                }
                if (!TextUtils.isEmpty(artist)) { probe.artist = artist; changed = true; }

                String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                if (!TextUtils.isEmpty(title)) { probe.title = title; changed = true; }
            } catch (Exception e) {
                // 读不出来就保持文件名标题
            } finally {
                try { mmr.release(); } catch (Exception ignored) {}
            }
            runOnUiThread(() -> {
                song.duration = probe.duration; song.artist = probe.artist; song.title = probe.title;
            });

            // 每隔几首刷新一下列表
            if (i % 8 == 0) {
                // Redraws after files 0, 8, 16 and so on; it only redraws and does not rebuild the
                // playlist.
                runOnUiThread(() -> {
                    if (seq != scanSeq || isFinishing() || isDestroyed()) return;
                    adapter.notifyDataSetChanged();
                });
            }
        }

        // A final rebuild runs because durations and titles feed sorting and the service playlist.
        if (changed) {
            runOnUiThread(() -> {
                if (seq != scanSeq || isFinishing() || isDestroyed()) return;
                adapter.notifyDataSetChanged();
                applySource(null);
                LibraryCache.saveAsync(this, foldersSignature(), allSongs);
            });
        }
    }

    // ================= 通知权限 =================

    private void requestNotificationPermissionIfNeeded() {
        // Notification permission is runtime-granted only from API 33, so older versions return
        // early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFICATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This code is the one discoWatch uses for RECORD_AUDIO.
        if (requestCode == 9001) {  // 录音权限
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // Conditions are rechecked because playback may have stopped while the prompt was
                // open.
                if (disco != null && discoStyle > 0 && service != null && service.isPlaying()) {
                    disco.startMic(MainActivity.this);
                }
            } else {
                toast("没给录音权限就只能靠系统可视化，戴耳机时可能没反应");
            }
        }
    }

    /** 确认后清除本应用数据（歌单、文件夹授权、设置），不动媒体文件。 */
    private void confirmClearData() {
        // Deletion happens only after the user confirms; music files themselves are not touched.
        new AlertDialog.Builder(this)
                .setTitle("清除歌单与本地设置")
                .setMessage("会清空歌单、已选文件夹和全部设置。不会删除手机里的音乐文件。")
                .setPositiveButton("清除", (d, w) -> clearLocalData())
                .setNegativeButton("取消", null)
                .show();
    }

    private void clearLocalData() {
        if (deleteRunning) { toast("正在删除文件，稍后再试"); return; }
        // Invalidating first drops the result of any running scan.
        invalidateScan();
        // 释放文件夹授权
        try {
            // Every persisted grant the app holds is released, not only those in folders.
            for (android.content.UriPermission p : getContentResolver().getPersistedUriPermissions()) {
                getContentResolver().releasePersistableUriPermission(p.getUri(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } catch (Exception ignored) {}
        // 清偏好与曲库缓存
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply();
        // The playlist and equalizer preference files are wiped as well as the main one.
        getSharedPreferences("playlists", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("eq", MODE_PRIVATE).edit().clear().apply();
        LibraryCache.clear(this);
        // 歌单重新载入
        store.reload();
        // 清内存状态
        folders.clear();
        allSongs.clear();
        songs.clear();
        libraryLoaded = false;
        currentPlaylist = null;
        selectionMode = false;
        selectedUris.clear();
        searchQuery = "";
        adapter.setSelectionMode(false);
        adapter.setSelected(selectedUris);
        // The service is emptied too, so playback has nothing left to resume.
        if (service != null) service.setPlaylist(new ArrayList<>(), null);
        refreshShown();   // 列表一并清（allSongs 空了）
        updateSelectionUi();
        tvNowTitle.setText(getString(R.string.not_playing));
        tvNowArtist.setText(getString(R.string.pick_hint));
        toast("已清除，可重新选择文件夹");
    }

    // ---------- 音频焦点政策 ----------

    private void showDuckDialog() {
        // The policy list needs the bound service to read and store the current choice.
        if (service == null) { toast("播放服务还没准备好"); return; }
        new AlertDialog.Builder(this)
                .setTitle("其他应用出声时")
                .setSingleChoiceItems(PlaybackService.POLICY_LABELS,
                        service.getDuckPolicy(),
                        (d, which) -> {
                            service.setDuckPolicy(which);
                            d.dismiss();
                            toast("已设为：" + PlaybackService.POLICY_LABELS[which]);
                        })
                .setNegativeButton("取消", null)
                .show();
    }

    // ================= 倒计时 =================

    private void showTimerDialog() {
        // Without a service the dialog does not open, since the timer lives there.
        if (service == null) return;
        boolean finishEnabled = getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("timer_finish_track", true);
        String[] items = {
                "关闭定时",
                "15 分钟",
                "30 分钟",
                "60 分钟",
                "自定义分钟…",
                finishEnabled ? "播完当前这首再停：开" : "播完当前这首再停：关"
        };
        new AlertDialog.Builder(this)
                .setTitle("倒计时停止")
                .setItems(items, (d, which) -> {
                    // Row values: 0 turns the timer off, -1 opens the custom prompt, -2 toggles
                    // the finish-current-track setting.
                    int[] vals = {0, 15, 30, 60, -1, -2};
                    int v = vals[which];
                    // The toggle inverts the value captured when the dialog opened and does not
                    // change the running timer.
                    if (v == -2) {
                        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                                .putBoolean("timer_finish_track", !finishEnabled).apply();
                        toast(finishEnabled ? "到点立即停止" : "到点后播完当前这首再停");
                        return;
                    }
                    if (v == -1) { promptTimerMinutes(); return; }
                    // Passing 0 turns the timer off; the label visibility is updated here without
                    // waiting for a callback.
                    service.setSleepTimer(v);
                    if (v == 0) { tvTimer.setVisibility(View.GONE); toast("已关闭定时停止"); }
                    else { tvTimer.setVisibility(View.VISIBLE); toast(v + " 分钟后停止播放"); }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void promptTimerMinutes() {
        final EditText et = new EditText(this);
        et.setSingleLine(true);
        // Number-only keyboard; parsing still guards against text that does not fit an int.
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setHint("输入分钟数，例如 25");
        float d = getResources().getDisplayMetrics().density;
        android.widget.FrameLayout box = new android.widget.FrameLayout(this);
        box.setPadding((int) (20*d), (int) (8*d), (int) (20*d), 0);
        box.addView(et, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(this)
                .setTitle("自定义定时")
                .setView(box)
                .setPositiveButton("开始", (dd, w) -> {
                    String s = et.getText().toString().trim();
                    if (s.isEmpty()) { toast("没填分钟数"); return; }
                    int min;
                    try { min = Integer.parseInt(s); } catch (Exception e) { toast("只填数字"); return; }
                    // Accepted range is 1 to 1440 minutes, one full day.
                    if (min <= 0 || min > 1440) { toast("填 1 到 1440 之间的分钟数"); return; }
                    service.setSleepTimer(min);
                    tvTimer.setVisibility(View.VISIBLE);
                    toast(min + " 分钟后停止播放");
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ================= 搜索 =================

    /** 搜索框：按标题/歌手实时筛选，只影响当前显示，不动列表顺序 / 服务端 / 不自动播放。 */
    private TextWatcher searchWatcher() {
        // Every edit recomputes shown; playback and list order are untouched.
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            public void onTextChanged(CharSequence s, int i, int bf, int c) {
                searchQuery = s == null ? "" : s.toString();
                refreshShown();
            }
            public void afterTextChanged(Editable s) {}
        };
    }

    // ================= 事件绑定 =================

    private void bindViews() {
        // Listeners set here use fields bound in the same method, so it must run before
        // setupListAndButtons.
        lvSongs = findViewById(R.id.lv_songs);
        tvEmpty = findViewById(R.id.tv_empty);
        tvCount = findViewById(R.id.tv_count);
        tvNowTitle = findViewById(R.id.tv_now_title);
        tvNowArtist = findViewById(R.id.tv_now_artist);
        tvPos = findViewById(R.id.tv_pos);
        tvDur = findViewById(R.id.tv_dur);
        tvTimer = findViewById(R.id.tv_timer);
        seekBar = findViewById(R.id.seek_bar);
        btnPlay = findViewById(R.id.btn_play);
        btnMode = findViewById(R.id.btn_mode);
        btnPrev = findViewById(R.id.btn_prev);
        btnNext = findViewById(R.id.btn_next);
        btnTimer = findViewById(R.id.btn_timer);
        btnSort = findViewById(R.id.btn_sort);
        // 刷新 = 重新扫描已选文件夹
        findViewById(R.id.btn_refresh).setOnClickListener(v -> {
            if (folders.isEmpty()) { toast("先点「设置 → 选择本地文件夹」"); return; }
            if (scanning) { toast("正在扫描，稍等"); return; }
            scanFolders();
        });
        searchRow = findViewById(R.id.search_row);
        etSearch = findViewById(R.id.et_search);
        findViewById(R.id.btn_search).setOnClickListener(v -> toggleSearch());
        findViewById(R.id.btn_search_clear).setOnClickListener(v -> toggleSearch());
        etSearch.addTextChangedListener(searchWatcher());
        btnSettings = findViewById(R.id.btn_settings);
        btnSettingsDisco = findViewById(R.id.btn_settings_disco);   // 迪斯科封面上的设置钮
        if (btnSettingsDisco != null) btnSettingsDisco.setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));
        selectionBar = findViewById(R.id.selection_bar);
        ivLogo = findViewById(R.id.iv_logo);
        headerTitles = findViewById(R.id.header_titles);
        btnSearchView = findViewById(R.id.btn_search);
        btnRefreshView = findViewById(R.id.btn_refresh);
        discoView = findViewById(R.id.disco_view);
        // Settings are read here so applyDiscoMode in onCreate and later onResume comparisons
        // start from stored values.
        discoStyle = loadDiscoStyle();
        logoMode = getSharedPreferences(PREFS, MODE_PRIVATE).getInt("logo_mode", 1);
        playBreath = getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("play_breath", true);
        findViewById(R.id.header_logo).setOnClickListener(this::onLogoClicked);
        btnSelAll = findViewById(R.id.btn_sel_all);
        btnSelAdd = findViewById(R.id.btn_sel_add);
        btnSelRemove = findViewById(R.id.btn_sel_remove);
        btnSelDelete = findViewById(R.id.btn_sel_delete);
        btnSelRename = findViewById(R.id.btn_sel_rename);
        btnSelExit = findViewById(R.id.btn_sel_exit);
    }

    private void setupListAndButtons() {
        // The adapter wraps shown itself, so later changes only need notifyDataSetChanged.
        adapter = new SongAdapter(this, shown);
        lvSongs.setAdapter(adapter);
        // 手指一拖列表就别拽回当前歌
        lvSongs.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView v, int s) {
                // Any non-idle state, dragging or flinging, blocks automatic scrolling to the
                // current track.
                listTouching = (s != SCROLL_STATE_IDLE);
            }
            public void onScroll(AbsListView v, int f, int n, int t) {}
        });
        lvSongs.setEmptyView(tvEmpty);
        lvSongs.setOnItemClickListener(this);
        lvSongs.setOnItemLongClickListener((parent, view, pos, id) -> {
            // 选择模式下长按也照切勾选，顺手
            if (pos < 0 || pos >= shown.size()) return true;
            // Long press toggles the song when already selecting, otherwise starts selection with
            // it ticked.
            if (selectionMode) toggleSelection(shown.get(pos));
            else enterSelection(pos);
            return true;
        });

        btnPlay.setOnClickListener(v -> { if (service != null) service.toggle(); });
        btnPrev.setOnClickListener(v -> { if (service != null) service.prev(); });
        // next(false) is the manual skip, as opposed to the automatic advance.
        btnNext.setOnClickListener(v -> { if (service != null) service.next(false); });
        // Long-pressing play opens the audio-focus policy dialog.
        btnPlay.setOnLongClickListener(v -> { showDuckDialog(); return true; });
        btnMode.setOnClickListener(v -> { if (service != null) service.cycleMode(); });
        btnTimer.setOnClickListener(v -> showTimerDialog());
        btnSort.setOnClickListener(v -> showSortDialog());
        btnSettings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));

        // 选择模式操作
        btnSelAll.setOnClickListener(v -> toggleSelectAll());
        btnSelAdd.setOnClickListener(v -> addSelectedToPlaylist());
        btnSelRemove.setOnClickListener(v -> removeSelectedFromPlaylist());
        btnSelDelete.setOnClickListener(v -> deleteSelected());
        btnSelRename.setOnClickListener(v -> renameSelected());
        btnSelExit.setOnClickListener(v -> exitSelection());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // While dragging only the time label follows the thumb; the seek itself waits for
                // release.
                if (fromUser) tvPos.setText(formatTime(p));
            }
            public void onStartTrackingTouch(SeekBar sb) { userSeeking = true; }
            public void onStopTrackingTouch(SeekBar sb) {
                userSeeking = false;
                // userSeeking is cleared before seeking so progress updates resume.
                if (service != null) service.seekTo(sb.getProgress());
            }
        });
    }

    /**
     * Example: with a search active, row 0 of shown may be index 37 in the service list, so the
     * tap is resolved by uri.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < 0 || position >= shown.size()) return;
        Song clicked = shown.get(position);
        // 选择模式下点击=勾选切换，不开始播放
        if (selectionMode) { toggleSelection(clicked); return; }
        if (service == null) return;
        // 按 uri 定位播放（筛选时显示列表 ≠ 服务端列表，按索引会错）
        List<Song> plist = service.getPlaylist();
        // -1 means the tapped song is not in the service list, and the tap does nothing.
        int idx = -1;
        for (int i = 0; i < plist.size(); i++) {
            if (plist.get(i).uri.equals(clicked.uri)) { idx = i; break; }
        }
        if (idx >= 0) service.playAt(idx);
    }

    // ================= 服务连接 & 回调 =================

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            PlaybackService.LocalBinder b = (PlaybackService.LocalBinder) binder;
            service = b.getService();
            bound = true;
            // The callback is attached before syncAll so no change between the two is missed.
            service.addCallback(callback);
            // 连上后把界面同步到服务状态
            syncAll();
            handler.removeCallbacks(uiTick);
            // The tick is restarted only while playing; onPlayStateChanged starts it later
            // otherwise.
            if (service.isPlaying()) handler.post(uiTick);
            if (discoStyle > 0) startDisco();   // 重新接上频谱
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            // The system calls this when the service process dies unexpectedly, not on a normal
            // unbind.
            bound = false; service = null;
        }
    };

    private final PlaybackService.Callback callback = new PlaybackService.Callback() {
        @Override
        public void onPlaylistChanged(List<Song> list, int index) {
            // The service's list replaces songs in place; selections pointing at removed songs are
            // pruned before shown is rebuilt.
            songs.clear();
            songs.addAll(list);
            pruneSelection();  // 列表刷新后被删掉的歌别留着勾选
            refreshShown();
            // 有当前曲目就刷新顶部信息
            Song cur = service == null ? null : service.getCurrentSong();
            if (cur != null) {
                showSong(cur);
                if (service.getDuration() > 0) {
                    seekBar.setMax(service.getDuration());
                    tvDur.setText(formatTime(service.getDuration()));
                }
            }
        }
        @Override
        public void onTrackChanged(Song song) {
            if (song != null) {
                showSong(song);
                // Progress resets to zero for the new track; duration follows from onProgress or
                // uiTick.
                seekBar.setProgress(0);
                tvPos.setText("00:00");
            }
            refreshShown();  // 高亮 + 重绘
            scrollToPlaying();  // 自动切下一首时，列表也跟过去
        }
        @Override public void onPlayStateChanged(boolean isPlaying) {
            updatePlayButton(isPlaying);
            applyPlayEffects(isPlaying);
            handler.removeCallbacks(uiTick);
            if (isPlaying) {
                handler.post(uiTick);
                // session 换了（或频谱还没起）就重接
                int sid = service == null ? 0 : service.getAudioSessionId();
                // The spectrum is reattached only when its session differs from the service's, or
                // the engine was never created.
                if (discoStyle > 0 && (disco == null || disco.session() != sid)) startDisco();
            } else {
                stopDisco();  // 停播就停频谱
            }
        }
        @Override public void onModeChanged(int mode) {
            btnMode.setText(PlaybackService.MODE_LABELS[mode]);
        }
        @Override public void onTimerChanged(long endAtMillis) {
            if (endAtMillis <= 0) {
                tvTimer.setVisibility(View.GONE);
            } else {
                // Example: an end time 95 000 ms ahead gives 95 s, shown as 01:35; a past end time
                // clamps to 00:00.
                long left = Math.max(0, (endAtMillis - System.currentTimeMillis()) / 1000);
                tvTimer.setVisibility(View.VISIBLE);
                tvTimer.setText(String.format(Locale.US, "定时停止：%02d:%02d 后暂停",
                        left / 60, left % 60));
            }
        }
        @Override public void onError(String message) {
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
        }
        @Override public void onProgress(int position, int duration) {
            // While the user drags the seek bar, service updates are ignored so the thumb is not
            // pulled back.
            if (userSeeking) return;
            if (duration > 0 && seekBar.getMax() != duration) {
                seekBar.setMax(duration);
                tvDur.setText(formatTime(duration));
            }
            seekBar.setProgress(position);
            tvPos.setText(formatTime(position));
        }
    };

    // ================= 进度条 UI 刷新 =================

    private final Runnable uiTick = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                // The countdown is recomputed from the service's end time on every tick, so it
                // stays right after pauses.
                long endAt = service.getTimerEndAt();
                if (endAt > 0) {
                    long remain = endAt - System.currentTimeMillis();
                    if (remain <= 0) {
                        tvTimer.setVisibility(View.GONE);
                    } else {
                        // Remaining time is truncated to whole seconds: 61 999 ms shows 01:01.
                        long secs = remain / 1000;
                        tvTimer.setVisibility(View.VISIBLE);
                        tvTimer.setText(String.format(Locale.US,
                                "定时停止：%02d:%02d 后暂停", secs / 60, secs % 60));
                    }
                } else if (tvTimer.getVisibility() == View.VISIBLE) {
                    tvTimer.setVisibility(View.GONE);
                }

                // Progress is only pushed while playing and not dragging.
                if (service.isPlaying() && !userSeeking) {
                    int pos = service.getPosition();
                    int dur = service.getDuration();
                    // duration 可能这轮才拿到——及时补进进度条
                    if (dur > 0 && seekBar.getMax() != dur) {
                        seekBar.setMax(dur);
                        tvDur.setText(formatTime(dur));
                    }
                    seekBar.setProgress(pos);
                    tvPos.setText(formatTime(pos));
                }
            }
            // Reschedules every 500 ms only while playing; otherwise the chain ends until a
            // restart posts it again.
            if (service != null && service.isPlaying()) handler.postDelayed(this, 500);
        }
    };

    /**
     * Short toast on the activity context; used for every user-facing message except service
     * errors.
     */
    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    static String formatTime(long ms) {
        // Negative input clamps to 0; 125 000 ms becomes 125 s, shown as 02:05, and minutes are
        // not capped, so 6 000 000 ms shows 100:00.
        long s = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }
}
