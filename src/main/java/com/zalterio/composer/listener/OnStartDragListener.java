/*
 * Receives a long-pressed row's holder so its drag can begin.
 */
package com.zalterio.composer.listener;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
