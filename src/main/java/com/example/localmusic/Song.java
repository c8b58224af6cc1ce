/*
 * One playable file of the library: its document URI, display title and artist, duration in
 * milliseconds, and the file facts (video flag, last-modified time, size) that the library cache
 * compares to skip re-reading unchanged files.
 */
package com.example.localmusic;

/**
 * 一首歌 / 一个视频文件。
 */
public class Song {
    public long id;
    public String uri;
    public String title;
    public String artist;
    public long duration;
    public boolean isVideo;
    public long modified;
    public long size;

    public Song(long id, String uri, String title, String artist, long duration) {
        this.id = id;
        this.uri = uri;
        this.title = title;
        this.artist = artist;
        this.duration = duration;
    }
}
