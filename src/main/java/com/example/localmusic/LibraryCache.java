/*
 * Keeps a JSON snapshot of the scanned song list in the app's private files directory, tagged with
 * a format version and the caller's folder string, so a later run can reuse it instead of
 * rescanning. saveAsync copies the songs and queues serialization on a lazily built single-thread
 * executor. save, load and deleteFile all hold LOCK, so within the process a load never runs while
 * one of these writes is in progress. load answers null to mean "rebuild", and an empty list only
 * when the file records an empty library. reusable lets a rescan keep an old duration when a
 * file's modified time and size are unchanged.
 */
package com.example.localmusic;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 曲库索引缓存。
 *
 *  - 写缓存 = 异步，丢到后台单线程池，调用方立即返回
 *  - 读缓存 = 同步读磁盘上的 JSON 文件
 */
public final class LibraryCache {

    private LibraryCache() {}

    private static final String FILE_NAME = "library_index.json";
    private static final int VERSION = 1;
    /**
     * Size cap of 16 MiB, checked by readAll before reading and again while reading.
     */
    private static final long MAX_BYTES = 16L * 1024L * 1024L;

    /**
     * Guards both the lazy creation of the writer and every access to the cache file.
     */
    private static final Object LOCK = new Object();

    // 异步写线程池：单线程，避免并发写文件
    private static ExecutorService writer = null;

    private static File file(Context c) {
        return new File(c.getFilesDir(), FILE_NAME);
    }

    /**
     * Builds the executor on first use with one thread and an unbounded queue, so tasks run one at
     * a time in submission order. allowCoreThreadTimeOut lets that thread exit after 2 idle
     * seconds, and the next task starts a new one. Daemon threads do not keep the JVM alive.
     */
    private static ExecutorService writer() {
        synchronized (LOCK) {
            if (writer == null) {
                ThreadPoolExecutor ex = new ThreadPoolExecutor(
                    1, 1, 2, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    r -> { Thread t = new Thread(r, "library-cache-writer"); t.setDaemon(true);
                           t.setPriority(Thread.MIN_PRIORITY); return t; });
                ex.allowCoreThreadTimeOut(true);
                writer = ex;
            }
            return writer;
        }
    }

    /** 删除旧缓存，异步执行 */
    public static void clear(Context c) {
        // Only the application context is captured, so the queued task holds no reference to a
        // shorter-lived context.
        final Context ac = c.getApplicationContext();
        try {
            // Runs on the same queue as saves, so a clear submitted after a save runs after that
            // save.
            writer().execute(() -> deleteFile(ac));
        } catch (Exception e) {
            // If the executor refuses the task, the file is deleted on the calling thread.
            deleteFile(ac);
        }
    }

    private static void deleteFile(Context c) {
        synchronized (LOCK) {
            try {
                File f = file(c);
                if (f.exists()) f.delete();
            } catch (Exception ignored) {}
        }
    }

