/*
 * Extends DataCache with per-item remove and update, positional append, a presence check, string
 * extras and a list read through LoadCallback.
 */
package cn.weldatec.cache;

import cn.weldatec.models.JFBData;
import cn.weldatec.utils.DataArrayUtils;

import java.util.ArrayList;

public interface ScalableCache extends DataCache {
    <T extends JFBData> void remove(T data);

    /*
     * Adds dataList to the cache at the given position.
     */
    public void append(ArrayList<? extends JFBData> dataList, DataArrayUtils.AppendPosition pos);
    /**
     * serverSideCount is passed on to the merge. PrefCache's two-argument form passes 0.
     */
    public void append(ArrayList<? extends JFBData> dataList, DataArrayUtils.AppendPosition pos, int serverSideCount);
    public boolean hasCache();
    public void putExtra(String key, String value);
    public String getExtra(String key);
    public <T extends JFBData> void update(T data);

    public void read(LoadCallback callback);
}
