// Stand-in for the HFRecyclerViewAdapter library's com.willfng.hfrvadapter.HFRecyclerViewAdapter
// (written for this project; the real library is not available here). A RecyclerView adapter
// showing a data list followed by an optional footer view. Header views are not supported (the
// app sets none), so isHeader is always false and data index == adapter position.
package com.willfng.hfrvadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class HFRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_DATA = 0;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE;

    private List<T> mData;
    private View mFooterView;

    public HFRecyclerViewAdapter(Context context) {
    }

    public void setData(List<T> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public List<T> getData() {
        return mData;
    }

    public void setFooterView(View footerView) {
        mFooterView = footerView;
        notifyDataSetChanged();
    }

    public boolean isHeader(int position) {
        return false;
    }

    public boolean isFooter(int position) {
        return mFooterView != null && position == getItemCount() - 1;
    }

    /** position is the data index. */
    public void notifyMyItemInserted(int position) {
        notifyItemInserted(position);
    }

    public abstract VH onCreateDataItemViewHolder(ViewGroup parent, int viewType);

    /** position is the data index. */
    public abstract void onBindDataItemViewHolder(VH holder, int position);

    /** Called whenever the footer is bound, i.e. is about to become visible. */
    public abstract void footerOnVisibleItem();

    @Override
    public int getItemCount() {
        return (mData == null ? 0 : mData.size()) + (mFooterView == null ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        return isFooter(position) ? TYPE_FOOTER : TYPE_DATA;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            if (mFooterView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mFooterView.getParent()).removeView(mFooterView);
            }
            return new RecyclerView.ViewHolder(mFooterView) {
            };
        }
        return onCreateDataItemViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isFooter(position)) {
            footerOnVisibleItem();
        } else {
            onBindDataItemViewHolder((VH) holder, position);
        }
    }
}
