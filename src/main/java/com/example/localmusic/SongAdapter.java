/*
 * Adapts a list of Song objects into rows for an AdapterView, reusing row views through a
 * ViewHolder stored in each view's tag. Callers set three pieces of display state: the playing row
 * index, selection mode and the set of selected URIs. Each setter calls notifyDataSetChanged so
 * that getView redraws the visible rows. getView picks the title colour, artist visibility,
 * duration text, video tag, check box and row background from that state, with selection taking
 * priority over playing.
 */
package com.example.localmusic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SongAdapter extends BaseAdapter {
    /**
     * The list is held by reference, not copied, so the caller's later changes appear only after
     * the next notifyDataSetChanged call.
     */
    private final List<Song> songs;
    private final LayoutInflater inflater;
    /**
     * A value of -1 marks no playing row, since positions start at 0.
     */
    private int playingIndex = -1;
    private boolean selectionMode;
    /**
     * Holds the URIs of checked songs and is only consulted while selectionMode is true.
     */
    private Set<String> selected = new HashSet<>();

    private final int colorNormal;
    private final int colorPlaying;

    public SongAdapter(Context context, List<Song> songs) {
        this.songs = songs;
        this.inflater = LayoutInflater.from(context);
        // Both colours are resolved once from the theme here, and the adapter keeps them even if
        // the theme changes later.
        this.colorNormal = ThemeKit.color(context, R.attr.cItemTitle);
        this.colorPlaying = ThemeKit.color(context, R.attr.cItemSelStroke);
    }

    public void setPlayingIndex(int index) {
        this.playingIndex = index;
        notifyDataSetChanged();
    }

    public void setSelectionMode(boolean enabled) {
        this.selectionMode = enabled;
        notifyDataSetChanged();
    }

    public void setSelected(Set<String> uris) {
        // The caller's set is kept as is, and null becomes an empty set so contains() in getView
        // never meets null.
        this.selected = uris != null ? uris : new HashSet<String>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
        return songs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable when the list is reordered.
        return position;
    }

    private static class ViewHolder {
        View root;
        TextView title;
        TextView artist;
        TextView dur;
        TextView tag;
        TextView check;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so one is inflated and its views
        // are cached in a ViewHolder tag; otherwise the cached holder is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_song, parent, false);
            holder = new ViewHolder();
            holder.root = convertView.findViewById(R.id.item_root);
            holder.title = convertView.findViewById(R.id.item_title);
            holder.artist = convertView.findViewById(R.id.item_artist);
            holder.dur = convertView.findViewById(R.id.item_dur);
            holder.tag = convertView.findViewById(R.id.item_tag);
            holder.check = convertView.findViewById(R.id.item_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Song song = songs.get(position);
        boolean isPlaying = position == playingIndex;
        // A row counts as selected only in selection mode, so a leftover selected set has no
        // effect once the mode is off.
        boolean isSelected = selectionMode && selected.contains(song.uri);

        holder.title.setText(song.title);
        holder.title.setTextColor(isPlaying ? colorPlaying : colorNormal);

        // 歌手：本地占位串 / 空一律隐藏
        String artist = song.artist == null ? "" : song.artist;
        // Both branches set visibility explicitly, because a recycled row keeps whatever the
        // previous song left.
        if (artist.isEmpty() || "本地文件".equals(artist)) {
            holder.artist.setVisibility(View.GONE);
        } else {
            holder.artist.setVisibility(View.VISIBLE);
            holder.artist.setText(artist);
        }

        // Non-positive durations, e.g. 0, show as a placeholder instead of a formatted time.
        holder.dur.setText(song.duration > 0 ? MainActivity.formatTime(song.duration) : "--:--");
        holder.tag.setVisibility(song.isVideo ? View.VISIBLE : View.GONE);

        // 选择框
        holder.check.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        if (selectionMode) {
            holder.check.setText(isSelected ? "✓" : "");
            holder.check.setBackgroundResource(isSelected ? R.drawable.check_on : R.drawable.check_off);
        }

        // 背景态：选择 > 播放 > 普通
        if (isSelected) {
            holder.root.setBackgroundResource(R.drawable.item_bg_selected);
        } else if (isPlaying) {
            holder.root.setBackgroundResource(R.drawable.item_bg_playing);
        } else {
            // Clearing the background matters for recycled rows, which could otherwise keep a
            // selected or playing background.
            holder.root.setBackground(null);
        }
        return convertView;
    }
}
