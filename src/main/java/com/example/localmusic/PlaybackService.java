/*
 * Plays local audio as an Android service. It keeps one MediaPlayer at a time for the song at
 * index in an in-memory playlist, driven by bound clients through LocalBinder, by notification and
 * widget intents in onStartCommand, and by MediaSession transport controls. Each change flows out
 * through the notify helpers to registered Callback listeners and into a SharedPreferences
 * snapshot that the widget reads, while updateSession and updateNotification mirror it to the
 * system. The playing and prepared flags are shared by almost every method, and prepare() sets
 * playing before the asynchronous prepare finishes. Focus loss follows a stored policy, a sleep
 * timer can stop at once or after the current track, and an idle service with no listeners ends
 * itself through shutdown().
 */
package com.example.localmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaybackService extends Service {
    private static final String TAG = "LocalMusicService";
    /**
     * All persisted state lives in this one private preferences file: playlist JSON, index, mode,
     * duck policy, the timer-finish flag and the widget snapshot.
     */
    private static final String PREFS = "player";
    private static final String KEY_PLAYLIST = "playlist_json";
    private static final String KEY_INDEX = "index";
    private static final String KEY_POSITION = "position";
    private static final String KEY_MODE = "mode";
    private static final String CHANNEL_ID = "playback";
    /**
     * startForeground, notify and cancel all use this id, so the control notification is replaced
     * rather than duplicated.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Public so other code can write the flag; handleTimerExpired reads it with a default of true,
     * meaning let the current track finish.
     */
    public static final String KEY_TIMER_FINISH = "timer_finish_track";
    private static final String KEY_DUCK_POLICY = "duck_policy";

    /**
     * Play modes; the values index MODE_LABELS, and cycleMode steps through them modulo 4.
     */
    public static final int MODE_SEQUENTIAL = 0;
    public static final int MODE_LOOP_ALL = 1;
    public static final int MODE_SINGLE = 2;
    public static final int MODE_SHUFFLE = 3;

    /**
     * Focus-loss policies, stored under KEY_DUCK_POLICY and indexing POLICY_LABELS; setDuckPolicy
     * clamps any input into 0..2.
     */
    public static final int POLICY_DUCK = 0;
    public static final int POLICY_PAUSE = 1;
    public static final int POLICY_IGNORE = 2;
    public static final String[] MODE_LABELS = {"顺序", "循环", "单曲", "随机"};
    public static final String[] POLICY_LABELS = {"降低音量继续播放", "暂停", "保持原音量"};
    /**
     * Player volume while ducked, applied to both channels by applyVolume; 1 is full volume.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * Actions handled in onStartCommand; TOGGLE, NEXT, PREV and STOP come from notification
     * buttons via actionIntent.
     */
    public static final String ACTION_TOGGLE = "com.example.localmusic.action.TOGGLE";
    public static final String ACTION_NEXT = "com.example.localmusic.action.NEXT";
    public static final String ACTION_PREV = "com.example.localmusic.action.PREV";
    public static final String ACTION_STOP = "com.example.localmusic.action.STOP";
    /**
     * Broadcast inside this package when a player finishes preparing, carrying its audio session
     * id under the extra "session".
     */
    public static final String ACTION_EQ_REFRESH = "com.example.localmusic.action.EQ_REFRESH";
    public static final String ACTION_SESSION = "com.example.localmusic.action.SESSION";
    /** 桌面小部件点击后短暂拉起服务用的动作（用完若不在播放就立刻退场） */
    public static final String ACTION_WIDGET_KICK = "com.example.localmusic.action.WIDGET_KICK";

    private final IBinder binder = new LocalBinder();
    /**
     * Iteration runs over a snapshot, so a listener that adds or removes itself inside a notify
     * loop does not disturb that loop.
     */
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * getPlaylist hands out copies and setPlaylist copies in, so callers do not share this list.
     */
    private final List<Song> playlist = new ArrayList<>();
    /**
     * Main-looper handler for the progress tick, the duck poll and the delayed error skip;
     * onDestroy clears all of them in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();

    private MediaPlayer player;
    private MediaSession mediaSession;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;

    /**
     * -1 means no current song. setPlaylist and restoreState keep it within bounds, and playAt
     * rejects out-of-range values.
     */
    private int index = -1;
    private int mode = MODE_SEQUENTIAL;
    /** prepare 完成后要 seek 到的位置 */
    private int pendingSeekMs;
    private boolean prepared;
    /**
     * playing is set as soon as playback is requested, before the asynchronous prepare finishes,
     * so it can be true while prepared is still false.
     */
    private boolean playing;
    private boolean tickRunning;
    /**
     * True only after startForeground succeeded; updateNotification posts only while it is set,
     * and teardownForeground only stops foreground when it is.
     */
    private boolean foregroundStarted;
    /** 焦点相关的暂停标记 */
    private boolean pausedByFocus;
    /**
     * Wall-clock deadline in milliseconds for the sleep timer; 0 means no timer.
     */
    private long timerEndAt;
    /** 定时「播完这首就停」：到点时不立刻掐，等本首 onCompletion 再停 */
    private boolean pendingTimerStop;
    /** 出错后延迟跳下一首的任务，换歌时要取消，避免连发 */
    private Runnable pendingSkip;
    /**
     * Duck-watch state: duckStartAt and lastOtherAt are uptime-clock stamps (duckStartAt is 0 while
     * no watch runs), and quietTicks counts consecutive polls that saw no other app playing.
     */
    private boolean ducked;
    private int duckPolicy = POLICY_DUCK;
    private long duckStartAt;
    private long lastOtherAt;
    private int quietTicks;
    private AudioManager.AudioPlaybackCallback duckWatcher;
    /**
     * Polls every 900 ms while ducked. Example with no other app ever seen: lastOtherAt stays 0,
     * and quietTicks reaches 3 at the third poll, about 2700 ms. That is past 2500 ms and far past
     * 2000 ms since lastOtherAt, so volume comes back then. If another app is seen at 1800 ms,
     * quietTicks resets and reaches 3 again at 4500 ms. That is 2700 ms after the last sighting,
     * so the restore happens there.
     */
    private final Runnable duckPoll = new Runnable() {
        @Override public void run() {
            // Already unducked by focus gain, pause or a new track: stop polling instead of
            // rescheduling.
            if (!ducked) { stopDuckWatcher(); return; }
            long now = SystemClock.uptimeMillis();
            Boolean other = anyOtherPlayback();
            if (other == null) {
                // 读不到对方：保守一点，15 秒后别再压着音量不放
                if (now - duckStartAt > 15000) restoreAfterForeignPlayback();
                else handler.postDelayed(this, 900);
                return;
            }
            if (other) {
                lastOtherAt = now;
                quietTicks = 0;
            } else {
                quietTicks++;
            }
            // 活过 2.5 秒，并连续三次干净、再静 2 秒才恢复音量
            boolean aliveLong = now - duckStartAt > 2500;
            boolean quietLong = quietTicks >= 3 && now - lastOtherAt > 2000;
            if (aliveLong && quietLong) restoreAfterForeignPlayback();
            else handler.postDelayed(this, 900);
        }
    };
    private final EqController eq = new EqController();

    /**
     * Transient and permanent losses both go through handleFocusLoss, so the stored policy, not
     * the kind of loss, decides between ducking and pausing.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            focusChange -> {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        handleFocusLoss();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS:
                        handleFocusLoss();
                        break;
                    // On regaining focus the volume is raised first. A sleep timer that ran out
                    // meanwhile is handled here, because pausing stops the tick that would
                    // otherwise check it.
                    case AudioManager.AUDIOFOCUS_GAIN:
                        setDucked(false);
                        if (timerEndAt > 0 && System.currentTimeMillis() >= timerEndAt) {
                            handleTimerExpired();
                        } else {
                            pausedByFocus = false;
                        }
                        break;
                }
            };

    /** 失去焦点时按用户偏好处理：不理、暂停或压低音量 */
    private void handleFocusLoss() {
        // The policy is read from preferences on every loss, so the field is kept in step with
        // whatever setDuckPolicy last saved.
        int p = getSharedPreferences(PREFS, MODE_PRIVATE).getInt(KEY_DUCK_POLICY, POLICY_DUCK);
        duckPolicy = p;
        if (p == POLICY_IGNORE) return;
        if (p == POLICY_PAUSE) {
            // pauseInternal also abandons focus, and the GAIN branch never resumes, so playback
            // under this policy stays paused until the user resumes it.
            if (playing) pauseInternal(false);
            return;
        }
        setDucked(true);
        watchOtherPlayback();
    }

    /**
     * Every unduck also stops the watcher. applyVolume changes the live player, and prepare reads
     * ducked again for a new player.
     */
    private void setDucked(boolean d) {
        ducked = d;
        if (!d) stopDuckWatcher();
        applyVolume();
    }

    /**
     * 压低音量后盯着别人还有没有在放，别在他们刚按暂停的一瞬间就把音量抬起来。
     */
    private void watchOtherPlayback() {
        if (audioManager == null) return;
        if (ducked && duckStartAt > 0) return; // 已在盯，别重置计时
        duckStartAt = SystemClock.uptimeMillis();
        lastOtherAt = 0;
        quietTicks = 0;
        // The playback callback is registered once and kept until stopDuckWatcher, and its method
        // body is empty. If registration throws, the field is cleared and the timed poll still
        // runs.
        if (duckWatcher == null) {
            duckWatcher = new AudioManager.AudioPlaybackCallback() {
                @Override public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> c) {}
            };
            try { audioManager.registerAudioPlaybackCallback(duckWatcher, handler); }
            catch (Exception e) { duckWatcher = null; }
        }
        // Removing before posting leaves exactly one poll pending, 900 ms from now.
        handler.removeCallbacks(duckPoll);
        handler.postDelayed(duckPoll, 900);
    }

    /** true=别人正在放；false=没人在放；null=读不到 */
    private Boolean anyOtherPlayback() {
        if (audioManager == null) return null;
        List<AudioPlaybackConfiguration> list;
        try { list = audioManager.getActivePlaybackConfigurations(); }
        catch (Exception e) { return null; }
        if (list == null) return null;
        int myUid = android.os.Process.myUid();
        boolean sawUnknown = false;
        boolean sawAny = false;
        int activeCount = 0;
        for (AudioPlaybackConfiguration c : list) {
            Boolean act = readBoolean(c, "isActive");
            if (act == null) continue; // API 不匹配，不妄下结论
            if (!act) { sawAny = true; continue; } // 不活跃的配置
            activeCount++;
            Integer uid = readInt(c, "getClientUid");
            if (uid == null || uid < 0) { sawAny = true; sawUnknown = true; continue; }
            if (uid != myUid) return true;
            sawAny = true;
        }
        if (!sawAny) return null;
        if (sawUnknown && activeCount > 1) return null; // 看不清归属的播放里可能有别人，别下结论
        return false;
    }

    /**
     * Unducks, and only if still playing re-requests audio focus and tells listeners.
     */
    private void restoreAfterForeignPlayback() {
        stopDuckWatcher();
        setDucked(false);
        if (!playing) return;
        requestFocus();
        notifyPlayState();
    }

    /**
     * Calls a public no-argument method by name through reflection; any failure, such as a missing
     * method, or a result of another type gives null.
     */
    private static Boolean readBoolean(Object o, String m) {
        try {
            Object r = o.getClass().getMethod(m).invoke(o);
            return r instanceof Boolean ? (Boolean) r : null;
        } catch (Throwable t) { return null; }
    }

    /**
     * Same lookup as readBoolean, accepting only an Integer result.
     */
    private static Integer readInt(Object o, String m) {
        try {
            Object r = o.getClass().getMethod(m).invoke(o);
            return r instanceof Integer ? (Integer) r : null;
        } catch (Throwable t) { return null; }
    }

    /**
     * Cancels the poll, clears duckStartAt and unregisters the callback; calling it again is
     * harmless because the field is nulled after the first unregister.
     */
    private void stopDuckWatcher() {
        handler.removeCallbacks(duckPoll);
        duckStartAt = 0;
        if (duckWatcher != null && audioManager != null) {
            try { audioManager.unregisterAudioPlaybackCallback(duckWatcher); } catch (Exception ignored) {}
            duckWatcher = null;
        }
    }

    /**
     * Without a player nothing changes; prepare sets the same ducked or full volume on the next
     * player it creates.
     */
    private void applyVolume() {
        if (player == null) return;
        float v = ducked ? DUCK_VOLUME : 1f;
        try { player.setVolume(v, v); } catch (Exception ignored) {}
    }

    public int getDuckPolicy() { return duckPolicy; }

    public void setDuckPolicy(int p) {
        // Clamps before saving: 5 becomes POLICY_IGNORE and -1 becomes POLICY_DUCK. The write is
        // asynchronous.
        duckPolicy = Math.max(0, Math.min(2, p));
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(KEY_DUCK_POLICY, duckPolicy).apply();
        // 若已压着音量又改成暂停/不理，立刻回到满音量
        if (duckPolicy != POLICY_DUCK) setDucked(false);
    }

    /**
     * Pauses on the audio-becoming-noisy broadcast, which the platform sends when output such as
     * headphones is disconnected.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())
                    && (playing || pausedByFocus)) {
                pause();
            }
        }
    };

    /**
     * Runs every 500 ms while playing: it reports position and duration, checks the sleep timer
     * and reposts itself. Clearing tickRunning first lets startTick repost it, and once playing is
     * false nothing reposts, so the loop ends.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            tickRunning = false;
            if (playing && prepared && player != null) {
                int position = 0;
                int duration = 0;
                try {
                    // Some player states throw here; the catch leaves 0/0, which is still
                    // reported.
                    position = player.getCurrentPosition();
                    duration = player.getDuration();
                } catch (IllegalStateException ignored) {
                }
                notifyProgress(position, duration);
            }
            // Because the tick only keeps running while playing, expiry during a pause is caught
            // by the focus-gain path instead.
            if (timerEndAt > 0 && System.currentTimeMillis() >= timerEndAt) {
                handleTimerExpired();
            }
            if (playing) startTick();
        }
    };

    /**
     * Listener contract for bound clients; onPlaylistChanged always receives a fresh copy of the
     * list.
     */
    public interface Callback {
        void onTrackChanged(Song song);
        void onPlayStateChanged(boolean playing);
        void onPlaylistChanged(List<Song> playlist, int index);
        void onProgress(int positionMs, int durationMs);
        void onModeChanged(int mode);
        void onTimerChanged(long endAt);
        void onError(String message);
    }

    /**
     * In-process binder that returns this service instance directly.
     */
    public class LocalBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    /**
     * The managers are fetched before createChannel and initMediaSession, which use them.
     * restoreState then loads the playlist and index without preparing a player, and pushWidget
     * publishes that snapshot.
     */
    @Override public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createChannel();
        initMediaSession();
        try {
            registerReceiver(noisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
            Log.w(TAG, "注册耳机拔出监听失败", e);
        }
        restoreState();
        try { pushWidget(); } catch (Throwable ignored) {}
    }

    /**
     * Actions that can arrive through PendingIntent.getForegroundService call ensureForeground
     * before anything else, because such a start requires startForeground promptly. Every path
     * returns START_NOT_STICKY, so a killed service is not recreated.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        boolean began = ACTION_TOGGLE.equals(action) || ACTION_NEXT.equals(action)
                || ACTION_PREV.equals(action) || ACTION_STOP.equals(action);
        if (began) ensureForeground();
        if (ACTION_TOGGLE.equals(action)) toggle();
        else if (ACTION_NEXT.equals(action)) next(false);
        else if (ACTION_PREV.equals(action)) prev();
        else if (ACTION_STOP.equals(action)) { stopPlayback(); return START_NOT_STICKY; }
        else if (ACTION_EQ_REFRESH.equals(action)) {
            // Re-attaches the equalizer to the current session if a player exists and reapplies
            // the saved settings; failures are swallowed and no foreground is started.
            try {
                if (player != null) eq.attach(player.getAudioSessionId());
                eq.apply(EqController.isEnabled(this), EqController.loadGains(this));
            } catch (Throwable ignored) {}
            return START_NOT_STICKY;
        }
        else if (ACTION_WIDGET_KICK.equals(action)) {
            // Publishes the widget snapshot, then, unless it is playing, drops the started state;
            // with no client bound that ends the service, and a bound one keeps its session.
            pushWidget();
            if (!playing) stopSelf();
            return START_NOT_STICKY;
        }
        // 通知按钮拉起服务却没歌可放：直接退场
        if (began && !playing && playlist.isEmpty()) shutdown();
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override public boolean onUnbind(Intent intent) {
        // The last client leaving while not playing ends the service; during playback it keeps
        // running in the foreground.
        if (!playing) {
            idleExitPending = false;
            shutdown();
        }
        return super.onUnbind(intent);
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // 划掉最近任务：别偷偷替用户留着服务和通知
        saveStateSync();
        shutdown();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * 彻底退场：不用磨蹭到 onDestroy。每步独立 try，绝不因为某一步炸了就错过 stopSelf。
     */
    private void shutdown() {
        try { playing = false; } catch (Throwable ignored) {}
        try {
            // Committed synchronously before the refresh, so the not-playing flag is on disk even
            // if the process ends right after stopSelf.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putBoolean("widget_playing", false).commit();
            WidgetBase.refresh(this);
        } catch (Throwable ignored) {}
        try { stopTick(); } catch (Throwable ignored) {}
        try { ducked = false; stopDuckWatcher(); } catch (Throwable ignored) {}
        try { cancelPendingSkip(); } catch (Throwable ignored) {}
        // Releasing the player also releases the equalizer. The session is then released and
        // nulled, which turns later updateSession calls into no-ops.
        try { releasePlayer(); } catch (Throwable ignored) {}
        try { abandonFocus(); } catch (Throwable ignored) {}
        try {
            if (mediaSession != null) {
                mediaSession.setActive(false);
                mediaSession.release();
                mediaSession = null;
            }
        } catch (Throwable ignored) {}
        try {
            if (foregroundStarted) {
                // API 34 and later use the flag form of stopForeground and older versions the
                // boolean form; both remove the notification.
                if (Build.VERSION.SDK_INT >= 34) {
                    stopForeground(Service.STOP_FOREGROUND_REMOVE);
                } else {
                    stopForeground(true);
                }
                foregroundStarted = false;
            }
        } catch (Throwable ignored) {}
        try { if (notificationManager != null) notificationManager.cancel(NOTIFICATION_ID); } catch (Throwable ignored) {}
        try { stopSelf(); } catch (Throwable ignored) {}
    }

    /**
     * Repeats the shutdown steps without per-step guards, and also clears the handler and
     * unregisters the noisy receiver; state is saved synchronously before the player is released.
     */
    @Override public void onDestroy() {
        playing = false;
        stopTick();
        ducked = false;
        stopDuckWatcher();
        cancelPendingSkip();
        // Drops the tick, duck poll, pending skip and anything else still queued on the main
        // handler.
        handler.removeCallbacksAndMessages(null);
        try {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("widget_playing", false).commit();
            WidgetBase.refresh(this);
        } catch (Throwable ignored) {}
        saveStateSync();
        releasePlayer();
        abandonFocus();
        teardownForeground();
        try {
            unregisterReceiver(noisyReceiver);
        } catch (Exception ignored) {
        }
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        super.onDestroy();
    }

    /** 只换 URI、不动歌单其余内容 */
    public void replaceUri(String oldUri, String newUri) {
        if (oldUri == null || newUri == null || oldUri.equals(newUri)) return;
        boolean hit = false;
        for (Song s : playlist) {
            if (oldUri.equals(s.uri)) { s.uri = newUri; hit = true; }
        }
        if (hit) {
            saveState();
            notifyPlaylist();
            notifyTrack();
        }
    }

    private boolean idleExitPending;

    public void addCallback(Callback callback) {
        // Null and duplicates are ignored, so a listener added twice is notified once.
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public List<Song> getPlaylist() {
        // A copy, so editing it does not change playback order.
        return new ArrayList<>(playlist);
    }

    public int getIndex() {
        return index;
    }

    public Song getCurrentSong() {
        if (index < 0 || index >= playlist.size()) return null;
        return playlist.get(index);
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getMode() {
        return mode;
    }

    public long getTimerEndAt() {
        return timerEndAt;
    }

    /** 没有播放器时返回 0 */
    public int getAudioSessionId() {
        return player == null ? 0 : player.getAudioSessionId();
    }

    public int getPosition() {
        // 0 until the current player has prepared, and also when the player throws in its current
        // state.
        if (player == null || !prepared) return 0;
        try {
            return player.getCurrentPosition();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public int getDuration() {
        // Before preparation this falls back to the song's stored duration, truncated to int.
        if (player != null && prepared) {
            try {
                return player.getDuration();
            } catch (IllegalStateException ignored) {
            }
        }
        Song song = getCurrentSong();
        return song == null ? 0 : (int) song.duration;
    }

    /**
     * Replaces the whole list and finds the new index by URI: preferredUri, or the current song's
     * URI if that is null, so a playing track survives a reorder. Example: the current song is A,
     * the new list is [B, C] and preferredUri is null. A is not found, so index becomes 0 but
     * missed is true and playback stops. If A is in the new list, index moves to it and the player
     * is left alone.
     */
    public void setPlaylist(List<Song> songs, String preferredUri) {
        Song currentBefore = getCurrentSong();
        if (preferredUri == null && currentBefore != null) preferredUri = currentBefore.uri;
        playlist.clear();
        if (songs != null) playlist.addAll(songs);
        index = -1;
        if (preferredUri != null) {
            for (int i = 0; i < playlist.size(); i++) {
                if (playlist.get(i).uri.equals(preferredUri)) {
                    index = i;
                    break;
                }
            }
        }
        // missed is computed before the fallback to 0, which would otherwise hide the miss.
        boolean missed = preferredUri != null && index < 0;
        if (index < 0 && !playlist.isEmpty()) index = 0;
        if (index < 0 || missed) {
            // 歌单清空，或 preferredUri 没命中：停下，等用户挑歌
            playing = false;
            stopTick();
            cancelPendingSkip();
            ducked = false;
            stopDuckWatcher();
            releasePlayer();
            abandonFocus();
            pendingSeekMs = 0;
            notifyProgress(0, 0);
            // May shut the service down when no listener is registered; the notify and save calls
            // below still run.
            requestIdleExit();
        }
        saveState();
        notifyPlaylist();
        notifyTrack();
        notifyPlayState();
        updateSession();
        updateNotification();
    }

    public void playAt(int newIndex) {
        // A direct pick from a caller always counts as user-initiated.
        playAt(newIndex, true);
    }

    /** @param userInitiated 点列表、上一首下一首、循环等；完播自动衔接时传 false */
    private void playAt(int newIndex, boolean userInitiated) {
        // Out-of-range requests, including any index on an empty list, are ignored without
        // changing state.
        if (newIndex < 0 || newIndex >= playlist.size()) return;
        // Unducks before switching, so the new track starts at full volume.
        setDucked(false);
        // 手动换歌 = 放弃那个没说完的「定时播完就停」念想
        if (userInitiated) pendingTimerStop = false;
        index = newIndex;
        pendingSeekMs = 0;
        prepare(true);
    }

    public void toggle() {
        if (playing) pause();
        else resume();
    }

    /**
     * Without a prepared player it prepares the current song (index 0 if none), and sound starts
     * later in onPrepared. Otherwise it starts the existing player directly.
     */
    public void resume() {
        if (playlist.isEmpty()) return;
        idleExitPending = false;
        pausedByFocus = false;
        setDucked(false);
        if (player == null || !prepared) {
            if (index < 0) index = 0;
            prepare(true);
            return;
        }
        // Focus is requested before start, and a refusal is only logged.
        if (!requestFocus()) Log.w(TAG, "拿不到音频焦点，仍然尝试播放");
        try {
            player.start();
            playing = true;
            startTick();
            try { if (mediaSession != null) mediaSession.setActive(true); } catch (Throwable ignored) {}
            ensureForeground();
            notifyPlayState();
            updateSession();
            updateNotification();
        } catch (IllegalStateException e) {
            Log.w(TAG, "resume 失败", e);
            // A player in the wrong state falls back to a full pause, so flags, focus and
            // notification all show stopped.
            pauseInternal(false);
        }
    }

    public void pause() {
        pauseInternal(false);
    }

    /**
     * The queued error skip is cancelled first, so a pending next(true) cannot restart playback
     * after the pause. The player is paused only if prepared, but flags, focus and saved state are
     * reset either way. requestIdleExit runs last because it may shut the service down.
     */
    private void pauseInternal(boolean fromFocus) {
        cancelPendingSkip();
        pausedByFocus = false;
        if (player != null && prepared) {
            try {
                player.pause();
            } catch (IllegalStateException ignored) {
            }
        }
        playing = false;
        ducked = false;
        stopDuckWatcher();
        stopTick();
        abandonFocus();
        saveState();
        notifyPlayState();
        updateSession();
        updateNotification();
        requestIdleExit();
    }

    /** 没在播就别占前台：退掉通知，再决定要不要把自己收走 */
    private void requestIdleExit() {
        if (playing) return;
        idleExitPending = true;
        teardownForeground();
        // 没界面绑着就立刻收；开着就等 unbind / rebind 再说
        if (callbacks.isEmpty()) shutdown();
    }

    /**
     * Same foreground removal as shutdown, but the player, the session object and the service stay
     * alive, so a later resume can reuse them.
     */
    private void teardownForeground() {
        try {
            if (foregroundStarted) {
                if (Build.VERSION.SDK_INT >= 34) {
                    stopForeground(Service.STOP_FOREGROUND_REMOVE);
                } else {
                    stopForeground(true);
                }
                foregroundStarted = false;
            }
        } catch (Throwable ignored) {}
        try { if (notificationManager != null) notificationManager.cancel(NOTIFICATION_ID); } catch (Throwable ignored) {}
        // 抹掉系统里残留的 MediaSession UI，别让用户以为我们还在播
        try {
            if (mediaSession != null) {
                mediaSession.setPlaybackState(new PlaybackState.Builder()
                        .setState(PlaybackState.STATE_NONE, 0, 0f).build());
                mediaSession.setActive(false);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * finished is true for automatic advances such as completion and error skips, and its negation
     * becomes userInitiated. Example in sequential mode with 5 songs at index 4: next(true)
     * rewinds and pauses through stopAtEnd, while next(false) wraps to 0. Loop-all wraps in both
     * cases, and shuffle picks any other index.
     */
    public void next(boolean finished) {
        if (playlist.isEmpty()) return;
        if (mode == MODE_SHUFFLE) {
            playAt(randomOther(index), !finished);
            return;
        }
        int n = index + 1;
        if (n >= playlist.size()) {
            if (finished && mode == MODE_SEQUENTIAL) {
                stopAtEnd();
                return;
            }
            n = 0;
        }
        playAt(n, !finished);
    }

    public void prev() {
        if (playlist.isEmpty()) return;
        // 手动往上一首倒，定时「播完就停」的念想就撤了
        pendingTimerStop = false;
        // More than 3 s into the song, this restarts the current track instead. At 2.5 s it steps
        // back, and from index 0 it wraps to the last song.
        if (getPosition() > 3000 && player != null) {
            seekTo(0);
            return;
        }
        int p = index - 1;
        if (p < 0) p = playlist.size() - 1;
        playAt(p);
    }

    public void seekTo(int position) {
        // Ignored until prepared; listeners and the session get the new position at once instead
        // of waiting for the next tick.
        if (player == null || !prepared) return;
        try {
            player.seekTo(position);
            notifyProgress(position, getDuration());
            updateSession();
        } catch (IllegalStateException ignored) {
        }
    }

    public void cycleMode() {
        // Steps 0→1→2→3→0, so shuffle wraps back to sequential; saved immediately.
        mode = (mode + 1) % 4;
        saveState();
        for (Callback callback : callbacks) callback.onModeChanged(mode);
    }

    public void setSleepTimer(int minutes) {
        // 明确重设定时（含关掉）= 丢弃旧的「播完停」
        pendingTimerStop = false;
        // minutes of 0 or less cancels the timer. Example: 30 gives now + 1,800,000 ms, and the L
        // suffix keeps the product in long. The tick is started when playing because it is what
        // checks the deadline.
        timerEndAt = minutes <= 0 ? 0 : System.currentTimeMillis() + minutes * 60_000L;
        if (minutes <= 0) pausedByFocus = false;
        if (timerEndAt > 0 && playing) startTick();
        else if (!playing) stopTick();
        for (Callback callback : callbacks) callback.onTimerChanged(timerEndAt);
    }

    private void handleTimerExpired() {
        // The deadline is cleared first, so the tick and focus paths do not fire again. With the
        // finish-track preference (default true) and active playback, only pendingTimerStop is set
        // and onTrackFinished pauses later; otherwise playback pauses now.
        timerEndAt = 0;
        pausedByFocus = false;
        boolean finishTrack = getSharedPreferences(PREFS, MODE_PRIVATE)
                .getBoolean(KEY_TIMER_FINISH, true);
        if (finishTrack && playing && player != null) {
            // 软停：让这首自己唱完，onTrackFinished 里再停；避免切到一半被掐
            pendingTimerStop = true;
            Toast.makeText(getApplicationContext(), "倒计时结束，这首播完就停", Toast.LENGTH_SHORT).show();
        } else {
            pendingTimerStop = false;
            pause();
            Toast.makeText(getApplicationContext(), "倒计时结束，已停止播放", Toast.LENGTH_SHORT).show();
        }
        for (Callback callback : callbacks) callback.onTimerChanged(0);
    }

    public void stopPlayback() {
        // pause() already shuts the whole service down when no listener is registered. With
        // listeners attached the service stays, so the player is released here and the next resume
        // prepares again from the start.
        pause();
        if (!callbacks.isEmpty()) {
            stopTick();
            releasePlayer();
        }
    }

    /**
     * Builds a fresh MediaPlayer for the current song and starts asynchronous preparation. The old
     * player and any queued error skip go first, and equalizer, attributes, volume and wake mode
     * are set before the data source. With startPlaying, playing is set at once so the UI shows
     * playing during preparation. onPrepared starts sound only if playing is still true, so a
     * pause in between wins.
     */
    private void prepare(boolean startPlaying) {
        Song song = getCurrentSong();
        if (song == null) return;
        cancelPendingSkip();
        releasePlayer();
        player = new MediaPlayer();
        prepared = false;
        try { eq.attach(player.getAudioSessionId()); eq.apply(EqController.isEnabled(this), EqController.loadGains(this)); } catch (Throwable ignored) {}
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // Uses the same values as applyVolume, so a player created while ducked starts ducked.
        try { float v = ducked ? 0.2f : 1f; player.setVolume(v, v); } catch (Exception ignored) {}
        // A failure here, such as a missing permission, is ignored and playback continues without
        // the wake lock.
        try { player.setWakeMode(getApplicationContext(), android.os.PowerManager.PARTIAL_WAKE_LOCK); } catch (Exception ignored) {}
        player.setOnPreparedListener(mediaPlayer -> {
            // 换歌或 release 后旧 player 的异步回调还会飞回来，认不出来就当没看见
            if (mediaPlayer != player) return;
            prepared = true;
            try {
                // 广播当前音频会话
                sendBroadcast(new Intent(ACTION_SESSION).setPackage(getPackageName())
                        .putExtra("session", mediaPlayer.getAudioSessionId()));
            } catch (Throwable ignored) {}
            // 整曲换歌/手动播时一律 0，不会误 seek
            if (pendingSeekMs > 0) {
                try { mediaPlayer.seekTo(pendingSeekMs); }
                catch (IllegalStateException ignored) {}
                pendingSeekMs = 0;
            }
            // startPlaying is captured from the call, while playing may have been cleared by a
            // pause since.
            if (startPlaying && playing) {
                if (!requestFocus()) Log.w(TAG, "拿不到音频焦点，仍然尝试播放");
                mediaPlayer.start();
                playing = true;
                ensureForeground();
            }
            notifyPlayState();
            updateSession();
            updateNotification();
        });
        player.setOnCompletionListener(mediaPlayer -> {
            // Completions from a replaced player are ignored, so an old track cannot advance the
            // new one.
            if (mediaPlayer != player) return;
            onTrackFinished();
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener. The skip waits 400 ms and replaces any earlier one. It advances
        // only if this player is still current, so a track chosen meanwhile is not skipped.
        player.setOnErrorListener((mediaPlayer, what, extra) -> {
            Log.w(TAG, "播放出错 what=" + what + " extra=" + extra + " song=" + song.title);
            if (mediaPlayer != player) return true;
            prepared = false;
            playing = false;
            notifyPlayState();
            for (Callback callback : callbacks) callback.onError(song.title + " 无法播放，已跳过");
            // 防抖：连发只认最后一条
            cancelPendingSkip();
            pendingSkip = () -> {
                pendingSkip = null;
                if (player == mediaPlayer) next(true);
            };
            handler.postDelayed(pendingSkip, 400);
            return true;
        });
        // setDataSource throws at once for a bad or unreadable URI; failures during prepareAsync
        // arrive later in the error listener.
        try {
            player.setDataSource(this, Uri.parse(song.uri));
            player.prepareAsync();
            notifyTrack();
            if (startPlaying) {
                playing = true;
                startTick();
                ensureForeground();
                saveState();
            }
        } catch (Exception e) {
            // Full stop without a player: listeners get an error naming the exception class, then
            // the service may exit if idle.
            Log.w(TAG, "打开音频失败", e);
            prepared = false;
            playing = false;
            stopTick();
            ducked = false;
            stopDuckWatcher();
            abandonFocus();
            releasePlayer();
            notifyPlayState();
            updateSession();
            for (Callback callback : callbacks) callback.onError("打开失败：" + e.getClass().getSimpleName());
            requestIdleExit();
        }
    }

    private void cancelPendingSkip() {
        if (pendingSkip != null) {
            handler.removeCallbacks(pendingSkip);
            pendingSkip = null;
        }
    }

    /**
     * The player is reset before release. The equalizer is released even when there is no player,
     * and prepared always ends false.
     */
    private void releasePlayer() {
        if (player != null) {
            try {
                player.reset();
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
        try { eq.release(); } catch (Throwable ignored) {}
        prepared = false;
    }

    /**
     * The sleep timer is checked before any mode, so a soft stop or a passed deadline pauses
     * instead of advancing. Single mode replays the same player from 0. If that throws, control
     * falls through to next(true), which moves on to the next index.
     */
    private void onTrackFinished() {
        boolean stopForTimer = pendingTimerStop
                || (timerEndAt > 0 && System.currentTimeMillis() >= timerEndAt);
        if (stopForTimer) {
            pendingTimerStop = false;
            timerEndAt = 0;
            pausedByFocus = false;
            cancelPendingSkip();
            pause();
            for (Callback callback : callbacks) callback.onTimerChanged(0);
            Toast.makeText(getApplicationContext(), "这首放完了，已按定时停止", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mode == MODE_SINGLE && player != null) {
            try {
                player.seekTo(0);
                player.start();
                playing = true;
                notifyPlayState();
                updateSession();
                return;
            } catch (IllegalStateException ignored) {
            }
        }
        if (mode == MODE_SHUFFLE) playAt(randomOther(index), false);
        else next(true);
    }

    private void stopAtEnd() {
        // Rewinds before pausing, so the still-prepared player plays from the start on the next
        // resume.
        if (player != null && prepared) {
            try {
                player.seekTo(0);
            } catch (IllegalStateException ignored) {
            }
        }
        pause();
    }

    /**
     * Draws until the value differs from except. With zero or one song it returns 0 straight away,
     * which keeps a one-song list out of an endless loop. An except of -1 never matches, so any
     * index is accepted.
     */
    private int randomOther(int except) {
        if (playlist.size() <= 1) return 0;
        int n;
        do {
            n = random.nextInt(playlist.size());
        } while (n == except);
        return n;
    }

    /** 返回是否拿到焦点；没拿到也照样尝试播放 */
    private boolean requestFocus() {
        // On API 26+ a new AudioFocusRequest is built on each call and kept in focusRequest, which
        // abandonFocus must pass back; older versions use the listener-based call.
        if (audioManager == null) return false;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setOnAudioFocusChangeListener(focusListener)
                        .setWillPauseWhenDucked(false)
                        .build();
                return audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
            return audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    private void abandonFocus() {
        // On API 26+ nothing is abandoned until a request has been built.
        if (audioManager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                if (focusRequest != null) audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
        } catch (Exception ignored) {
        }
    }

    private void initMediaSession() {
        // Transport controls map onto the same public methods the UI uses; skip-to-next counts as
        // a manual next(false), and stop goes through stopPlayback.
        mediaSession = new MediaSession(this, "LocalMusicSession");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() {
                resume();
            }

            @Override public void onPause() {
                pause();
            }

            @Override public void onSkipToNext() {
                next(false);
            }

            @Override public void onSkipToPrevious() {
                prev();
            }

            @Override public void onSeekTo(long pos) {
                // Narrowed to int milliseconds.
                seekTo((int) pos);
            }

            @Override public void onStop() {
                stopPlayback();
            }
        });
        mediaSession.setActive(true);
        updateSession();
    }

    /**
     * Flags map to state: playing gives PLAYING, prepared but stopped gives PAUSED, anything else
     * NONE. Speed is 1 only while playing, so controllers advance the shown position only then.
     */
    private void updateSession() {
        if (mediaSession == null) return;
        // 没在播、也没准备好的一律 STATE_NONE
        int state;
        if (playing) state = PlaybackState.STATE_PLAYING;
        else if (prepared) state = PlaybackState.STATE_PAUSED;
        else state = PlaybackState.STATE_NONE;
        PlaybackState playbackState = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO
                        | PlaybackState.ACTION_STOP)
                .setState(state, getPosition(), playing ? 1f : 0f)
                .build();
        try { mediaSession.setPlaybackState(playbackState); } catch (Exception ignored) {}
        Song song = getCurrentSong();
        if (song != null) {
            MediaMetadata.Builder builder = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, song.title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, cleanArtist(song.artist));
            // A duration of 0 means unknown, so the key is left out.
            if (song.duration > 0)
                builder.putLong(MediaMetadata.METADATA_KEY_DURATION, song.duration);
            try { mediaSession.setMetadata(builder.build()); } catch (Exception ignored) {}
        }
    }

    private void createChannel() {
        // Channels exist from API 26; low importance and no sound keep the persistent control
        // notification silent.
        if (Build.VERSION.SDK_INT < 26 || notificationManager == null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "播放控制", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);
    }

    private Notification buildNotification() {
        // Falls back to app-name text when there is no song or when cleanArtist leaves the artist
        // blank. setOngoing follows playing, so a paused notification can be swiped away, which
        // fires the delete intent.
        Song song = getCurrentSong();
        String title = song == null ? "听峰" : song.title;
        String artist = song == null ? "没有可播放的歌曲" : cleanArtist(song.artist);
        String text = artist.isEmpty() ? "听峰" : artist;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Each action gets its own request code, so the stop button (4) and the delete intent (5)
        // stay separate PendingIntents even though both carry ACTION_STOP.
        builder.setSmallIcon(R.drawable.ic_notify_music)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent())
                .setOngoing(playing)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                // 通知被清掉时按停止处理
                .setDeleteIntent(actionIntent(ACTION_STOP, 5))
                .addAction(R.drawable.ic_notify_prev, "上一首",
                        actionIntent(ACTION_PREV, 1))
                .addAction(playing ? R.drawable.ic_notify_pause : R.drawable.ic_notify_play,
                        playing ? "暂停" : "播放", actionIntent(ACTION_TOGGLE, 2))
                .addAction(R.drawable.ic_notify_next, "下一首",
                        actionIntent(ACTION_NEXT, 3))
                .addAction(R.drawable.ic_notify_stop, "停止", actionIntent(ACTION_STOP, 4));

        // The compact view shows actions 0, 1 and 2: previous, play/pause and next.
        if (mediaSession != null) {
            builder.setStyle(new Notification.MediaStyle()
                    .setMediaSession(mediaSession.getSessionToken())
                    .setShowActionsInCompactView(0, 1, 2));
        }
        return builder.build();
    }

    private PendingIntent contentIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, 0, intent, flags);
    }

    private PendingIntent actionIntent(String action, int code) {
        // On API 26+ this uses getForegroundService, which is why onStartCommand calls
        // ensureForeground for these actions.
        Intent intent = new Intent(this, PlaybackService.class).setAction(action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
        if (Build.VERSION.SDK_INT >= 26) {
            return PendingIntent.getForegroundService(this, code, intent, flags);
        }
        return PendingIntent.getService(this, code, intent, flags);
    }

    private void updateNotification() {
        // Posts only while in the foreground, so a state change after teardownForeground does not
        // bring the notification back.
        if (!foregroundStarted) return;
        try {
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        } catch (Exception e) {
            Log.w(TAG, "更新通知失败", e);
        }
    }

    private void ensureForeground() {
        // Called on every start of playback; repeating startForeground with the same id updates
        // the notification. On API 29+ it declares the media-playback type. If it fails, playback
        // is paused rather than left running in the background.
        Notification notification = buildNotification();
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            foregroundStarted = true;
        } catch (Exception e) {
            Log.w(TAG, "startForeground 失败", e);
            foregroundStarted = false;
            try { notificationManager.cancel(NOTIFICATION_ID); } catch (Exception ignored) {}
            // 前台起不来就别在后台继续放
            if (playing) pause();
        }
    }

    private void startTick() {
        // The flag stops double posting; the first tick fires after 500 ms.
        if (tickRunning) return;
        tickRunning = true;
        handler.postDelayed(tick, 500);
    }

    private void stopTick() {
        tickRunning = false;
        handler.removeCallbacks(tick);
    }

    private static String cleanArtist(String artist) {
        // Turns null and two fixed placeholder artist strings into an empty string, which callers
        // treat as no artist.
        if (artist == null || "本地文件".equals(artist) || "未知歌手".equals(artist)) return "";
        return artist;
    }

    private void notifyPlaylist() {
        for (Callback callback : callbacks) callback.onPlaylistChanged(getPlaylist(), index);
    }

    private void notifyTrack() {
        // The widget snapshot is refreshed along with the listeners.
        Song song = getCurrentSong();
        for (Callback callback : callbacks) callback.onTrackChanged(song);
        pushWidget();
    }

    /** 桌面小部件只读这里的快照，任何变化点顺手刷一下即可 */
    private void pushWidget() {
        // Reported as playing only when a current song exists; written with apply, then the widget
        // is refreshed.
        Song song = getCurrentSong();
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("widget_title", song == null ? "未在播放" : song.title)
                .putString("widget_artist", song == null || song.artist == null ? "" : song.artist)
                .putBoolean("widget_playing", playing && song != null)
                .apply();
        try { WidgetBase.refresh(this); } catch (Throwable ignored) {}
    }

    private void notifyPlayState() {
        for (Callback callback : callbacks) callback.onPlayStateChanged(playing);
        pushWidget();
    }

    private void notifyProgress(int position, int duration) {
        for (Callback callback : callbacks) callback.onProgress(position, duration);
    }

    /**
     * saveState and saveStateNow both write asynchronously with apply; only saveStateSync commits.
     */
    private void saveState() {
        writeState(false);
    }

    public void saveStateNow() {
        writeState(false);
    }

    /** 划掉任务/退出前用，必须同步落盘 */
    private void saveStateSync() {
        writeState(true);
    }

    /**
     * Serializes each song as a JSON object inside one string; a song whose fields fail to put is
     * skipped.
     */
    private void writeState(boolean sync) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        JSONArray array = new JSONArray();
        for (Song song : playlist) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", song.id);
                obj.put("uri", song.uri);
                obj.put("title", song.title);
                obj.put("artist", song.artist);
                obj.put("duration", song.duration);
                obj.put("video", song.isVideo);
                array.put(obj);
            } catch (Exception ignored) {
            }
        }
        // 进度一律存 0：复活后从头开始，不自动接着放
        SharedPreferences.Editor editor = prefs.edit()
                .putString(KEY_PLAYLIST, array.toString())
                .putInt(KEY_INDEX, index)
                .putInt(KEY_POSITION, 0)
                .putInt(KEY_MODE, mode);
        // commit blocks until written, for when the process may end right after; apply returns at
        // once.
        if (sync) editor.commit();
        else editor.apply();
    }

    /**
     * Runs from onCreate, when the playlist is still empty. Songs are parsed in order, and a
     * malformed entry, such as one without uri, throws and ends parsing while keeping the songs
     * already read. The saved index is kept only if it still fits: index 7 with 5 restored songs
     * falls back to 0, and an empty playlist gives -1.
     */
    private void restoreState() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        duckPolicy = prefs.getInt(KEY_DUCK_POLICY, POLICY_DUCK);
        mode = prefs.getInt(KEY_MODE, MODE_SEQUENTIAL);
        // 一律从头播，不背着用户旧 seek
        pendingSeekMs = 0;
        int restoredIndex = prefs.getInt(KEY_INDEX, -1);
        String json = prefs.getString(KEY_PLAYLIST, "");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    Song song = new Song(
                            obj.optLong("id", 0),
                            obj.getString("uri"),
                            obj.optString("title", "未知曲目"),
                            obj.optString("artist", ""),
                            obj.optLong("duration", 0));
                    song.isVideo = obj.optBoolean("video", false);
                    playlist.add(song);
                }
            } catch (Exception e) {
                Log.w(TAG, "恢复歌单失败", e);
            }
        }
        index = restoredIndex >= 0 && restoredIndex < playlist.size()
                ? restoredIndex : (playlist.isEmpty() ? -1 : 0);
        Log.i(TAG, String.format(Locale.US, "恢复状态：%d 首，index=%d，模式=%d",
                playlist.size(), index, mode));
    }
}
