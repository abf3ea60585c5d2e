/*
 * Data for one calendar cell. Its setters return this so calls can be chained.
 */
package cn.weldatec.ui.widget.calendarcard;

import cn.weldatec.network.entity.Weight;

import java.util.Calendar;

/**
 * 日历中一个日期格子的数据（作为格子的 tag）。
 */
public class CardGridItem {

	/**
	 * Boxed Integer, so it can be null.
	 */
	private Integer dayOfMonth;
	private boolean enabled;
	private Calendar date;
	private Weight weight;

	/**
	 * Only the day is set here; enabled defaults to false and date and weight default to null
	 * until the chained setters run.
	 */
	public CardGridItem(Integer dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public CardGridItem setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public CardGridItem setDayOfMonth(Integer dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
		return this;
	}

	public CardGridItem setDate(Calendar date) {
		this.date = date;
		return this;
	}

	public CardGridItem setWeight(Weight weight) {
		this.weight = weight;
		return this;
	}

	public Integer getDayOfMonth() {
		return dayOfMonth;
	}

	public Weight getWeight() {
		return weight;
	}
}
