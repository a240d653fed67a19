/*
 * Gives list adapters a shared base that keeps rows in an in-memory list and answers the
 * BaseAdapter count, item and id queries from it. Subclasses still have to supply getView. They
 * also get the hosting fragment, its activity as context, an inflater and two pixel margins
 * computed once.
 */
package com.talnelin.camel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.talnelin.camel.ui.common.FragWithList;
import com.talnelin.camel.util.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class MyBaseAdapter<T> extends BaseAdapter {

    protected List<T> data;
    protected LayoutInflater inflater;
    protected Context context;
    protected FragWithList frag;
    protected int MARGIN_NORMAL;
    protected int MARGIN_OFFSET;

    /**
     * The context comes from frag.getActivity(), so the fragment must be attached when the adapter
     * is built; otherwise creating the inflater fails on a null context.
     */
    public MyBaseAdapter(FragWithList frag) {
        this.frag = frag;
        this.context = frag.getActivity();
        this.data = new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
        // The margins are the Utils.dpToPx results for 10 and 120, computed once here so
        // subclasses can reuse them.
        MARGIN_NORMAL = Utils.dpToPx(context, 10);
        MARGIN_OFFSET = Utils.dpToPx(context, 120);
    }

    /**
     * None of these mutators calls notifyDataSetChanged, so callers must call it after clear,
     * addMore or remove before the list view shows the change.
     */
    public void clear() {
        data.clear();
    }

    /**
     * Appends in the given order; a null list makes addAll throw.
     */
    public void addMore(List<T> more) {
        data.addAll(more);
    }

    public void remove(T item) {
        data.remove(item);
    }

    /**
     * Returns the backing list itself, so changes made through it also skip the adapter's own
     * methods.
     */
    public List<T> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * Uses the position as the id, so an item's id changes whenever rows are inserted or removed
     * before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

}
