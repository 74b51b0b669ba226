/*
 * Shows a list of strings as tappable chips inside a FlowLayout, marks one as selected and greys
 * out those not in an enabled set. setInitialChips stores the list, enables every entry and builds
 * one inflated tag view per string, tagged with that string. onChipSelected and
 * notifyDataSetChanged then walk the child views and match them by tag. A tap selects the chip and
 * passes its text to the ChipSelectionListener, so the listener has to be set before any chip can
 * be tapped.
 */
package com.calravia.smp.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calravia.smp.R;

import java.util.ArrayList;
import java.util.List;

public class ChipsAutocompleteView extends FlowLayout
{
    private List<String> chips = new ArrayList<String>() ;
    /**
     * Strings whose chips are drawn enabled; callers change this list through getEnabledChips and
     * then call notifyDataSetChanged to redraw.
     */
    private List<String> enabledChips = new ArrayList<String>() ;
    private ChipSelectionListener chipSelectionListener;

    public ChipsAutocompleteView(Context context)
    {
        super(context);
    }

    public ChipsAutocompleteView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ChipsAutocompleteView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setInitialChips(List<String> chips)
    {
        // The caller's list object is kept as is. enabledChips is appended to rather than cleared,
        // so a second call keeps the earlier entries.
        this.chips = chips;
        for (int i = 0 ; i < chips.size() ; i++)
        {
            enabledChips.add(chips.get(i));
        }
        regenerateAllChips() ;
    }

    public void setChipSelectionListener(ChipSelectionListener listener)
    {
        chipSelectionListener = listener;
    }

    public List<String> getEnabledChips()
    {
        return enabledChips;
    }


    public void regenerateAllChips()
    {
        removeAllViews() ;
        for (String chipItem : chips)
        {
            View chipView = constructChipView(chipItem) ;
            addView(chipView);
        }
    }

    public void onChipAdded(String chipItem)
    {
        // Only a view is added and chips is left unchanged, so a later regenerateAllChips rebuilds
        // without this chip.
        View chipView = constructChipView(chipItem) ;
        addView(chipView) ;
    }

    public void onChipSelected(String chipItem)
    {
        int count = getChildCount();
        for (int i=0; i<count; i++)
        {
            View view = getChildAt(i);
            String tagItem = (String)view.getTag();
            TextView tagNameView = (TextView)view.findViewById(R.id.tagNameView);

            // Matching uses string equality on the tag, so every chip with the same text is
            // selected together and all others are cleared; tapping "A" among A and B deselects B.
            if (tagItem.equals(chipItem))
            {
                tagNameView.setSelected(true);
            } else {
                tagNameView.setSelected(false);
            }

        }
    }

    public void notifyDataSetChanged()
    {
        int count = getChildCount() ;
        for (int i=0; i< count; i++)
        {
            View view = getChildAt(i);
            String tagItem = (String)view.getTag();
            TextView tagNameView = (TextView)view.findViewById(R.id.tagNameView);

            // A chip missing from enabledChips stays visible and only has its enabled state turned
            // off.
            if(enabledChips.contains(tagItem))
            {
                tagNameView.setEnabled(true);
            } else {
                tagNameView.setEnabled(false);
            }
        }
    }

    private View constructChipView(String chipItem)
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
        // Inflated with no parent, so no layout params come from the layout file; they are set
        // below to wrap content both ways.
        View view = inflater.inflate(R.layout.tag_view, null) ;
        TextView textView = (TextView) view.findViewById(R.id.tagNameView) ;
        textView.setText(chipItem);

        textView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // The text read here equals the view's tag, since both were set from the same
                // chipItem.
                String chipItem = ((TextView)v).getText().toString();
                onChipSelected(chipItem);
                chipSelectionListener.onSelectedChip(chipItem);
            }
        }) ;
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) ;
        view.setLayoutParams(layoutParams) ;
        view.setTag(chipItem);
        return view ;
    }
}
