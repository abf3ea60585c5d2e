package cn.weldatec.cache;

import cn.weldatec.models.JFBData;
import cn.weldatec.models.api.HttpApiBase;

import java.util.ArrayList;

/**
 * Local store for a list of data items. save replaces the stored list, and clear empties it.
 */
public interface DataCache {
    /**
     * 将数据保存到本地
     * @param dataList
     */
    public void save(ArrayList<? extends JFBData> dataList);

    /**
     * 从本地读出缓存的数据
     * @param callback 要保证 cache loaded 以前将数据填充好
     */
    public void read(HttpApiBase.RequestCallback callback);

    /**
     * 清空所有本地数据
     */
    public void clear();
}
