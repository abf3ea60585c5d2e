package com.madgag.android.listviews;

import android.view.View;

public interface ViewCreator {
	/**
	 * Makes a new row view, to be filled later by its ViewHolder.
	 */
	View createBlankView();
}
