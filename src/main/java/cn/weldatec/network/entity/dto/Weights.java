/*
 * Weight history response together with the user's current and target weight. parseWeightToMap
 * indexes records by yy/MM/dd day and collects one Calendar per change of month; getWeightByTime
 * reads that index and returns null until parseWeightToMap has run on a non-null list.
 */
package cn.weldatec.network.entity.dto;

import android.annotation.SuppressLint;

import cn.weldatec.network.entity.Weight;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 体重记录和目标设置<br>
 * FileName: Weights.java
 */

public class Weights extends BaseDTO {

    private static final long serialVersionUID = -1035132549950786807L;
    /**
     * Current and target weight sent under the user key, kept as raw ints with no unit conversion
     * here.
     */
    public static class UserCurrentWeight implements Serializable {
	private static final long serialVersionUID = 7062167577860036209L;
	public int id;
	@SerializedName("current_weight")
	public int currentWeight;// 当前用户体重
	@SerializedName("target_weight")
	public int targetWeight;// 目标体重
    }

    @SerializedName("weights")
    public ArrayList<Weight> weights;// 全部的体重记录

    public transient Map<String, Weight> weightMap;// 存储了用户的全部的体重变化历史，以 yy/MM/dd 格式的日期为键
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dayFormat = new SimpleDateFormat("yy/MM/dd");
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat monthFormat = new SimpleDateFormat("yy/MM");
    public transient ArrayList<Calendar> monthList;// 在parseWeightToMap中填充

    @SerializedName("user")
    public UserCurrentWeight userCurrentWeight;

    public void parseWeightToMap() {
	if (weights != null) {
	    weightMap = new HashMap<String, Weight>();
	    String month = null;
	    Calendar monthCalendar = Calendar.getInstance();
	    monthList = new ArrayList<Calendar>();
	    for (Weight w : weights) {
		String day = dayFormat.format(new Date(w.getRecordTime()));
		String recordMonth = monthFormat.format(new Date(w.getRecordTime()));// 按月进行处理
		// 月份变化时记录新的月份
		if (month == null || !month.equals(recordMonth)) {
		    month = recordMonth;
		    // Cloning gives each list entry its own Calendar; setting one shared instance would
		    // make every entry show the last month.
		    monthCalendar = (Calendar) monthCalendar.clone();
		    monthCalendar.setTimeInMillis(w.getRecordTime());
		    monthList.add(monthCalendar);
		}
		// Records on the same day share a key, so the last one in list order wins.
		weightMap.put(day, w);
	    }
	}
    }

    public Weight getWeightByTime(long time) {
	if (weightMap == null)
	    return null;// 说明数据都不可用
	// Uses the same day key, so any millisecond of a given day, from midnight to noon to late
	// evening, finds the same record.
	return weightMap.get(dayFormat.format(new Date(time)));// 使用日期作为key
    }
}
