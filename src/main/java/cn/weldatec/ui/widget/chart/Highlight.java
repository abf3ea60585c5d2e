package cn.weldatec.ui.widget.chart;

/**
 * 
 * @description 默认高亮数据集某个点的类
 * 
 */
public class Highlight {
	/** the index of the dataset in the chart data */
	private int mDataSetIndex;

	/** the index of the xIndex / x-value of the highlighted value */
	private int mXIndex;

	/**
	 * the index of the yIndex/y-value of the highlighted value for
	 * BarData/BarEntry
	 */
	private int mYIndex;

	/**
	 * The argument order is x, y, then the dataset index, which differs from the field order.
	 */
	public Highlight(int x, int y, int dataSetIndex) {
		this.mXIndex = x;
		this.mYIndex = y;
		this.mDataSetIndex = dataSetIndex;
	}

	public int getDataSetIndex() {
		return mDataSetIndex;
	}

	public int getXIndex() {
		return mXIndex;
	}

	/**
	 * used for BarEntry
	 */
	public int getYIndex() {
		return mYIndex;
	}

	/**
	 * @param mYIndex
	 *            the yIndex/y-value of the highlighted value for BarData/BarEntry
	 */
	public void setYIndex(int mYIndex) {
		this.mYIndex = mYIndex;
	}
}
