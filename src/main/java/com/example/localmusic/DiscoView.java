/*
 * Draws four copies of the logo bitmap in a row, each driven by one band of a DiscoEngine. Each
 * copy bobs, grows, tilts and shifts hue with its band's level, over a tinted soft glow. onDraw
 * draws a frame and, while animating is true, requests the next one, so animation is a
 * self-reposting loop. Each frame calls engine.level for every band, which advances the engine's
 * smoothing, so smoothing speed follows the frame rate. Paints, matrices and the tint cache are
 * reused between frames.
 */
package com.example.localmusic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/** 猫咪音频可视化：4 只猫随各自频带跳动、变色。 */
public class DiscoView extends View {

    private DiscoEngine engine;
    private boolean animating;
    private Bitmap cat, soft;              // cat：ic_logo 位图；soft：柔光圆点

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final ColorMatrix matrixColor = new ColorMatrix();
    private final Matrix matrix = new Matrix();
    // 绘制柔光圆点用的复用变换矩阵。
    private final Matrix glowMatrix = new Matrix();
    private final float[] hsv = new float[3];
    /* 色相滤镜缓存：每 5° 一张 PorterDuff 滤镜，共 72 张。 */
    private final PorterDuffColorFilter[] tintCache = new PorterDuffColorFilter[72];
    private long lastFrameAt;
    private int mode = MODE_CATS;
    // 猫尺寸的参考高度上限（dp）。
    private static final float CAT_REF_HEIGHT_DP = 58f;
    /** 模式：猫（唯一模式）。 */
    public static final int MODE_CATS = 1;

    public DiscoView(Context c) { super(c); init(); }
    public DiscoView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        // Guards keep each bitmap from being rebuilt if init runs again.
        if (cat == null) cat = BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo);
        if (soft == null) soft = makeSoftDot();
    }

    public void setEngine(DiscoEngine e) { engine = e; invalidate(); }
    public void setAnimating(boolean a) {
        // Turning animation off only stops onDraw from re-posting; turning it on restarts the
        // loop.
        if (animating == a) return;
        animating = a;
        if (a) invalidate();
    }
    public void setMode(int m) {
        // Any positive value maps to MODE_CATS, anything else to 0.
        int nm = m > 0 ? MODE_CATS : 0;
        if (mode == nm) return;
        mode = nm;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // A zero-size view returns before re-posting, which halts the animation loop until
        // something invalidates again.
        if (w <= 0 || h <= 0) return;

        lastFrameAt = SystemClock.uptimeMillis();
        // Seconds since boot, used as the phase for the sine motions.
        float t = lastFrameAt / 1000f;

        drawCats(canvas, w, h, t);

        if (animating) postInvalidateOnAnimation();
    }

    /** 画一个中心浓、边缘透明的白色柔光圆。 */
    private Bitmap makeSoftDot() {
        // A 128 px square: opaque white at the centre, alpha 0x55 at 42% of the radius,
        // transparent at the edge.
        final int s = 128;
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float r = s / 2f;
        p.setShader(new RadialGradient(r, r, r,
                new int[]{0xFFFFFFFF, 0x55FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.42f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(r, r, r, p);
        return b;
    }

    /* ── 色相查表：5° 一档，最多 72 张滤镜 ── */
    private PorterDuffColorFilter tintFor(float hue) {
        int n = tintCache.length;
        // A hue of 187 gives slot 37 (185°); -7 gives -1, which wraps to 71 (355°).
        int idx = (int) (hue / 5f) % n;
        if (idx < 0) idx += n;
        if (tintCache[idx] == null) {
            int c = Color.HSVToColor(new float[]{idx * 5f, 0.62f, 1f});
            // SRC_IN replaces the glow's white with the hue but keeps its alpha falloff.
            tintCache[idx] = new PorterDuffColorFilter(c, PorterDuff.Mode.SRC_IN);
        }
        return tintCache[idx];
    }

    /* ── 4 只猫横排，各自跟随一个频带：呼吸 + 跳动 + 旋转 + 变色 ── */
    private void drawCats(Canvas canvas, float w, float h, float t) {
        if (cat == null || cat.getWidth() <= 0) return;
        float iw = cat.getWidth(), ih = cat.getHeight();
        float dp = getResources().getDisplayMetrics().density;

        for (int b = 0; b < DiscoEngine.BANDS; b++) {
            float e = engine == null ? 0f : engine.level(b);
            // Adds 0 to 0.05 of size, with each cat out of phase.
            float breathe = (float) (Math.sin(t * 2.1f + b * 0.9f) * 0.5 + 0.5) * 0.05f;
            float midX = w * 0.5f;
            float midY = h * 0.5f;
            // With w=1080 and density 3, half is 216, placing the centres at 216, 432, 648 and
            // 864.
            float half = (w - 72f * dp) / 4f;
            float cx = midX + (b - 1.5f) * half;
            // Bob amplitude is 5% of height times the level, so a silent band stays still.
            float cy = midY + (float) Math.sin(t * 5.4f + b * 1.7f) * h * 0.05f * e;
            // With w=1080, h=400 and density 3, this is min(270, 174)*0.58, about 100.9 px.
            float baseSize = Math.min(w / 4f, Math.min(h, CAT_REF_HEIGHT_DP * dp)) * 0.58f;
            // Size ranges from 1x (silent) to 1.51x (full level plus full breath).
            float s = baseSize * (breathe + 1f + 0.46f * e);

            // 层一：猫身下的彩色柔光晕。
            if (soft != null) {
                float gHue = (62f * b + 150f * e) % 360f;
                glowPaint.setColorFilter(tintFor(gHue));
                // Alpha stays within about 54 to 189.
                int alpha = (int) (132f * e + 54f + breathe * 60f);
                glowPaint.setAlpha(alpha);
                // Scales the 128 px dot so its diameter is 3.24 times the cat size.
                float gScale = s * 1.62f * 2f / soft.getWidth();
                glowMatrix.reset();
                // Centre the dot on the origin, scale, then move it to the cat's centre;
                // reordering these would offset the glow.
                glowMatrix.postTranslate(-soft.getWidth() / 2f, -soft.getHeight() / 2f);
                glowMatrix.postScale(gScale, gScale);
                glowMatrix.postTranslate(cx, cy);
                canvas.drawBitmap(soft, glowMatrix, glowPaint);
                glowPaint.setColorFilter(null);
            }

            float hue = (62f * b + 150f * e) % 360f;
            // Rotates colors by hue degrees about the red axis (axis 0); this matches the glow's
            // hue.
            matrixColor.setRotate(0, hue);
            // The filter copies the matrix when built, so each cat gets a new one.
            paint.setColorFilter(new ColorMatrixColorFilter(matrixColor));
            matrix.reset();
            matrix.postTranslate(-iw / 2f, -ih / 2f);
            // Tilt runs from -7.7° at level 0 to 14.3° at level 1.
            matrix.postRotate(22f * (e - 0.35f));
            // Uses s/iw on both axes, so width becomes s and the aspect ratio is kept.
            matrix.postScale(s / iw, s / iw);
            matrix.postTranslate(cx, cy);
            canvas.drawBitmap(cat, matrix, paint);
        }
        paint.setColorFilter(null);
    }
}
