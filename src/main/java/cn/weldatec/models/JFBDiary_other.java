/*
 * Miscellaneous section of a diary record, where getLatest picks between a local and a network
 * copy by recorded_time.
 */
package cn.weldatec.models;

import java.util.ArrayList;

/**
 * 减肥日志(其他)
 * 
 * ios_images 是ios 提交图片生成后台可读图片的id
 * android_images 是android 提交图片生成后台可读图id 的集合
 */
public class JFBDiary_other extends JFBData
{

	private static final long serialVersionUID = 6513213908172808178L;
	public String recorded_date;
	public long recorded_time;
	public int created_userid;
	public String type;
	public String content;
	public String ios_images;
	public ArrayList<String> android_images = new ArrayList<String>();

	
	/**
	 * 取最新时间的数据对象
	 */
	public static JFBDiary_other getLatest(JFBDiary_other local, JFBDiary_other net)
	{
		// Local wins only when it exists and either net is null or local's time is strictly
		// greater. A tie such as 100 against 100 returns net, and two nulls return null.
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
