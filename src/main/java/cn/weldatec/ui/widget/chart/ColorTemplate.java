/*
 * Stores groups of resolved color ints. Data sets pick a group by their type, and the index wraps
 * around.
 */
package cn.weldatec.ui.widget.chart;

import android.content.Context;

import java.util.ArrayList;

/**
 * 
 * @description 各数据集使用的颜色
 * 
 */
public class ColorTemplate {
	private ArrayList<int[]> mDataSetColors = new ArrayList<int[]>();

	/**
	 * 添加一组颜色，colorResIds 是颜色资源 id。
	 */
	public void addDataSetColors(int[] colorResIds, Context context) {
		int[] colors = new int[colorResIds.length];
		for (int i = 0; i < colorResIds.length; i++) {
			// Resource ids are resolved once, when the group is added, so lookups need no Context.
			colors[i] = context.getResources().getColor(colorResIds[i]);
		}
		mDataSetColors.add(colors);
	}

	/**
	 * 第 index 组颜色（超出时循环使用），没有添加过颜色时返回 null。
	 */
	public int[] getDataSetColors(int index) {
		if (mDataSetColors.isEmpty()) {
			return null;
		}
		// The index wraps: with 3 groups, index 4 returns group 1.
		return mDataSetColors.get(index % mDataSetColors.size());
	}
}
