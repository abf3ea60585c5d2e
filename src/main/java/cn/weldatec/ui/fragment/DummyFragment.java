/*
 * Fragment whose view is a bare empty View, for a pager slot that needs a page with no content.
 */
package cn.weldatec.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 空白页，用作 HomePagerAdapter 中多余位置的占位。
 */
public class DummyFragment extends BaseFragment {

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment after state
	 * restore.
	 */
	public DummyFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}
}
