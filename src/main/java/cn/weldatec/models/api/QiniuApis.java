/*
 * Uploads images under qiniuUpload. Each request carries the upload token from the Qiniu SDK's
 * Conf, the image's url and key, and the image itself, added by Utils.addImageToParam as field
 * file named talk.jpg. Requests go through sendToQueueByImage with an ApiSilentCallback, and
 * postImages sends one request per image in list order.
 */
package cn.weldatec.models.api;

import cn.weldatec.models.JFBImage;
import cn.weldatec.network.RequestParams;
import cn.weldatec.utils.Utils;

import com.qiniu.conf.Conf;

import java.util.ArrayList;

public class QiniuApis extends HttpApiBase {
    private QiniuApis() {

    }

    final public static String QINIU = "qiniuUpload";

    static public void postImage(final JFBImage image) {

        ApiParamBuilder paramBuilder = new ApiParamBuilder() {
            @Override
            public void addParams(RequestParams params) {
                // A token is fetched from Conf for every image rather than once per batch.
                params.put("token", Conf.getUpToken());
                params.put("url", image.url);
                params.put("key", image.key);
                Utils.addImageToParam(image, "file", "talk.jpg", params);
            }

            @Override
            public Object getExtra() {
                // No extra object is tied to this request.
                return null;
            }

            @Override
            public Class<?> getParseClazz() {
                // Returns null, so no reply class is named for the upload.
                return null;
            }

        };
        sendToQueueByImage(QINIU, paramBuilder, new ApiSilentCallback());

    }

    public static void postImages(ArrayList<JFBImage> images) {
        // An empty list sends nothing; a null list throws NullPointerException when the loop
        // starts.
        for (JFBImage image : images) {
            postImage(image);
        }
    }
}
