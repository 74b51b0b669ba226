/*
 * Callback for a tapped grid item, given its view, position and id.
 */
package com.calravia.smp.components;

import android.view.View;

public interface GridItemClickListener
{
    void onGridItemClicked(View v, int position, long id) ;
}
