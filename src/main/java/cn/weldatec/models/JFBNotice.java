/*
 * System notice model with a title, type id, read flag, content, creation time, sender user and
 * extra parameters in the nested Parms class. Gson maps typeid and the other annotated JSON keys
 * onto these fields.
 */
package cn.weldatec.models;

import com.google.gson.annotations.SerializedName;

/**
 * 系统消息
 */
public class JFBNotice extends JFBData {

	private static final long serialVersionUID = -428529877230357357L;
		
		
		public class Parms{
			
			public String  tome;
			public String thread_id; // 帖子ID
			public String quote_content; 
			public String ignore; 
		}
	public String title;
	
	@SerializedName("typeid")
	public String typeId;
	
	public int is_read;
	
	
	@SerializedName("content")
	public String content;
	
	@SerializedName("created_time")
	public long created_time;
	
	public Parms extend_params;
	
	public JFBUser user;
	
	
	
}
