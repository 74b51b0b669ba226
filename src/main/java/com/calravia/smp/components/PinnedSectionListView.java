/*
 * Keeps a section header drawn at the top of the list. After the list draws its rows, dispatchDraw
 * finds the nearest pinned-type row at or above the first visible one, builds that row's view with
 * the adapter, and draws it over the top of the list. The built view is cached by pinnedPosition
 * and dropped on each layout pass, so adapter changes get a fresh header. Only an adapter
 * implementing PinnedSectionListAdapter gets a pinned header; with any other adapter the list
 * draws as a plain ListView.
 */
package com.calravia.smp.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose section header (a row of a pinned view type) stays on top while its section
 * scrolls, and is pushed up by the next header.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;
    /**
     * A value of -1 means no header view is cached.
     */
    private int pinnedPosition = -1;

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Clearing this makes the next draw rebuild the header from current data.
        pinnedPosition = -1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        if (!(adapter instanceof PinnedSectionListAdapter) || getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        int section = first;
        // Walks back from the first visible row; reaching -1 means no pinned row lies at or above
        // it, so nothing is drawn.
        while (section >= 0 && !isPinned(adapter, section)) {
            section--;
        }
        if (section < 0) {
            return;
        }
        if (section != pinnedPosition) {
            // A null convertView keeps the header separate from the row views the list owns.
            pinnedView = adapter.getView(section, null, this);
            // The header is measured at the exact content width with unconstrained height, so it
            // takes its natural height.
            pinnedView.measure(MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
            pinnedPosition = section;
        }
        int offset = 0;
        // The loop starts at 1 because child 0 is the first visible row itself. With a 40 px
        // header and the next header's top 25 px below the padding, the offset is min(0, 25-40) =
        // -15, so the header is drawn 15 px higher.
        for (int i = 1; i < getChildCount(); i++) {
            if (isPinned(adapter, first + i)) {
                offset = Math.min(0, getChildAt(i).getTop() - getPaddingTop() - pinnedView.getHeight());
                break;
            }
        }
        canvas.save();
        // Shifts drawing to the content origin, plus any push-up offset.
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        pinnedView.draw(canvas);
        canvas.restore();
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        return position < adapter.getCount()
                && ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }
}
