/*
 * A month-paging ViewPager that creates its own CardPagerAdapter and exposes it for data updates.
 * notifyChanges refreshes the pages that already exist through the adapter. When the height is not
 * EXACTLY, onMeasure measures the attached pages and uses the tallest one.
 */
package cn.weldatec.ui.widget.calendarcard;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 按月翻页的日历，页面由 CardPagerAdapter 提供。高度不是固定值时取最高一页的高度。
 */
public class CalendarCardPager extends ViewPager {

	private final CardPagerAdapter mCardPagerAdapter;

	public CalendarCardPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The adapter is created and set in the constructor, so getCardPagerAdapter never returns
		// null.
		mCardPagerAdapter = new CardPagerAdapter(context);
		setAdapter(mCardPagerAdapter);
	}

	public CardPagerAdapter getCardPagerAdapter() {
		return mCardPagerAdapter;
	}

	public void notifyChanges() {
		mCardPagerAdapter.notifyChanges();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With wrap_content the pager needs an explicit height. Each child is measured with an
		// unspecified height and the maximum is used, so pages of 300 px and 360 px give 360 px.
		// With no pages attached yet the height is 0.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int height = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				height = Math.max(height, child.getMeasuredHeight());
			}
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
