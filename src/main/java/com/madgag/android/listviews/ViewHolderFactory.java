/*
 * Makes the ViewHolder for a new row view and names its class.
 */
package com.madgag.android.listviews;

import android.view.View;

public interface ViewHolderFactory<T> {

	ViewHolder<T> createViewHolderFor(View view);

	Class<? extends ViewHolder<T>> getHolderClass();
}
