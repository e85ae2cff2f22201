package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the list adapters: keeps the rows' data list and the context the rows inflate with.
 * The list is kept by reference, so callers refill it in place and call notifyDataSetChanged.
 * Subclasses write getView.
 */
public abstract class ListViewBaseAdapter<T> extends BaseAdapter {

	public List<T> list;
	public Context mContext;

	public ListViewBaseAdapter(List<T> list, Context context) {
		this.list = list;
		this.mContext = context;
	}

	/**
	 * A null list counts as empty.
	 */
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
