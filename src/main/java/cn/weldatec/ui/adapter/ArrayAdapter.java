/*
 * A list adapter whose rows live in the ArrayList owned by a Loader, with row views drawn by a
 * ViewProvider. loadData, refresh and loadMore each run the same sequence: call the Loader's
 * before-hook, build a LoaderListener, then call the subclass's request method. When the
 * ArrayCallback built for that request completes, it hands the downloaded list to the listener.
 * The listener merges the list into the Loader's data and then calls the matching done-hook. The
 * reverse flag decides which end of the list receives refreshed and older items, and which end's
 * key is sent as the paging id.
 */
package cn.weldatec.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.weldatec.cache.ScalableCache;
import cn.weldatec.models.JFBData;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.utils.DataArrayUtils;

import java.util.ArrayList;

public class ArrayAdapter extends BaseAdapter {
    /**
     * The Loader owns the data, and every count and item lookup reads mLoader.getArray(), so
     * getArray must keep returning the same list instance.
     */
    private final Loader mLoader;
    private final ViewProvider mViewProvider;

    public ArrayAdapter(Loader loader, ViewProvider viewProvider) {
        mLoader = loader;
        mViewProvider = viewProvider;
    }

    /**
     * None of the mutators here call notifyDataSetChanged, so callers must do it. A pos outside
     * 0..size makes ArrayList.add throw IndexOutOfBoundsException.
     */
    public void addData(int pos, JFBData data) {
        mLoader.getArray().add(pos, data);
    }

    /**
     * Any position other than TAIL, including null, inserts at index 0.
     */
    public void addData(JFBData data, DataArrayUtils.AppendPosition pos) {
        if (pos == DataArrayUtils.AppendPosition.TAIL) {
            mLoader.getArray().add(data);
        }
        else {
            mLoader.getArray().add(0, data);
        }
    }

    /**
     * Clears and copies into the existing list rather than swapping it, so the Loader and adapter
     * keep sharing one instance.
     */
    public void replace(ArrayList<? extends JFBData> downloaded) {
        mLoader.getArray().clear();
        mLoader.getArray().addAll(downloaded);
    }

    public void clear() {
        mLoader.getArray().clear();
    }

    public void removeItem(Object object) {
        mLoader.getArray().remove(object);
    }

    @Override
    public int getCount() {
        return mLoader.getArray().size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position returns null instead of throwing.
        if (position >= 0 && position < mLoader.getArray().size()) {
            return mLoader.getArray().get(position);
        }
        else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever items are inserted at index 0.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return mViewProvider.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mViewProvider.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mViewProvider.getView(position, convertView, parent);
    }

    public void loadMore() {
        mLoader.beforeLoadMore();
        LoaderListener listener = mLoader.createListenerForLoadMore();
        // The before id is read from the end where loadMore results are added (see queryBeforeId).
        String beforeId = mLoader.queryBeforeId();
        mLoader.requestLoadMore(listener, beforeId);
    }

    public void refresh() {
        String afterId = mLoader.queryAfterId();
        // queryId returns "0" for a null or empty list, so a refresh with nothing loaded becomes a
        // full loadData. For example, an empty list gives afterId "0", which leads to
        // beforeLoadData and requestLoadData.
        if ("0".equals(afterId)) {
            loadData();
        }
        else {
            mLoader.beforeRefresh();
            LoaderListener listener = mLoader.createListenerForRefresh();
            mLoader.requestRefresh(listener, afterId);
        }
    }

    public void loadData() {
        mLoader.beforeLoadData();
        LoaderListener listener = mLoader.createListenerForLoadData();
        mLoader.requestLoadData(listener);
    }

    // 内部类定义部分
    public static abstract class Loader {
        /**
         * With false, refresh results go to the tail and load-more results to the head; the after
         * id is read from the last item and the before id from the first. With true, every one of
         * these ends is swapped.
         */
        private boolean mIsReverse;
        protected ArrayList<JFBData> mData;

        public Loader(boolean isReverse) {
            mIsReverse = isReverse;
            mData = new ArrayList<JFBData>();
        }

