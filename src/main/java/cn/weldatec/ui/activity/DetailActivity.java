/*
 * Shows one post with its comment list and lets the user like, share, report or extend the post,
 * and reply to or delete comments. The post comes from the intent or the shared object pool, is
 * drawn at once if present, and is always fetched again from the server. When the server copy
 * arrives, initialView(false) redraws it and asks for the latest comments. fillCommentsList merges
 * each comment page into mComments and rebuilds mData, the adapter's rows, from it. Replying
 * focuses the bottom input view, then a polling timer waits for the keyboard to move it before a
 * main-thread handler scrolls to the chosen row.
 */
package cn.weldatec.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.R;
import cn.weldatec.models.JFBComment;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.api.CommentApis;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.models.api.LikeApis;
import cn.weldatec.models.api.PostApis;
import cn.weldatec.models.api.ReportApis;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.Comments;
import cn.weldatec.network.entity.dto.PostDetail;
import cn.weldatec.pool.ObjectPool;
import cn.weldatec.ui.adapter.DetailAdapter;
import cn.weldatec.ui.widget.CommentInputView;
import cn.weldatec.ui.widget.DetailPostContent;
import cn.weldatec.ui.widget.JFBAlertDialog;
import cn.weldatec.ui.widget.TitleBar;
import cn.weldatec.utils.InputMethodUtils;
import cn.weldatec.utils.UiUtilities;
import cn.weldatec.utils.Utils;
import cn.sharesdk.onekeyshare.OnekeyShare;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class DetailActivity extends SwipeBackActivity implements View.OnClickListener, CommentInputView.CommentInputViewListener {
    /**
     * Request code for DetailAddActivity; onActivityResult matches it before checking for a
     * refresh.
     */
    private static final int REQUEST_CODE_ADD = 2000;
    /**
     * Page size sent to the server as the count of comments per request.
     */
    private final int COMMENT_PAGE_COUNT = 50;

    /**
     * Created on the UI thread the first time a reply opens, so its scroll runs on the main thread
     * even though the timer posts to it from the timer's thread.
     */
    private Handler mInputViewHandler;
    /**
     * Index into mComments.comments of the comment being replied to; the handler scrolls to this
     * value plus 2.
     */
    private int mCommentPosition;
    /**
     * Window Y of the input view taken before the keyboard opens; the polling timer compares
     * against it.
     */
    private int mInputViewLocation;

    private String mPostId;
    /**
     * Notice to jump to, matched against a comment's createdAt; -1 means none, and it is reset to
     * -1 once matched.
     */
    private long mNoticeID;
    private JFBPost mPostData;
    private Comments mComments;

    private TitleBar mTitleBar;
    private CommentInputView mCommentInputView;

    private ListView mListView;
    /**
     * Rows shown by the adapter, rebuilt from mComments.comments on each load; the header view is
     * not part of it.
     */
    private List<Object> mData;
    private DetailAdapter mDetailAdapter;
    DetailPostContent detailPostContent = null;

    // 底部
    private TextView mShareTextView, mMoreTextView, mLikeTextView;
    /**
     * Non-null while a reply is open; the scroll handler does nothing when it is null.
     */
    private View mReplyCommentView;
    private boolean mShowSoftKeyBoard;
    private TextView like;
    private PopupWindow pw;
    Context context;
    /**
     * Set while a like or dislike request is in flight, so a second tap is ignored until onFinish
     * clears it.
     */
    private Boolean isDoingLike = false;
    // 等输入框移动的轮询，页面销毁时取消
    private Timer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        context = this;
        // Must run before getPostData, which looks up the id this sets.
        getPostID();
        getPostData();
        setContentView(R.layout.detail);

        // Views are looked up right after setContentView, and initHeaderView creates the adapter
        // and header before initialView uses them.
        setupViews();

        inflateHeaderView();
        setListeners();

        processLogic();
        initHeaderView();

        initialView(true);

    }

    private void dismissPopwindow() {
        if (pw != null)
            pw.dismiss();
    }

    // 显示popwindow
    private void showPopWindow() {
        // 只有帖子ID、服务器还没返回帖子时不建弹窗
        if (mPostData == null)
            return;
        if (pw != null) {
            // 如果已经有就显示
            pw.showAsDropDown(mTitleBar);
        } else {
            // The popup is built once and reused, so the owner check and the like label are set
            // only here; later like results update the label through the like field.
            View root = LayoutInflater.from(DetailActivity.this).inflate(R.layout.detail_pop, null, false);
            root.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopwindow();
                    OnekeyShare oks = new OnekeyShare();
                    oks.setTitle("分享");
                    oks.setText(mPostData.content);
                    oks.show(DetailActivity.this);
                }
            });
            // 查看是不是自己的
            if (TextUtils.equals(mPostData.user.id, CurrentUserApis.getCurrentUserId()))
                root.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissPopwindow();
                        Intent intent = new Intent(context, DetailAddActivity.class);

                        String id;
                        if (mPostData == null) {
                            id = mPostId;
                        } else {
                            id = mPostData.id;
                        }
                        intent.putExtra("id", id);
                        startActivityForResult(intent, REQUEST_CODE_ADD);


                    }
                });
            else
                root.findViewById(R.id.add).setVisibility(View.GONE);
            like = (TextView) root.findViewById(R.id.like);
            // 查看是否喜欢
            if (mPostData.isLikedByMe != null && mPostData.isLikedByMe) {
                like.setText("取消喜欢");
            } else
                like.setText("喜欢");
            like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doLikeAction();
                    dismissPopwindow();
                }
            });
            root.findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopwindow();
                    String tid;
                    if (mPostData == null) {
                        tid = mPostId;
                    } else {
                        tid = mPostData.id;
                    }
                    //举报
                    ReportApis.reportPost(tid, new HttpApiBase.RequestCallback() {

                        @Override
                        public void onRequestTimeout() {


                        }

                        @Override
                        public void onRequestFailure(Throwable error) {


                        }

                        @Override
                        public void onRequestComplete(BaseDTO respObject) {

                            if (respObject.isSucceeded()) {
                                UiUtilities.showToastMessage("举报成功");

                            } else {

                                UiUtilities.showToastMessage("举报失败");
                            }


                        }

                        @Override
                        public void onRequestCanceled() {


                        }

                        @Override
                        public void onFinish() {


                        }

                        @Override
                        public void onCacheLoaded(BaseDTO localData) {


                        }

                        @Override
                        public boolean isShowProgross() {

                            return false;
                        }

                        @Override
                        public boolean isShowError() {


                            return false;
                        }

                        @Override
                        public void handleLocalCache(BaseDTO respObject) {


                        }
                    });
                }
            });
            root.findViewById(R.id.pop_root).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    dismissPopwindow();
                }
            });
            // Focusable full-screen popup; a tap on its transparent root closes it.
            pw = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            pw.setAnimationStyle(0);
            pw.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
            pw.setOutsideTouchable(false);
            pw.showAsDropDown(mTitleBar);
        }
    }

    /**
     * With a cached post this fills the header, counts and input subject at once. The first call
     * always fetches from the server, and that reply calls back with first false, which then loads
     * the latest comments; so comments are requested only after the server has returned the post.
     */
    private synchronized void initialView(boolean first) {
        if (mPostData != null) {
            updateViewByPostData();

            setTabItemCount();
            mCommentInputView.setSubject(mPostData);
            mDetailAdapter.updateTotalReply(mPostData.numReply);

            if (first) {
                initDefaultTab();
            } else {
                // 不是第一次进入服务器上获取到的数据直接获取最后的XX条信息
                requestComments(true);
            }
        }

        if (first) {
            requestPostDataFromServer();
        }
    }


    /**
     * Integer.parseInt throws for a null or non-numeric id; the catch prints it and no request is
     * sent. Negative ids are skipped too.
     */
    public void requestPostDataFromServer() {
        try {
            // 判断是否存在该post
            if (Integer.parseInt(mPostId) >= 0) {

                PostApis.requestPostById(mPostId, new HttpApiBase.ApiBaseCallback() {

                    @Override
                    public void onRequestComplete(BaseDTO respObject) {
                        if (respObject != null && respObject.isSucceeded()) {
                            final PostDetail postDetail = (PostDetail) respObject;
                            if (postDetail != null) {
                                // The server copy replaces any cached post before the views are
                                // refilled.
                                mPostData = postDetail.post;
                                initialView(false);
                                mDetailAdapter.notifyDataSetChanged();
                            }
                        } else if (respObject != null && respObject.errorCode == 1) {
                            // 1 不存在该post
                        }
                        super.onRequestComplete(respObject);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    ;

                    @Override
                    public boolean isShowError() {
                        return false;
                    }

                    ;

                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initDefaultTab() {
    }

    public void setTabItemCount() {
        mShareTextView.setText("转发");
        updateLikeCount();
    }

    private void updateViewByPostData() {
        showViewByPostData();
    }

    private void showViewByPostData() {
        inflateHeader();
    }

    private void inflateHeader() {
        if (detailPostContent != null)
            detailPostContent.show(mPostData);
    }


    /**
     * latest asks for comments after the first held comment; otherwise before the last one. Held
     * ids [c9, c8, c7] give after key c9 or before key c7. On success the page is merged into what
     * is held; failures are ignored.
     */
    public void requestComments(boolean latest) {
        final CommentCountParam param = new CommentCountParam();
        if (latest) {
            param.getBefore = false;
            param.getAfter = true;
        } else {
            param.getBefore = true;
            param.getAfter = false;
        }

        CommentApis.requestCommentsInPost(mPostId, param, new HttpApiBase.ApiBaseCallback() {
            @Override
            public void onRequestComplete(BaseDTO respObject) {
                super.onRequestComplete(respObject);

                if (respObject != null && respObject.isSucceeded()) {
                    fillCommentsList(respObject);
                }
            }
        });
    }

    /**
     * 刷新数据
     */
    public void requestComments(boolean latest, boolean isfesh) {
        CommentCountParam param = new CommentCountParam();
        if (latest) {
            param.getBefore = false;
            param.getAfter = true;
        } else {
            param.getBefore = true;
            param.getAfter = false;
        }

        // The progress dialog is dismissed in the callback whether or not the request succeeded.
        // A refresh replaces every held comment, so it asks for the first page, with no key.
        if (isfesh) {
            param.getBefore = param.getAfter = false;
            showProgressLoading("");
        }
        CommentApis.requestCommentsInPost(mPostId, param, new HttpApiBase.ApiBaseCallback() {
            @Override
            public void onRequestComplete(BaseDTO respObject) {
                super.onRequestComplete(respObject);
                dismissProgressLoading();
                if (respObject != null && respObject.isSucceeded()) {
                    // Clearing mComments makes fillCommentsList take the response whole instead of
                    // merging it.
                    mData.clear();

                    mComments = null;
                    mDetailAdapter.notifyDataSetChanged();
                    fillCommentsList(respObject);
                }
            }
        });
    }

    /**
     * A serialized post in the intent overrides the postId extra with its own id.
     */
    private void getPostID() {
        mPostId = getIntent().getStringExtra("postId");
        mNoticeID = getIntent().getLongExtra("NOICEId", -1);
        mPostData = (JFBPost) getIntent().getSerializableExtra("post");
        if (mPostData != null) {
            mPostId = mPostData.id;
        }
    }

    /**
     * A post in the object pool replaces the one from the intent.
     */
    private void getPostData() {
        if (!TextUtils.isEmpty(mPostId)) {
            JFBPost post = ObjectPool.findPostById(mPostId);
            if (post != null) {
                mPostData = post;
            }
        }
    }

    private void processLogic() {
        mTitleBar.setTitle("动态详情");
        // Opens the popup only when it is not already showing.
        mTitleBar.setRigthImageDrawable(R.drawable.more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (pw != null) {
                    if (!pw.isShowing()) {
                        showPopWindow();
                    }
                } else {
                    showPopWindow();
                }

            }
        });
    }

    private void setListeners() {
        mTitleBar.showLeftBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetailActivity.this.finish();
            }
        });

        // Removes itself on the first layout pass and does nothing else; API 16 renamed the
        // removal method.
        mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = mListView.getViewTreeObserver();

                if (Build.VERSION.SDK_INT >= 16)
                    obs.removeOnGlobalLayoutListener(this);
                else
                    obs.removeGlobalOnLayoutListener(this);
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Position 0 is the post header, so it never opens a reply or delete.
                if (position != 0) {
                    final String userID = CurrentUserApis.getCurrentUserId();
                    if (TextUtils.isEmpty(userID)) {
                        ActivityNavigation.startLogin(DetailActivity.this);
                    } else {
                        if (mComments == null || mComments.comments == null || mComments.comments.size() == 0) {
                            return;
                        }

                        // With one header, position 2 maps to comment 0 and position 1 gives -1,
                        // which is ignored; the scroll handler's +2 undoes the same offset.
                        final int i = position - mListView.getHeaderViewsCount() - 1;
                        if (i < 0 || i > mComments.comments.size() - 1) {
                            return;
                        }

                        final JFBComment mComment = mComments.comments.get(i);

                        // A comment counts as the user's own when its user id is the current user's.
                        // Own comments offer deletion instead of a reply.
                        if (mComment.user != null && TextUtils.equals(mComment.user.id, userID)) {
                            showDeleteComment(mComment);
                        } else {
                            // A tap while a reply is open cancels it and hides the keyboard,
                            // whichever row was tapped.
                            if (mCommentInputView.getReplyComment() == null) {
                                if (mInputViewHandler == null) {
                                    mInputViewHandler = new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            if (mReplyCommentView != null) {
                                                mListView.smoothScrollToPosition(mCommentPosition + 2);
                                            }
                                        }
                                    };
                                }
                                // The input view's Y is recorded before the keyboard opens so the
                                // timer can tell when it has moved.
                                int[] location = new int[2];
                                mCommentInputView.getLocationInWindow(location);
                                mInputViewLocation = location[1];
                                mCommentInputView.getEditText().requestFocus();
                                InputMethodUtils.showSoftInputMethod(DetailActivity.this, mCommentInputView.getEditText());
                                mCommentInputView.setReplyComment(mComment);

                                mReplyCommentView = view;
                                mCommentPosition = i;
                                moveListViewItemPosition();
                            } else {
                                mCommentInputView.setReplyComment(null);
                                InputMethodUtils.hideSoftInputMethod(DetailActivity.this, mCommentInputView.getEditText().getWindowToken());
                                mReplyCommentView = null;
                            }
                        }
                    }
                }
            }
        });

        mMoreTextView.setOnClickListener(this);
        mLikeTextView.setOnClickListener(this);
        mShareTextView.setOnClickListener(this);


    }

    // 每50ms检查输入框位置，位置变化（键盘弹出）后滚动到回复的评论
    private void moveListViewItemPosition() {
        // Cancelling the previous timer keeps one poll running at a time.
        if (mTimer != null) {
            mTimer.cancel();
        }
        Timer timer = mTimer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                int[] location = new int[2];
                mCommentInputView.getLocationInWindow(location);
                int inputViewY = location[1];

                // Runs until the position changes, the next call replaces the timer, or onDestroy
                // cancels it; then it waits 100 ms before scrolling.
                if (inputViewY != mInputViewLocation) {
                    timer.cancel();
                    Looper.prepare();
                    mInputViewHandler.sendMessageDelayed(Message.obtain(), 100);
                }
            }
        };
        timer.schedule(task, 0, 50);
    }

    private void inflateHeaderView() {
    }

    private void initHeaderView() {
        mData = new ArrayList<Object>();
        mDetailAdapter = new DetailAdapter(this, mData);


        detailPostContent = new DetailPostContent(this);
        mListView.addHeaderView(detailPostContent);

        mListView.setAdapter(mDetailAdapter);

        // Keeps the list's bottom margin equal to the input view's height on every layout so the
        // last rows sit above it.
        mCommentInputView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mListView.getLayoutParams();
                lp.bottomMargin = mCommentInputView.getHeight();
            }
        });
    }

    /**
     * On the first load the response becomes mComments; later pages append comments not already
     * held, compared with contains, which uses equals. On the first load the response is the held
     * list itself, so the second dedupe adds nothing. A null or failed page leaves mData empty
     * after updateNoData.
     */
    private void fillCommentsList(BaseDTO respObject) {
        mData.clear();
        mDetailAdapter.updateNoData();

        Comments comments = (Comments) respObject;

        if (mComments == null) {
            mComments = comments;
        } else if (comments != null && comments.comments != null) {
            if (mComments.comments == null) {
                mComments.comments = comments.comments;
            } else {
                deduplicateCommentToData(comments);
            }
        }

        removeProgress();
        if (mComments != null && mComments.comments != null && mComments.comments.size() > 0) {
            if (comments == null) {
                deduplicateCommentToData(mComments);
            } else if (comments != null && comments.comments != null && comments.comments.size() > 0) {
                deduplicateCommentToData(comments);
            }
            mData.addAll(mComments.comments);
            mDetailAdapter.notifyDataSetChanged();

            // Opening from a notice selects the matching comment as the reply target once, then
            // clears mNoticeID so later loads do not reopen it.
            if (mNoticeID != -1) {
                JFBComment comment = findCommentByNoticeId(mNoticeID);
                int pos = findIndexByNoticeId(mNoticeID);
                if (pos != -1) {
                    mCommentPosition = pos;
                }
                if (comment != null) {
                    onMeesageFrom(comment);
                    mNoticeID = -1;
                }
            }
        }
    }

    /**
     * 消息跳转的逻辑
     */
    private void onMeesageFrom(JFBComment comment) {
        // Same steps as a row tap, but mCommentPosition was already set from the notice match in
        // fillCommentsList.
        if (mInputViewHandler == null) {
            mInputViewHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (mReplyCommentView != null) {
                        mListView.smoothScrollToPosition(mCommentPosition + 2);
                    }
                }
            };
        }
        int[] location = new int[2];
        mCommentInputView.getLocationInWindow(location);
        mInputViewLocation = location[1];
        mCommentInputView.getEditText().requestFocus();
        InputMethodUtils.showSoftInputMethod(DetailActivity.this, mCommentInputView.getEditText());
        mCommentInputView.setReplyComment(comment);

        // Any non-null view enables the scroll; the input view stands in for the row that was not
        // tapped.
        mReplyCommentView = mCommentInputView;
        moveListViewItemPosition();

    }

    // 用消息ID匹配评论的createdAt
    private JFBComment findCommentByNoticeId(Long noticeId) {
        if (mComments == null || mComments.comments == null || mComments.comments.size() == 0 || mNoticeID == -1) {
            return null;
        } else {
            for (int i = 0; i < mComments.comments.size(); i++) {
                if (mNoticeID == mComments.comments.get(i).createdAt) {
                    return mComments.comments.get(i);
                }
            }
            return null;
        }

    }

    /**
     * Same match as findCommentByNoticeId but returns the index, or -1 when nothing matches or no
     * notice is set.
     */
    private int findIndexByNoticeId(Long noticeId) {
        if (mComments == null || mComments.comments == null || mComments.comments.size() == 0 || mNoticeID == -1) {
            return -1;
        } else {
            for (int i = 0; i < mComments.comments.size(); i++) {
                if (mNoticeID == mComments.comments.get(i).createdAt) {
                    return i;
                }
            }
            return -1;
        }

    }

    /**
     * Appends to the held list only comments it does not already contain, keeping their order.
     */
    private void deduplicateCommentToData(Comments comments) {
        List<JFBComment> c = mComments.comments;
        for (JFBComment comment : comments.comments) {
            if (!c.contains(comment)) {
                c.add(comment);
            }
        }
    }

    private void addProgress() {
        mData.add(new UcenterActivity.ProgressView());
        mDetailAdapter.notifyDataSetChanged();
    }

    /**
     * Stops right after the first removal, which also keeps the iterator from being used after the
     * list has changed.
     */
    private boolean removeProgress() {
        boolean removed = false;
        if (mData != null) {
            Iterator<Object> iterator = mData.iterator();
            Object object;
            while (iterator.hasNext()) {
                object = iterator.next();
                if (object instanceof UcenterActivity.ProgressView) {
                    mData.remove(object);
                    removed = true;
                    break;
                }
            }
        }
        return removed;
    }

    private void setupViews() {
        mTitleBar = UiUtilities.getView(this, R.id.titlebar);

        mListView = UiUtilities.getView(this, R.id.listView);

        mShareTextView = UiUtilities.getView(this, R.id.text_detail_share);
        mMoreTextView = UiUtilities.getView(this, R.id.text_detail_more);
        mLikeTextView = UiUtilities.getView(this, R.id.text_detail_like);
        mCommentInputView = (CommentInputView) findViewById(R.id.comment_input_view);
        mCommentInputView.setCommentInputListener(this);
        mCommentInputView.setSubject(mPostData);
        mCommentInputView.setOnlyCommentWhenBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_detail_share:
                // 分享
                if (mPostData == null)
                    break;
                OnekeyShare oks = new OnekeyShare();
                oks.setTitle("分享");
                oks.setText(mPostData.content);
                oks.show(DetailActivity.this);
                break;
            case R.id.text_detail_like:
                doLikeAction();
                break;
            default:
                break;
        }
    }

    @Override
    public void OnInputChanged() {

    }

    @Override
    public void OnDismiss() {

    }

    @Override
    public void onSendCommentSuccess() {
        onPublishCommentSuccess();
    }

    private void onPublishCommentSuccess() {
        JFBPost post = ObjectPool.findPostById(mPostId);

        // The pool's post is expected to hold the new comment at index 0.
        JFBComment comment = post.comments.get(0);
        // Before the comments have loaded (mComments null), the comment is shown until the list
        // arrives and replaces the rows.
        if (mComments != null && mComments.comments != null)
            mComments.comments.add(0, comment);
        // Added at the head, so the new comment is the first row and setSelection(0) brings it
        // into view.
        mData.add(0, comment);

        mDetailAdapter.updateTotalReply(post.numReply);
        mDetailAdapter.notifyDataSetChanged();
        mListView.setSelection(0);
    }

    /**
     * On success only isLikedByMe changes; the count shown stays numLike as held.
     */
    private void sendLike() {
        LikeApis.likePost(mPostData, new HttpApiBase.ApiBaseCallback() {
            @Override
            public void onRequestComplete(BaseDTO respObject) {
                if (respObject != null && respObject.isSucceeded()) {
                    mPostData.isLikedByMe = true;
                    updateLikeCount();
                    if (like != null)
                        like.setText("取消喜欢");
                    UiUtilities.showToastMessage(R.string.like_success);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                synchronized (isDoingLike) {
                    isDoingLike = false;
                }
            }

            ;
        });
    }

    /**
     * A numLike of 3 shows "3喜欢"; null or 0 shows the plain like string.
     */
    public void updateLikeCount() {
        if (mPostData.isLikedByMe != null && mPostData.isLikedByMe) {
            mLikeTextView.setSelected(true);
        } else {
            mLikeTextView.setSelected(false);
        }

        if (mPostData.numLike != null && mPostData.numLike > 0) {
            mLikeTextView.setText(mPostData.numLike + "喜欢");
        } else {
            mLikeTextView.setText(R.string.like);
        }
    }

    private void sendDislike() {
        LikeApis.dislikePost(mPostData, new HttpApiBase.ApiBaseCallback() {
            @Override
            public void onRequestComplete(BaseDTO respObject) {
                if (respObject != null && respObject.isSucceeded()) {
                    mPostData.isLikedByMe = false;
                    updateLikeCount();
                    if (like != null)
                        like.setText("喜欢");
                    UiUtilities.showToastMessage(R.string.dislike_success);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                synchronized (isDoingLike) {
                    isDoingLike = false;
                }
            }

            ;
        });
    }

    private void doLikeAction() {
        final String userIdString = CurrentUserApis.getCurrentUserId();

        // Returns silently when the user is not logged in, the post has not arrived yet or its id
        // is not valid. Unlike a row tap, this does not open the login screen.
        if (TextUtils.isEmpty(userIdString)) {
            return;
        }

        // Utils.postIDValid decides whether the post can be liked.
        if (mPostData == null || !Utils.postIDValid(mPostData)) {
            return;
        }

        // Checking and setting the flag in one block lets only one like or dislike request run at
        // a time.
        synchronized (isDoingLike) {
            if (isDoingLike) {
                return;
            }

            isDoingLike = true;
        }

        // A null isLikedByMe counts as not liked, so the tap sends a like.
        if (mPostData.isLikedByMe != null && mPostData.isLikedByMe) {
            sendDislike();
        } else {
            sendLike();
        }
    }

    public void showDeleteComment(final JFBComment comment) {
        JFBAlertDialog builder = new JFBAlertDialog(this, R.string.comment_delete);
        builder.setMessage(getString(R.string.comment_delete_msg));
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteComment(comment);
            }
        }).setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    /**
     * A comment with no id is removed only locally, without a request; an exception thrown there
     * is printed and execution goes on to the server request.
     */
    private void deleteComment(final JFBComment comment) {

        try {
            if (TextUtils.isEmpty(comment.id)) {
                mPostData.comments.remove(comment);
                mComments.comments.remove(comment);
                mDetailAdapter.dataList.remove(comment);
                // Pre-decrement stores and passes the new total, so 5 replies become 4.
                mDetailAdapter.updateTotalReply(--mPostData.numReply);
                mDetailAdapter.notifyDataSetChanged();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        CommentApis.deleteComment(comment.id, new HttpApiBase.ApiBaseCallback() {
            @Override
            public void onRequestComplete(BaseDTO respObject) {
                if (respObject != null && respObject.isSucceeded()) {
                    UiUtilities.showToastMessage(respObject.msg);
                    mPostData.comments.remove(comment);
                    mComments.comments.remove(comment);

                    mDetailAdapter.dataList.remove(comment);
                    mDetailAdapter.updateTotalReply(--mPostData.numReply);
                    mDetailAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    /**
     * Paging keys for the comment request, read when the request is built: the before key is the
     * last held comment's id, the after key the first one's, and both are null when nothing is
     * held or the flag is off.
     */
    class CommentCountParam implements HttpApiBase.ApiCountParam {
        public boolean getBefore = true;
        public boolean getAfter = true;

        @Override
        public HttpApiBase.ApiCommonParam.KeyType getKey() {
            return HttpApiBase.ApiCommonParam.KeyType.TID;
        }

        @Override
        public String getBeforeKey() {
            return getBefore && mComments != null && mComments.comments != null && mComments.comments.size() > 0 ? mComments.comments
                    .get(mComments.comments.size() - 1).id
                    : null;
        }

        @Override
        public String getAfterKey() {
            return getAfter && mComments != null && mComments.comments != null && mComments.comments.size() > 0 ? mComments.comments.get(0).id
                    : null;
        }

        @Override
        public String getCount() {
            return String.valueOf(COMMENT_PAGE_COUNT);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ADD && data != null) {

            // DetailAddActivity asks for a refresh through this extra; refetching the post then
            // loads the latest comments too.
            if (data.getBooleanExtra("fersh", false)) {
                requestPostDataFromServer();
            }


        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the input-view polling so it does not keep running after the activity is gone.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }
}
