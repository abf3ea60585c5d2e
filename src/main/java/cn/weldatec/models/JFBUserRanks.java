/*
 * Response model holding the current user's rank record: level, timestamps, and total, month and
 * week ranking fields, all kept as strings.
 */
package cn.weldatec.models;

import cn.weldatec.network.entity.dto.BaseDTO;

/**
 * my ranks
 */ 
public class JFBUserRanks extends BaseDTO
{
	private static final long serialVersionUID = -8773501373731162949L;

	
	/**
	 * Created eagerly, so user is non-null before any data arrives. User is an inner class, so
	 * each instance is tied to its enclosing JFBUserRanks.
	 */
	public User user = new User();
	
public class  User
{
	public String uid;
	public String level;
	public String created_time;
	public String modified_time;
	
	public String total_rank_level;  // 总排行
	public String total_rank_all;  // 总排行
	public String total_weight;  // 总排行体重
	
	public String month_rank_level;  // 月排行
	public String month_rank_all;  // 月排行
	public String month_weight;  // 月排行体重
	
	
	public String week_rank_level; // 周排行
	public String week_rank_all; // 周排行  
	public String week_weight;  // 周排行体重
	
}



}
