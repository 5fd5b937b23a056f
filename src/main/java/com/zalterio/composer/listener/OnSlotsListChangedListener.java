/*
 * Callbacks for slot insertion, reordering and label taps; a tap's id is the adapter position, not
 * Slot.id.
 */
package com.zalterio.composer.listener;

import android.view.View;

import com.zalterio.composer.Slot;

import java.util.List;

public interface OnSlotsListChangedListener {

    public void onSlotInserted(Slot slot);

    public void onSlotMoved(List<Slot> slots);

    public void onSlotClicked(View v, Slot slot, int id);

}
