package co.dalbeto.libwizardpager.wizard.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * One wizard step. Its values live in mData, and it is found by its key, which is its title.
 */
public abstract class Page {

	protected ModelCallbacks mCallbacks;

	protected Bundle mData = new Bundle();

	protected String mTitle;

	protected String mDesc;

	protected Page(ModelCallbacks callbacks, String title, String desc) {
		mCallbacks = callbacks;
		mTitle = title;
		mDesc = desc;
	}

	public Bundle getData() {
		return mData;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDesc() {
		return mDesc;
	}

	public String getKey() {
		return mTitle;
	}

	public abstract Fragment createFragment();

	public abstract void getReviewItems(ArrayList<ReviewItem> dest);

	public void notifyDataChanged() {
		if (mCallbacks != null) {
			mCallbacks.onPageDataChanged(this);
		}
	}
}
