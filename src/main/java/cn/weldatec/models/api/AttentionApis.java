/*
 * Sends follow and unfollow requests for a target user id. Each method builds a parameter builder
 * that adds the id as "touid" and parses the reply as BaseDTO. It wraps the caller's callback in a
 * decorator that stores nothing locally, then queues the request under the endpoint name through
 * sendToQueueByImage. A null or empty id sends nothing.
 */
package cn.weldatec.models.api;

import android.text.TextUtils;

import cn.weldatec.network.RequestParams;
import cn.weldatec.network.entity.dto.BaseDTO;

public class AttentionApis {
    /**
     * Endpoint names, passed as the first argument to sendToQueueByImage.
     */
    private final static String Attention = "followUser";

    private final static String DelAttention = "deleteFollow";

    //关注用户
    public static void requestAttention(final String uid, HttpApiBase.ApiBaseCallback callback) {
        // With a null or empty uid the method returns at once and the callback is never called, so
        // a caller that waits on it gets no answer.
        if (!TextUtils.isEmpty(uid)) {
            HttpApiBase.ApiParamBuilder builder = new HttpApiBase.ApiParamBuilder() {
                @Override
                public void addParams(RequestParams params) {
                    super.addParams(params);
                    // The parameters from the base builder are added first, then the target id.
                    params.put("touid", uid);
                }

                @Override
                public Class<?> getParseClazz() {
                    return BaseDTO.class;
                }
            };
            HttpApiBase.ApiCallbackDecorator cb = new HttpApiBase.ApiCallbackDecorator(callback) {
                @Override
                public void handleLocalCache(BaseDTO feeds) {

                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onCacheLoaded(BaseDTO base) {
                    super.onCacheLoaded(base);

                }
            };
            HttpApiBase.sendToQueueByImage(Attention, builder, cb);
        }
    }

    //取消关注用户
    public static void deleteAttention(final String uid, HttpApiBase.ApiBaseCallback callback) {
        // Same guard as requestAttention: an empty uid sends no request and calls no callback.
        if (!TextUtils.isEmpty(uid)) {
            HttpApiBase.ApiParamBuilder builder = new HttpApiBase.ApiParamBuilder() {
                @Override
                public void addParams(RequestParams params) {
                    super.addParams(params);
                    params.put("touid", uid);
                }

                @Override
                public Class<?> getParseClazz() {
                    return BaseDTO.class;
                }
            };
            HttpApiBase.ApiCallbackDecorator cb = new HttpApiBase.ApiCallbackDecorator(callback) {
                @Override
                public void handleLocalCache(BaseDTO feeds) {

                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onCacheLoaded(BaseDTO base) {
                    super.onCacheLoaded(base);

                }
            };
            // Uses the same builder and callback shape as the follow request; only the endpoint
            // differs.
            HttpApiBase.sendToQueueByImage(DelAttention, builder, cb);
        }
    }
}