    /**
     * 从磁盘加载缓存。
     *
     * @return 缓存的歌曲列表；文件不存在、版本或文件夹不匹配、读取失败时返回 null。
     *         空列表 = 缓存里明确记录了空库。
     */
    public static List<Song> load(Context c, String foldersJson) {
        synchronized (LOCK) {
            File f = file(c);
            // A missing or zero-length file means no cache.
            if (!f.exists() || f.length() <= 0) return null;
            try {
                String json = new String(readAll(f), StandardCharsets.UTF_8);
                JSONObject o = new JSONObject(json);
                if (o.optInt("v", 0) != VERSION) return null;
                // The folder string must match exactly. A cache saved for a different folder
                // selection is discarded.
                if (!foldersJson.equals(o.optString("folders", ""))) return null;
                JSONArray arr = o.optJSONArray("songs");
                if (arr == null) return null;
                List<Song> s = new ArrayList<>(arr.length());
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject so = arr.optJSONObject(i);
                    // Entries that are not objects or have no URI are skipped, not treated as
                    // corruption.
                    if (so == null) continue;
                    String uri = so.optString("u", "");
                    if (TextUtils.isEmpty(uri)) continue;
                    // The id is not stored, so every loaded song gets 0. Per song, "v" holds
                    // isVideo, while at the root it holds the version.
                    Song song = new Song(0L, uri, so.optString("t", ""),
                        so.optString("a", ""), so.optLong("d", 0L));
                    song.isVideo  = so.optBoolean("v", false);
                    song.modified = so.optLong("m", 0L);
                    song.size     = so.optLong("s", 0L);
                    s.add(song);
                }
                // Example: three entries all missing "u" give an empty list with no "empty" flag,
                // so the result is null. A file saved from an empty list has empty:true and
                // returns an empty list.
                if (s.isEmpty() && !o.optBoolean("empty", false)) return null;
                return s;
            } catch (Exception e) {
                // Parse errors and the oversize exception from readAll both end here.
                return null;
            }
        }
    }

    /** 元数据稳定判定：修改时间/大小不变且旧 duration 有效时才能复用旧 duration。 */
    public static boolean reusable(Song oldSong, Song fresh) {
        if (oldSong == null || fresh == null) return false;
        // Example: modified 1000 and size 5000 on both songs, old duration 180000, gives true. An
        // old duration of 0, or a modified value of 0 on either side, gives false.
        return oldSong.modified > 0L && fresh.modified > 0L
                && oldSong.modified == fresh.modified
                && oldSong.size == fresh.size
                && oldSong.duration > 0L;
    }

    /**
     * 写缓存：先拷贝列表，磁盘写入丢给后台线程，调用方立即返回。
     */
    public static void saveAsync(Context c, String foldersJson, List<Song> songs) {
        // A null list is ignored, but an empty list is still written, marked as empty.
        if (songs == null) return;
        final Context ac = c.getApplicationContext();
        final String fl = foldersJson == null ? "" : foldersJson;
        // 拷贝一份，避免上层之后修改列表影响后台写入
        List<Song> memCopy = new ArrayList<>(songs.size());
        for (Song src : songs) memCopy.add(copyOf(src));
        // 异步落盘
        try {
            // Saves run in the order they are submitted, so the last one submitted wins.
            writer().execute(() -> save(ac, fl, memCopy));
        } catch (Exception e) {
            save(ac, fl, memCopy);
        }
    }

    private static Song copyOf(Song src) {
        Song s = new Song(src.id, src.uri, src.title, src.artist, src.duration);
        s.isVideo  = src.isVideo;
        s.modified = src.modified;
        s.size     = src.size;
        return s;
    }

    /**
     * 写缓存（同步落盘）。
     */
    public static void save(Context c, String foldersJson, List<Song> songs) {
        if (songs == null) return;
        // The lock is held through serialization and writing, so a concurrent load waits for the
        // complete file.
        synchronized (LOCK) {
            try {
                JSONArray arr = new JSONArray();
                for (Song s : songs) {
                    JSONObject o = new JSONObject();
                    o.put("u", s.uri);
                    o.put("t", s.title == null ? "" : s.title);
                    o.put("a", s.artist == null ? "" : s.artist);
                    o.put("d", s.duration);
                    o.put("v", s.isVideo);
                    o.put("m", s.modified);
                    o.put("s", s.size);
                    arr.put(o);
                }
                JSONObject root = new JSONObject();
                root.put("v", VERSION);
                root.put("folders", foldersJson);
                // 显式记录空库状态，避免读取时把空列表当成损坏缓存丢弃。
                root.put("empty", arr.length() == 0);
                root.put("songs", arr);
                // Overwrites the whole file. Any failure is swallowed and leaves the previous
                // state as it is.
                writeFile(file(c), root.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {}
        }
    }

    private static byte[] readAll(File f) throws Exception {
        if (f.length() > MAX_BYTES) throw new IllegalStateException("缓存文件异常偏大");
        FileInputStream fis = new FileInputStream(f);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(8 * 1024);
            byte[] buf = new byte[8 * 1024];
            int n;
            long total = 0;
            while ((n = fis.read(buf)) > 0) {
                total += n;
                // Re-checked per chunk in case the file grows after the length check.
                if (total > MAX_BYTES) throw new IllegalStateException("缓存文件异常偏大");
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } finally { try { fis.close(); } catch (Exception ignored) {} }
    }

    private static void writeFile(File f, byte[] data) throws Exception {
        // Opening the stream truncates the existing file before the new bytes are written.
        FileOutputStream fos = new FileOutputStream(f);
        try { fos.write(data); fos.flush(); } finally { try { fos.close(); } catch (Exception ignored) {} }
    }
}
