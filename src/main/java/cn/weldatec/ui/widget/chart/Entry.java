package cn.weldatec.ui.widget.chart;

/**
 * 
 * @description 数据集的某个点
 * 
 */
public class Entry {
	/** the actual y value */
	private float mVal = 0f;

	/** the x index */
	private int mXIndex = 0;

	/** the y index */
	private int mYIndex = 0;

	/**
	 * val is the shown value; x and y are indexes, not screen coordinates.
	 */
	public Entry(float val, int x, int y) {
		mVal = val;
		mXIndex = x;
		mYIndex = y;
	}

	public int getXIndex() {
		return mXIndex;
	}

	public int getYIndex() {
		return mYIndex;
	}

	/**
	 * @return the value / y-value of the entry
	 */
	public float getVal() {
		return mVal;
	}
}
