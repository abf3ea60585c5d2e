/*
 * Shows the user's notices in a pull-to-refresh list that pages newer and older notices from the
 * network. On the first load it fills the list from a notice cache before fetching. There are two
 * kinds of row: reply or comment notices, and follow requests that carry agree and ignore buttons.
 * A per-notice read flag is kept in private shared preferences and turns rows gray once clicked.
 * The adapter's MessageLoader sends NoticeApis requests through NoticeCallback, which pulls the
 * notice list out of the response. The loader's done hooks then redraw the adapter and show or
 * hide the empty view.
 */
package cn.weldatec.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.Constants;
import cn.weldatec.R;
import cn.weldatec.cache.LoadCallback;
import cn.weldatec.cache.ScalableCache;
import cn.weldatec.models.JFBData;
import cn.weldatec.models.JFBNotice;
import cn.weldatec.models.JFBUser;
import cn.weldatec.models.api.AttentionApis;
import cn.weldatec.models.api.CacheApisNew;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.models.api.NoticeApis;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.Notices;
import cn.weldatec.ui.adapter.ArrayAdapter;
import cn.weldatec.ui.widget.RoundedAvatarView;
import cn.weldatec.utils.DataArrayUtils;
import cn.weldatec.utils.ImageHelper;
import cn.weldatec.utils.TimeDateUtils;
import cn.weldatec.utils.UiUtilities;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class MessageFragment extends BaseFragment {

    /**
     * NoticeCallback.onFinish calls onRefreshComplete on this view after every request, so the
     * pull indicator resets whether the request succeeds or fails.
     */
    private PullToRefreshListView mMessageListView;
    /**
     * Built at field initialisation with a loader that adds to the head (true) and the row
     * provider. The holders' click listeners, the provider and the loader all read and redraw this
     * one adapter.
     */
    private ArrayAdapter mMessageAdapter = new ArrayAdapter(new MessageLoader(true),new MessageProvider());
    /**
     * Read flags are keyed by notice id and set to true when a row is clicked. The field is
     * assigned in onViewCreated before loadData runs.
     */
    SharedPreferences sp;
    /**
     * Its visibility is switched only in MessageLoader.loadDataDone.
     */
    private TextView user_profile_empty;
    /**
     * Stays false until the first loadData call. Only that first call goes through the notice
     * cache; later calls reload only when the adapter is empty.
     */
    private boolean mIsMessageVisited;

    /**
     * 获取当前的Context
     */
    protected Context getContext() {
        return getActivity();
    }

    /**
     * Maps a follow-state code after the user agrees: 1 becomes 4, 2 stays 2, 3 becomes 5, 4
     * becomes 1, 5 becomes 3, and any other value becomes 0. The attention row treats 4 and 5 as
     * agreed, so 1 and 3 end up hiding the buttons.
     */
    private int changeFollowState(int tome) {
        switch (tome)
        {
            case 1:
                return 4;
            case 2:
                return 2;
            case 3:
                return 5;
            case 4:
                return 1;
            case 5:
                return 3;
            default:
                return 0;
        }
    }

    private void loadData() {
        if(mIsMessageVisited)
        {
            // An adapter that still holds rows skips the request, for example when the view is
            // recreated while this fragment instance lives on.
            if (mMessageAdapter.getCount() == 0) {
                showProgressLoading(null);
                mMessageAdapter.loadData();
            }
        }
        else
        {
            mIsMessageVisited=true;
            loadMessageCacheThenData();
        }
    }

    /**
     * If the cache has data, the rows read from it replace the adapter contents and a network load
     * follows in every case. Without a cache, it goes straight to the network behind the spinner.
     */
    private void loadMessageCacheThenData() {
        ScalableCache cache= CacheApisNew.getNoticeCache();
        if(cache.hasCache())
        {
            cache.read(new LoadCallback() {
                @Override
                public void onReadComplete(ArrayList<JFBData> array) {
                    mMessageAdapter.replace(array);
                    mMessageAdapter.notifyDataSetChanged();

                    // The spinner appears only when the cache gave no rows, so cached rows stay
                    // visible while fresh data loads.
                    if(mMessageAdapter.isEmpty())
                    {
                        showProgressLoading(null);
                    }
                    mMessageAdapter.loadData();
                }
            });
        }
        else
        {
            showProgressLoading(null);
            mMessageAdapter.loadData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.messages, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mMessageListView = UiUtilities.getView(view, R.id.ptr_listview);
        user_profile_empty=UiUtilities.getView(view,R.id.user_profile_empty);
        // The adapter is attached before the listeners and the first load, so rows added by
        // loadData have a list to show them.
        mMessageListView.setAdapter(mMessageAdapter);

        mMessageListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // More notices are requested only while the list has fewer child views than the
                // adapter has items.
                if (mMessageListView.getChildCount() < mMessageAdapter.getCount()) {
                    mMessageAdapter.loadMore();
                }
            }
        });
        // The private preferences file "read_ID" holds the read flags. MessageHolder reads them in
        // setData and writes them on a row click.
        sp = getActivity().getSharedPreferences("read_ID", Activity.MODE_PRIVATE);

        // Pulling down refreshes from the newest notice, and pulling up loads older ones.
        // Mode.BOTH below enables both gestures.
        PullToRefreshBase.OnRefreshListener2 listener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                mMessageAdapter.refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                mMessageAdapter.loadMore();
            }
        };

        mMessageListView.setOnRefreshListener(listener2);
        mMessageListView.setMode(PullToRefreshBase.Mode.BOTH);
        loadData();
    }

    public void onNewIntent() {
        if (mMessageAdapter != null){
            // Fetches notices newer than those already shown, without clearing the list.
            mMessageAdapter.refresh();
        }
    }
    /**
     * Holder for comment and reply rows. inflateItemViewByType creates it once per inflated view
     * and stores it as the view's tag, and getView reuses it.
     */
    class MessageHolder {
        private View view;
        private RoundedAvatarView imageview;
        private TextView title, content, time,replay,replayyou;

        public MessageHolder(View convertView) {
            view = convertView;
            imageview = (RoundedAvatarView) convertView.findViewById(R.id.image_message_item_avatar);
            title = (TextView) convertView.findViewById(R.id.text_message_item_title);
            content = (TextView) convertView.findViewById(R.id.text_message_item_content);
            time = (TextView) convertView.findViewById(R.id.text_message_item_create_at);
            replay= (TextView) convertView.findViewById(R.id.text_message_item_reply);
            replayyou= (TextView) convertView.findViewById(R.id.replayyou);
        }

        public void layout() {

        }

        public void setData(Object item) {
            final JFBNotice data = (JFBNotice) item;
            title.setText(data.title);
            time.setText(TimeDateUtils.getPostFormatTime(data.created_time, getActivity()));
            content.setText(data.content);

            // The quote shows only when extend_params exists and quote_content is non-empty.
            // Otherwise it is hidden so a recycled row keeps no stale quote.
            if (data.extend_params != null && !TextUtils.isEmpty(data.extend_params.quote_content))
            {
                replay.setText(data.extend_params.quote_content);
                replay.setVisibility(View.VISIBLE);
            }
            else
                replay.setVisibility(View.GONE);
            // The avatar is reset to the default before the image loads, so a recycled row does
            // not keep the previous user's picture while the new one arrives.
            imageview.setImageResource(R.drawable.default_list_item_avatar);
            ImageHelper.displayImage(data.user.avatarImage.url, imageview, ImageHelper.Options, null);
            // An id that was never clicked has no entry and defaults to unread.
            boolean isread=sp.getBoolean(data.id,false);
            if(isread){
                title.setTextColor(Color.GRAY);
                content.setTextColor(Color.GRAY);
                replayyou.setTextColor(Color.GRAY);
                // The quote is grayed only when it is shown.
                if (data.extend_params != null && !TextUtils.isEmpty(data.extend_params.quote_content))
                    replay.setTextColor(Color.GRAY);
            } else {
                // 复用的条目可能是已读的灰色，恢复布局里的颜色
                title.setTextColor(0xFF00AEEE);
                content.setTextColor(0xFF222222);
                replayyou.setTextColor(0xFF5C5C5C);
                replay.setTextColor(0xFF5C5C5C);
            }
            // Two tags drive the click listener: the avatar's plain tag is the user, and the row's
            // tag_first is the notice. The row's plain tag stays the holder.
            imageview.setTag(data.user);
            view.setTag(R.id.tag_first, data);
            view.setOnClickListener(clickListener);
            imageview.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An avatar click is recognised by its plain JFBUser tag and opens the profile. A
                // row click is recognised by tag_first and opens the thread.
                if (v.getTag() instanceof JFBUser) {

                    JFBUser user = (JFBUser) v.getTag();
                    ActivityNavigation.startUserProfile(getActivity(), user.id, user.nickname);
                } else if (v.getTag(R.id.tag_first) instanceof JFBNotice) {
                    JFBNotice data = (JFBNotice) v.getTag(R.id.tag_first);
                    // commit writes the flag synchronously. The notifyDataSetChanged that follows
                    // rebinds the row, which then reads true and turns gray.
                    sp.edit().putBoolean(data.id, true).commit();
                    ActivityNavigation.startDetail(getActivity(), data.extend_params.thread_id,data.created_time);
                    mMessageAdapter.notifyDataSetChanged();
                }

            }
        };
    }

    /**
     * Holder for follow-request rows. Unlike MessageHolder, it shows no content or quote and does
     * not use the read flags.
     */
    class MessageHolderAttention {
        private View view;
        private RoundedAvatarView imageview;
        private TextView title, content, time,replay,replayyou;
        private TextView text_message_item_agree_btn,text_message_item_not_agree_btn;

        public MessageHolderAttention(View convertView) {
            view = convertView;
            imageview = (RoundedAvatarView) convertView.findViewById(R.id.image_message_item_avatar);
            title = (TextView) convertView.findViewById(R.id.text_message_item_title);
            content = (TextView) convertView.findViewById(R.id.text_message_item_content);
            time = (TextView) convertView.findViewById(R.id.text_message_item_create_at);
            replay= (TextView) convertView.findViewById(R.id.text_message_item_reply);
            replayyou= (TextView) convertView.findViewById(R.id.replayyou);
            text_message_item_agree_btn= (TextView) convertView.findViewById(R.id.text_message_item_agree_btn);
            text_message_item_not_agree_btn= (TextView) convertView.findViewById(R.id.text_message_item_not_agree_btn);
        }

        public void layout() {

        }

        public void setData(Object item) {
            final JFBNotice data = (JFBNotice) item;
            title.setText(data.title);
            time.setText(TimeDateUtils.getPostFormatTime(data.created_time, getActivity()));
            imageview.setImageResource(R.drawable.default_list_item_avatar);
            ImageHelper.displayImage(data.user.avatarImage.url, imageview, ImageHelper.Options, null);

            // The buttons show only while a notice is neither ignored nor at tome 4 or 5. When
            // extend_params is null, both buttons are hidden and the time is shown.
            if (data.extend_params != null) {
                // ignore "1" marks the request as ignored, and the time text is replaced by a
                // status label.
                if(!TextUtils.equals(data.extend_params.ignore, "1"))
                {
                    if (!TextUtils.equals(data.extend_params.tome, "5") && !TextUtils.equals(data.extend_params.tome, "4")) {
                        text_message_item_agree_btn.setVisibility(View.VISIBLE);
                        text_message_item_not_agree_btn.setVisibility(View.VISIBLE);
                        text_message_item_agree_btn.setTag(data);
                        text_message_item_agree_btn.setOnClickListener(clickListener);
                        text_message_item_not_agree_btn.setTag(data);
                        text_message_item_not_agree_btn.setOnClickListener(clickListener);
                    } else {
                        time.setText("已同意");
                        text_message_item_agree_btn.setVisibility(View.GONE);
                        text_message_item_not_agree_btn.setVisibility(View.GONE);
                    }
                }
                else{
                    time.setText("已忽略");
                    text_message_item_agree_btn.setVisibility(View.GONE);
                    text_message_item_not_agree_btn.setVisibility(View.GONE);
                }

            }
            else
            {
                text_message_item_agree_btn.setVisibility(View.GONE);
                text_message_item_not_agree_btn.setVisibility(View.GONE);
            }

            // The buttons get the notice as their tag only when they are shown. Clicks are told
            // apart by view id, not by tag type.
            imageview.setTag(data.user);
            imageview.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.text_message_item_agree_btn){
                    JFBNotice data = (JFBNotice) v.getTag();
                    // The state changes locally without waiting for the request. For example, tome
                    // "1" becomes "4", and the redraw hides both buttons and shows the agreed
                    // label.
                    data.extend_params.tome=changeFollowState(Integer.valueOf(data.extend_params.tome))+"";
                    // Sends a follow request for the notice's sender with no callback.
                    AttentionApis.requestAttention(data.user.id, null);
                    mMessageAdapter.notifyDataSetChanged();
                }

                else if(v.getId() == R.id.text_message_item_not_agree_btn){
                    JFBNotice data = (JFBNotice) v.getTag();
                    // Marks the notice ignored locally and tells the server. The redraw then shows
                    // "已忽略" and hides the buttons.
                    data.extend_params.ignore="1";
                    NoticeApis.requestIgnoreNotice(data.id);
                    mMessageAdapter.notifyDataSetChanged();

                }
                else if (v.getId() == R.id.image_message_item_avatar)
                {
                    JFBUser user = (JFBUser) v.getTag();
                    ActivityNavigation.startUserProfile(getActivity(), user.id, user.nickname);
                }
            }
        };
    }

    /**
     * Chooses the row layout from the notice's typeId: "10" and "15" use the comment layout, and
     * "11" uses the follow-request layout.
     */
    private class MessageProvider extends ArrayAdapter.ViewProvider {
        private static final int TYPE_COMMENT_REPLAY = 0;
        private static final int TYPE_ATTENTION = 1;
        private static final int VIEW_TYPE_COUNT = 2;

        @Override
        public int getItemViewType(int position) {
            JFBNotice data = (JFBNotice) mMessageAdapter.getItem(position);
            if(data.typeId.equals("10"))
                return TYPE_COMMENT_REPLAY;
            else if(data.typeId.equals("11"))
                return TYPE_ATTENTION;
            else if(data.typeId.equals("15"))
                return TYPE_COMMENT_REPLAY;
            // Any other typeId falls through to the base provider's type.
            return super.getItemViewType(position);
        }

        /**
         * Each layout is inflated with its holder attached as the tag. getView casts that tag back
         * according to the same type.
         */
        private View inflateItemViewByType(int itemType, ViewGroup root) {
            View view = null;
            switch (itemType) {
                case TYPE_COMMENT_REPLAY:
                    view = LayoutInflater.from(getContext()).inflate(R.layout.messages_item, root, false);
                    view.setTag(new MessageHolder(view));
                    break;
                case TYPE_ATTENTION:
                    view = LayoutInflater.from(getContext()).inflate(R.layout.messages_item_atten, root, false);
                    view.setTag(new MessageHolderAttention(view));
                    break;
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // With two view types, the ListView hands a convertView only to rows of the same type,
            // so the holder cast in getView matches the layout.
            return VIEW_TYPE_COUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int itemType = getItemViewType(position);
            View view = convertView;
            // A recycled view already carries the holder set when it was first inflated.
            if (convertView == null) {
                view = inflateItemViewByType(itemType, parent);
            }
            switch (itemType) {
                case TYPE_COMMENT_REPLAY:
                    MessageHolder viewHolder = (MessageHolder) view.getTag();
                    viewHolder.layout();
                    viewHolder.setData(mMessageAdapter.getItem(position));
                    break;
                case TYPE_ATTENTION:
                    MessageHolderAttention viewHolderatt = (MessageHolderAttention) view.getTag();
                    viewHolderatt.layout();
                    viewHolderatt.setData(mMessageAdapter.getItem(position));
                    break;
            }
            return view;
        }
    }

    /**
     * Builds paged notice requests keyed by notice id and refreshes the adapter and empty view
     * when each kind of load finishes.
     */
    private class MessageLoader extends ArrayAdapter.Loader {
        /**
         * Page size sent with every refresh and load-more request.
         */
        private final String COUNT = Constants.REQUEST_LIST_COUNT;

        public MessageLoader(boolean isAddToHead) {
            super(isAddToHead);
        }

        @Override
        public void requestLoadData(ArrayAdapter.LoaderListener listener) {
            super.requestLoadData(listener);
        }

        @Override
        public void requestRefresh(ArrayAdapter.LoaderListener listener, String afterId) {
            // The newest known id goes in the after slot with no before bound. The load style
            // comes from the base class's getStyleWithAfterId for that id.
            HttpApiBase.ApiCountParamImpl param = new HttpApiBase.ApiCountParamImpl(HttpApiBase.ApiCommonParam.KeyType.TID, null, afterId, COUNT);
            NoticeApis.requestNoticeList(param, new NoticeCallback(getStyleWithAfterId(afterId), listener, true));
        }

        @Override
        public void requestLoadMore(ArrayAdapter.LoaderListener listener, String beforeId) {
            // The oldest known id goes in the before slot with no after bound, always as
            // LOAD_MORE.
            HttpApiBase.ApiCountParamImpl param = new HttpApiBase.ApiCountParamImpl(HttpApiBase.ApiCommonParam.KeyType.TID, beforeId, null, COUNT);
            NoticeApis.requestNoticeList(param, new NoticeCallback(ArrayAdapter.ArrayLoadStyle.LOAD_MORE, listener, true));
        }

        @Override
        public void beforeLoadData() {
            super.beforeLoadData();
            // The spinner shown here for a full load is dismissed in NoticeCallback.onFinish when
            // isLoadData is true.
            showProgressLoading(null);
        }

        @Override
        public void loadDataDone(ArrayList<? extends JFBData> downloaded) {
            // The base class merges the downloaded notices into the adapter first, so the count
            // checked below already includes them.
            super.loadDataDone(downloaded);
            mMessageAdapter.notifyDataSetChanged();
            // The empty view appears only when a full load ends with no notices at all, and goes
            // again when a later one brings some.
            if(mMessageAdapter.getCount()==0){
                user_profile_empty.setVisibility(View.VISIBLE);
            } else {
                user_profile_empty.setVisibility(View.GONE);
            }
        }

        @Override
        public void loadMoreDone(ArrayList<? extends JFBData> downloaded) {
            super.loadMoreDone(downloaded);
            mMessageAdapter.notifyDataSetChanged();
        }

        @Override
        public void refreshDone(ArrayList<? extends JFBData> downloaded) {
            super.refreshDone(downloaded);
            mMessageAdapter.notifyDataSetChanged();
        }

        @Override
        protected DataArrayUtils.KeyExtractor<JFBData> getKeyExtractor() {
            // Adapter rows are identified by notice id. Each item is cast to JFBNotice, so only
            // notices are expected here.
            return new DataArrayUtils.KeyExtractor<JFBData>() {
                @Override
                public String getKeyForData(JFBData data) {
                    JFBNotice notice = (JFBNotice) data;
                    return notice.id;
                }
            };
        }

        @Override
        public String queryAfterId() {
            return super.queryAfterId();
        }
    }

    /**
     * Callback shared by every notice request. It picks the list out of the response, names the
     * cache, and closes the loading UI.
     */
    private class NoticeCallback extends ArrayAdapter.ArrayCallback {
        public NoticeCallback(ArrayAdapter.ArrayLoadStyle style, ArrayAdapter.LoaderListener loadListener, boolean isHidden) {
            super(style, loadListener, isHidden);
        }

        @Override
        public void onFinish() {
            // The spinner is closed only after a full load. The pull indicator is reset after
            // every request.
            if (isLoadData())
                dismissProgressLoading();
            mMessageListView.onRefreshComplete();
        }

        @Override
        protected ArrayList<? extends JFBData> getArray(BaseDTO result) {
            // A failed response yields null instead of an empty list.
            ArrayList<JFBNotice> notices = null;
            if (result.isSucceeded()) {
                Notices data = (Notices) result;
                notices = data.notices;
            }
            return notices;
        }

        @Override
        protected ScalableCache getCache() {
            // This is the same notice cache that loadMessageCacheThenData reads on the first
            // visit.
            return CacheApisNew.getNoticeCache();
        }
    }
}
