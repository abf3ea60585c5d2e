/*
 * Wraps two notice calls. requestNoticeList pairs the caller's count parameters with Notices as
 * the parse class and sends getNoticeList through sendRequest. requestIgnoreNotice puts a
 * notice_id on top of the superclass parameters, names BaseDTO as the reply class and sends
 * ignoreAttentionNotice through sendToQueueByImage. It takes no callback, so its caller never
 * learns the result.
 */
package cn.weldatec.models.api;

import android.text.TextUtils;

import cn.weldatec.network.RequestParams;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.Notices;

public class NoticeApis extends HttpApiBase {
    private NoticeApis() {
    }

    public static void requestNoticeList(final ApiCountParam param, RequestCallback callback) {
        // A Java assert runs only when assertions are enabled; with them off, a null param passes
        // this line and is later handed back by getCountParams.
        assert null != param;

        ApiCountListRequestBuilderByid paramBuilder = new ApiCountListRequestBuilderByid() {

            @Override
            public Class<?> getParseClazz() {
                return Notices.class;
            }

            @Override
            public ApiCountParam getCountParams() {
                return param;
            }
        };
        sendRequest("getNoticeList", paramBuilder, callback);
    }

    /**
     * The noticeId argument is sent as notice_id. An empty or null value sends nothing.
     */
    public static void requestIgnoreNotice(final String noticeId) {
        if (!TextUtils.isEmpty(noticeId)) {
            ApiParamBuilder paramBuilder = new ApiParamBuilder() {

                @Override
                public Class<?> getParseClazz() {
                    return BaseDTO.class;
                }

                @Override
                public void addParams(RequestParams params) {
                    super.addParams(params);
                    params.put("notice_id", noticeId);
                }
            };
            // Built around a null callback with an empty handleLocalCache override; the reply is
            // not passed back to whoever called this method.
            ApiCallbackDecorator callbackDecorator = new ApiCallbackDecorator(null) {
                @Override
                public void handleLocalCache(BaseDTO result) {
                }
            };

            sendToQueueByImage("ignoreAttentionNotice", paramBuilder, callbackDecorator);
        }
    }
}
