/*
 * Draws the user's weight records as a line across consecutive days, adding filler days between
 * records so the x axis has one label per day. onCreate reads the records that another screen
 * handed over through the application object, sets up the chart and its marker, then calls
 * initData to build the labels and points. Tapping a point calls onValuesSelected, which writes
 * that record's date and weight into the marker's text view. The shared records are released in
 * onDestroy when the activity is finishing.
 */
package cn.weldatec.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.weldatec.JFBApplication;
import cn.weldatec.R;
import cn.weldatec.network.entity.Weight;
import cn.weldatec.network.entity.dto.Weights;
import cn.weldatec.ui.widget.chart.ChartData;
import cn.weldatec.ui.widget.chart.ColorTemplate;
import cn.weldatec.ui.widget.chart.DataSet;
import cn.weldatec.ui.widget.chart.Entry;
import cn.weldatec.ui.widget.chart.Highlight;
import cn.weldatec.ui.widget.chart.LineChart;
import cn.weldatec.ui.widget.chart.OnChartValueSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Activity-体重曲线图
 * 
 */
@SuppressLint("SimpleDateFormat")
public class WeightChartActivity extends Activity implements OnChartValueSelectedListener {

	/** mChart */
	private LineChart mChart;
	/** mChart's markView */
	private TextView mMarkView;
	/** chart data */
	private ChartData data;
	/** weights */
	private Weights weights;
	/** 填充空缺时间段体重的数组 */
	public ArrayList<Weight> mInteWeights;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_linechart);

		// The weights are handed over through the application object and cleared again in
		// onDestroy when the chart is closed.
		weights = JFBApplication.getInstance().getWeights();
		ColorTemplate ct = new ColorTemplate();
		ct.addDataSetColors(new int[] {R.color.colorful_1}, this);
		
		mChart = (LineChart) findViewById(R.id.chart1);
		mChart.setOnChartValueSelectedListener(this);
		mChart.setColorTemplate(ct);
		mChart.setDrawYValues(false);
		mChart.setLineWidth(5f);
		mChart.setCircleSize(5f);
		mChart.setYLegendCount(6);
		mChart.setTouchEnabled(true);
		//开启点击线上的数据点时,mark会显示对应数据点的标记
		mChart.setHighlightEnabled(true);
		//设置是否绘制圆圈,开启的话,数据点上会绘制颜色
		mChart.setDrawCircles(true);
		//开启chart的拖动模式,拖动chart时,能看到更多DataSet上的数据
		mChart.setDragEnabled(true);
		mChart.setTouchEnabled(true);
		setMarker();
		mChart.setDrawMarkerView(true);
		mChart.setStartAtZero(false);
		mChart.setRoundedYLegend(true);
		if (weights != null && weights.userCurrentWeight != null) {
			// The description shows the current and target weights, each divided by 1000, and is
			// skipped when the handed-over data has no current-weight entry.
			mChart.setDescription(getString(R.string.chart_descript, weights.userCurrentWeight.currentWeight / 1000, weights.userCurrentWeight.targetWeight / 1000));
		}
		
		initData();
	}

	/**
	 * 设置Chart的Mark
	 */
	private void setMarker() {
		mMarkView = new TextView(this);
		mMarkView.setVisibility(View.VISIBLE);
		mMarkView.setBackgroundColor(Color.WHITE);
		mMarkView.setPadding(15, 15, 15, 15);
		mMarkView.setText(R.string.chart_mark_text);
		mMarkView.setMaxLines(2);
		mMarkView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		mChart.setMarkerView(mMarkView);
	}

	/**
	 * 计算出还差多少个点,添加到mInteWeights数组中
	 * 
	 * @param preWeight
	 * @param weight
	 * @param mInteWs
	 */
	private void insertBlankWeights(Weight preWeight, Weight weight, ArrayList<Weight> mInteWs) {
		// recordTime is in seconds (it is multiplied by 1000 for Calendar), so intervals counts
		// the whole days between the two records, rounded down.
		int intervals = (int) ((weight.recordTime - preWeight.recordTime) / 86400);
		Calendar calendar = Calendar.getInstance();
		// Example: a record on 3/30 followed by one on 4/2 at the same hour gives intervals 3.
		// Passes 1 and 2 add 3/31 and 4/1, and pass 3 lands on 4/2 and breaks. From 3/30 20:00 to
		// 4/2 08:00, intervals is 2, and the loop ends after adding 4/1.
		for (int i = 1; i < intervals + 1; i ++) {
			Weight temp = preWeight.clone();
			// A filler copies the previous record with its date moved forward, into the next month
			// where it runs past the end of one, and filling stops once it reaches the next
			// record's day.
			calendar.setTimeInMillis(preWeight.recordTime * 1000);
			calendar.add(Calendar.DAY_OF_MONTH, i);
			temp.day = calendar.get(Calendar.DAY_OF_MONTH);
			temp.month = calendar.get(Calendar.MONTH) + 1;
			if (temp.month == weight.month && temp.day >= weight.day) {
				break;
			}
			mInteWs.add(temp);
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public void initData() { 
		// Nothing is drawn when there are no records, and the code below relies on the list not
		// being empty when it calls get(0).
		if (weights != null && weights.weights != null && weights.weights.size() != 0) {
			ArrayList<String> xVals = new ArrayList<String>();
			ArrayList<Entry> yVals = new ArrayList<Entry>();
			mInteWeights = new ArrayList<Weight>();

			Weight weight;
			Weight preWeight = null;
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
			for (int i = 0; i < weights.weights.size(); i ++) {
				weight = weights.weights.get(i);
				calendar.setTimeInMillis(weight.recordTime * 1000);
				// Each record gets its MM/dd label, day and month from its own timestamp; the gap
				// test and insertBlankWeights compare these values.
				weight.monthDayStr = sdf.format(new Date(calendar.getTimeInMillis()));
				weight.day = calendar.get(Calendar.DAY_OF_MONTH);
				weight.month = calendar.get(Calendar.MONTH) + 1;
				// Gaps are filled only when the new record falls on another month (December to
				// January too) or a later day than the previous one.
				if (preWeight != null && (weight.month != preWeight.month || weight.day > preWeight.day)) {
					insertBlankWeights(preWeight, weight, mInteWeights);
				}

				mInteWeights.add(weight);
				preWeight = weight;
			}
			
			// Rows with no monthDayStr get only an x label built as month/day. Every other row
			// also gets an Entry whose third argument counts the entries made so far, and
			// onValuesSelected uses getYIndex as an index into weights.weights.
			for (int i = 0; i < mInteWeights.size(); i ++) {
				weight = mInteWeights.get(i);
				if (weight.monthDayStr == null) {
					xVals.add(weight.month + "/" + weight.day);
				} else {
					Entry val = new Entry(weight.getWeight(), i + 1, yVals.size());
					xVals.add(weight.monthDayStr);
					yVals.add(val);
				}
			}
			
			// 前后都添加一个空数据,使线不至于画到头,删掉会使连着的两个点都在Y轴上
			Weight firstWeight = mInteWeights.get(0);
			if (firstWeight != null) {
				// The extra labels are the day before the first row and the day after the last, in
				// MM/dd. Both rows are real records, since fillers are added only before a record.
				// For example, records from 03/05 to 03/09 get 03/04 in front and 03/10 at the
				// end.
				calendar.setTimeInMillis(firstWeight.recordTime * 1000);
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				String timeStr = sdf.format(new Date(calendar.getTimeInMillis()));
				xVals.add(0, timeStr);
			}

			Weight lastWeight = mInteWeights.get(mInteWeights.size() - 1);
			if (lastWeight != null) {
				calendar.setTimeInMillis(lastWeight.recordTime * 1000);
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				String timeStr = sdf.format(new Date(calendar.getTimeInMillis()));
				xVals.add(timeStr);
			}
			
			// All the points form one data set, index 0, coloured by the template set in onCreate.
			DataSet dataSet = new DataSet(yVals, 0);
			ArrayList<DataSet> dataSets = new ArrayList<DataSet>();
			dataSets.add(dataSet);
			data = new ChartData(xVals, dataSets);
			mChart.setData(data);
			mChart.invalidate();
		}
	}

	@Override
	public void onValuesSelected(Entry[] values, Highlight[] highlight) {
		Log.i("VALS SELECTED",
				"Value: " + values[0].getVal() + ", xIndex: " + highlight[0].getXIndex() + ", DataSet index: " + highlight[0].getDataSetIndex());

		if (values != null && values.length > 0) {
			// The marker shows the full yyyy/MM/dd date and the weight of the record at that
			// index, formatted through the chart_mark_text string.
			int index = values[0].getYIndex();
			Weight weight = weights.weights.get(index);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			String string = this.getString(R.string.chart_mark_text, sdf.format(new Date(weight.recordTime * 1000)), weight.getWeight());
			Log.i("VALS SELECTED", string);
			mMarkView.setText(string);
			mMarkView.invalidate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume(); 
	}

	@Override
	public void onNothingSelected() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the shared weights so a later chart does not show stale data. A rotation keeps
		// them for the new instance.
		if (isFinishing()) {
			JFBApplication.getInstance().setWeights(null);
		}
	}
}
