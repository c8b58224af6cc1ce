/*
 * Persists user playlists as one JSON array string under a single SharedPreferences key. Each
 * playlist stores a numeric id, a name and ordered song URIs. Most public methods first call load,
 * which discards the in-memory list and rebuilds it from preferences, then change it and call
 * save, which serializes the entire list again. Because every load creates fresh objects, Playlist
 * instances handed out earlier are not the live ones. locate maps them back by identity, then by
 * id, then by name.
 */
package com.example.localmusic;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 歌单持久化 + 操作。
 * 用 JSON 存到 SharedPreferences；歌曲用 URI 字符串引用，避免重复存元数据。
 */
public class PlaylistStore {

    /** 一个歌单 */
    public static class Playlist {
        /** 稳定主键：改名不变；新建时生成新 id。 */
        public long id;
        /**
         * create and rename keep names distinct. find returns the first playlist whose name equals
         * exactly.
         */
        public String name;
        /**
         * Duplicates are kept out by addSong.
         */
        public final List<String> uris = new ArrayList<>(); // 按添加顺序
        public Playlist(String name) { this.name = name; }
    }

    private static final String PREFS = "playlists";
    private static final String KEY = "data";

    private final SharedPreferences prefs;
    /**
     * Rebuilt from preferences by every load.
     */
    private final List<Playlist> playlists = new ArrayList<>();

    public PlaylistStore(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        load();
    }

    /** 重新从磁盘载入 */
    public void reload() { load(); }

    /**
     * New list, but the Playlist objects it holds are replaced at the next load.
     */
    public List<Playlist> all() { load(); return new ArrayList<>(playlists); }

    /** 按名字找一个歌单，没有返回 null */
    public Playlist find(String name) {
        if (name == null) return null;
        load();
        for (Playlist p : playlists) if (p.name.equals(name)) return p;
        return null;
    }

    public Playlist create(String name) {
        load();
        // Creating an existing name returns that playlist unchanged, so create("Rock") twice
        // yields the same id.
        Playlist existing = find(name);
        if (existing != null) return existing;
        Playlist p = new Playlist(name);
        p.id = nextId();
        playlists.add(p);
        save();
        return p;
    }

    /** 修改歌单名（去掉首尾空格）；成功返回 true，新名字为空或与其他歌单重名时失败。 */
    public boolean rename(Playlist p, String rawName) {
        if (rawName == null) return false;
        String name = rawName.trim();
        if (name.isEmpty()) return false;
        load();
        Playlist target = locate(p);
        if (target == null) return false;
        // Renaming to the current name succeeds without saving.
        if (name.equals(target.name)) return true;
        for (Playlist other : playlists) {
            // Compared by reference, because target comes from the freshly loaded list.
            if (other != target && other.name.equals(name)) return false;
        }
        target.name = name;
        save();
        return true;
    }

    public void delete(Playlist p) {
        load();
        Playlist target = locate(p);
        if (target != null) {
            playlists.remove(target);
            save();
        }
    }

    /** 给歌单加一首（按 URI 去重） */
    public boolean addSong(Playlist p, String uri) {
        load();
        Playlist target = locate(p);
        if (target == null) return false;
        // Duplicate check uses String.equals. Adding an existing URI returns false and saves
        // nothing.
        if (target.uris.contains(uri)) return false;
        target.uris.add(uri);
        save();
        return true;
    }

    /** 把歌单里的一首去掉 */
    public boolean removeSong(Playlist p, String uri) {
        load();
        Playlist target = locate(p);
        if (target == null) return false;
        // Removes only the first matching occurrence.
        boolean removed = target.uris.remove(uri);
        if (removed) save();
        return removed;
    }

    /** 把所有歌单里的旧 URI 替换为新 URI。 */
    public void replaceUri(String oldUri, String newUri) {
        if (oldUri == null || newUri == null || oldUri.equals(newUri)) return;
        load();
        boolean changed = false;
        // Every occurrence in every playlist is replaced, followed by a single save.
        for (Playlist p : playlists) {
            for (int i = 0; i < p.uris.size(); i++) {
                if (oldUri.equals(p.uris.get(i))) { p.uris.set(i, newUri); changed = true; }
            }
        }
        if (changed) save();
    }

    /** 这首歌是否在某个歌单里 */
    public boolean contains(Playlist p, String uri) {
        // 按 id（其次名字）解析到当前载入的歌单再查找，和增删改一样。
        load();
        Playlist target = locate(p);
        return target != null && target.uris.contains(uri);
    }

    /**
     * Expects the caller to have just called load, so playlists is current.
     */
    private Playlist locate(Playlist p) {
        if (p == null) return null;
        for (Playlist x : playlists) if (x == p) return x;
        // 引用不同时先按 id 找，再按名字找。
        if (p.id != 0L) for (Playlist x : playlists) if (x.id == p.id) return x;
        for (Playlist x : playlists) if (x.name.equals(p.name)) return x;
        return null;
    }

    private long nextId() {
        long next = System.currentTimeMillis();
        // Example: time 1000 and ids 1000 and 1005 give 1001, then 1006. The result is at least
        // the current time and greater than every existing id.
        for (Playlist x : playlists) if (x.id >= next) next = x.id + 1L;
        return next;
    }

    // ── 持久化 ──
    private void load() {
        // Cleared first. An exception midway keeps the entries parsed so far, drops the rest, and
        // skips the re-save.
        playlists.clear();
        String json = prefs.getString(KEY, "");
        if (json == null || json.isEmpty()) return;
        try {
            JSONArray arr = new JSONArray(json);
            boolean needResave = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Playlist p = new Playlist(o.optString("name", "歌单"));
                p.id = o.optLong("id", 0L);
                // 没有 id 的记录：补分配并写回。
                if (p.id == 0L) { p.id = nextId(); needResave = true; }
                JSONArray uarr = o.optJSONArray("uris");
                if (uarr != null) for (int j = 0; j < uarr.length(); j++) p.uris.add(uarr.getString(j));
                playlists.add(p);
            }
            // Writes the assigned ids back so they stay stable across loads.
            if (needResave) save();
        } catch (Exception ignored) {}
    }

    private void save() {
        JSONArray arr = new JSONArray();
        for (Playlist p : playlists) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", p.id);
                o.put("name", p.name);
                JSONArray uarr = new JSONArray();
                for (String u : p.uris) uarr.put(u);
                o.put("uris", uarr);
                arr.put(o);
            } catch (Exception ignored) {}
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following load already sees the change.
        prefs.edit().putString(KEY, arr.toString()).apply();
    }
}
