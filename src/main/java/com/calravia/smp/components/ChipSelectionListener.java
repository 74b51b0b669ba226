/*
 * Callback for a tapped chip in ChipsAutocompleteView, given the chip's text.
 */
package com.calravia.smp.components;

public interface ChipSelectionListener
{
    public void onSelectedChip(String chipName);
}
