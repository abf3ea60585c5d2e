/*
 * Reports a thread under doReport with type "thread" and type_id set to its tid; an empty tid
 * sends nothing. The reply class is PostDetail. The decorator only forwards completion to the
 * caller's callback.
 */
package cn.weldatec.models.api;

import android.text.TextUtils;

import cn.weldatec.network.RequestParams;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.PostDetail;

public class ReportApis {
    public final static String REPORT = "doReport";

    static public void reportPost(final String tid, HttpApiBase.RequestCallback callback) {

        // With assertions off this branch is empty; in either case no request is built for a null
        // or empty tid.
        if (TextUtils.isEmpty(tid)) {
            assert false;
        } else {
            HttpApiBase.ApiParamBuilder paramBuilder = new HttpApiBase.ApiParamBuilder() {
                @Override
                public void addParams(RequestParams params) {
                    // Superclass parameters come first, then the two report keys.
                    super.addParams(params);
                    params.put("type", "thread");
                    params.put("type_id", tid);
                }

                @Override
                public Object getExtra() {
                    return null;
                }

                @Override
                public Class<?> getParseClazz() {
                    return PostDetail.class;
                }
            };

            HttpApiBase.ApiCallbackDecorator callbackDecorator = new HttpApiBase.ApiCallbackDecorator(callback) {
                @Override
                public void onRequestComplete(BaseDTO result) {
                    // Adds nothing before forwarding, so the caller's callback sees the result
                    // unchanged.
                    super.onRequestComplete(result);
                }
            };

            // Sent at once under doReport: sendToQueue queues only a failed doThread.
            HttpApiBase.sendToQueue(REPORT, paramBuilder, callbackDecorator);
        }

    }
}
