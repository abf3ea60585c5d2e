/*
 * Weight section of a diary record holding start, current and target weights, where getLatest
 * picks between local and network copies by recorded_time.
 */
package cn.weldatec.models;

import java.util.ArrayList;

/**
 * 减肥日志(体重记录)
 * 
  * ios_images 是ios 提交图片生成后台可读图片的id
 * android_images 是android 提交图片生成后台可读图id 的集合
 */

public class JFBDiary_weight extends JFBData
{

	private static final long serialVersionUID = -7136693838367423362L;
	public String recorded_date;
	public long recorded_time;
	public int created_userid;
	public long start_weight;
	public long current_weight;
	public long target_weight;

	
	public String ios_images;
	public ArrayList<String> android_images = new ArrayList<String>();

	/**
	 * 取最新时间的数据对象
	 */
	public static JFBDiary_weight getLatest(JFBDiary_weight local, JFBDiary_weight net)
	{
		// Local wins only when it exists and either net is null or local's recorded_time is
		// strictly greater. Equal times such as 100 and 100 return net, and two nulls return null.
		if(local!=null)
		{
			if(net==null)
			{
				return local;
			}else
			{
				if(local.recorded_time>net.recorded_time)
				{
					return local;
				}
			}
		}
		
		return net;
		
	}
}
