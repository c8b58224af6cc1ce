/*
 * Renders home-screen widget cards that show the current track's title and artist with previous,
 * play and next buttons. Both entry points, onUpdate for the subclass's own layout and the static
 * refresh for both card classes, go through build. build reads title and artist from the shared
 * "player" preferences, so the cards show whatever those keys hold when they are drawn. Button
 * taps send action intents to PlaybackService, and taps on the text open MainActivity.
 */
package com.example.localmusic;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * 桌面卡片基类：渲染当前曲标题/艺人 + 上一首/播放/下一首按钮。
 * 标题/艺人从 SharedPreferences 读取。
 */
public abstract class WidgetBase extends AppWidgetProvider {

    static final String PREFS = "player";
    static final String KEY_TITLE = "widget_title";
    static final String KEY_ARTIST = "widget_artist";
    /**
     * Only onUpdate reads this flag, to decide whether to start the service; it defaults to false.
     */
    static final String KEY_PLAYING = "widget_playing";

    /** 子类交自己的布局（短版 / 高版）。 */
    abstract int layoutId();

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // One RemoteViews is built and shared by every widget id of this provider, since all of
        // them show the same data.
        RemoteViews rv = build(ctx, layoutId());
        for (int id : ids) mgr.updateAppWidget(id, rv);
        // 在播时顺带踢一下 PlaybackService
        if (ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PLAYING, false)) {
            try {
                ctx.startService(new Intent(ctx, PlaybackService.class)
                        .setAction("com.example.localmusic.action.WIDGET_KICK"));
            } catch (Throwable ignored) {
                // 启动失败时忽略，卡片照常刷
            }
        }
    }

    /** 主动刷新全部卡片（无卡片则无事发生）。 */
    static void refresh(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        if (mgr == null) return;
        // Both card classes are pushed, each with its own layout, no matter which one triggered
        // the refresh.
        push(ctx, mgr, WidgetCardShort.class, R.layout.widget_card_short);
        push(ctx, mgr, WidgetCardTall.class, R.layout.widget_card_tall);
    }

    private static void push(Context ctx, AppWidgetManager mgr, Class<? extends WidgetBase> cls, int layoutId) {
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, cls));
        // With no placed cards of this class, nothing is built.
        if (ids.length == 0) return;
        RemoteViews rv = build(ctx, layoutId);
        for (int id : ids) mgr.updateAppWidget(id, rv);
    }

    private static RemoteViews build(Context ctx, int layoutId) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), layoutId);
        // 标题/艺人从 SP 读
        String title = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_TITLE, "未在播放");
        String artist = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_ARTIST, "");

        rv.setTextViewText(R.id.widget_title, title);
        rv.setTextViewText(R.id.widget_artist, artist);

        // Request codes 21, 22 and 23 keep the three button PendingIntents distinct from one
        // another and from the open-app one at 30.
        rv.setOnClickPendingIntent(R.id.widget_prev,
                action(ctx, "com.example.localmusic.action.PREV", 21));
        rv.setOnClickPendingIntent(R.id.widget_play,
                action(ctx, "com.example.localmusic.action.TOGGLE", 22));
        rv.setOnClickPendingIntent(R.id.widget_next,
                action(ctx, "com.example.localmusic.action.NEXT", 23));

        // 标题/艺人 点击 → 开 MainActivity
        rv.setOnClickPendingIntent(R.id.widget_title, openApp(ctx));
        rv.setOnClickPendingIntent(R.id.widget_artist, openApp(ctx));

        return rv;
    }

    /** 点击打开主界面的 PendingIntent；M+ 加 FLAG_IMMUTABLE。 */
    private static android.app.PendingIntent openApp(Context ctx) {
        Intent i = new Intent(ctx, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward and clears activities
        // above it, rather than stacking a new copy.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                ? android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT
                : android.app.PendingIntent.FLAG_UPDATE_CURRENT;
        return android.app.PendingIntent.getActivity(ctx, 30, i, flags);
    }

    /**
     * 构造发往 PlaybackService 的动作 PendingIntent；O+ 用 getForegroundService。
     */
    private static android.app.PendingIntent action(Context ctx, String action, int reqCode) {
        Intent i = new Intent(ctx, PlaybackService.class).setAction(action);
        // FLAG_IMMUTABLE is added from API 23, and FLAG_UPDATE_CURRENT updates an existing
        // matching PendingIntent instead of keeping it unchanged.
        int flags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                ? android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT
                : android.app.PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 26 the service is started as a foreground service, which Android requires to
        // call startForeground shortly after it starts.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                ? android.app.PendingIntent.getForegroundService(ctx, reqCode, i, flags)
                : android.app.PendingIntent.getService(ctx, reqCode, i, flags);
    }
}
