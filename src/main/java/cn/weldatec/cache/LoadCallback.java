/*
 * Receives the list of items read back from a cache.
 */
package cn.weldatec.cache;

import cn.weldatec.models.JFBData;

import java.util.ArrayList;

public interface LoadCallback {
    public void onReadComplete(ArrayList<JFBData> dataList);
}
