/*
 * Draws a line chart on a View from ChartData. setData stores the data and schedules a redraw.
 * Every onDraw and every tap calls prepare, which works out the y range, plot bounds, x spacing
 * and clamped scroll offset from the current size and data. onDraw then draws the y grid, then the
 * x labels, highlight line, lines, dots and values inside a clip, and finally the marker outside
 * the clip. Touch handling either drags by changing mOffsetX, which prepare clamps, or selects the
 * nearest point on a tap. Most setters do not invalidate, so they take effect on the next draw.
 */
package cn.weldatec.ui.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;

/**
 * 
 * @description 折线图：每个数据集画成一条折线（可带圆点），下方是 x 轴标签，左侧是 y 轴刻度。
 *              点太密时（开启拖动）按最小间距排列，可左右拖动，初始显示最右端。
 *              点击时选中 x 方向最近的点并通知监听器，再点同一点取消选中。
 * 
 */
public class LineChart extends View {

	/**
	 * DEFAULT_COLOR is used when the ColorTemplate gives no color for a data set.
	 */
	private static final int DEFAULT_COLOR = 0xff00aeee;
	private static final int GRID_COLOR = 0xffdddddd;
	private static final int TEXT_COLOR = 0xff5c5c5c;

	private ChartData mData;
	private ColorTemplate mColorTemplate;
	private OnChartValueSelectedListener mListener;
	private View mMarkerView;
	private String mDescription;

	private boolean mDrawYValues = true;
	private boolean mTouchEnabled = true;
	private boolean mHighlightEnabled = true;
	private boolean mDrawCircles = true;
	private boolean mDragEnabled = true;
	private boolean mDrawMarkerView = true;
	private boolean mStartAtZero = true;
	private boolean mRoundedYLegend;
	private float mLineWidth = 1f;
	private float mCircleSize = 4f;
	private int mYLegendCount = 6;

	/** 选中的点，没有选中时为 null */
	private Entry mHighlight;

	/** 拖动时内容向左移动的距离 */
	private float mOffsetX;
	/**
	 * mDownX is where the gesture started, used for the touch-slop test. mLastX is the previous
	 * event's x, used to get the distance moved by each step.
	 */
	private float mDownX;
	private float mLastX;
	/**
	 * Set once a move passes the touch slop; a drag then never ends in a selection on ACTION_UP.
	 */
	private boolean mDragging;
	private final int mTouchSlop;
	private final float mDensity;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();

