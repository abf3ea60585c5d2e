/*
 * A list of entries plus the type that selects a color group.
 */
package cn.weldatec.ui.widget.chart;

import java.util.ArrayList;

/**
 * 
 * @description 一组数据点；type 选择 ColorTemplate 中的第几组颜色
 * 
 */
public class DataSet {
	private ArrayList<Entry> mYVals;
	/**
	 * Used as the index into ColorTemplate.getDataSetColors; LineChart draws with the first color
	 * of that group.
	 */
	private int mType;

	public DataSet(ArrayList<Entry> yVals, int type) {
		mYVals = yVals;
		mType = type;
	}

	public ArrayList<Entry> getYVals() {
		return mYVals;
	}

	public int getType() {
		return mType;
	}
}
