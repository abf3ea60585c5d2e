/*
 * Sends a profile update to the "modifyProfile" method, adding only the UserParam fields that are
 * set, and parses the reply as User. Whether a field is set is judged per field: empty strings, a
 * negative gender and numbers of zero or below are left out. When a JFBUser is given, getExtra
 * exposes it and the request goes through sendToQueue; otherwise it goes straight through
 * sendRequest.
 */
package cn.weldatec.models.api;

import android.text.TextUtils;

import cn.weldatec.models.JFBUser;
import cn.weldatec.network.RequestParams;
import cn.weldatec.network.entity.dto.User;

/**
 * 更新用户信息
 */
public class UpdateInfoApis extends HttpApiBase {
    public final static String MODIFY_PROFILE = "modifyProfile";

    private UpdateInfoApis() {
    }

    /**
     * 更新用户信息(头像， 昵称， 性别， 出生年月， 签名, 当前体重， 起始体重， 目标体重)
     *
     * @param user     传入user时请求放入队列发送并携带该user，否则传空直接发送
     * @param param    参数
     * @param callback 异步返回结果回调接口
     */
    public static void updateUserInfo(final JFBUser user, final UserParam param, RequestCallback callback) {
        // A null param sends nothing and never calls the callback; the assert only fires when
        // assertions are enabled.
        if (param == null) {
            assert false;
            return;
        }

        ApiParamBuilder builder = new ApiParamBuilder() {

            @Override
            public void addParams(RequestParams params) {
                if (!TextUtils.isEmpty(param.avatarUrl)) {
                    params.put("avatar_url", param.avatarUrl);
                }
                if (!TextUtils.isEmpty(param.nickname)) {
                    params.put("nickname", param.nickname);
                }
                // Gender uses -1 as its unset value, so 0 is a real value and is sent; for
                // example, gender 0 with byear 0 sends gender=0 and leaves out byear.
                if (param.gender >= 0) {
                    params.put("gender", param.gender + "");
                }
                if (param.byear > 0) {
                    params.put("byear", param.byear + "");
                }
                if (param.bmonth > 0) {
                    params.put("bmonth", param.bmonth + "");
                }
                if (param.bday > 0) {
                    params.put("bday", param.bday + "");
                }
                if (!TextUtils.isEmpty(param.bbsSign)) {
                    params.put("bbs_sign", param.bbsSign);
                }
                if (param.currentWeight > 0) {
                    params.put("current_weight", param.currentWeight + "");
                }
                if (param.startWeight > 0) {
                    params.put("start_weight", param.startWeight + "");
                }
                if (param.targetWeight > 0) {
                    params.put("target_weight", param.targetWeight + "");
                }

                // The base builder adds its own params after the profile fields.
                super.addParams(params);
            }

            @Override
            public Class<?> getParseClazz() {
                return User.class;
            }

            @Override
            public Object getExtra() {
                return user;
            }
        };

        // Both paths use the same builder; only whether a user was passed decides between the
        // queued send and the direct send.
        if (user == null) {
            sendRequest(MODIFY_PROFILE, builder, callback);
        } else {
            sendToQueue(MODIFY_PROFILE, builder, callback);
        }
    }

    public static void updateUserInfo(final UserParam param, RequestCallback callback) {
        updateUserInfo(null, param, callback);
    }

    public static class UserParam {
        public String avatarUrl;
        public String nickname;
        public int gender = -1; // 小于0时不提交
        /* base info */
        public int byear;
        public int bmonth;
        public int bday;
        public String bbsSign;
        /* weight infos */
        public int currentWeight;
        public int startWeight;
        public int targetWeight;
    }
}
