/*
 * Callback for a tap on a calendar cell, receiving that cell's CardGridItem.
 */
package cn.weldatec.ui.widget.calendarcard;

import android.view.View;

public interface OnCellItemClick {
	public void onCellClick(View v, CardGridItem item);
}
