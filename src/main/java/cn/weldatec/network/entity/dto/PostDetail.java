/*
 * Single post read from the JSON thread key; updateData replaces it with the pooled instance for
 * its id after merging in the new fields.
 */
package cn.weldatec.network.entity.dto;

import cn.weldatec.models.JFBPost;
import cn.weldatec.pool.ObjectPool;

import com.google.gson.annotations.SerializedName;

/**
 * 帖子详情列表数据
 * FileName: PostDetail.java 
 */
public class PostDetail extends BaseDTO {

	private static final long serialVersionUID = 1829101688549948896L;

	@SerializedName("thread")
	public JFBPost post;
	
	@Override
	public void updateData() {
		post = ObjectPool.updatePost(post);
	}
}
