/*
 * Contract for an object that refreshes its views to show a given item at a given list position.
 */
package com.madgag.android.listviews;

public interface ViewHolder<T> {
	void updateViewFor(int position, T item);
}
