/*
 * Provides a reusable title bar fragment. The static create methods put the title and button texts
 * into the argument bundle and keep the click listener in a field; onActivityCreated applies them
 * to the TitleBar found in onViewCreated. onClick either finishes the activity for the back arrow
 * or forwards the left and right buttons to the listener.
 */
package cn.weldatec.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.weldatec.R;
import cn.weldatec.ui.widget.TitleBar;
import cn.weldatec.utils.UiUtilities;

/**
 * 通用的标题Titlebar
 */
public class TitleFragment extends BaseFragment implements View.OnClickListener {

	private static final String ARGS_TITLE = "title";
	private static final String ARGS_LEFT_TEXT = "left_text";
	private static final String ARGS_RIGHT_TEXT = "right_text";

	/**
	 * Title only; both button texts stay unset, so the left side shows a back arrow.
	 */
	static public TitleFragment create(String title) {
		return create(title, null, null);
	}

	static public TitleFragment create(String title, String rightText, OnTitltButtonClickListener listener) {
		return create(title, null, rightText, listener);
	}

	/**
	 * Empty texts are not stored, so the getters return null for them. The listener is kept in a
	 * field, not in the bundle.
	 */
	static public TitleFragment create(String title, String leftText, String rightText, OnTitltButtonClickListener listener) {
		TitleFragment titleFragment = new TitleFragment();
		titleFragment.mButtonClickListener = listener;
		Bundle args = new Bundle();
		if (!TextUtils.isEmpty(title))
			args.putString(ARGS_TITLE, title);
		if (!TextUtils.isEmpty(leftText))
			args.putString(ARGS_LEFT_TEXT, leftText);
		if (!TextUtils.isEmpty(rightText))
			args.putString(ARGS_RIGHT_TEXT, rightText);
		titleFragment.setArguments(args);
		return titleFragment;
	}

	private String getTitle() {
		Bundle args = getArguments();
		return args != null ? args.getString(ARGS_TITLE) : null;
	}

	private String getLeftText() {
		Bundle args = getArguments();
		return args != null ? args.getString(ARGS_LEFT_TEXT) : null;
	}

	private String getRightText() {
		Bundle args = getArguments();
		return args != null ? args.getString(ARGS_RIGHT_TEXT) : null;
	}

	private TitleBar mTitleBar;
	private OnTitltButtonClickListener mButtonClickListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.titlebar, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Retaining the instance keeps mButtonClickListener, which lives outside the arguments,
		// across activity recreation.
		setRetainInstance(true);

		mTitleBar = UiUtilities.getView(view, R.id.titlebar);
	}

	/**
	 * Runs after onViewCreated, so mTitleBar is already set. A null left text gives the back
	 * arrow, which finishes the activity; any other value gives a left button that reaches the
	 * listener.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mTitleBar.setTitle(getTitle());
		String leftStr = getLeftText();
		if (leftStr != null)
			mTitleBar.setLeftButtonText(leftStr, this);
		else
			mTitleBar.showLeftBack(this);

		mTitleBar.setRightButtonText(getRightText(), this);
	}

	@Override
	public void onClick(View v) {
		// The back arrow closes the activity directly; the left and right buttons are forwarded to
		// the listener's callbacks.
		switch (v.getId()) {
		case R.id.header_action_bar_back:
			getActivity().finish();
			break;
		case R.id.header_left_btn:
			if (mButtonClickListener != null)
				mButtonClickListener.onLeftButtonClickListener();
			break;
		case R.id.header_right_btn:
			mButtonClickListener.onRightButtonClickListener();
			break;
		}
	}
	public interface OnTitltButtonClickListener {
		public void onLeftButtonClickListener();
		public void onRightButtonClickListener();
	}
}
