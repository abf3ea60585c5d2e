/*
 * A segmented tab strip for a ViewPager, with one inflated TextView per adapter page, titled from
 * getPageTitle and kept in the same order as the pages. setViewPager builds the tabs and makes
 * this view the pager's page listener. Tapping a tab moves the pager, and the pager's
 * onPageSelected callback then marks that tab as selected. All three page callbacks are passed on
 * to the listener given to setOnPageChangeListener. The pager's adapter must be set before
 * setViewPager is called, and setViewPager has to be called again if the page count changes.
 */
package cn.weldatec.ui.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.weldatec.R;

/**
 * 标题栏中的分段切换：每页一个按钮（文字取自 getPageTitle），当前页的按钮为 selected。
 * 它接管 ViewPager 的页面监听，再把页面事件转给 setOnPageChangeListener 设置的监听器。
 */
public class TitleBarSegment extends LinearLayout implements ViewPager.OnPageChangeListener,
		View.OnClickListener {

	/**
	 * Only set by setViewPager; onClick does nothing while it is null.
	 */
	private ViewPager mViewPager;
	/**
	 * Receives every page event after this view has handled it, because the pager keeps only this
	 * view as its listener.
	 */
	private ViewPager.OnPageChangeListener mOnPageChangeListener;

	public TitleBarSegment(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.segment_background);
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		// This replaces any listener already on the pager, so other code should listen through
		// setOnPageChangeListener instead.
		viewPager.setOnPageChangeListener(this);
		// Clears old tabs so that calling this again rebuilds the strip instead of appending to
		// it.
		removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = (TextView) inflater.inflate(R.layout.titlebar_segment, this, false);
			tab.setText(adapter.getPageTitle(i));
			tab.setOnClickListener(this);
			addView(tab);
		}
		// Marks the tab for the page already showing, because onPageSelected is not called for the
		// initial page.
		checkTab(viewPager.getCurrentItem());
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mOnPageChangeListener = listener;
	}

	private void checkTab(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			// Exactly one child is selected when position is in range; an out-of-range position
			// clears all of them.
			getChildAt(i).setSelected(i == position);
		}
	}

	@Override
	public void onClick(View v) {
		if (mViewPager != null) {
			// A child's index equals its page index, because the children are only the tabs, added
			// in page order.
			mViewPager.setCurrentItem(indexOfChild(v));
		}
	}

	@Override
	public void onPageSelected(int position) {
		checkTab(position);
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageScrollStateChanged(state);
		}
	}
}
