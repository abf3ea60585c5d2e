/*
 * List of likes plus the server's total from the count key; updateData forwards to each like's own
 * updateData and skips a missing list.
 */
package cn.weldatec.network.entity.dto;

import cn.weldatec.models.JFBLike;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 点赞数据的列表
 * FileName: Likes.java 
 */
public class Likes extends BaseDTO {

    private static final long serialVersionUID = -5081346846639149751L;

    @Override
    public void updateData() {
        if (likes != null) {
            for (JFBLike like : likes) {
                like.updateData();
            }
        }

    }

    @SerializedName("count")
    public int totalCountOnServer;
    public List<JFBLike> likes;

}
