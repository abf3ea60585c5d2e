/*
 * Month grid widget built from the card_view layout. init writes the "MMM yyyy" title and the
 * Monday-to-Sunday headers. It then collects every grid cell row by row into cells, each with a
 * listener that selects the cell and passes on its CardGridItem tag. updateCells, run through
 * notifyChanges, fills the cells in order: the last days of the previous month, the shown month's
 * days with weights from mWeights, and the first days of the next month; the rest are hidden.
 * setDateDisplay changes only the title and setWeights only stores, so notifyChanges must follow
 * either one for the grid to change.
 */
package cn.weldatec.ui.widget.calendarcard;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.weldatec.R;
import cn.weldatec.network.entity.Weight;
import cn.weldatec.network.entity.dto.Weights;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CalendarCard extends RelativeLayout {

	private Calendar dateDisplay;
	private TextView cardTitle;
	private LinearLayout cardGrid;
	/**
	 * Row-major list of the grid cells. updateCells indexes it with a running counter, so the
	 * layout needs at least as many cells as one month fills.
	 */
	private ArrayList<LinearLayout> cells = new ArrayList<LinearLayout>();
	private OnItemRender mOnItemRender;
	/**
	 * Used whenever no custom OnItemRender has been set.
	 */
	private OnItemRender mOnItemRenderDefault;

	private OnCellItemClick mOnCellItemClick;
	/**
	 * The single selected cell, kept so that selecting another cell can clear it.
	 */
	private View mLastSelectCell;

	public CalendarCard(Context context) {
		super(context);
		init(context);
	}

	public CalendarCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CalendarCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void init(Context ctx) {
		// In the layout editor nothing is inflated and every view field stays null.
		if (isInEditMode()) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View layout = inflater.inflate(R.layout.card_view, null, false);

		if (null == dateDisplay) {
			dateDisplay = Calendar.getInstance();
		}

		cardTitle = (TextView) layout.findViewById(R.id.cardTitle);
		cardGrid = (LinearLayout) layout.findViewById(R.id.cardGrid);

		cardTitle.setText(new SimpleDateFormat("MMM yyyy", Locale.getDefault())
				.format(dateDisplay.getTime()));

		Calendar cal = java.util.Calendar.getInstance();

		// Each add moves one day forward, so the headers run
		// from Monday to Sunday.
		cal.set(java.util.Calendar.DAY_OF_WEEK, Calendar.MONDAY);

		TextView day = (TextView) layout.findViewById(R.id.cardDay1);
		day.setText(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
				Locale.getDefault()));
		cal.add(Calendar.DAY_OF_WEEK, 1);

		day = (TextView) layout.findViewById(R.id.cardDay2);
		day.setText(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
				Locale.getDefault()));
		cal.add(Calendar.DAY_OF_WEEK, 1);

		day = (TextView) layout.findViewById(R.id.cardDay3);
		day.setText(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
				Locale.getDefault()));
		cal.add(Calendar.DAY_OF_WEEK, 1);

		day = (TextView) layout.findViewById(R.id.cardDay4);
		day.setText(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
				Locale.getDefault()));
		cal.add(Calendar.DAY_OF_WEEK, 1);

		day = (TextView) layout.findViewById(R.id.cardDay5);
		day.setText(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
				Locale.getDefault()));
		cal.add(Calendar.DAY_OF_WEEK, 1);

		day = (TextView) layout.findViewById(R.id.cardDay6);
		day.setText(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
				Locale.getDefault()));
		cal.add(Calendar.DAY_OF_WEEK, 1);

		day = (TextView) layout.findViewById(R.id.cardDay7);
		day.setText(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
				Locale.getDefault()));

		for (int y = 0; y < cardGrid.getChildCount(); y++) {
			LinearLayout row = (LinearLayout) cardGrid.getChildAt(y);

			for (int x = 0; x < row.getChildCount(); x++) {
				LinearLayout cell = (LinearLayout) row.getChildAt(x);
				// The tag passed on is whatever updateCells last stored on the cell, or null
				// before the first updateCells.
				cell.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setSelectView(v);
						if (null != getOnCellItemClick()) {
							getOnCellItemClick().onCellClick(v,
									(CardGridItem) v.getTag());
						}
					}

				});
				cells.add(cell);
			}
		}

		addView(layout);

		// Default cell look: child 0 shows the day number and child 1 the weight, hidden when
		// there is no weight or it is 0 or less.
		mOnItemRenderDefault = new OnItemRender() {

			@Override
			public void onRender(LinearLayout v, CardGridItem item) {
				TextView labelView = (TextView) v.getChildAt(0);
				labelView.setText(item.getDayOfMonth().toString());
				TextView labelViewDesc = (TextView) v.getChildAt(1);
				if (null == item.getWeight()||(item.getWeight().getWeight()<=0)) {
					labelViewDesc.setVisibility(View.GONE);
				} else {
					labelViewDesc.setVisibility(View.VISIBLE);
					labelViewDesc.setText(item.getWeight().getWeight()+"");
				}				
				// Matches by day number among the cells of the shown month only (the other
				// months' cells are disabled). setSelectView keeps a single cell selected.
				if (v.isEnabled() && dateDisplay.get(Calendar.DATE) == item.getDayOfMonth()) {
					setSelectView(v);
				}
			}
		};
	}

	/**
	 * Keeps one cell selected: the new cell is marked and the previous one cleared, unless they
	 * are the same view.
	 */
	private void setSelectView(View v) {
		v.setSelected(true);
		if (null != mLastSelectCell && mLastSelectCell != v) {
			mLastSelectCell.setSelected(false);
		}
		mLastSelectCell = v;
	}

	/**
	 * Number of previous-month cells before day 1 in a Monday-first row: Monday (2) gives 0,
	 * Wednesday (4) gives 2, Sunday (1) gives 6.
	 */
	private int getDaySpacing(int dayOfWeek) {
		return Calendar.SUNDAY == dayOfWeek ? 6 : dayOfWeek - 2;
	}

	/**
	 * Number of next-month cells after the last day. Monday (2) gives 6, Saturday (7) gives 1,
	 * Sunday (1) gives 0 since it ends the row.
	 */
	private int getDaySpacingEnd(int dayOfWeek) {
		return Calendar.SUNDAY == dayOfWeek ? 0 : 8 - dayOfWeek;
	}

	private Weights mWeights;

	private void updateCells() {
		// Works on a clone so that dateDisplay itself is never moved; falls back to today when it
		// is null.
		Calendar cal = dateDisplay != null ? (Calendar) dateDisplay.clone() : Calendar
				.getInstance();
		cal.set(Calendar.DATE, 1);

		java.lang.Integer counter = 0;
		int daySpacing = getDaySpacing(cal.get(Calendar.DAY_OF_WEEK));

		// Leading days from the previous month
		if (daySpacing > 0) {
			Calendar prevMonth = (Calendar) cal.clone();
			prevMonth.add(Calendar.MONTH, -1);
			// Starts at the last daySpacing days of the previous month. E.g. a 31-day previous
			// month with 2 leading cells shows 30 and 31.
			prevMonth.set(Calendar.DATE, prevMonth
					.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)
					- daySpacing + 1);

			for (int i = 0; i < daySpacing; i++) {
				LinearLayout cell = cells.get(counter.intValue());
				cell.setTag(new CardGridItem(prevMonth.get(Calendar.DATE))
						.setEnabled(false));
				cell.setEnabled(false);

				OnItemRender itr = (mOnItemRender == null) ? mOnItemRenderDefault
						: mOnItemRender;
				itr.onRender(cell, (CardGridItem) cell.getTag());

				counter++;
				prevMonth.add(Calendar.DATE, 1);
			}
		}

		int firstDay = cal.get(Calendar.DATE);
		cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		int lastDay = cal.get(Calendar.DATE) + 1;

		for (int i = firstDay; i < lastDay; i++) {
			// Setting day i-1 and then adding one gives day i. For i = 1, day 0 rolls back to the
			// previous month's last day under the lenient Calendar, and the add brings it to day
			// 1.
			cal.set(Calendar.DATE, i - 1);
			Calendar date = (Calendar) cal.clone();
			date.add(Calendar.DATE, 1);

			LinearLayout cell = cells.get(counter.intValue());
			// An existing tag is reused, and the chained setters overwrite its day, enabled flag,
			// date and weight.
			CardGridItem tag = (CardGridItem) cell.getTag();
			if (tag == null) {
				tag = new CardGridItem(i);
				cell.setTag(tag);
			}

			tag.setDayOfMonth(i).setEnabled(true).setDate(date)
					.setWeight(getWeightByTime(date.getTimeInMillis()));
			// Enabled before rendering because the default renderer auto-selects only enabled
			// cells.
			cell.setEnabled(true);
			cell.setVisibility(View.VISIBLE);

			OnItemRender itr = (mOnItemRender == null) ? mOnItemRenderDefault
					: mOnItemRender;

			itr.onRender(cell, (CardGridItem) cell.getTag());
			counter++;
		}

		cal = dateDisplay != null ? (Calendar) dateDisplay.clone() : Calendar
				.getInstance();
		cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DAY_OF_MONTH));

		// Example: a 30-day month that starts on Monday ends on Tuesday (3). That gives 5
		// next-month cells, numbered 1 to 5, and 35 used cells in all.
		daySpacing = getDaySpacingEnd(cal.get(Calendar.DAY_OF_WEEK));

		// Trailing days from the next month
		if (daySpacing > 0) {
			for (int i = 0; i < daySpacing; i++) {
				LinearLayout cell = cells.get(counter.intValue());
				cell.setTag(new CardGridItem(i + 1).setEnabled(false));
				cell.setEnabled(false);
				cell.setVisibility(View.VISIBLE);

				OnItemRender itr = (mOnItemRender == null) ? mOnItemRenderDefault
						: mOnItemRender;
				itr.onRender(cell, (CardGridItem) cell.getTag());
				counter++;
			}
		}

		// Cells after the last used one are hidden so that no days from an earlier fill stay
		// visible.
		if (counter < cells.size()) {
			for (int i = counter; i < cells.size(); i++) {
				cells.get(i).setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public OnItemRender getOnItemRender() {
		return mOnItemRender;
	}

	public void setOnItemRender(OnItemRender mOnItemRender) {
		this.mOnItemRender = mOnItemRender;
	}

	public Calendar getDateDisplay() {
		return dateDisplay;
	}

	/**
	 * Stores the caller's Calendar itself and refreshes only the title. Its day of month is also
	 * the day the default renderer selects on the next notifyChanges.
	 */
	public void setDateDisplay(Calendar dateDisplay) {
		this.dateDisplay = dateDisplay;
		cardTitle.setText(new SimpleDateFormat("MMM yyyy", Locale.getDefault())
				.format(dateDisplay.getTime()));
	}

	public OnCellItemClick getOnCellItemClick() {
		return mOnCellItemClick;
	}

	public void setOnCellItemClick(OnCellItemClick mOnCellItemClick) {
		this.mOnCellItemClick = mOnCellItemClick;
	}

	public void notifyChanges() {
		updateCells();
	}

	/**
	 * Returns null when no Weights have been set.
	 */
	public Weight getWeightByTime(long date) {
		return mWeights == null ? null : mWeights.getWeightByTime(date);
	}

	public Weights getWeights() {
		return mWeights;
	}

	/**
	 * Takes effect only on the next notifyChanges.
	 */
	public void setWeights(Weights mWeights) {
		this.mWeights = mWeights;
	}

}
