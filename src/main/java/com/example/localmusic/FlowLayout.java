/*
 * A ViewGroup that lays its children left to right, honouring their margins, and wraps to a new
 * line when the next child would pass the right edge. Used for the chip rows of the settings and
 * equalizer screens.
 */
package com.example.localmusic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自动换行的横排容器（胶囊按钮用）。
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context c) { super(c); }

    public FlowLayout(Context c, AttributeSet a) { super(c, a); }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // With an UNSPECIFIED width the limit is Integer.MAX_VALUE, so nothing wraps. Otherwise
        // children wrap inside the spec size minus horizontal padding.
        int maxW = MeasureSpec.getMode(wSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(wSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineH = 0, usedW = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            // measureChildWithMargins and the cast below need MarginLayoutParams, which the
            // generate methods at the end supply.
            measureChildWithMargins(c, wSpec, 0, hSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
            int cw = c.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int ch = c.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The x > 0 check keeps a child wider than the row on its own line, so no empty line
            // opens before it.
            if (x > 0 && x + cw > maxW) { y += lineH; x = 0; lineH = 0; }
            x += cw;
            lineH = Math.max(lineH, ch);
            usedW = Math.max(usedW, x);
        }
        int w = usedW + getPaddingLeft() + getPaddingRight();
        int h = y + lineH + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an EXACTLY or AT_MOST spec override the content size.
        setMeasuredDimension(resolveSize(w, wSpec), resolveSize(h, hSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxX = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
            int cw = c.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int ch = c.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // Must use the same wrap rule as onMeasure, or the children would not fit the measured
            // height. Example: 120 wide, chips 40 wide plus a 10 right margin give x = 0, then 50,
            // then 100+50 > 120, so the third chip wraps to y = 20.
            if (x > getPaddingLeft() && x + cw > maxX) { y += lineH; x = getPaddingLeft(); lineH = 0; }
            int cl = x + lp.leftMargin, ct = y + lp.topMargin;
            // Margins shift the child inside its slot, while cw and ch already count them toward
            // the advance and the line height.
            c.layout(cl, ct, cl + c.getMeasuredWidth(), ct + c.getMeasuredHeight());
            x += cw;
            lineH = Math.max(lineH, ch);
        }
    }

    /**
     * Layout params inflated from XML become MarginLayoutParams, so layout_margin attributes are
     * read.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    /**
     * Children added without params get wrap_content MarginLayoutParams, which keeps the casts in
     * measure and layout valid.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
}
