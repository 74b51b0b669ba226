/*
 * Subclasses supply the item count and item views, and the adapter folds them into rows of
 * numColumns. getCount returns the number of rows. getView fills a horizontal LinearLayout with
 * the items for that row, reusing a recycled row's cells as convertViews. Blank slots in the last
 * row are held by invisible cells or Space views so every column keeps an equal width.
 */
package com.calravia.smp.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Space;

/**
 * Adapter for a ListView that shows its items as a grid: each list row holds numColumns item
 * views. A tap on an item is handed to the GridItemClickListener with the item's position.
 */
public abstract class ListAsGridBaseAdapter extends BaseAdapter {

    private Context context;
    /**
     * Must be at least 1, since getCount divides by it.
     */
    private int numColumns = 1;
    private GridItemClickListener onGridClickListener;

    public ListAsGridBaseAdapter(Context context) {
        this.context = context;
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
        notifyDataSetChanged();
    }

    public void setOnGridClickListener(GridItemClickListener listener) {
        onGridClickListener = listener;
    }

    public abstract int getItemCount();

    protected abstract View getItemView(int position, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        // Ceiling division: 7 items in 3 columns gives (7+2)/3 = 3 rows, with the last row holding
        // item 6 and two blanks.
        return (getItemCount() + numColumns - 1) / numColumns;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
        }
        for (int i = 0; i < numColumns; i++) {
            // With 3 columns, row 2 column 1 is item 7.
            final int itemPosition = position * numColumns + i;
            View cell = i < row.getChildCount() ? row.getChildAt(i) : null;
            if (itemPosition < getItemCount()) {
                // A Space is not an item view, so the subclass receives null instead and builds a
                // fresh view.
                View itemView = getItemView(itemPosition, cell instanceof Space ? null : cell, row);
                // Reset because a recycled cell may have been hidden as a blank in an earlier last
                // row.
                itemView.setVisibility(View.VISIBLE);
                // The listener is replaced on every bind so its captured itemPosition matches the
                // row now shown.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onGridClickListener != null) {
                            onGridClickListener.onGridItemClicked(v, itemPosition, getItemId(itemPosition));
                        }
                    }
                });
                setCell(row, i, cell, itemView);
            } else if (cell != null) {
                // The spare cell is hidden but kept, with INVISIBLE rather than GONE, so it still
                // holds its column's width.
                cell.setVisibility(View.INVISIBLE);
            } else {
                setCell(row, i, null, new Space(context));
            }
        }
        return row;
    }

    private void setCell(LinearLayout row, int index, View oldCell, View newCell) {
        // When getItemView returns the cell it was given, nothing needs replacing.
        if (newCell != oldCell) {
            if (oldCell != null) {
                row.removeViewAt(index);
            }
            // Zero width with weight 1 splits the row equally among the numColumns cells.
            row.addView(newCell, index, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
