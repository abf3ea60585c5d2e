/*
 * Callback a chart invokes with the selected entries and their highlights, or when nothing is
 * selected.
 */
package cn.weldatec.ui.widget.chart;

/**
 * 
 * @description 实现图表选择监听器，实现当顶点区域被点击时，处理结果显示
 * 
 */
public interface OnChartValueSelectedListener {

	public void onValuesSelected(Entry[] es, Highlight[] h);

	public void onNothingSelected();

}
