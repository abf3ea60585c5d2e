/*
 * Sends the user's alarms as one JSON value under setAlarms and parses the reply as User. A null
 * param, or a null or empty alarm list, sends nothing. The decorator forwards completion to the
 * caller's callback.
 */
package cn.weldatec.models.api;

import cn.weldatec.models.JFBAlarm;
import cn.weldatec.network.RequestParams;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.User;

import java.util.ArrayList;

public class SetAlarmApis extends HttpApiBase {
    private SetAlarmApis() {

    }

    static public void setAlarm(final AlarmParam param, RequestCallback callback) {

        // At least one alarm is required; for example, an empty list goes to the assert branch and
        // no request is made.
        if (null != param && null != param.getAlarms() && param.getAlarms().size() > 0) {
            ApiParamBuilder paramBuilder = new ApiParamBuilder() {
                @Override
                public void addParams(RequestParams params) {
                    // super.addParams is not called, so alarms is the only key this builder puts;
                    // toAlarmJson decides its text.
                    params.put("alarms", param.toAlarmJson());

                }

                @Override
                public Class<?> getParseClazz() {
                    return User.class;
                }
            };

            ApiCallbackDecorator callbackDecorator = new ApiCallbackDecorator(callback) {
                @Override
                public void onRequestComplete(BaseDTO respObject) {
                    if (respObject.isSucceeded()) {
                    }
                    super.onRequestComplete(respObject);
                }
            };

            sendRequest(SET_ALARM, paramBuilder, callbackDecorator);
        } else {
            assert false;
        }
    }

    /**
     * A compile-time constant, so declaring it after setAlarm does not affect its value there.
     */
    public final static String SET_ALARM = "setAlarms";

    /**
     * Lets callers give both the alarm list, which is checked before sending, and its JSON text,
     * which is what is actually sent.
     */
    public interface AlarmParam {
        ArrayList<JFBAlarm> getAlarms();

        String toAlarmJson();
    }
}