        protected DataArrayUtils.KeyExtractor<JFBData> getKeyExtractor() {
            return DataArrayUtils.getDefaultKeyExtractor();
        }

        /**
         * The server-side count and key extractor are passed to DataArrayUtils.addData, which
         * merges the downloaded items into mData at the chosen end.
         */
        protected void appendDataForRefresh(ArrayList<? extends JFBData> downloaded, int serverSideCount) {
            DataArrayUtils.AppendPosition position =
                    mIsReverse ? DataArrayUtils.AppendPosition.HEAD :
                    DataArrayUtils.AppendPosition.TAIL;

            DataArrayUtils.addData(downloaded, mData,
                    serverSideCount, position,
                    getKeyExtractor(), 0);
        }

        protected void appendDataForLoadMore(ArrayList<? extends JFBData> downloaded, int serverSideCount) {
            DataArrayUtils.AppendPosition position =
                    mIsReverse ? DataArrayUtils.AppendPosition.TAIL :
                    DataArrayUtils.AppendPosition.HEAD;

            DataArrayUtils.addData(downloaded, mData,
                    serverSideCount, position,
                    getKeyExtractor(), 0);
        }

        /**
         * If downloaded is null, the merge is skipped but refreshDone is still called with null,
         * so overrides of the done-hooks must accept null.
         */
        public LoaderListener createListenerForRefresh() {
            LoaderListener listener = new LoaderListener() {
                @Override
                public void onLoadComplete(ArrayList<? extends JFBData> downloaded, int serverSideCount) {
                    if (downloaded != null) {
                        appendDataForRefresh(downloaded, serverSideCount);
                    }
                    refreshDone(downloaded);
                }
            };
            return listener;
        }

        public LoaderListener createListenerForLoadMore() {
            LoaderListener listener = new LoaderListener() {
                @Override
                public void onLoadComplete(ArrayList<? extends JFBData> downloaded, int serverSideCount) {
                    if (downloaded != null) {
                        appendDataForLoadMore(downloaded, serverSideCount);
                    }
                    loadMoreDone(downloaded);
                }
            };
            return listener;
        }

        /**
         * A full load discards everything held so far, unlike refresh and load-more, which merge.
         */
        protected void replace(ArrayList<? extends JFBData> downloaded) {
            mData.clear();
            mData.addAll(downloaded);
        }

        public LoaderListener createListenerForLoadData() {
            LoaderListener listener = new LoaderListener() {
                @Override
                public void onLoadComplete(ArrayList<? extends JFBData> downloaded, int serverSideCount) {
                    if (downloaded != null) {
                        replace(downloaded);
                    }
                    loadDataDone(downloaded);
                }
            };
            return listener;
        }

        // 请求的ID部分
        protected String queryId(ArrayList<? extends JFBData> array, boolean isFromHead, DataArrayUtils.KeyExtractor<JFBData> keyExtrator) {
            String keyForData;
            if (array == null || array.isEmpty()) {
                keyForData = "0";
            }
            else {
                JFBData data = array.get(isFromHead ? 0 : array.size() - 1);
                keyForData = keyExtrator.getKeyForData(data);
            }
            return keyForData;
        }

        public String queryAfterId() {
            // Reads from the same end that appendDataForRefresh writes to: the head when reversed,
            // the tail otherwise.
            boolean isFromHead = mIsReverse;
            return queryId(mData, isFromHead, getKeyExtractor());
        }

        public String queryBeforeId() {
            // Reads from the opposite end, the one appendDataForLoadMore writes to.
            boolean isFromHead = !mIsReverse;
            return queryId(mData, isFromHead, getKeyExtractor());
        }

        /**
         * The before- and done-hooks do nothing by default; subclasses override them to update UI
         * state around a request.
         */
        public void beforeRefresh() {

        }

        public void beforeLoadData() {

        }

        public void beforeLoadMore() {

        }

        public void refreshDone(ArrayList<? extends JFBData> downloaded) {

        }

        public void loadMoreDone(ArrayList<? extends JFBData> downloaded) {

        }

        public void loadDataDone(ArrayList<? extends JFBData> downloaded) {

        }

