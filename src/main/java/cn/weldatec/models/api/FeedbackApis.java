/*
 * Requests the current user's feedback threads page by page: the same thread-list action as the
 * feed, limited to the user-feedback forum and the current user id, parsed as Feedbacks and sent
 * through sendSecureRequest.
 */
package cn.weldatec.models.api;

import cn.weldatec.models.JFBPost;
import cn.weldatec.network.RequestParams;
import cn.weldatec.network.entity.dto.Feedbacks;

/**
 * user feedback APIs
 */
public class FeedbackApis extends HttpApiBase {
    private FeedbackApis() {
    }

    /**
     * request user feedback
     */
    public static void requestFeedbackList(final ApiCountParam params,
            RequestCallback callback) {
        assert params != null;

        ApiCountListRequestBuilder builder = new ApiCountListRequestBuilder() {
            @Override
            public void addParams(RequestParams params) {
                // This parameter hides the outer params; the paging values come from the outer
                // params through getCountParams.
                super.addParams(params);
                
                params.put("forum_type", JFBPost.ForumType.USER_FEEDBACK.toString());
                // Null when no user is logged in.
                params.put("uid", CurrentUserApis.getCurrentUserId());
            }

            @Override
            public Class<?> getParseClazz() {
                return Feedbacks.class;
            }

            @Override
            public ApiCountParam getCountParams() {
                return params;
            }
        };

        sendSecureRequest("getThreadList", builder, callback);
    }
}
