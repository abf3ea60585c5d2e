/*
 * Registers the push channel ID and push user ID with the server under addPushId, with device_type
 * fixed at "3". Nothing is sent unless both IDs are non-empty.
 */
package cn.weldatec.models.api;

import android.text.TextUtils;

import cn.weldatec.network.RequestParams;
import cn.weldatec.utils.Utils;

public class PlatformApis extends HttpApiBase {
    private PlatformApis() {

    }

    static public void registerPushId(final String pushChannelId, final String pushUserId, RequestCallback callback) {
        if (!TextUtils.isEmpty(pushChannelId) && !TextUtils.isEmpty(pushUserId)) {
            Utils.showcurStrack();
            ApiParamBuilder paramBuilder = new ApiParamBuilder() {
                // Does not call super.addParams, so this builder puts only the three keys below.
                @Override
                public void addParams(RequestParams params) {
                    params.put("channel_id", pushChannelId);
                    params.put("user_id", pushUserId);
                    params.put("device_type", "3");
                }
            };
            sendRequest("addPushId", paramBuilder, callback);
        } else {
            assert false;
        }
    }
}
