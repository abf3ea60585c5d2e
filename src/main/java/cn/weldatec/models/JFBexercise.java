/*
 * Exercise diary entry with the same fields as JFBDiary_exercise but without a getLatest helper
 * for choosing between copies.
 */
package cn.weldatec.models;

import java.util.ArrayList;

/**
 * 减肥日志(运动)
 * 
 * ios_images 是ios 提交图片生成后台可读图片的id
 * android_images 是android 提交图片生成后台可读图id 的集合
 */
public class JFBexercise extends JFBData
{

	private static final long serialVersionUID = -8226466955912176572L;
	public String recorded_date;
	public long recorded_time;
	public int created_userid;
	public String type;
	public String content;
	public String ios_images;
	/**
	 * Starts empty, not null.
	 */
	public ArrayList<String> android_images = new ArrayList<String>();
}
