/*
 * Holds one weight record read by Gson, with the weight stored in thousandths and the time in
 * seconds; the transient fields carry display data that serialization skips.
 */
package cn.weldatec.network.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 一个人某一天的体重信息
 * 
 */
public class Weight implements Serializable {
	private static final long serialVersionUID = 1L;
	@SerializedName("weight")
	private int weight;// 原始数据，以千分之一为单位
	public transient int day;
	@SerializedName("recorded_time")
	public long recordTime;// 这是一个秒为单位的数据

	public long getRecordTime() {
		// Seconds become milliseconds for Date, so 1500 becomes 1500000.
		return recordTime * 1000;
	}

	public transient int month;
	public transient String monthDayStr;

	@Override
	public Weight clone() {
		Weight w = new Weight();
		w.weight = weight;
		w.day = day;
		w.recordTime = recordTime;
		w.monthDayStr = null;
		w.month = month;
		return w;
	}
	public float getWeight(){
		
		// A raw 65300 gives 65.3.
		return weight/1000.0F;
	}

}
