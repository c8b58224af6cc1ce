/*
 * Robolectric tests covering the EQ screen, store and effect, the FFT, FlowLayout wrapping,
 * settings and theme chips, the library cache at startup, playback with its widget and
 * notification, and playlist naming. collect and withText walk the real view tree, so screens are
 * driven by their visible chip labels. The service is bound through AppStartTest.bindRealService
 * before MainActivity is built. Each test begins with fresh preferences, so values such as the EQ
 * gains start unset.
 */
package com.example.localmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Depth-first and pre-order, with the root included, so the list follows the order views
     * appear in the tree.
     */
    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    private static TextView withText(View root, String text) {
        List<TextView> all = new ArrayList<>();
        collect(root, TextView.class, all);
        // Matches the whole text exactly. When no view matches, the AssertionError names the
        // missing text.
        for (TextView t : all) if (text.contentEquals(t.getText())) return t;
        throw new AssertionError("no view " + text);
    }

    /**
     * The chips are labelled DEVICE_NAMES[1] and STYLE_NAMES[2], so choosing them must switch the
     * EQ on and store PRESETS[1][2].
     */
    @Test
    public void eqStyleAndFaderAreSavedAndAppliedByTheService() {
        Context ctx = RuntimeEnvironment.getApplication();
        EqActivity a = Robolectric.buildActivity(EqActivity.class).setup().visible().get();
        View root = a.getWindow().getDecorView();
        withText(root, "耳机").performClick();
        withText(root, "摇滚").performClick();
        assertTrue(EqController.isEnabled(ctx));
        assertArrayEquals(EqController.PRESETS[1][2], EqController.loadGains(ctx), 0f);

        List<EqBandView> bars = new ArrayList<>();
        collect(root, EqBandView.class, bars);
        EqBandView bar = bars.get(3);
        // The bar is laid out 40 by 200 with no padding. A touch at y = 0 gives frac 0, and (0.5 -
        // 0) * 2 * 12 = 12, the top of the range.
        bar.layout(0, 0, 40, 200);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 0, 0));
        assertEquals(12f, EqController.loadGains(ctx)[3], 0.01f);
        // A hand-moved fader is expected to replace the style index with -1.
        assertEquals(-1, EqController.loadPreset(ctx));

        EqController.saveCustom(ctx, "a", EqController.loadGains(ctx));
        // Deleting a name that is not stored leaves the one saved curve in place.
        EqController.deleteCustom(ctx, "b");
        assertEquals(1, EqController.loadCustoms(ctx).size());
        EqController.deleteCustom(ctx, "a");
        assertTrue(EqController.loadCustoms(ctx).isEmpty());

        // Sends the refresh action to a fresh service; the test passes as long as nothing throws.
        PlaybackService svc = Robolectric.buildService(PlaybackService.class).create().get();
        svc.onStartCommand(new android.content.Intent(ctx, PlaybackService.class)
                .setAction("com.example.localmusic.action.EQ_REFRESH"), 0, 1);
        EqController eq = new EqController();
        // Exercises attach, apply and release on an arbitrary positive session id; only an
        // exception would fail here.
        eq.attach(7);
        eq.apply(true, EqController.loadGains(ctx));
        eq.release();
    }

    @Test
    public void speakerStylesOnlyTouch160HzTo6300Hz() {
        // Bands centred below 160 Hz or above 6300 Hz (25, 40, 63, 100, 10000, 16000) must be 0 in
        // every speaker style.
        for (float[] style : EqController.PRESETS[0])
            for (int i = 0; i < EqController.BANDS; i++)
                if (EqController.FREQS[i] < 160 || EqController.FREQS[i] > 6300)
                    assertEquals(0f, style[i], 0f);
    }

    @Test
    public void fftFindsTheSineBin() {
        int n = 1024;
        float[] re = new float[n], im = new float[n];
        // A unit sine with 37 whole cycles in 1024 samples puts its energy in bins 37 and 1024 -
        // 37.
        for (int i = 0; i < n; i++) re[i] = (float) Math.sin(2 * Math.PI * 37 * i / n);
        Fft.transform(re, im);
        // The search starts at 1 to skip the DC bin and stops at n/2 to skip the mirrored half.
        int best = 1;
        for (int i = 1; i < n / 2; i++)
            if (Math.hypot(re[i], im[i]) > Math.hypot(re[best], im[best])) best = i;
        assertEquals(37, best);
        // A unit-amplitude sine splits into two bins of magnitude n/2 = 512 each.
        assertEquals(n / 2f, (float) Math.hypot(re[37], im[37]), 0.5f);
    }

    @Test
    public void flowLayoutWrapsChipsWithTheirMargins() {
        FlowLayout row = new FlowLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            View c = new View(row.getContext());
            // Each chip is 40 by 20 with a right margin of 10, so it takes 50 px of the 120 px
            // row.
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(40, 20);
            lp.rightMargin = 10;
            row.addView(c, lp);
        }
        row.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 120, row.getMeasuredHeight());
        // Two chips fill 100 px and the third wraps, giving two 20 px lines.
        assertEquals(40, row.getMeasuredHeight());
        assertEquals(50, row.getChildAt(1).getLeft());
        assertEquals(0, row.getChildAt(2).getLeft());
        assertEquals(20, row.getChildAt(2).getTop());
    }

    @Test
    public void settingsChipsStoreTheChoice() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ViewGroup breath = a.findViewById(R.id.ll_play_breath);
        // The second chip of the row is expected to store false under play_breath.
        breath.getChildAt(1).performClick();
        assertEquals(false, a.getSharedPreferences("player", Context.MODE_PRIVATE)
                .getBoolean("play_breath", true));
    }

    private static List<Song> songs(String... titles) {
        List<Song> out = new ArrayList<>();
        // Songs differ only by URI and title, with id 0, artist X and 1000 ms each.
        for (String t : titles) out.add(new Song(0, "content://music/" + t, t, "X", 1000));
        return out;
    }

    @Test
    public void cachedLibraryFillsTheListAndTheServiceOnStart() {
        Application app = RuntimeEnvironment.getApplication();
        String folder = LibraryJobsTest.TREE.toString();
        PlaybackService svc = AppStartTest.bindRealService();
        MainActivity a = LibraryJobsTest.mainWithCachedLibrary().get();
        // The cache is keyed by the exact folder string, so any other key finds nothing and
        // returns null.
        assertNull(LibraryCache.load(app, folder + "\nother"));
        assertEquals(3, svc.getPlaylist().size());
        assertEquals(3, ((ListView) a.findViewById(R.id.lv_songs)).getAdapter().getCount());

        LibraryCache.save(app, folder, new ArrayList<>());
        // A saved empty list loads as empty, not null, which keeps it apart from the missing key
        // above.
        assertTrue(LibraryCache.load(app, folder).isEmpty());
    }

    @Test
    public void playbackStepsThroughTheListAndTheWidgetFollows() {
        Application app = RuntimeEnvironment.getApplication();
        // Every data source reports 1000 ms, so the shadow player can prepare any song URI.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlaybackService svc = AppStartTest.bindRealService();
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int card = widgets.createWidget(WidgetCardShort.class, R.layout.widget_card_short);
        svc.setPlaylist(songs("A", "B", "C"), null);
        svc.playAt(2);
        assertTrue(svc.isPlaying());
        // From the last index, next(false) is expected to wrap to 0.
        svc.next(false);
        assertEquals(0, svc.getIndex());
        // The home-screen card is expected to show the new current title.
        TextView title = widgets.getViewFor(card).findViewById(R.id.widget_title);
        assertEquals("A", title.getText().toString());

        svc.playAt(2);
        // From the last index, next(true) is expected to stay at index 2 and stop playback.
        svc.next(true);
        assertEquals(2, svc.getIndex());
        assertFalse(svc.isPlaying());

        // A widget kick while paused leaves the bound service its media session.
        svc.onStartCommand(new Intent(PlaybackService.ACTION_WIDGET_KICK), 0, 1);
        svc.playAt(0);
        Notification shown = shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        assertNotNull(shown.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
    }

    @Test
    public void playlistsKeepNamesAndSongsDistinct() {
        PlaylistStore store = new PlaylistStore(RuntimeEnvironment.getApplication());
        PlaylistStore.Playlist rock = store.create("Rock");
        // Creating an existing name is expected to return the same playlist.
        assertEquals(rock.id, store.create("Rock").id);
        store.create("Jazz");
        assertTrue(store.addSong(rock, "u1"));
        assertFalse(store.addSong(rock, "u1"));
        // Rename compares names after trimming, so " Jazz " clashes with Jazz and is refused.
        assertFalse(store.rename(rock, " Jazz "));
        assertTrue(store.rename(rock, " Pop "));
        assertTrue(store.contains(rock, "u1"));
        // A second store on the same context must see the trimmed name and the song, so both are
        // persisted.
        assertEquals(1, new PlaylistStore(RuntimeEnvironment.getApplication()).find("Pop").uris.size());
    }

    @Test
    public void lightThemeChosenInSettingsRestylesTheScreens() {
        Context ctx = RuntimeEnvironment.getApplication();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Reads a themed colour before the switch to compare against after.
        int dark = ThemeKit.color(a, R.attr.cChipText);
        ((ViewGroup) a.findViewById(R.id.ll_theme)).getChildAt(ThemeKit.LIGHT).performClick();
        assertEquals(ThemeKit.LIGHT, ThemeKit.mode(ctx));
        // A newly built activity picks up the stored mode, so its chip text colour must differ.
        SettingsActivity light = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(dark != ThemeKit.color(light, R.attr.cChipText));
    }
}
