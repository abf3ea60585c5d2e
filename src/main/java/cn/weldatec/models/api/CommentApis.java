/*
 * Sends the comment requests for a post: publishing a comment or reply, listing a post's comments
 * page by page, and deleting a comment. Each method first checks its input. If required data is
 * missing, it fails an assert and returns without sending anything. Otherwise it passes an
 * anonymous builder that fills the request parameters and names the DTO class for the response.
 * Publishing also wraps the caller's callback, so that on success the in-memory post is updated
 * before the caller is notified.
 */
package cn.weldatec.models.api;

import android.text.TextUtils;

import cn.weldatec.models.JFBComment;
import cn.weldatec.network.RequestParams;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.Comments;
import cn.weldatec.network.entity.dto.IdResult;
import cn.weldatec.pool.ObjectPool;
import cn.weldatec.ui.fragment.BaseAdapterFragment;
import cn.weldatec.utils.Utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * APIs used for comments
 */
public class CommentApis extends HttpApiBase {
    /**
     * Parameter key for the post id, used by both the publish request and the list request.
     */
    public static final String TID = "tid";

    private CommentApis() {
    }

    /**
     * Requires data, its post, the post id and the content to be non-null; the assert only fires
     * when assertions are enabled, and in either case nothing is sent.
     */
    public static void publishCommentForPost(final BaseAdapterFragment.PublishCommentData data,
            RequestCallback callback) {
        if (data == null || data.post == null || data.post.id == null
                || data.content == null) {
            assert (false);
            return;
        }
        ApiParamBuilder builder = new ApiParamBuilder() {
            @Override
            public void addParams(RequestParams params) {
                params.put(TID, data.post.id);
                params.put("content", data.content);

                // The reply target is sent only when both the replied comment and its id are
                // present; otherwise the comment is posted at top level.
                if (data.replyComment != null && data.replyComment.id != null) {
                    params.put("rpid", data.replyComment.id);
                }
            }

            @Override
            public Class<?> getParseClazz() {
                return IdResult.class;
            }
        };
        // On success this builds a local JFBComment from the submitted data and the id the server
        // returned, so the post shows the new comment without being fetched again.
        ApiCallbackDecorator addCallback = new ApiCallbackDecorator(callback) {
            @Override
            public void onRequestComplete(BaseDTO respObject) {
                if (respObject.isSucceeded()) {
                    IdResult result = (IdResult) respObject;
                    JFBComment comment = new JFBComment();
                    comment.post = data.post;
                    comment.user = CurrentUserApis.getCurrentUser();
                    comment.replyComment = data.replyComment;
                    comment.content = data.content;
                    comment.id = result.getId();
                    // The timestamp is in seconds, e.g. 1,700,000,000,123 ms becomes
                    // 1,700,000,000.
                    comment.createdAt = System.currentTimeMillis() / 1000;

                    if (data.post.comments == null) {
                        data.post.comments = new ArrayList<JFBComment>();
                    }
                    // Inserting at index 0 keeps the newest comment first; the list and the count
                    // are created beforehand when missing, so neither add nor ++ meets a null.
                    data.post.comments.add(0, comment);
                    if (data.post.numReply == null) {
                        data.post.numReply = 0;
                    }
                    data.post.numReply++;

                    // The updated post goes into ObjectPool before the caller's callback runs
                    // through super below.
                    ObjectPool.updatePost(data.post);
                }
                // Runs for failed responses too, so the caller is always notified.
                super.onRequestComplete(respObject);
            }
        };
        sendToQueueByImage("addPost", builder, addCallback);
    }

    /**
     * Requires a non-empty post id and non-null params; the paging values reach the request
     * through getCountParams, and the post id is added after the base parameters.
     */
    public static void requestCommentsInPost(final String postId,
            final ApiCountParam params, ApiBaseCallback callback) {
        if (TextUtils.isEmpty(postId) || params == null) {
            assert (false);
            return;
        }

        ApiCountListRequestBuilder builder = new ApiCountListRequestBuilder() {
            @Override
            public void addParams(RequestParams requestParams) {
                super.addParams(requestParams);
                requestParams.put(TID, postId);
            }

            @Override
            public Class<?> getParseClazz() {
                return Comments.class;
            }

            @Override
            public ApiCountParam getCountParams() {
                return params;
            }
        };

        sendRequest("getPostList", builder, callback);
    }

    public static void deleteComment(final String commentId,
            ApiBaseCallback callback) {
        if (TextUtils.isEmpty(commentId)) {
            assert (false);
            return;
        }

        ApiParamBuilder builder = new ApiParamBuilder() {
            @Override
            public void addParams(RequestParams requestParams) {
                super.addParams(requestParams);
                requestParams.put("pid", commentId);
            }

            @Override
            public Class<?> getParseClazz() {
                return BaseDTO.class;
            }
        };
        // Both methods of the strategy return false, so this Gson excludes no field or class; it
        // is handed to the sendRequest overload that takes a Gson.
        Gson gson = Utils.getGsonExcludeFields(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                return false;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        });
        sendRequest("delPost", builder, callback, gson);
    }
}
