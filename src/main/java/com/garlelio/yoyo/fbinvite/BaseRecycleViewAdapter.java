/*
 * Gives adapters a context and a list of items, and the list's size is the item count. Subclasses
 * create and bind their own holders.
 */
package com.garlelio.yoyo.fbinvite;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list of T; subclasses create and bind the VH holders.
 */
public abstract class BaseRecycleViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Context mContext;
    protected List<T> mList = new ArrayList<>();

    public BaseRecycleViewAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Keeps the caller's list itself, and callers must notify the adapter for the view to redraw.
     * A null list makes getItemCount throw.
     */
    public void setList(List<T> list) {
        this.mList = list;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
