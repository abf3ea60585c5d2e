/*
 * Shows a user's profile page: a header with avatar, signature, weight progress, fan and partner
 * counts and a follow button, above a list that switches between two tabs of that user's posts.
 * onCreate binds views, inflates the list header and wires listeners, then processLogic resolves
 * the uid from the intent (falling back to the logged-in user) and calls requestUserInfo, whose
 * success path fills the header and loads the diary tab. Each tab's pages are cached in mDiaryData
 * or mTalkData and copied into the shared mData list behind UcenterAdapter, with a ProgressView
 * row shown while a request runs. Scrolling keeps the overlaid header and sticky tab bar in step
 * with the list and asks for the next page at the bottom. mData and the adapter only exist once
 * the user request has succeeded, so post loading depends on it.
 */
package cn.weldatec.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.R;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.JFBUser;
import cn.weldatec.models.api.ApiCountParamWrapper;
import cn.weldatec.models.api.AttentionApis;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.models.api.UserApis;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.Feeds;
import cn.weldatec.network.entity.dto.User;
import cn.weldatec.network.entity.dto.Users;
import cn.weldatec.pool.ObjectPool;
import cn.weldatec.ui.adapter.UcenterAdapter;
import cn.weldatec.utils.DeviceScreenUtils;
import cn.weldatec.utils.ImageHelper;
import cn.weldatec.utils.UiUtilities;
import cn.weldatec.utils.Utils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class UcenterActivity extends SwipeBackActivity implements View.OnClickListener {
    private Context context;
    /**
     * Milliseconds passed to TranslateAnimation.setDuration when the tab indicator slides between
     * tabs.
     */
    private static final int Tab_Animation_Duration = 300;// 动画持续时间
    public ListView mListView;
    /**
     * Mixed row list shared with UcenterAdapter: feed entries, one CommonEmpty placeholder or a
     * ProgressView marker. It stays null until initHeaderView runs after the user loads, which is
     * why several callers check it for null.
     */
    private List<Object> mData;
    public UcenterAdapter mUcenterAdapter;

    private View mHeaderView;
    private TextView mEmptyText;
    // 用户资料
    public JFBUser mUser;
    /**
     * These indices address mTabs, are compared with mCurrentTab and are passed as the tab
     * argument of fillPostList.
     */
    private static final int TAB_DIARY = 0; // 日记
    private static final int TAB_DYNAMIC = 1; // 动态
    private View[] mTabs;
    /**
     * Set to TAB_DIARY by initDefaultTab and changed afterwards only by switchTab; fillPostList
     * uses it to decide whether an arriving page is displayed or only cached.
     */
    public int mCurrentTab;
    // 上一页，头像，用户名，个性签名
    private View back;
    private TextView mUsername, mUserdesc, mUsertitle;
    private ImageView mUserView;
    // 发表的动态计数
    private TextView mFeedCount;
    // 发表的日记计数
    private TextView mDiaryCount;
    private View mTabIndicator, mStickyViewWrapper;
    private View mUcenterHeaderWrapper;

    private View mTopView;
    private View mPlaceholderView;

    /**
     * Logged-in user's id from CurrentUserApis; used as the fallback uid and to compute isMe.
     */
    private String mCurrentUid;

    /**
     * Set only in processLogic; initHeaderView reads it to keep the title already chosen for one's
     * own profile.
     */
    private boolean isMe;// 是否我

    private TextView user_attbtn, user_fans, user_partners, huoban, fensi;

    private TextView text_ucenter_diary, text_ucenter_feed;

    /**
     * Gates paging in the scroll listener. It stays true until fillPostList has shown feeds for
     * the current tab and is reset to true on every tab switch, so reaching the end of a list that
     * has no rows yet starts no extra request.
     */
    public boolean isfist = true;// 是否第一次加载

    /**
     * Per-type in-flight flags: set in requestPostInfo(ForumType) and cleared in its onFinish, so
     * repeated scroll events while a page is loading return early instead of sending duplicate
     * requests.
     */
    private boolean mTalkLoading;
    private boolean mDiaryLoading;
    /**
     * Cumulative pages per tab. The first response object is kept as is, and later pages have
     * their feeds appended to it. A non-null value makes requestDiary and requestPostInfo()
     * redisplay from cache instead of fetching, and the value is handed to
     * ApiCountParamWrapper.fromFeeds when the next page is requested.
     */
    private Feeds mTalkData;
    private Feeds mDiaryData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: setupViews must bind views before the header's layout listener reads
        // mUcenterHeaderWrapper, setListeners needs back, mListView and mTabs, and processLogic
        // comes last because its request callback uses all of them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ucenter_container);
        context = this;
        setupViews();
        inflateHeaderView();
        setListeners();
        processLogic();
    }

    @Override
    protected void onResume() {
        // Only re-applies the existing mUser to the header views without refetching; on the first
        // resume mUser is still null because the user request is asynchronous.
        super.onResume();
        // 如果已经获取用户 直接填充 UI
        if (mUser != null) {
            fillUserInfo();
        }
    }
    /**
     * 加载头部视图，布局完成后同步占位高度
     */
    private void inflateHeaderView() {
        // Inflated without a parent; initHeaderView adds it to the list as a header view once the
        // user has loaded.
        mHeaderView = getLayoutInflater().inflate(R.layout.ucenter_top_layout, null);
        mPlaceholderView = UiUtilities.getView(mHeaderView, R.id.placeholder);
        mTopView = UiUtilities.getView(mHeaderView, R.id.topTransparent);
        ViewTreeObserver vto = mHeaderView.getViewTreeObserver();
        // Stays registered, so on every layout pass the real header wrapper's height is copied
        // into the transparent spacer at the top of the list header, making the list start below
        // the overlaid header that onScrollChanged moves.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setHeaderHeight(mUcenterHeaderWrapper.getHeight());
            }
        });
    }
    public void setHeaderHeight(int height) {
        // The cast requires topTransparent to sit inside a LinearLayout; any other parent throws
        // ClassCastException here.
        ViewGroup.LayoutParams param = mTopView.getLayoutParams();
        ((LinearLayout.LayoutParams) param).height = height;
        Log.d("test1", "topTransparent height=  " + height);
    }

    private void setupViews() {
        mUsername = UiUtilities.getView(this, R.id.title);
        mUserdesc = UiUtilities.getView(this, R.id.desc);
        back = UiUtilities.getView(this, R.id.header_action_bar_back);
        mStickyViewWrapper = findViewById(R.id.sticky_wrapper);
        mListView = UiUtilities.getView(this, R.id.listView);
        mUcenterHeaderWrapper = findViewById(R.id.ucenter_header_wrapper);
        // These two are looked up inside mUcenterHeaderWrapper, so they must be descendants of it
        // in the layout.
        mUserView = UiUtilities.getView(mUcenterHeaderWrapper, R.id.user_img);
        mUsertitle = UiUtilities.getView(mUcenterHeaderWrapper, R.id.usertitle);
        mEmptyText = UiUtilities.getView(this, R.id.user_profile_empty);
        // Two slots, filled by index with TAB_DIARY and TAB_DYNAMIC; setListeners attaches this
        // activity as click listener to each.
        mTabs = new View[2];
        // 日记Tab
        mTabs[TAB_DIARY] = UiUtilities.getView(this, R.id.view_ucenter_diary);
        mDiaryCount = UiUtilities.getView(this, R.id.text_ucenter_diary_count);
        text_ucenter_diary = UiUtilities.getView(this, R.id.text_ucenter_diary);
        // 动态Tab
        mTabs[TAB_DYNAMIC] = UiUtilities.getView(this, R.id.view_ucenter_feed);
        mFeedCount = UiUtilities.getView(this, R.id.text_ucenter_feed_count);
        text_ucenter_feed = UiUtilities.getView(this, R.id.text_ucenter_feed);

        mTabIndicator = UiUtilities.getView(this, R.id.view_ucenter_indicator);
        // 关注信息
        user_attbtn = UiUtilities.getView(this, R.id.user_attbtn);
        // 粉丝数量
        user_fans = UiUtilities.getView(this, R.id.user_fans);
        // 合伙人数量
        user_partners = UiUtilities.getView(this, R.id.user_partners);
        huoban = UiUtilities.getView(this, R.id.huoban);
        fensi = UiUtilities.getView(this, R.id.fensi);

        // Clicks on these go to onClick, which opens FansActivity with the matching type.
        huoban.setOnClickListener(this);
        fensi.setOnClickListener(this);

    }

    private void setListeners() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // One-shot listener: after the list's first layout it positions the header and sticky bar
        // once, then unregisters itself, using the method name that matches the running API level.
        mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                onScrollChanged();
                ViewTreeObserver obs = mListView.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onScrollChanged();
                // Bottom check: for example, first visible 5 with 10 visible and 15 total means
                // the last row is on screen. A total of 1 is excluded because then the list holds
                // only the header view.
                if ((visibleItemCount + firstVisibleItem == totalItemCount) && totalItemCount > 1) {
                    if (!isfist) {
                        // Calls the ForumType overload directly, which does not clear mData, so
                        // the next page is appended below the rows already shown.
                        if (mCurrentTab == TAB_DIARY)
                            requestPostInfo(JFBPost.ForumType.DIARY);// 查询全部日记信息
                        else
                            requestPostInfo(JFBPost.ForumType.DYNAMIC);// 查询动态信息
                    }
                }
            }
        });

        int length = mTabs.length;
        for (int index = 0; index < length; index++) {
            mTabs[index].setOnClickListener(this);
        }

        mUserView.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void processLogic() {
        // 判断是否查看自己空间
        mCurrentUid = CurrentUserApis.getCurrentUserId();
        String currentNickname = CurrentUserApis.getCurrentUserName();
        String nickname = getIntent().getStringExtra("nickname");
        String uid = getIntent().getStringExtra("uid");

        // With neither extra given, the page shows the logged-in user; with only a nickname, uid
        // stays empty and the empty text is shown instead of a request.
        if (TextUtils.isEmpty(nickname) && TextUtils.isEmpty(uid)) {
            uid = mCurrentUid;
        }


        // 无效数据
        if (TextUtils.isEmpty(uid)) {
            mEmptyText.setVisibility(View.VISIBLE);
        } else {

            // In this branch uid is non-empty, so isMe comes from comparing uid with the logged-in
            // id.
            isMe = (TextUtils.isEmpty(uid) ? nickname.equals(currentNickname) : uid.equals(mCurrentUid));

            // 设置title
            String title = ("个人空间");

            // Title priority: the nickname from the intent, then the cached ObjectPool user for
            // this uid, then the default text.
            if (!TextUtils.isEmpty(nickname)) {
                title = nickname;
            } else if (ObjectPool.findUserById(uid) != null) {
                title = ObjectPool.findUserById(uid).getUserString();
            }
            mUsername.setText(title);
            // 查询个人信息
            requestUserInfo(uid);
        }

    }

    private void requestUserInfo(String uid) {
        showProgressLoading("正在加载");
        HttpApiBase.ApiBaseCallback callback = new HttpApiBase.ApiBaseCallback() {
            @Override
            public void onRequestComplete(BaseDTO respObject) {
                // The response may be a Users list, whose first element is taken, or a single User
                // wrapper; either way a missing user or empty id ends in the empty view.
                if (respObject instanceof Users) {
                    Users users = (Users) respObject;
                    if (users != null && users.users != null && users.users.size() > 0) {
                        mUser = users.users.get(0);
                    }
                } else if (respObject instanceof User) {
                    User tmpUser = (User) respObject;
                    mUser = tmpUser == null ? null : tmpUser.user;
                }

                if (mUser == null || TextUtils.isEmpty(mUser.id)) {
                    showEmptyView("用户不存在");
                } else {
                    fillHeaderViewData(mUser);
                    if (isMe) {
                        // 我
                    } else {
                        // 别人
                    }
                }
            }

            @Override
            public void onRequestFailure(Throwable error) {
                dismissProgressLoading();
                // Failures map to texts: a message exactly equal to the no-data text gives the
                // not-exist string, UnknownHostException gives the network text, and anything else
                // the timeout text.
                if ("没有数据".equals(error.getMessage())) {
                    showEmptyView(getString(R.string.ucenter_user_not_exist));
                } else {
                    if(error instanceof UnknownHostException){
                        showEmptyView("网络不给力");
                    }else{
                        showEmptyView("请求网络超时");
                    }
                }
            }

            @Override
            public void onFinish() {
                dismissProgressLoading();
            }
        };

        if (!TextUtils.isEmpty(uid)) {
            UserApis.requestUserById(uid, callback);
        }
    }

    /**
     * 用户不存在
     */
    private void showEmptyView(String text) {
        // The scroll listener is removed so that onScrollChanged cannot make the header and sticky
        // bar visible again after they are hidden here.
        mListView.setOnScrollListener(null);
        mStickyViewWrapper.setVisibility(View.GONE);
        mUcenterHeaderWrapper.setVisibility(View.GONE);
        mEmptyText.setVisibility(View.VISIBLE);
        mEmptyText.setText(text);
    }

    /**
     * 填充头部数据
     */
    private void fillHeaderViewData(JFBUser user) {
        // The order matters: initHeaderView creates mData and the adapter, and requestDiary then
        // needs both of them plus mUser.id.
        UiUtilities.setVisibilitySafe(mStickyViewWrapper, View.VISIBLE);
        UiUtilities.setVisibilitySafe(mUcenterHeaderWrapper, View.VISIBLE);
        UiUtilities.setVisibilitySafe(mListView, View.VISIBLE);
        initDefaultTab();
        initHeaderView(user);
        // 查询发表的日记信息
        requestDiary();
    }


    /**
     * 当数据加载完成 初始化 头部信息
     *
     * @param user
     */
    private void initHeaderView(JFBUser user) {
        // Called after the user loads and before setAdapter below, so the header is in place when
        // the adapter is attached.
        mListView.addHeaderView(mHeaderView);
        if (!isMe) {
            // For another user the server nickname replaces the title; for one's own profile the
            // title from processLogic is kept.
            mUsername.setText(user.nickname);
        } else {
        }

        fillUserInfo();

        mData = new ArrayList<Object>();// 数据

        mUcenterAdapter = new UcenterAdapter(this, mData);
        mListView.setAdapter(mUcenterAdapter);
    }

    /**
     * 如果已经获取到用户信息 则填充数据
     */
    private void fillUserInfo() {
        // Requires mUser to be non-null; both callers check or guarantee it.
        if (!TextUtils.isEmpty(mUser.bbsSign)) {
            mUsertitle.setText(mUser.bbsSign);
        }
        int startWeight = mUser.startWeight;
        int currentWeight = mUser.currentWeight;
        int targetWeight = mUser.targetWeight;

        // The weight line appears only when all three values are positive; a start weight of 0,
        // for example, hides it.
        if (startWeight > 0 && currentWeight > 0 && targetWeight > 0) {
            String formartStr = Utils.formartWeightContent(startWeight, currentWeight, targetWeight);
            mUserdesc.setText(formartStr);
            mUserdesc.setVisibility(View.VISIBLE);
        } else
            mUserdesc.setVisibility(View.GONE);

        // Made visible first because setUserAttantioninfo only ever hides the button, and only for
        // state 0.
        user_attbtn.setVisibility(View.VISIBLE);
        // 根据关注状态设置按钮
        setUserAttantioninfo();

        // 粉丝信息
        user_fans.setText("" + mUser.fans);

        // 合伙人信息
        user_partners.setText("" + mUser.follows);

        // 为btn加点击事件
        user_attbtn.setOnClickListener(this);

        ImageHelper.displayImage(Utils.getUserAvatarImage(mUser.avatarImage), mUserView, ImageHelper.AvatarOptions);

        // 更新tab计数 日记，动态

        setTabItemCount();
    }

    /**
     * 判断他隐藏 关注 或者己关注
     */
    private void setUserAttantioninfo() {
        // Maps tome to the button: 0 hides it, 1 and 3 show the follow text, 2 shows the
        // partner-search text, and 4 and 5 show the followed text with the second background. Any
        // other value leaves the button unchanged.
        if (mUser.tome == 0)
            user_attbtn.setVisibility(View.GONE);// 隐藏按钮

        else if (mUser.tome == 1) {
            user_attbtn.setText("关注");
            user_attbtn.setBackgroundColor(0xffd4d4d4);
            user_attbtn.setBackgroundResource(R.drawable.selector_btn_primary);
        } else if (mUser.tome == 2) {
            user_attbtn.setText("找伙伴");
            user_attbtn.setBackgroundResource(R.drawable.selector_btn_primary);
        } else if (mUser.tome == 3) {
            user_attbtn.setText("关注");
            user_attbtn.setBackgroundResource(R.drawable.selector_btn_primary);
        } else if (mUser.tome == 4) {
            user_attbtn.setText("已关注");
            user_attbtn.setBackgroundResource(R.drawable.selector_btn_second);
        } else if (mUser.tome == 5) {
            user_attbtn.setText("已关注");
            user_attbtn.setBackgroundResource(R.drawable.selector_btn_second);
        }
    }

    /**
     * 设置条目数
     */
    private void setTabItemCount() {
        JFBUser user = mUser;
        // The totals can be null and are then shown as 0.
        int totalDiary = (user.totalDiary == null ? 0 : user.totalDiary);
        int dynamicCount = (user.totalDynamic == null ? 0 : user.totalDynamic);
        mFeedCount.setText("" + dynamicCount);
        mDiaryCount.setText("" + totalDiary);
    }

    /**
     * 初始化tab
     */
    private void initDefaultTab() {
        mCurrentTab = TAB_DIARY;// 默认显示日记Tab
        setTabSliderWidth();
    }

    private void setTabSliderWidth() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTabIndicator.getLayoutParams();
        DisplayMetrics metrics = DeviceScreenUtils.getDisplayMetrics(this);
        // Half the screen width, since the indicator spans one of the two tabs.
        params.width = metrics.widthPixels / 2;
    }

    /**
     * 切换tab
     */
    private boolean switchTab(int index) {
        // Returns false when the tab is already current, so onClick skips reloading. Otherwise it
        // clears the shown rows while keeping both caches, recolors labels and counts so the
        // target tab gets the first color and the other the second, and resets isfist.
        boolean switched = true;
        if (mCurrentTab == index) {
            switched = false;
        } else {
            if (mData != null) {
                mData.clear();
            }
            // 切换color
            if (index == TAB_DIARY) {
                // 切换到日记
                text_ucenter_diary.setTextColor(0xff2bc1f2);
                mDiaryCount.setTextColor(0xff2bc1f2);
                text_ucenter_feed.setTextColor(0xff303030);
                mFeedCount.setTextColor(0xff303030);
            } else {
                // 切换到动态
                text_ucenter_feed.setTextColor(0xff2bc1f2);
                mFeedCount.setTextColor(0xff2bc1f2);
                text_ucenter_diary.setTextColor(0xff303030);
                mDiaryCount.setTextColor(0xff303030);
            }
            isfist = true;
            playTabSliderAnimation(index);

            mCurrentTab = index;
        }
        return switched;
    }

    /**
     * 滑动分类指示标
     */
    private void playTabSliderAnimation(final int index) {
        int aniWidth;
        if (mTabIndicator.isShown()) {
            // Distance from the indicator's current left edge to the target tab's left edge; for
            // example, a tab at 540 px and the indicator at 0 gives a 540 px slide.
            aniWidth = (mTabs[index].getLeft() - mTabIndicator.getLeft());
        } else {
            aniWidth = (mTabs[index].getLeft() - mTabIndicator.getLeft());
        }

        TranslateAnimation ta = new TranslateAnimation(0, aniWidth, 0, 0);
        ta.setDuration(Tab_Animation_Duration);
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 清除动画
                mTabIndicator.clearAnimation();
                // 补发margin位置
                int leftMargin = mTabs[index].getLeft();
                setSliderMarginLeft(leftMargin);
            }
        });
        mTabIndicator.startAnimation(ta);
        if (mTabIndicator.isShown()) {
            mTabIndicator.startAnimation(ta);
        }
    }

    private void setSliderMarginLeft(int leftMargin) {
        // 补发margin位置
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTabIndicator.getLayoutParams();
        params.leftMargin = leftMargin;
        // Setting the params back triggers a relayout with the new margin.
        mTabIndicator.setLayoutParams(params);
    }

    @SuppressLint("NewApi")
    private void onScrollChanged() {
        // Top of the first visible child, which is the header view while position 0 is visible; it
        // turns negative as the list scrolls up.
        View v = mListView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        // While the header row is visible, the header follows it, and the sticky bar sits just
        // below the header's bottom, clamped at 0. For example, header height 600 and top -200 put
        // the bar at 400; at top -700 it stays pinned at 0. Past the header row, the header is
        // hidden and the bar stays at 0.
        if (mListView.getFirstVisiblePosition() == 0) {
            // sticky layout position
            mStickyViewWrapper.setTranslationY(Math.max(0, mUcenterHeaderWrapper.getHeight() + top));
            // header layout position
            mUcenterHeaderWrapper.setTranslationY(top);
            mStickyViewWrapper.setVisibility(View.VISIBLE);
            mUcenterHeaderWrapper.setVisibility(View.VISIBLE);
        } else {
            // sticky layout position
            mStickyViewWrapper.setTranslationY(0);
            mUcenterHeaderWrapper.setVisibility(View.GONE);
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

    /**
     * Marker type: an instance in mData stands for the loading row, and removeProgress finds it
     * with instanceof.
     */
    public static class ProgressView {

    }

    /**
     * Placeholder row that fillPostList adds when a tab has no feeds, carrying the message and a
     * flag for the top icon.
     */
    public static class CommonEmpty {
        public CommonEmpty(boolean showTopIcon, String emptyMsg) {
            this.showTopIcon = showTopIcon;
            this.emptyMsg = emptyMsg;
        }

        public boolean showTopIcon = false;
        public String emptyMsg;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.user_img:// 用户头像 查看大图
                Intent preview = new Intent(this, UserProfileAvatarViewer.class);
                String url = mUser.avatarImage.url;
                // Drops any query string: "a.jpg?x=1" becomes "a.jpg". A "?" at index 0 leaves the
                // url unchanged.
                url = url.indexOf("?") > 0 ? url.substring(0, url.indexOf("?")) : url;
                preview.putExtra("avatar_path", url);
                startActivity(preview);
                break;
            // 进入合伙人管理页
            case R.id.huoban:

                Intent followsIntent = new Intent(this, FansActivity.class);
                followsIntent.putExtra("type", "follows");
                followsIntent.putExtra("uid", mUser.id);
                startActivity(followsIntent);
                break;
            // 进入粉丝管理页
            case R.id.fensi:

                Intent fansIntent = new Intent(this, FansActivity.class);
                fansIntent.putExtra("type", "fans");
                fansIntent.putExtra("uid", mUser.id);
                startActivity(fansIntent);

                break;
            // 关注
            case R.id.user_attbtn:
                final View temp = v;
                // The button stays unclickable until a follow or unfollow callback reaches
                // onRequestComplete, which re-enables it.
                temp.setClickable(false);
                // 防止重复点击
                temp.setClickable(false);

                // States 1 and 3 send a follow request, 4 and 5 an unfollow request, and 2 opens
                // the master screen; state 0 does nothing because the button is hidden then.
                if (mUser.tome == 1 || mUser.tome == 3) {
                    // 点击关注
                    AttentionApis.requestAttention(mUser.id, new HttpApiBase.ApiBaseCallback() {
                        @Override
                        public void onRequestComplete(BaseDTO respObject) {
                            super.onRequestComplete(respObject);
                            temp.setClickable(true);
                            if (respObject.isSucceeded()) {
                                // Only a successful response changes the state, and it is redrawn
                                // from the new value.
                                mUser.tome = changeFollowState(mUser.tome); // 更新关注状态
                                setUserAttantioninfo();// 通知UI更新
                            }
                        }
                    });

                } else if (mUser.tome == 5 || mUser.tome == 4) {
                    // 点击取消关注
                    AttentionApis.deleteAttention(mUser.id, new HttpApiBase.ApiBaseCallback() {
                        @Override
                        public void onRequestComplete(BaseDTO respObject) {
                            super.onRequestComplete(respObject);
                            temp.setClickable(true);
                            if (respObject.isSucceeded()) {
                                mUser.tome = changeFollowState(mUser.tome); // 更新关注状态
                                setUserAttantioninfo();// 通知UI更新
                            }
                        }
                    });
                } else if (mUser.tome == 2) {
                    ActivityNavigation.startMaster(context);
                }

                break;
            case R.id.view_ucenter_diary: // 切换到日记页面

                Log.d("Tab点击事件", "diary");
                // The tab reloads only when switchTab actually changed tabs; it fills from cache
                // if that tab was loaded before.
                if (switchTab(TAB_DIARY)) {
                    requestDiary();
                }

                break;
            case R.id.view_ucenter_feed: // 切换到动态
                Log.d("Tab点击事件", "post");

                if (switchTab(TAB_DYNAMIC)) {
                    requestPostInfo();
                }
                break;


        }
    }

    /**
     * 关注或取消关注成功后，由当前关注状态得到新的关注状态
     */
    private int changeFollowState(int s) {

        // Swaps each follow state with its partner: 1 and 4, 3 and 5; 0 and 2 stay as they are,
        // and unknown values become 0. For example, following from 3 gives 5, and unfollowing from
        // 5 gives 3 again.
        int t = 0;
        switch (s) {
            case 0:
                t = 0;
                break;
            case 1:
                t = 4;
                break;
            case 2:
                t = 2;
                break;
            case 3:
                t = 5;
                break;
            case 4:
                t = 1;
                break;
            case 5:
                t = 3;
                break;

        }
        return t;
    }

    /**
     * 请求日记信息
     */
    private void requestDiary() {
        // Clears the shown rows, then either refills them from the diary cache by passing a null
        // response to fillPostList, or fetches the first diary page when nothing is cached.
        if (mData != null)
            mData.clear();

        if (mDiaryData != null) {
            fillPostList(TAB_DIARY, null);
        } else {
            requestPostInfo(JFBPost.ForumType.DIARY);
        }
    }

    /**
     * 请求动态
     */
    private void requestPostInfo() {
        // Same as requestDiary, but for the dynamic tab and its mTalkData cache.
        if (mData != null)
            mData.clear();

        if (mTalkData != null) {
            fillPostList(TAB_DYNAMIC, null);
        } else {
            requestPostInfo(JFBPost.ForumType.DYNAMIC);
        }
    }

    /**
     * 请求日记,动态信息
     */
    private void requestPostInfo(final JFBPost.ForumType forumType) {

        // Claims the per-type loading flag, or returns at once if a request of that type is
        // already running; types other than the two tabs send nothing.
        switch (forumType) {
            case DYNAMIC:
                if (!mTalkLoading) {
                    mTalkLoading = true;
                } else {
                    return;
                }
                break;
            case DIARY:
                if (!mDiaryLoading) {
                    mDiaryLoading = true;
                } else {
                    return;
                }
                break;
            default:
                return;
        }

        // Page size 10; the wrapper is derived from the tab's cache, so later requests continue
        // after the feeds already held.
        final ApiCountParamWrapper countParam = ApiCountParamWrapper.fromFeeds(10, forumType == JFBPost.ForumType.DYNAMIC ? mTalkData : mDiaryData);

        // A progress row is added only when the wrapper has an empty mBeforeKey; onFinish removes
        // it again.
        if (TextUtils.isEmpty(countParam.mBeforeKey)) {

            addProgress();
        }

        UserApis.requestPostsForUser(mUser.id, forumType, countParam, new HttpApiBase.ApiBaseCallback() {

            @Override
            public void onRequestComplete(BaseDTO respObject) {
                // Only successful responses are cast to Feeds and merged by fillPostList.
                if (respObject.isSucceeded()) {
                    Feeds feeds = (Feeds) respObject;
                    switch (forumType) {
                        case DYNAMIC:
                            if (feeds != null && feeds.feeds != null && feeds.feeds.size() < countParam.getPageCountInt())
                                ; // 没有更多数据
                            fillPostList(TAB_DYNAMIC, respObject);
                            break;
                        case DIARY:
                            if (feeds != null && feeds.feeds != null && feeds.feeds.size() < countParam.getPageCountInt())
                                ; // 没有更多数据
                            fillPostList(TAB_DIARY, respObject);
                            break;
                    }

                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Releasing the flag here allows the next page request of this type.
                if (forumType == JFBPost.ForumType.DIARY) {
                    mDiaryLoading = false;
                } else {
                    mTalkLoading = false;
                }

                // The adapter is refreshed only if a progress row was actually removed; otherwise
                // fillPostList has already refreshed it.
                if (removeProgress()) {
                    mUcenterAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onRequestFailure(Throwable error) {

                error.printStackTrace();
            }
        });
    }

    /**
     * 填充
     *
     * @param tab 0日志 1动态
     */
    private void fillPostList(int tab, BaseDTO respObject) {
        // Merging: a first response becomes the tab's cache object, and later pages append their
        // feeds to it. A null response, used to redisplay the cache, leaves an existing cache
        // unchanged.
        Feeds feeds;
        if (tab == TAB_DYNAMIC) {
            feeds = (Feeds) respObject;
            if (mTalkData == null) {
                mTalkData = feeds;
            } else if (feeds != null && feeds.feeds != null) {
                if (mTalkData.feeds == null) {
                    mTalkData.feeds = feeds.feeds;
                } else {
                    mTalkData.feeds.addAll(feeds.feeds);
                }
            }
        } else {
            feeds = (Feeds) respObject;
            if (mDiaryData == null) {
                mDiaryData = feeds;
            } else if (feeds != null && feeds.feeds != null) {
                if (mDiaryData.feeds == null) {
                    mDiaryData.feeds = feeds.feeds;
                } else {
                    mDiaryData.feeds.addAll(feeds.feeds);
                }
            }
        }

        // A page that comes back after the user switched to the other tab is only cached, and the
        // list of the tab shown now is left as it is.
        if (tab != mCurrentTab) {
            return;
        }

        // The progress row is removed before rows are added, so it never stays between old and new
        // feeds.
        removeProgress();

        switch (tab) {
            case TAB_DIARY:
                // When the cache has feeds, a null response adds the whole cache, and a non-empty
                // page adds only that page, because earlier pages are already in mData. For
                // example, 10 shown plus 10 arriving leaves 20 cached, and only the new 10 are
                // appended. An empty page returns without refreshing.
                if (mDiaryData != null && mDiaryData.feeds != null && mDiaryData.feeds.size() > 0) {
                    // 日记
                    Feeds currFeed = (Feeds) respObject;
                    isfist = false;
                    if (currFeed == null) {
                        // 使用已缓存的日记
                        addFeedsItemToDataList(mDiaryData);
                        break;
                    }
                    if (currFeed != null && currFeed.feeds != null && currFeed.feeds.size() > 0) {
                        addFeedsItemToDataList(currFeed);
                        break;
                    }
                    return;
                } else {
                    // With no cached diary feeds, a single placeholder row replaces the list.
                    mData.add(new CommonEmpty(true, "多记录，多回顾\n" + "及时调整自己的饮食运动结构"));
                }

                break;
            case TAB_DYNAMIC:
                // Same rules as the diary case, applied to mTalkData.
                if (mTalkData != null && mTalkData.feeds != null && mTalkData.feeds.size() > 0) {
                    feeds = (Feeds) respObject;
                    isfist = false;
                    if (feeds == null) {
                        // 使用已缓存的动态
                        addFeedsItemToDataList(mTalkData);
                        break;
                    }
                    if (feeds != null && feeds.feeds != null && feeds.feeds.size() > 0) {
                        addFeedsItemToDataList(feeds);
                        break;
                    }
                    return;
                } else {
                    mData.add(new CommonEmpty(true, "暂无动态"));
                }
                break;
        }
        mUcenterAdapter.notifyDataSetChanged();
    }


    /**
     * feed 信息存入
     *
     * @param feeds
     */
    private void addFeedsItemToDataList(Feeds feeds) {
        // Requires a non-null feeds list; every caller checks this first or passes a cache already
        // known to hold feeds.
        mData.addAll(feeds.feeds);
    }



    private void addProgress() {
        // Any exception, such as mData still being null before the user loads, is swallowed, and
        // no row is added.
        try {
            mData.add(new ProgressView());
            mUcenterAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }

    }

    /**
     * Removes the first ProgressView found and returns true if one was removed. The loop stops
     * right after the removal, so the iterator is not advanced after the list has changed.
     */
    private boolean removeProgress() {
        boolean hasProgress = false;
        if (mData != null) {
            Iterator<Object> iterator = mData.iterator();
            Object data;
            while (iterator.hasNext() && !hasProgress) {
                data = iterator.next();
                if (data instanceof ProgressView) {
                    hasProgress = true;
                    mData.remove(data);
                }
            }
        }
        return hasProgress;
    }

}
