/*
 * One vertical equalizer fader: a track with a fill from the 0 dB line to the current gain and a
 * round thumb. Gains run from -12 dB (bottom) to +12 dB (top); touching or dragging sets the gain
 * from the finger position and reports it with the band index.
 */
package com.example.localmusic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * 竖向推子，±12 dB。
 */
public class EqBandView extends View {

    public interface OnGainChanged { void onGainChanged(int index, float gain); }

    private static final float MAX_DB = 12f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int index;
    private float gain;
    private OnGainChanged listener;

    public EqBandView(Context c) { super(c); }

    public void setIndex(int index) { this.index = index; }

    public void setGain(float g) {
        gain = Math.max(-MAX_DB, Math.min(MAX_DB, g));
        invalidate();
    }

    public void setOnGainChanged(OnGainChanged l) { listener = l; }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int a = e.getActionMasked();
        if (a != MotionEvent.ACTION_DOWN && a != MotionEvent.ACTION_MOVE) return a == MotionEvent.ACTION_UP;
        /* 拖动时别让外层 ScrollView 抢走手势 */
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        float h = Math.max(1, getHeight() - getPaddingTop() - getPaddingBottom());
        float frac = (e.getY() - getPaddingTop()) / h;
        setGain(Math.round((0.5f - frac) * 2 * MAX_DB * 10f) / 10f);
        if (listener != null) listener.onGainChanged(index, gain);
        return true;
    }

    @Override
    protected void onDraw(Canvas c) {
        float cx = getWidth() / 2f;
        float top = getPaddingTop() + cx / 2, bottom = getHeight() - getPaddingBottom() - cx / 2;
        float mid = (top + bottom) / 2;
        float y = mid - gain / MAX_DB * (bottom - top) / 2;
        float tw = Math.max(2f, getWidth() / 8f);
        paint.setColor(ThemeKit.color(getContext(), R.attr.cSeekBg));
        c.drawRect(cx - tw / 2, top, cx + tw / 2, bottom, paint);
        paint.setColor(ThemeKit.color(getContext(), R.attr.cAccent1));
        c.drawRect(cx - tw / 2, Math.min(mid, y), cx + tw / 2, Math.max(mid, y), paint);
        paint.setColor(ThemeKit.color(getContext(), R.attr.cThumb));
        c.drawCircle(cx, y, Math.min(cx, tw * 1.5f), paint);
    }
}