	/** prepare() 算出的绘图区域、坐标换算和 y 轴刻度数 */
	private float mMaxXLabelWidth, mClipLeft, mLeft, mTop, mRight, mBottom, mXSpacing, mYMin, mYMax;
	/**
	 * Number of y labels actually drawn. It is at least 2, so onDraw's division by count - 1 is
	 * never a division by zero.
	 */
	private int mLegendCount;

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPaint.setTextSize(12 * mDensity);
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
		mListener = listener;
	}

	public void setColorTemplate(ColorTemplate colorTemplate) {
		mColorTemplate = colorTemplate;
	}

	public void setDrawYValues(boolean enabled) {
		mDrawYValues = enabled;
	}

	/** 线宽，单位 dp */
	public void setLineWidth(float width) {
		mLineWidth = width;
	}

	/** 圆点半径，单位 dp */
	public void setCircleSize(float size) {
		mCircleSize = size;
	}

	public void setYLegendCount(int count) {
		mYLegendCount = count;
	}

	public void setTouchEnabled(boolean enabled) {
		mTouchEnabled = enabled;
	}

	public void setHighlightEnabled(boolean enabled) {
		mHighlightEnabled = enabled;
	}

	public void setDrawCircles(boolean enabled) {
		mDrawCircles = enabled;
	}

	public void setDragEnabled(boolean enabled) {
		mDragEnabled = enabled;
	}

	public void setDrawMarkerView(boolean enabled) {
		mDrawMarkerView = enabled;
	}

	/** 选中点时画在点上方的 View（不需要加入布局） */
	public void setMarkerView(View view) {
		mMarkerView = view;
	}

	public void setStartAtZero(boolean enabled) {
		mStartAtZero = enabled;
	}

	public void setRoundedYLegend(boolean enabled) {
		mRoundedYLegend = enabled;
	}

	public void setDescription(String description) {
		mDescription = description;
		invalidate();
	}

	public void setData(ChartData data) {
		mData = data;
		mHighlight = null;
		// prepare() 会把它限制到最大值，即显示最右端（最新的数据）
		mOffsetX = Float.MAX_VALUE;
		invalidate();
	}

	private float xPos(int xIndex) {
		// Index spacing minus scroll. With mLeft 50, spacing 40 and offset 30, index 3 sits at 50
		// + 120 - 30 = 140.
		return mLeft + xIndex * mXSpacing - mOffsetX;
	}

	private float yPos(float val) {
		// Maps mYMin to mBottom and mYMax to mTop linearly. With range 0..100, top 20 and bottom
		// 220, a value of 25 maps to 220 - 0.25 * 200 = 170. prepare always leaves mYMax above
		// mYMin.
		return mBottom - (val - mYMin) / (mYMax - mYMin) * (mBottom - mTop);
	}

	private String yLabel(float val) {
		// String.format uses the default locale, so the decimal separator follows the device.
		return mRoundedYLegend ? String.valueOf(Math.round(val)) : String.format("%.1f", val);
	}

	/**
	 * 按当前大小和数据计算绘图区域、y 轴范围和 x 间距。
	 */
	private void prepare() {
		float textSize = mPaint.getTextSize();
		// Starts inverted so the first value replaces both bounds; if there are no entries they
		// stay inverted and the next check falls back to 0..1.
		mYMin = Float.MAX_VALUE;
		mYMax = -Float.MAX_VALUE;
		for (DataSet set : mData.getDataSets()) {
			for (Entry e : set.getYVals()) {
				mYMin = Math.min(mYMin, e.getVal());
				mYMax = Math.max(mYMax, e.getVal());
			}
		}
		if (mYMin > mYMax) {
			mYMin = 0;
			mYMax = 1;
		}
		if (mStartAtZero) {
			// Only pulls a positive minimum down to 0; negative data keeps its own minimum.
			mYMin = Math.min(0, mYMin);
		}
		float range = mYMax - mYMin;
		// Flat data would divide by zero in yPos. For example, all values 5 without start-at-zero
		// give range 2 and min 4, and after padding the axis runs from 3.8 to 6.2.
		if (range <= 0) {
			range = 2;
			mYMin -= 1;
		}
		// 上下各留 10%，使最高和最低的点不贴边
		mYMin -= range * 0.1f;
		mYMax = mYMin + range * 1.2f;
		mLegendCount = Math.max(2, mYLegendCount);
		if (mRoundedYLegend) {
			// 取整数范围，刻度间隔也取整数，刻度值不重复
			mYMin = (float) Math.floor(mYMin);
			mYMax = (float) Math.ceil(mYMax);
			// Caps the steps at the integer span so rounded labels never repeat. For example, 3..5
			// with 6 requested labels gives 2 steps and labels 3, 4, 5.
			int steps = Math.max(1, Math.min(mLegendCount - 1, (int) (mYMax - mYMin)));
			// Widens the top so every step is a whole number: -5..55 with 5 steps stays 55 with
			// steps of 12.
			mYMax = mYMin + (float) Math.ceil((mYMax - mYMin) / steps) * steps;
			mLegendCount = steps + 1;
		}

		mMaxXLabelWidth = 0;
		for (String label : mData.getXVals()) {
			mMaxXLabelWidth = Math.max(mMaxXLabelWidth, mPaint.measureText(label));
		}
		// 两端留出半个 x 标签或一个圆点的宽度
		float edge = Math.max(mMaxXLabelWidth / 2, mCircleSize * mDensity) + 2 * mDensity;
		// Only the min and max labels are measured, as the widest y labels are taken to be at the
		// ends.
		float labelWidth = Math.max(mPaint.measureText(yLabel(mYMin)), mPaint.measureText(yLabel(mYMax)));
		// mClipLeft is where the plot begins to the right of the y labels; mLeft is where index 0
		// is drawn.
		mClipLeft = getPaddingLeft() + labelWidth + 6 * mDensity;
		mLeft = mClipLeft + edge;
		mRight = getWidth() - getPaddingRight() - edge;
		// Two text heights above are kept for the description and value labels, and two below for
		// the x labels.
		mTop = getPaddingTop() + textSize * 2;
		mBottom = getHeight() - getPaddingBottom() - textSize * 2;

		int xCount = mData.getXVals().size();
		float width = Math.max(0, mRight - mLeft);
		// With one point the spacing is 0, so everything sits at mLeft and no scrolling is
		// possible.
		mXSpacing = xCount > 1 ? width / (xCount - 1) : 0;
		float minSpacing = 36 * mDensity;
		if (mDragEnabled && xCount > 1 && mXSpacing < minSpacing) {
			// Forcing the minimum spacing makes the content wider than the view. For example, 20
			// points in 300 px at density 2 get 72 px each, giving a maxOffset of 19 * 72 - 300 =
			// 1068.
			mXSpacing = minSpacing;
		}
		float maxOffset = Math.max(0, (xCount - 1) * mXSpacing - width);
		// Keeps scrolling within the content. The Float.MAX_VALUE set by setData becomes maxOffset
		// here, which shows the right end.
		mOffsetX = Math.max(0, Math.min(mOffsetX, maxOffset));
	}

	private int dataSetColor(DataSet set) {
		int[] colors = mColorTemplate == null ? null : mColorTemplate.getDataSetColors(set.getType());
		// A missing template, a missing group and an empty group all fall back to DEFAULT_COLOR.
		return colors == null || colors.length == 0 ? DEFAULT_COLOR : colors[0];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float textSize = mPaint.getTextSize();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(TEXT_COLOR);
		mPaint.setTextAlign(Paint.Align.LEFT);
		if (mDescription != null) {
			canvas.drawText(mDescription, getPaddingLeft() + 8 * mDensity, getPaddingTop() + textSize * 1.2f, mPaint);
		}
		// The description above is drawn even when there is nothing else to draw.
		if (mData == null || mData.getXVals() == null || mData.getDataSets() == null) {
			return;
		}
		prepare();

		// y 轴刻度和横向网格线
		int count = mLegendCount;
		mPaint.setTextAlign(Paint.Align.RIGHT);
		mPaint.setStrokeWidth(1);
		for (int i = 0; i < count; i++) {
			// The labels are evenly spaced: 6 labels over -5..55 give -5, 7, 19, 31, 43, 55.
			float val = mYMin + (mYMax - mYMin) * i / (count - 1);
			float y = yPos(val);
			mPaint.setColor(GRID_COLOR);
			canvas.drawLine(mClipLeft, y, getWidth() - getPaddingRight(), y, mPaint);
			mPaint.setColor(TEXT_COLOR);
			// Shifting by a third of the text size roughly centers the label's baseline on its
			// grid line.
			canvas.drawText(yLabel(val), mClipLeft - 4 * mDensity, y + textSize / 3, mPaint);
		}

		canvas.save();
		float circleRadius = mCircleSize * mDensity;
		// The clip stops scrolled lines and labels from drawing over the y-axis labels.
		canvas.clipRect(mClipLeft, 0, getWidth() - getPaddingRight(), getHeight());

		// x 轴标签，太密时隔几个画一个
		ArrayList<String> xVals = mData.getXVals();
		mPaint.setTextAlign(Paint.Align.CENTER);
		// Label stride: a 40 px label plus a 16 px gap over 30 px spacing gives ceil(56 / 30) = 2,
		// so every second label is drawn.
		int step = mXSpacing > 0 ? Math.max(1, (int) Math.ceil((mMaxXLabelWidth + 8 * mDensity) / mXSpacing)) : 1;
		for (int i = 0; i < xVals.size(); i += step) {
			canvas.drawText(xVals.get(i), xPos(i), mBottom + textSize * 1.5f, mPaint);
		}

		// 选中点的竖线
		if (mHighlightEnabled && mHighlight != null) {
			mPaint.setColor(GRID_COLOR);
			mPaint.setStrokeWidth(2 * mDensity);
			float x = xPos(mHighlight.getXIndex());
			canvas.drawLine(x, mTop, x, mBottom, mPaint);
		}

		// 折线、圆点和数值
		for (DataSet set : mData.getDataSets()) {
			ArrayList<Entry> entries = set.getYVals();
			int color = dataSetColor(set);
			mPath.reset();
			for (int i = 0; i < entries.size(); i++) {
				Entry e = entries.get(i);
				// Points are joined in list order, not sorted by x index.
				if (i == 0) {
					mPath.moveTo(xPos(e.getXIndex()), yPos(e.getVal()));
				} else {
					mPath.lineTo(xPos(e.getXIndex()), yPos(e.getVal()));
				}
			}
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(mLineWidth * mDensity);
			mPaint.setColor(color);
			canvas.drawPath(mPath, mPaint);
			mPaint.setStyle(Paint.Style.FILL);
			for (Entry e : entries) {
				float x = xPos(e.getXIndex());
				float y = yPos(e.getVal());
				if (mDrawCircles) {
					mPaint.setColor(color);
					canvas.drawCircle(x, y, circleRadius, mPaint);
					mPaint.setColor(Color.WHITE);
					// A white inner circle of half the radius makes each dot look like a ring.
					canvas.drawCircle(x, y, circleRadius / 2, mPaint);
				}
				if (mDrawYValues) {
					mPaint.setColor(TEXT_COLOR);
					canvas.drawText(String.valueOf(e.getVal()), x, y - circleRadius - 4 * mDensity, mPaint);
				}
			}
		}
		// Restored before the marker so the marker is not clipped to the plot area.
		canvas.restore();

		if (mDrawMarkerView && mMarkerView != null && mHighlight != null) {
			drawMarker(canvas, xPos(mHighlight.getXIndex()), yPos(mHighlight.getVal()));
		}
	}

	/**
	 * 把 MarkerView 画在选中点上方（上方放不下时画在下方），左右不超出图表。
	 */
	private void drawMarker(Canvas canvas, float x, float y) {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// The marker is not in the view hierarchy, so it is measured and laid out here on every
		// draw.
		mMarkerView.measure(unspecified, unspecified);
		int w = mMarkerView.getMeasuredWidth();
		int h = mMarkerView.getMeasuredHeight();
		mMarkerView.layout(0, 0, w, h);
		float gap = mCircleSize * mDensity + 4 * mDensity;
		// Clamps horizontally: a point at x 10 with a 100 px marker gives left max(0, -40) = 0.
		float left = Math.max(0, Math.min(x - w / 2f, getWidth() - w));
		float top = y - gap - h;
		if (top < 0) {
			top = y + gap;
		}
		canvas.save();
		canvas.translate(left, top);
		mMarkerView.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mTouchEnabled) {
			// With touch disabled, the event goes to default View handling and no drag or
			// selection happens.
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mLastX = mDownX;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDragEnabled && (mDragging || Math.abs(event.getX() - mDownX) > mTouchSlop)) {
				mDragging = true;
				// Moving the finger left increases the offset and shows later points. The value
				// can go past the ends until prepare clamps it on the next draw.
				mOffsetX += mLastX - event.getX();
				invalidate();
			}
			// Updated even before a drag starts, so the first drag step measures from the previous
			// event, not from the down point.
			mLastX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			if (!mDragging) {
				selectNearest(event.getX());
			}
			break;
		default:
			break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	/**
	 * 选中 x 方向离点击处最近的点；没有点、未开启高亮或点中已选中的点时取消选中。
	 */
	private void selectNearest(float touchX) {
		Entry nearest = null;
		int dataSetIndex = 0;
		if (mData != null && mData.getXVals() != null && mData.getDataSets() != null) {
			// Recomputes the layout so the distances use the same positions as the last drawing.
			prepare();
			float best = Float.MAX_VALUE;
			ArrayList<DataSet> sets = mData.getDataSets();
			for (int i = 0; i < sets.size(); i++) {
				for (Entry e : sets.get(i).getYVals()) {
					float d = Math.abs(xPos(e.getXIndex()) - touchX);
					// Strict comparison means ties keep the point found first, from the earlier
					// data set.
					if (d < best) {
						best = d;
						nearest = e;
						dataSetIndex = i;
					}
				}
			}
		}
		// Tapping the point that is already selected clears the selection, so taps toggle it.
		if (nearest == null || !mHighlightEnabled || nearest == mHighlight) {
			mHighlight = null;
			if (mListener != null) {
				mListener.onNothingSelected();
			}
		} else {
			mHighlight = nearest;
			if (mListener != null) {
				mListener.onValuesSelected(new Entry[] { nearest },
						new Highlight[] { new Highlight(nearest.getXIndex(), nearest.getYIndex(), dataSetIndex) });
			}
		}
		invalidate();
	}
}
