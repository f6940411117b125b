package com.obvatia.app.widget;

import android.content.Context;

import java.util.List;

/**
 * An adapter over a list the caller keeps: the list is held by reference, so after changing it
 * the caller only calls notifyDataSetChanged. Subclasses supply getView.
 */
public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {

	private Context context;
	private List<T> data;

	public BaseAdapter(Context context, List<T> data) {
		this.context = context;
		this.data = data;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public T getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
