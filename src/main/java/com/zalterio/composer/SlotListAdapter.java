/*
 * Shows a list of slots in a RecyclerView through the header/footer-capable HFRecyclerViewAdapter,
 * labelling each row with the slot's name or ID. Tapping a label reports the slot and its current
 * adapter position to the OnSlotsListChangedListener. A long press passes the row's holder to the
 * OnStartDragListener. Drag moves arrive in onItemMove, which swaps the two data entries, reports
 * the whole list and animates the change. Insertions made through notifyMyItemInserted are
 * reported as well.
 */
package com.zalterio.composer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalterio.R;
import com.zalterio.composer.listener.OnSlotsListChangedListener;
import com.zalterio.composer.listener.OnStartDragListener;
import com.zalterio.composer.utilities.ItemTouchHelperAdapter;
import com.zalterio.composer.utilities.ItemTouchHelperViewHolder;
import com.willfng.hfrvadapter.HFRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class SlotListAdapter extends HFRecyclerViewAdapter<Slot, SlotListAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {

    private Context mContext;
    private OnStartDragListener mDragStartListener;
    private OnSlotsListChangedListener mListChangedListener;
    private View mSelectedView = null;
    /**
     * Both listeners are dereferenced without null checks in click handlers, onItemMove and
     * notifyMyItemInserted, so they must be non-null.
     */
    public SlotListAdapter(ArrayList<Slot> slotsArrayList, Context context, OnStartDragListener dragStartListener
            , OnSlotsListChangedListener listChangedListener) {

        super(context);
        setData(slotsArrayList);
        mContext = context;
        mDragStartListener = dragStartListener;
        mListChangedListener = listChangedListener;

    }



    @Override
    public ItemViewHolder onCreateDataItemViewHolder(ViewGroup parent, int type) {

        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.composer_slot_select_col, parent, false);
        return new ItemViewHolder(view);

    }

    /**
     * Calls isEmpty on each slot's name, so names must be non-null; an empty name falls back to
     * the ID, e.g. id 7 shows "7".
     */
    @Override
    public void onBindDataItemViewHolder(final ItemViewHolder holder, final int position) {

        // Get the slot currently being bound
        final Slot selectedSlot = getData().get(position);

        // If that slot doesn't have a name set it to its ID, otherwise set it to its name
        if(selectedSlot.name.isEmpty()) {
            holder.slotIdTextView.setText(Integer.toString(selectedSlot.id));
        }
        else {
            holder.slotIdTextView.setText(selectedSlot.name);
        }

        // Set the repeats value for that slot
        holder.slotRepeatsTextView.setText("" + Integer.toString(selectedSlot.repeats));

        // When the text is clicked send the corresponding slot to the listener
        // handling the onSlotClicked events from this adapter
        holder.slotIdTextView.setClickable(true);
        holder.slotIdTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time, since a drag moves the slot without binding it again.
                mListChangedListener.onSlotClicked(view, selectedSlot, holder.getAdapterPosition());
            }
        });

        // This is for drag drop slot ordering
        holder.slotIdTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mDragStartListener.onStartDrag(holder);
                // Returning true consumes the long press, so no click is delivered after it.
                return true;
            }
        });
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        // Swaps and reports only when neither end is a header or footer row; a single drag can
        // call this several times, and each call reports the list again.
        if (!isHeader(fromPosition) && !isHeader(toPosition)
            && !isFooter(fromPosition) && !isFooter(toPosition)) {
                Collections.swap(getData(), fromPosition, toPosition);
                mListChangedListener.onSlotMoved(getData());
                // The data is swapped before notifyItemMoved so the animation matches the list
                // already reported.
                notifyItemMoved(fromPosition, toPosition);
        }

    }

    @Override
    public void onItemDismiss(int position) {

    }


    @Override
    public void footerOnVisibleItem() {

    }

    @Override
    public void notifyMyItemInserted(int position) {
        // Super runs first so the insertion is animated; position must index the inserted slot in
        // getData(), e.g. 0 reports the first slot.
        super.notifyMyItemInserted(position);

        // notify the listener when a new slot is added
        mListChangedListener.onSlotInserted(getData().get(position));
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder implements
            ItemTouchHelperViewHolder {

        public final TextView slotIdTextView;
        public final TextView slotRepeatsTextView;

        public ItemViewHolder(View view) {

            super(view);

            slotIdTextView = (TextView) view.findViewById(R.id.slot_text);
            slotRepeatsTextView = (TextView) view.findViewById(R.id.slot_text_repeats);
            // INVISIBLE hides the repeat count but keeps its layout space; binding still sets its
            // text.
            slotRepeatsTextView.setVisibility(View.INVISIBLE);

        }

        @Override
        public void onItemSelected() {

        }

        @Override
        public void onItemClear() {
            // Color 0 is fully transparent, clearing any row background once a drag or swipe ends.
            itemView.setBackgroundColor(0);
        }

    }

}
