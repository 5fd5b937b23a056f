package com.zalterio.composer.utilities;

public interface ItemTouchHelperAdapter {

    /**
     * Callback triggered when the user drags an item.
     * */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * Callback triggered when the user swipes off an item.
     * */
    void onItemDismiss(int position);
}
