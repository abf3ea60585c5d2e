/*
 * Requests the given user's weight data from the "getWeightData" method, sending the id as uid and
 * parsing the reply into Weights; its addParams does not call super.addParams.
 */
package cn.weldatec.models.api;

import cn.weldatec.network.RequestParams;
import cn.weldatec.network.entity.dto.Weights;

/**
 * 体重相关接口
 */
public class WeightApis extends HttpApiBase {
    private WeightApis() {
    }

    /**
     * 体重数据
     *
     * @param userId 请求的用户ID
     */
    public static void requestWeight(final String userId, ApiBaseCallback cb) {
        ApiParamBuilder builder = new ApiParamBuilder() {

            @Override
            public void addParams(RequestParams params) {
                params.put("uid", userId);
            }

            @Override
            public Class<?> getParseClazz() {
                return Weights.class;
            }
        };

        sendRequest("getWeightData", builder, cb);
    }
}
