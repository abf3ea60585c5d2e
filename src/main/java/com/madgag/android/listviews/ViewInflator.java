/*
 * Makes blank row views by inflating one layout resource each time.
 */
package com.madgag.android.listviews;

import android.view.LayoutInflater;
import android.view.View;

public class ViewInflator implements ViewCreator {

	private final LayoutInflater mInflater;
	private final int mLayoutId;

	public ViewInflator(LayoutInflater inflater, int layoutId) {
		mInflater = inflater;
		mLayoutId = layoutId;
	}

	@Override
	public View createBlankView() {
		// With a null parent, the layout's root gets no parent layout parameters.
		return mInflater.inflate(mLayoutId, null);
	}
}
