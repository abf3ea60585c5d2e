package com.madgag.android.listviews;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are made by the ViewCreator, each with a ViewHolder from the factory kept in the row's tag,
 * and refilled through the holder.
 */
public class ViewHoldingListAdapter<T> extends BaseAdapter {

	private List<T> mList;
	private final ViewCreator mCreator;
	private final ViewHolderFactory<T> mFactory;

	public ViewHoldingListAdapter(List<T> list, ViewCreator creator, ViewHolderFactory<T> factory) {
		mList = list;
		mCreator = creator;
		mFactory = factory;
	}

	public void setList(List<T> list) {
		mList = list;
	}

	/**
	 * Drops the rows, leaving the list that was passed in untouched.
	 */
	public void clearData() {
		mList = new ArrayList<T>();
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mCreator.createBlankView();
			view.setTag(mFactory.createViewHolderFor(view));
		}
		((ViewHolder<T>) view.getTag()).updateViewFor(position, getItem(position));
		return view;
	}
}
