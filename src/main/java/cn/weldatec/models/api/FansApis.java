/*
 * Requests one page of a user's list whose kind is chosen by type. Nothing is sent unless uid is
 * non-empty. The request carries type, uid, the two paging keys and a fixed key value, and the
 * reply is parsed as JFBFans. The wrapped callback keeps no local cache and otherwise behaves like
 * the base callback.
 */
package cn.weldatec.models.api;

import android.text.TextUtils;

import cn.weldatec.models.JFBFans;
import cn.weldatec.network.RequestParams;
import cn.weldatec.network.entity.dto.BaseDTO;

/**
 * 我的关注与粉丝
 */
public class FansApis {

    /**
     * 获取关注或粉丝列表
     */
    public static void requestFansList(final String type, final String uid,
            final String before_key, final String after_key,
            HttpApiBase.ApiBaseCallback apiBaseCallback) {
        // An empty or null uid returns at once, without calling the callback.
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        HttpApiBase.ApiParamBuilder apiParamBuilder = new HttpApiBase.ApiParamBuilder() {

            @Override
            public void addParams(RequestParams params) {
                super.addParams(params);
                params.put("type", type);
                params.put("uid", uid);
                params.put("before_key", before_key);
                params.put("after_key", after_key);
                params.put("key", "created_time");
            }

            @Override
            public Class<?> getParseClazz() {
                return JFBFans.class;
            }
        };
        HttpApiBase.ApiCallbackDecorator callbackDecorator = new HttpApiBase.ApiCallbackDecorator(
                apiBaseCallback) {

            // Left empty, so responses are never written to a local cache.
            @Override
            public void handleLocalCache(BaseDTO result) {

            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onCacheLoaded(BaseDTO result) {
                super.onCacheLoaded(result);
            }

        };
        HttpApiBase.sendRequest("getUserList", apiParamBuilder, callbackDecorator);
    }
}
