/*
 * Holds the chart input. Each Entry's x index in a DataSet refers to a position in xVals.
 */
package cn.weldatec.ui.widget.chart;

import java.util.ArrayList;

/**
 * 
 * @description 图表数据：x 轴标签和若干数据集
 * 
 */
public class ChartData {
	/**
	 * The x-axis labels; LineChart places label i at the same x as entries with index i.
	 */
	private ArrayList<String> mXVals;
	private ArrayList<DataSet> mDataSets;

	public ChartData(ArrayList<String> xVals, ArrayList<DataSet> dataSets) {
		mXVals = xVals;
		mDataSets = dataSets;
	}

	public ArrayList<String> getXVals() {
		return mXVals;
	}

	public ArrayList<DataSet> getDataSets() {
		return mDataSets;
	}
}
