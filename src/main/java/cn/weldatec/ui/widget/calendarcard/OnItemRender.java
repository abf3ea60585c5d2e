/*
 * Hook that draws one calendar cell from its CardGridItem.
 */
package cn.weldatec.ui.widget.calendarcard;

import android.widget.LinearLayout;

public interface OnItemRender {
	public void onRender(LinearLayout v, CardGridItem item);
}
