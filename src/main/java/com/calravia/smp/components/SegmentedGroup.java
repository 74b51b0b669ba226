/*
 * Restyles each RadioButton child as one segment of a row. Whenever inflation finishes or the tint
 * changes, updateSegments gives each button a state-list background, filled with the tint when
 * checked and transparent otherwise. It also sets text colours that swap between the checked and
 * unchecked states. Only the first and last children get rounded outer corners, so the row reads
 * as one control.
 */
package com.calravia.smp.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A RadioGroup drawn as a row of segments: the checked segment is filled with the tint colour.
 */
public class SegmentedGroup extends RadioGroup {

    private int tintColor = Color.GRAY;
    private int checkedTextColor = Color.WHITE;
    private boolean showBorder = true;

    public SegmentedGroup(Context context) {
        super(context);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateSegments();
    }

    public void setTintColor(int tintColor) {
        // The one-argument form uses white checked text and keeps the border.
        setTintColor(tintColor, Color.WHITE, true);
    }

    /** Unchecked segments show their text in the tint colour, outlined by it when showBorder is set. */
    public void setTintColor(int tintColor, int checkedTextColor, boolean showBorder) {
        this.tintColor = tintColor;
        this.checkedTextColor = checkedTextColor;
        this.showBorder = showBorder;
        updateSegments();
    }

    private void updateSegments() {
        // A 5 dp corner radius in pixels: density 2 gives 10.
        float radius = 5 * getResources().getDisplayMetrics().density;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (!(child instanceof RadioButton)) {
                continue;
            }
            float left = i == 0 ? radius : 0;
            float right = i == count - 1 ? radius : 0;
            // GradientDrawable takes x,y pairs for the top-left, top-right, bottom-right and
            // bottom-left corners, so the first segment rounds its left side and the last its
            // right; a single button rounds both.
            float[] radii = {left, left, right, right, right, right, left, left};
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[] {android.R.attr.state_checked}, segment(radii, tintColor));
            // The empty state set matches any state, so it must follow the checked entry, because
            // StateListDrawable picks the first match.
            background.addState(new int[0], segment(radii, Color.TRANSPARENT));
            RadioButton button = (RadioButton) child;
            button.setBackgroundDrawable(background);
            // Removes the radio circle so only the text and background show.
            button.setButtonDrawable(null);
            // Checked buttons use checkedTextColor; every other state falls through to the empty
            // set and uses tintColor.
            button.setTextColor(new ColorStateList(new int[][] {{android.R.attr.state_checked}, {}},
                    new int[] {checkedTextColor, tintColor}));
        }
    }

    private GradientDrawable segment(float[] radii, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(radii);
        drawable.setColor(color);
        if (showBorder) {
            // The stroke width is the density truncated but at least 1 px (1.5 gives 1, 3 gives
            // 3), and it is always drawn in the tint colour.
            drawable.setStroke(Math.max(1, (int) getResources().getDisplayMetrics().density), tintColor);
        }
        return drawable;
    }
}