        // 请求部分
        protected ArrayLoadStyle getStyleWithAfterId(String afterId) {
            // Maps the "0" sentinel to LOAD_DATA and any other id to REFRESH, so subclasses can
            // choose an ArrayCallback style. A null afterId throws NullPointerException.
            return afterId.equals("0") ? ArrayLoadStyle.LOAD_DATA : ArrayLoadStyle.REFRESH;
        }

        public void requestLoadData(LoaderListener listener) {
            // A full load is issued as a refresh with afterId "0"; requestRefresh implementations
            // tell the two apart by that value.
            requestRefresh(listener, "0");
        }

        public abstract void requestRefresh(LoaderListener listener, String afterId);

        public abstract void requestLoadMore(LoaderListener listener, String beforeId);

        public ArrayList<JFBData> getArray() {
            return mData;
        }
    }

    public interface LoaderListener {
        void onLoadComplete(ArrayList<? extends JFBData> downloaded, int serverSideCount);
    }

    /**
     * By default there is a single view type, numbered 0; only getView must be supplied.
     */
    public static abstract class ViewProvider {
        public int getViewTypeCount() {
            return 1;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public abstract View getView(int position, View convertView, ViewGroup parent);
    }

    public static enum ArrayLoadStyle {
        REFRESH,
        LOAD_MORE,
        LOAD_DATA
    }

    /**
     * Ties one HTTP request to its load style and listener. It optionally writes the response to a
     * cache, then forwards the parsed list to the Loader's listener.
     */
    public static abstract class ArrayCallback extends HttpApiBase.ApiBaseCallback {
        private ArrayLoadStyle mStyle;
        private LoaderListener mListener;
        private boolean mIsReverse;

        public ArrayCallback(ArrayLoadStyle style, LoaderListener listener, boolean isReverse) {
            mStyle = style;
            mListener = listener;
            mIsReverse = isReverse;
        }

        protected boolean isRefresh() {
            return mStyle == ArrayLoadStyle.REFRESH;
        }

        protected boolean isLoadMore() {
            return mStyle == ArrayLoadStyle.LOAD_MORE;
        }

        protected boolean isLoadData() {
            return mStyle == ArrayLoadStyle.LOAD_DATA;
        }

        /**
         * The result may be null; the Loader's listeners skip merging in that case but still call
         * their done-hooks.
         */
        protected abstract ArrayList<? extends JFBData> getArray(BaseDTO respObject);

        /**
         * 获取服务器端相应请求的总数，提供给Loader。Loader在根据响应中的列表组织自己的数据时，<br />
         * 会参考这个数字来进行调整
         */
        protected int getServerSideCount(BaseDTO respObject) {
            return 0;
        }

        /**
         * Returning null turns off cache writes in handleLocalCache.
         */
        protected ScalableCache getCache() {
            return null;
        }

        protected DataArrayUtils.AppendPosition getAppendPosition() {
            // Uses the same mapping as Loader's append methods. REFRESH goes to HEAD when reversed
            // and TAIL otherwise; every other style gets the opposite end.
            return isRefresh() ?
                    (mIsReverse ? DataArrayUtils.AppendPosition.HEAD : DataArrayUtils.AppendPosition.TAIL) :
                    (mIsReverse ? DataArrayUtils.AppendPosition.TAIL : DataArrayUtils.AppendPosition.HEAD);
        }

        @Override
        public void handleLocalCache(BaseDTO respObject) {
            // Only successful responses touch the cache. LOAD_DATA overwrites it with save; other
            // styles append at the computed end.
            if (respObject.isSucceeded()) {
                ScalableCache cache = getCache();
                if (cache != null) {
                    if (isLoadData()) {
                        cache.save(getArray(respObject));
                    }
                    else {
                        DataArrayUtils.AppendPosition pos = getAppendPosition();
                        cache.append(getArray(respObject), pos, getServerSideCount(respObject));
                    }
                }
            }
        }

        @Override
        public void onRequestComplete(BaseDTO respObject) {
            // Forwards without checking isSucceeded; whatever getArray yields, including null,
            // reaches the listener.
            mListener.onLoadComplete(getArray(respObject), getServerSideCount(respObject));
        }
    }
}
