/*
 * Drives the library, selection and disco features end to end under Robolectric. TreeProvider
 * keeps a picked folder's documents in a map, and Transport passes the resolver's queries on to
 * it. mainWithCachedLibrary seeds a persisted folder, its cache and a fixed media duration, then
 * opens the main screen. await idles the main looper while background work finishes. The disco
 * tests feed a synthetic microphone tone or a Visualizer FFT frame, then read the engine's private
 * fields by reflection.
 */
package com.example.localmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    /**
     * The platform's external-storage documents authority. TREE is the tree URI for the primary
     * Music folder under it.
     */
    static final String AUTHORITY = "com.android.externalstorage.documents";
    static final String ROOT = "primary:Music";
    static final Uri TREE = DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);

    /** The host's document provider behind a picked folder, holding its files in memory. */
    public static class TreeProvider extends DocumentsProvider {
        /** Document id, a path under ROOT, to MIME type. */
        final Map<String, String> files = new ConcurrentSkipListMap<>();

        /**
         * Arguments come in name/MIME pairs relative to ROOT, so an odd count throws. Both
         * providers are created with the same ProviderInfo, and the Transport is given p as its
         * target.
         */
        static TreeProvider register(String... nameAndMime) {
            ProviderInfo info = new ProviderInfo();
            info.authority = AUTHORITY;
            info.exported = true;
            info.grantUriPermissions = true;
            // Document providers are expected to be protected by MANAGE_DOCUMENTS; the test
            // context must satisfy it.
            info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
            TreeProvider p = Robolectric.buildContentProvider(TreeProvider.class).create(info).get();
            Robolectric.buildContentProvider(Transport.class).create(info).get().docs = p;
            for (int i = 0; i < nameAndMime.length; i += 2)
                p.files.put(ROOT + "/" + nameAndMime[i], nameAndMime[i + 1]);
            return p;
        }

        @Override public boolean onCreate() { return true; }

        /**
         * No roots are listed; access goes through TREE only.
         */
        @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(projection); }

        @Override public Cursor queryDocument(String id, String[] projection) {
            MatrixCursor c = new MatrixCursor(projection);
            // Unknown ids give an empty cursor rather than an error.
            if (files.containsKey(id)) row(c, id);
            return c;
        }

        @Override public Cursor queryChildDocuments(String parent, String[] projection, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String id : files.keySet())
                if (id.startsWith(parent + "/") && id.indexOf('/', parent.length() + 1) < 0) row(c, id);
            return c;
        }

        private void row(MatrixCursor c, String id) {
            // The display name is the part after the last slash. Last-modified and size are always
            // 1, so every listing reports the same file facts.
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, id)
                    .add(Document.COLUMN_DISPLAY_NAME, id.substring(id.lastIndexOf('/') + 1))
                    .add(Document.COLUMN_MIME_TYPE, files.get(id))
                    .add(Document.COLUMN_LAST_MODIFIED, 1L).add(Document.COLUMN_SIZE, 1L);
        }

        @Override public boolean isChildDocument(String parent, String id) {
            // Unlike queryChildDocuments, this accepts descendants at any depth.
            return id.startsWith(parent + "/");
        }

        @Override public void deleteDocument(String id) { files.remove(id); }

        @Override public String renameDocument(String id, String name) {
            // Keeps the parent path and swaps the name. Example: "primary:Music/A.mp3" renamed to
            // "Z.mp3" becomes "primary:Music/Z.mp3", moving the MIME entry with it.
            String renamed = id.substring(0, id.lastIndexOf('/') + 1) + name;
            files.put(renamed, files.remove(id));
            return renamed;
        }

        @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal s)
                throws FileNotFoundException {
            // No document can be opened for reading or writing.
            throw new FileNotFoundException(id);
        }
    }

    /**
     * Robolectric's resolver queries providers in the form older than Android 8, which a
     * DocumentsProvider refuses; this hands each query on in the current form, as the system does.
     */
    public static class Transport extends ContentProvider {
        /**
         * Set by register; each query, call and getType goes to it.
         */
        DocumentsProvider docs;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sort) {
            // The selection, its arguments and the sort order are dropped. Projection and URI go
            // on in the Bundle-based form.
            return docs.query(uri, projection, (Bundle) null, null);
        }

        @Override public Bundle call(String authority, String method, String arg, Bundle extras) {
            return docs.call(authority, method, arg, extras);
        }

        @Override public String getType(Uri uri) { return docs.getType(uri); }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
    }

    static String fileUri(String name) {
        // Builds document URIs the same way as the provider's ids, so cached song URIs and scanned
        // ones match.
        return DocumentsContract.buildDocumentUriUsingTree(TREE, ROOT + "/" + name).toString();
    }

    /** Lets the main looper run until the app's background work has posted what it owes. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of idling the main looper plus a 10 ms sleep, about 5 s, so
        // background threads can post their results.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition never became true within the rounds.
        assertTrue(done.getAsBoolean());
    }

    static float max(float[] values) {
        // Starting from 0 makes an empty or all-negative array give 0.
        float m = 0f;
        for (float v : values) m = Math.max(m, v);
        return m;
    }

    static List<String> titles(List<Song> songs) {
        List<String> out = new ArrayList<>();
        for (Song s : songs) out.add(s.title);
        return out;
    }

    @Test
    public void folderPickedInSettingsIsScannedIntoListServiceAndCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The folder holds an MP3, an MP4, a text file and a subfolder with a FLAC of generic MIME
        // type.
        TreeProvider.register("b.mp3", "audio/mpeg", "clip.mp4", "video/mp4",
                "notes.txt", "text/plain", "sub", Document.MIME_TYPE_DIR,
                "sub/a.FLAC", "application/octet-stream");
        // Only b.mp3 gets an artist from the shadow metadata retriever.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(fileUri("b.mp3"))),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        PlaybackService svc = AppStartTest.bindRealService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The main screen is stopped while settings is in front and restarted afterwards, as with
        // real navigation.
        main.pause().stop();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_pick_folder).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Returns TREE as the folder the user picked.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(TREE));
        main.restart().start().resume();

        // Waits until all three songs are listed and b, at index 1, carries the artist from its
        // metadata.
        await(() -> svc.getPlaylist().size() == 3 && "Ann".equals(svc.getPlaylist().get(1).artist));
        // Expected: the text file is skipped, the subfolder's FLAC is included as a, and titles
        // lose their extension.
        assertEquals(List.of("a", "b", "clip"), titles(svc.getPlaylist()));
        assertTrue(svc.getPlaylist().get(2).isVideo);
        assertEquals(3, ((ListView) main.get().findViewById(R.id.lv_songs)).getAdapter().getCount());
        // The cache write is awaited separately from the list update.
        await(() -> LibraryCache.load(app, TREE.toString()).size() == 3);
    }

    /** Opens the main screen on a library of b (Zed, 2 s), A (Ann, 1 s), c (Bob, 3 s), in that order. */
    static ActivityController<MainActivity> mainWithCachedLibrary() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants a persisted read and write permission for TREE, as if the folder had been picked
        // earlier.
        app.getContentResolver().takePersistableUriPermission(TREE,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // commit is synchronous, so MainActivity reads folder_uris as soon as it is built.
        app.getSharedPreferences("player", Context.MODE_PRIVATE).edit()
                .putString("folder_uris", TREE.toString()).commit();
        LibraryCache.save(app, TREE.toString(), List.of(
                new Song(0, fileUri("b.mp3"), "b", "Zed", 2000),
                new Song(0, fileUri("A.mp3"), "A", "Ann", 1000),
                new Song(0, fileUri("c.mp3"), "c", "Bob", 3000)));
        // Every source reports 600000 ms, so the shadow player can prepare any song from this
        // library.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void refreshOfAFolderThatCannotBeReadKeepsTheCachedSongs() throws Exception {
        // No provider is registered here, so the refresh cannot read the folder.
        PlaybackService svc = AppStartTest.bindRealService();
        MainActivity a = mainWithCachedLibrary().get();
        a.findViewById(R.id.btn_refresh).performClick();
        // Waits until the count label no longer shows the scanning message.
        await(() -> !"正在扫描所选文件夹…".contentEquals(((TextView) a.findViewById(R.id.tv_count)).getText()));
        // Cached b, A, c come back as A, b, c, and the cache keeps all three.
        assertEquals(List.of("A", "b", "c"), titles(svc.getPlaylist()));
        assertEquals(3, LibraryCache.load(a, TREE.toString()).size());
    }

    static List<String> shownTitles(MainActivity a) {
        ListView list = a.findViewById(R.id.lv_songs);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((Song) list.getAdapter().getItem(i)).title);
        return out;
    }

    static void sortBy(MainActivity a, int choice) {
        a.findViewById(R.id.btn_sort).performClick();
        // Picks the sort option at that index, then idles so the posted reorder runs.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchFiltersAndEachSortReordersListAndService() {
        PlaybackService svc = AppStartTest.bindRealService();
        MainActivity a = mainWithCachedLibrary().get();
        EditText search = a.findViewById(R.id.et_search);
        a.findViewById(R.id.btn_search).performClick();
        // Expected to ignore surrounding spaces and letter case, so " C " finds c.
        search.setText(" C ");
        assertEquals(List.of("c"), shownTitles(a));
        ListView list = a.findViewById(R.id.lv_songs);
        // The position refers to the filtered list, so row 0 here is c.
        list.performItemClick(null, 0, 0);
        assertEquals("c", svc.getCurrentSong().title);
        search.setText("zz");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("没找到匹配的歌", ((TextView) a.findViewById(R.id.tv_empty)).getText().toString());
        search.setText("   ");
        assertEquals(3, list.getAdapter().getCount());
        // Also matches the artist: "ann" finds A through Ann.
        search.setText("ann");
        assertEquals(List.of("A"), shownTitles(a));
        a.findViewById(R.id.btn_search_clear).performClick();
        // Clearing hides the search row and restores the full list.
        assertEquals(View.GONE, a.findViewById(R.id.search_row).getVisibility());
        assertEquals(List.of("A", "b", "c"), shownTitles(a));

        sortBy(a, 1);
        // Option 1 gives A, c, b, which follows the artists Ann, Bob, Zed.
        assertEquals(List.of("A", "c", "b"), shownTitles(a));
        sortBy(a, 2);
        // Option 2 gives c, b, A, the durations 3 s, 2 s, 1 s; the service's playlist is reordered
        // too.
        assertEquals(List.of("c", "b", "A"), titles(svc.getPlaylist()));
        sortBy(a, 4);
        // Option 4 gives b, A, c, the cached order.
        assertEquals(List.of("b", "A", "c"), shownTitles(a));
        sortBy(a, 3);
        String order = a.getSharedPreferences("player", Context.MODE_PRIVATE).getString("manual_order", "");
        List<String> shuffled = new ArrayList<>();
        for (Song s : svc.getPlaylist()) shuffled.add(s.uri);
        // Option 3 is expected to save the new order as song URIs joined by newlines under
        // manual_order.
        assertEquals(order, String.join("\n", shuffled));
        assertEquals(shownTitles(a), titles(svc.getPlaylist()));
        // Through every sort the playing song stays c.
        assertEquals("c", svc.getCurrentSong().title);
    }

    static void longPress(MainActivity a, int row) {
        ListView list = a.findViewById(R.id.lv_songs);
        // Calls the long-click listener directly, with the row passed as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
    }

    /** Types into the latest dialog's field and presses its positive button. */
    static void answer(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selectedSongsGoIntoPlaylistsAndOutAgain() {
        AppStartTest.bindRealService();
        ActivityController<MainActivity> main = mainWithCachedLibrary();
        MainActivity a = main.get();
        PlaylistStore store = new PlaylistStore(a);
        longPress(a, 0);
        longPress(a, 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.selection_bar).getVisibility());
        a.findViewById(R.id.btn_sel_add).performClick();
        // Item 0 starts a new playlist here and opens the name prompt.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A blank name is expected to create nothing.
        answer(" ");
        assertTrue(store.all().isEmpty());
        a.findViewById(R.id.btn_sel_add).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        answer("Mix");
        assertEquals(2, store.find("Mix").uris.size());
        // A successful add is expected to leave selection mode.
        assertEquals(View.GONE, a.findViewById(R.id.selection_bar).getVisibility());

        longPress(a, 2);
        a.findViewById(R.id.btn_sel_add).performClick();
        // With Mix now stored, item 0 adds to it directly and no name prompt appears.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(3, store.find("Mix").uris.size());

        a.getSharedPreferences("player", Context.MODE_PRIVATE).edit()
                .putString("current_playlist", "Mix").commit();
        // Pausing and resuming makes the screen reload and show playlist Mix.
        main.pause().resume();
        longPress(a, 0);
        a.findViewById(R.id.btn_sel_remove).performClick();
        confirm();
        // Removing row 0 (A) from the playlist leaves b and c listed and two URIs stored.
        assertEquals(List.of("b", "c"), shownTitles(a));
        assertEquals(2, store.find("Mix").uris.size());
    }

    @Test
    public void selectedFilesAreRenamedAndDeletedAskingForWriteAccessFirst() throws Exception {
        PlaybackService svc = AppStartTest.bindRealService();
        TreeProvider docs = TreeProvider.register("b.mp3", "audio/mpeg", "A.mp3", "audio/mpeg",
                "c.mp3", "audio/mpeg");
        MainActivity a = mainWithCachedLibrary().get();
        longPress(a, 0);
        // Row 0 is A in the default order; renaming it to Z keeps the .mp3 extension in the
        // provider.
        a.findViewById(R.id.btn_sel_rename).performClick();
        answer("Z");
        await(() -> titles(svc.getPlaylist()).equals(List.of("b", "c", "Z")));
        assertTrue(docs.files.containsKey(ROOT + "/Z.mp3"));

        longPress(a, 0);
        // Row 0 is now b, so deleting it leaves c and Z and two files in the provider.
        a.findViewById(R.id.btn_sel_delete).performClick();
        confirm();
        await(() -> titles(svc.getPlaylist()).equals(List.of("c", "Z")));
        assertEquals(2, docs.files.size());

        // Drops only write access, keeping read.
        a.getContentResolver().releasePersistableUriPermission(TREE, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        longPress(a, 0);
        a.findViewById(R.id.btn_sel_delete).performClick();
        // Without write access the delete first asks, and confirming launches the folder picker.
        assertEquals("需要文件夹写权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        confirm();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(TREE));
        // After the folder is granted again, the delete goes through and removes c.
        a.findViewById(R.id.btn_sel_delete).performClick();
        confirm();
        await(() -> titles(svc.getPlaylist()).equals(List.of("Z")));
    }

    @Test
    public void discoSpectrumPeaksWhereTheMicrophoneToneIsAndStopsWithPlayback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Selects disco style 1 before the main screen is built.
        app.getSharedPreferences("player", Context.MODE_PRIVATE).edit().putInt("disco_style", 1).commit();
        // Held in an array so the source below can read changes the test makes later.
        int[] amplitude = {8000};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;

            @Override public int readInShortArray(short[] pcm, int offset, int size, boolean blocking) {
                // A 1 kHz tone at 44.1 kHz, in frames about as often as a microphone gives them.
                for (int i = 0; i < size; i++, t++)
                    pcm[offset + i] = (short) (amplitude[0] * Math.sin(2 * Math.PI * 1000 * t / 44100.0));
                // An interrupted read returns 0 samples.
                try { Thread.sleep(5); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
        PlaybackService svc = AppStartTest.bindRealService();
        MainActivity a = mainWithCachedLibrary().get();
        DiscoView view = a.findViewById(R.id.disco_view);
        assertEquals(View.VISIBLE, view.getVisibility());
        ((ListView) a.findViewById(R.id.lv_songs)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The engine is a private field of the view, reached by reflection.
        Field engineField = DiscoView.class.getDeclaredField("engine");
        engineField.setAccessible(true);
        DiscoEngine engine = (DiscoEngine) engineField.get(view);
        assertTrue(engine.micActive());
        // 1 kHz falls in the third band (about 600 to 1700 Hz).
        await(() -> engine.level(2) > 0.1f && engine.level(2) > 10 * Math.max(engine.level(1),
                Math.max(engine.level(0), engine.level(3))));
        // Waits until at least one spectrum value passes 0.9.
        await(() -> max(engine.spectrum()) > 0.9f);

        // Each cat is drawn with its band's hue; the third cat's hue is far from 0, so its colour
        // matrix turns colours instead of leaving them.
        List<ColorMatrix> hues = new ArrayList<>();
        // The canvas only records the colour matrix of each bitmap drawn with a
        // ColorMatrixColorFilter and draws nothing.
        view.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)) {
            @Override public void drawBitmap(Bitmap b, Matrix m, Paint p) {
                if (!(p.getColorFilter() instanceof ColorMatrixColorFilter)) return;
                ColorMatrix cm = new ColorMatrix();
                ((ColorMatrixColorFilter) p.getColorFilter()).getColorMatrix(cm);
                hues.add(cm);
            }
        });
        // One tinted bitmap per band: four cats.
        assertEquals(4, hues.size());
        // An identity matrix would leave colours unchanged; the third cat's must differ.
        assertFalse(new ColorMatrix().equals(hues.get(2)));

        // Below the noise gate the spectrum falls back to zero with the bands.
        amplitude[0] = 0;
        // With zero amplitude the engine is expected to bring the whole spectrum back to 0.
        await(() -> max(engine.spectrum()) == 0f);

        a.findViewById(R.id.btn_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing is expected to stop the microphone and clear the view's engine reference.
        assertFalse(svc.isPlaying());
        assertFalse(engine.micActive());
        assertNull(engineField.get(view));
    }

    @Test
    public void visualizerFramesAreReadAsInterleavedBins() throws Exception {
        DiscoEngine engine = new DiscoEngine();
        // Robolectric's Visualizer cannot attach, so its frames are handed to the engine's listener
        // in the layout the Visualizer gives them.
        engine.start(1);
        Field listener = DiscoEngine.class.getDeclaredField("listener");
        listener.setAccessible(true);
        // Visualizer FFT frames interleave real and imaginary bytes, so index 100 is the real part
        // of bin 50.
        byte[] fft = new byte[1024];
        // Real part of bin 50, about 2.2 kHz at 44.1 kHz, which lies in the third band.
        fft[100] = 100;
        ((Visualizer.OnDataCaptureListener) listener.get(engine)).onFftDataCapture(null, fft, 44100000);
        assertTrue(engine.level(2) > 0f);
        assertEquals(0f, engine.level(3), 0f);
    }
}
