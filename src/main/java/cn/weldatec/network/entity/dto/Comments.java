/*
 * Wraps a comment list read from the JSON feeds key; updateData calls each comment's own
 * updateData and does nothing when the list is absent.
 */
package cn.weldatec.network.entity.dto;

import cn.weldatec.models.JFBComment;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 评论列表数据
 * <p/>
 */
public class Comments extends BaseDTO {
    private static final long serialVersionUID = -7227560595139527587L;
    @SerializedName("feeds")
    public List<JFBComment> comments;

    @Override
    public void updateData() {
        if (comments != null) {
            for (JFBComment comment : comments) {
                comment.updateData();
            }
        }

    }
}
