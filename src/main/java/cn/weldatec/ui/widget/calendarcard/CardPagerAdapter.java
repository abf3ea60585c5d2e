/*
 * Supplies one CalendarCard per month in the weight data. The page count comes from monthList,
 * with a single page when there are no months. Every created page is tracked in mCards so
 * notifyChanges can push new weights into it in place. setWeights only stores the data, so it must
 * be followed by notifyDataSetChanged, which rebuilds every page, or by notifyChanges.
 */
package cn.weldatec.ui.widget.calendarcard;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cn.weldatec.network.entity.dto.Weights;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 每页一个 CalendarCard，第 i 页显示 weights.monthList 的第 i 个月。
 * 没有体重数据时只有一页，显示本月。
 */
public class CardPagerAdapter extends PagerAdapter {

	private final Context mContext;
	private Weights mWeights;
	/** 当前已创建的页，notifyChanges 时逐个刷新 */
	private final ArrayList<CalendarCard> mCards = new ArrayList<CalendarCard>();

	public CardPagerAdapter(Context context) {
		mContext = context;
	}

	private boolean hasMonths() {
		// Null weights, a null list and an empty list all count as having no months.
		return mWeights != null && mWeights.monthList != null && !mWeights.monthList.isEmpty();
	}

	@Override
	public int getCount() {
		return hasMonths() ? mWeights.monthList.size() : 1;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		CalendarCard card = new CalendarCard(mContext);
		if (hasMonths()) {
			// The card gets a copy so it can move its own Calendar without changing the shared
			// month list.
			card.setDateDisplay((Calendar) mWeights.monthList.get(position).clone());
		}
		card.setWeights(mWeights);
		card.notifyChanges();
		container.addView(card);
		// Added here and removed in destroyItem, so the list holds only the pages the pager
		// currently keeps.
		mCards.add(card);
		return card;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		// Without this removal, destroyed cards would stay in memory and keep being refreshed.
		mCards.remove(object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * 数据变化后重建所有页（页数和每页的月份都可能变了）。
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	/**
	 * 之后需调用 notifyDataSetChanged 或 notifyChanges。
	 */
	public void setWeights(Weights weights) {
		mWeights = weights;
	}

	/**
	 * 用当前的体重数据刷新已创建的页。
	 */
	public void notifyChanges() {
		// Refreshes existing pages without changing how many there are; if the number of months
		// changed, notifyDataSetChanged is needed instead.
		for (CalendarCard card : mCards) {
			card.setWeights(mWeights);
			card.notifyChanges();
		}
	}
}
