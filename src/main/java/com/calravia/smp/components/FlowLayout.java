/*
 * Measures all children, then places them row by row with flow(). onMeasure runs flow only to
 * count the height, and onLayout runs it again to position children inside the padding. Both
 * passes share the same wrapping rule, so the rows counted match the rows laid out whenever the
 * two widths agree.
 */
package com.calravia.smp.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewGroup that lays its children left to right and wraps them into a new row when one does
 * not fit, rows apart by the vertical spacing.
 */
public class FlowLayout extends ViewGroup {

    private int verticalSpacing;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With an UNSPECIFIED width there is no limit, so every child goes on one row.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : width - getPaddingLeft() - getPaddingRight();
        int height = flow(maxWidth, false) + getPaddingTop() + getPaddingBottom();
        // The desired width is always the spec's size rather than the content width; resolveSize
        // then fits both values to their specs.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout wraps against the actual bounds minus horizontal padding.
        flow(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    private int flow(int maxWidth, boolean layout) {
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children take no space, while INVISIBLE ones still do.
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // The x > 0 test keeps a child wider than maxWidth on its own row instead of opening
            // an empty one. For example, with maxWidth 100 and widths 60, 50 and 30: 60 sits at
            // x=0; 50 would end at 110, so it starts a new row at y = rowHeight + spacing; 30 then
            // fits beside it at x=50.
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + verticalSpacing;
                rowHeight = 0;
            }
            if (layout) {
                child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            }
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
        // The height is the bottom of the last row, with no spacing after it; it is 0 when there
        // are no visible children.
        return y + rowHeight;
    }
}
