/*
 * Requests the getRankList ranking from the server. An anonymous ApiParamBuilder adds six filter
 * and paging arguments on top of the superclass parameters and asks for the reply to be parsed as
 * JFBMaster. An ApiCallbackDecorator wraps the caller's callback with an empty handleLocalCache,
 * and sendRequest ties the two together under the method name.
 */
package cn.weldatec.models.api;

import cn.weldatec.models.JFBMaster;
import cn.weldatec.network.RequestParams;
import cn.weldatec.network.entity.dto.BaseDTO;

public class MasterApis {
    private final static String MasterList = "getRankList";

    public static void requestMasterList(final String level, final String type,
                                        final String before_uid, final String before_rank,
                                        final String after_uid, final String after_rank,
                                        HttpApiBase.ApiBaseCallback apiBaseCallback) {
        HttpApiBase.ApiParamBuilder paramBuilder = new HttpApiBase.ApiParamBuilder() {

            @Override
            public Class<?> getParseClazz() {
                return JFBMaster.class;
            }

            @Override
            public void addParams(RequestParams params) {
                // The superclass parameters go in first; the six keys below are then added
                // alongside them.
                super.addParams(params);

                // Each argument is put exactly as passed; none is checked here for null or empty.
                params.put("level", level);
                params.put("type", type);
                params.put("before_uid", before_uid);
                params.put("before_rank", before_rank);
                params.put("after_uid", after_uid);
                params.put("after_rank", after_rank);
            }
        };

        HttpApiBase.ApiCallbackDecorator callbackDecorator = new HttpApiBase.ApiCallbackDecorator(apiBaseCallback) {
            @Override
            public void handleLocalCache(BaseDTO result) {
            }
        };

        HttpApiBase.sendRequest(MasterList, paramBuilder, callbackDecorator);
    }

}
