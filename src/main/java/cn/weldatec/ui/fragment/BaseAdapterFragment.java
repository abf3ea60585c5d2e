/*
 * Base list fragment that loads pages of data into a pull-to-refresh ListView. Subclasses supply
 * the adapter through createListAdapter and issue the request in buildRequestApi; mCallback then
 * handles the response, the cache, cancellation and failure. requestData sets the shared flags
 * before each request, and onFinish or onRequestCanceled clears mIsLoading afterwards. Pull
 * gestures and the last-visible-item event all go through requestData. The gestures are ignored
 * while a request is in flight. The fill hooks do nothing unless a subclass overrides them.
 */
package cn.weldatec.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;

import cn.weldatec.models.JFBComment;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.utils.UiUtilities;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.madgag.android.listviews.ViewHoldingListAdapter;

import java.net.UnknownHostException;

/**
 * listview 通用解决方案
 *
 * @param <Data>
 */
abstract public class BaseAdapterFragment<Data> extends BaseListFragment
        implements PullToRefreshBase.OnRefreshListener2<ListView>, PullToRefreshBase.OnLastItemVisibleListener {

    /**
     * Created in onCreate, so it is null until then. forceRefresh and the refresh path of the
     * callback both use it.
     */
    public ViewHoldingListAdapter<Data> mListAdapter;

    /**
     * Starts true in onCreate. While it is false, onLastItemVisible ignores the event. Nothing in
     * this class sets it to false.
     */
    protected boolean mIsHasMore;

    protected boolean mIsRefresh;

    protected boolean mIsLoadMore;

    /**
     * True from requestData until onFinish or onRequestCanceled. Both pull handlers and
     * onLastItemVisible return early while it is set, so only one request runs at a time.
     */
    protected boolean mIsLoading;

    /**
     * Reset to false by requestData and set to true when a response arrives. Once it is true,
     * onCacheLoaded drops any cache that comes back later.
     */
    protected boolean mIsDataLoaded;

    protected boolean mIsCacheLoaded;

    /**
     * Set by either pull gesture. The next onCacheLoaded clears it and skips the cache, so a
     * manual refresh shows only live data.
     */
    protected boolean mIsManualRefresh;

    @Override
    protected void forceRefresh() {
        // Does nothing while the fragment is unusable. Memory data and adapter rows are cleared
        // first, so the list is empty while the progress indicator shows.
        if (isUsable()) {
            super.forceRefresh();
            clearMemoryData(null);
            mListAdapter.clearData();
            mListAdapter.notifyDataSetChanged();
            UiUtilities.showProgressLoading(null);
            requestData(true);
        }
    }

    /**
     * 清除当前数据
     *
     * @param cacheData
     */
    protected void clearMemoryData(BaseDTO cacheData) {

    }

    protected void fillDataList(BaseDTO respData, boolean issertHead) {

    }

    protected void fillDataCache(BaseDTO cache) {

    }

    /**
     * 判断缓存数据是否可用
     *
     * @param respData
     * @return true 继续填充新数据。false 不再填充
     */
    protected boolean beforeFillDataCache(BaseDTO respData) {
        // Returning false means cached responses are never applied unless a subclass overrides
        // this.
        return false;
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsHasMore = true;

        // The adapter is created here so that it exists before onActivityCreated fires the first
        // request.
        mListAdapter = createListAdapter();
        setListAdapter(mListAdapter);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void setListeners() {
        mPullToRefreshListView.setOnRefreshListener(this);
        mPullToRefreshListView.setOnLastItemVisibleListener(this);
    }

    //发布评论
    public void publishComment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listeners are attached before the first request, so pull and scroll events from then on
        // reach this fragment.
        setListeners();
        processLogic();
    }

    private void processLogic() {
        requestData(true);
    }

    /**
     * 请求数据
     *
     * @param isRefresh 是否刷新数据
     */
    public void requestData(boolean isRefresh) {

        this.mIsRefresh = isRefresh;
        // 刷新不是加载更多：刷新没有新数据时不能停止分页
        if (isRefresh) {
            this.mIsLoadMore = false;
        }
        // Clearing this lets the cache for the new request be applied until the live response
        // arrives.
        this.mIsDataLoaded = false;
        this.mIsLoading = true;

        buildRequestApi(isRefresh);
    }

    /**
     * 构造请求api
     *
     * @param isRefresh
     */
    protected abstract void buildRequestApi(boolean isRefresh);

    /**
     * 创建 list View Adapter
     */
    abstract protected ViewHoldingListAdapter<Data> createListAdapter();

    protected HttpApiBase.ApiBaseCallback mCallback = new HttpApiBase.ApiBaseCallback() {

        @Override
        public void onRequestComplete(BaseDTO respObject) {
            // Set before the success check, so even a failed response makes a later cache be
            // ignored.
            mIsDataLoaded = true;
            if (respObject.isSucceeded()) {
                // mIsRefresh is passed as the insert-at-head flag. Only a refresh is notified here
                // and then scrolled back to position 0. A load-more response gets no
                // notifyDataSetChanged call in this method.
                fillDataList(respObject, mIsRefresh);
                if (mIsRefresh) {
                    mListAdapter.notifyDataSetChanged();
                    mIsRefresh = false;
                    mPullToRefreshListView.getRefreshableView().setSelection(0);
                }
            }
        }

        @Override
        public void onRequestCanceled() {
            // A cancelled request clears the loading flag and closes the pull indicator, so new
            // gestures are accepted again.
            mIsLoading = false;
            mPullToRefreshListView.onRefreshComplete();
            super.onRequestCanceled();
        }

        public void onCacheLoaded(BaseDTO cacheData) {
            if (mIsDataLoaded) {
                //请求已经返回，缓存将被忽略
                return;
            }

            // With a manual refresh pending, the cache is skipped entirely, super.onCacheLoaded
            // included, and the flag is consumed.
            if (mIsManualRefresh) {
                mIsManualRefresh = false;
            } else {
                // The cache is applied only when it succeeded and the subclass hook accepts it.
                // mIsCacheLoaded records that this happened.
                if (cacheData.isSucceeded() && beforeFillDataCache(cacheData)) {
                    mIsCacheLoaded = true;
                    fillDataCache(cacheData);
                }
                super.onCacheLoaded(cacheData);
            }
        }

        ;

        public void onFinish() {
            mIsLoading = false;
            // Null-checked because the list view may not exist when the request finishes.
            if (mPullToRefreshListView != null) {
                mPullToRefreshListView.onRefreshComplete();
            }
            super.onFinish();
            // The progress indicator is dismissed only while the fragment is usable. The loading
            // flag and refresh indicator are already reset above.
            if (!isUsable()) {
                return;
            }
            UiUtilities.dismissProgressLoading();
        }

        ;

        public void onRequestFailure(Throwable error) {
            try {
                // The exact no-data message selects the empty view. An UnknownHostException
                // selects the network error text, and any other failure selects the timeout text.
                // Exceptions thrown while building the view are swallowed.
                if ("没有数据".equals(error.getMessage())) {
                    setEmptyContentBuilder(buildEmptyBuilder());
                } else {
                    if (error instanceof UnknownHostException) {
                        // 网络连接失败
                        setEmptyContentBuilder(buildErrorBuilder("网络不给力"));
                    } else {
                        // 其他请求错误
                        setEmptyContentBuilder(buildErrorBuilder("请求网络超时"));
                    }
                }
            } catch (Exception e) {
                // 未知错误。
            }
        }

    };

    /**
     * 监听下拉动作
     */
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

        if (mIsLoading) {
            return;
        }
        mIsManualRefresh = true;
        // A pull-down always requests from the start, with mIsRefresh true.
        requestData(true);
    }

    /**
     * 监听上拉动作
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        if (mIsLoading) {
            return;
        }
        mIsManualRefresh = true;
        // A pull-up requests the next page without setting mIsLoadMore, unlike onLastItemVisible.
        requestData(false);
    }

    @Override
    public void onLastItemVisible() {
        // Automatic loading happens only when idle, when more data is expected, and when the
        // subclass opts in through shoudLastItemVisible.
        if (mIsLoading || !mIsHasMore) {
            return;
        }
        if (shoudLastItemVisible()) {
            mIsLoadMore = true;
            requestData(false);
        }
    }

    //是否该处理滑到最后的事件
    protected boolean shoudLastItemVisible() {
        // Defaults to false, which turns off automatic loading when the last item becomes visible.
        return false;
    }

    public static class PublishCommentData {
        public JFBPost post;
        public JFBComment replyComment;
        public String content;

        public PublishCommentData() {

        }
    }

    /**
     * Polls the view height by re-sending message 0 until two readings in a row match, then
     * reports to the listener. Example: calcHeight sets height to 0. The first reading of 500 is
     * stored and re-sent, and the next reading of 500 matches, so the listener receives 500.
     */
    private static class InternalHandler extends Handler {

        View view;
        int height;
        int firstHeight;
        OnListViewSizeChangeListener listener;
        Integer position;
        Integer top;
        Integer bottom;

        public InternalHandler(View view) {
            this.view = view;
        }

        @Override
        public void handleMessage(Message msg) {
            int h = view.getHeight();
            // firstHeight is never assigned here, so it stays 0 and only adds to the height == 0
            // case.
            if (height == 0 || firstHeight == height || height != h) {
                height = h;
                sendEmptyMessage(0);
            } else {
                if (listener != null) {
                    listener.onListViewSizeChange(height, position, top, bottom);
                }
            }

        }

        public void calcHeight() {
            height = 0;
            sendEmptyMessage(0);
        }

        public void setOnListViewSizeChangeListener(OnListViewSizeChangeListener listener) {
            this.listener = listener;
        }

        interface OnListViewSizeChangeListener {
            public void onListViewSizeChange(int height, int position, int top, int bottom);
        }
    }

    private static class InternalTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }
}
