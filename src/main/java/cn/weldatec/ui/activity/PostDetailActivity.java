/*
 * Shows the comments of one post, with post id fixed at "53", in a pull-to-refresh list, and lets
 * the user reply to another user's comment through a bottom input view. Pages of up to 50 comments
 * are requested through CommentApis with a CommentCountParam, which takes its before/after keys
 * from the two ends of mComments. The list, the adapter, the key parameter and the response
 * callback all share and change that one list. Tapping a comment makes it the reply target and
 * opens the keyboard. A Timer then polls until the input view has moved, and a Handler scrolls the
 * list back to that comment. A successful send puts the cached post's newest comment at the top.
 */
package cn.weldatec.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.R;
import cn.weldatec.models.JFBComment;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.api.CommentApis;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.Comments;
import cn.weldatec.pool.ObjectPool;
import cn.weldatec.ui.adapter.CommentAdapter;
import cn.weldatec.ui.widget.CommentInputView;
import cn.weldatec.ui.widget.TitleBar;
import cn.weldatec.utils.InputMethodUtils;
import cn.weldatec.utils.UiUtilities;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * Description:帖子详情页Activity
 *
 */
public class PostDetailActivity extends SwipeBackActivity implements
        CommentInputView.CommentInputViewListener {
    //评论列表
    private List<JFBComment> mComments = new ArrayList<JFBComment>();

    /**
     * Reply flow state follows: the tapped row view, the comment's index in mComments, and the
     * input view's window y recorded before the keyboard was shown.
     */
    private TitleBar mTitleBar;
    private PullToRefreshListView mListView;
    private CommentAdapter mAdapter;
    private CommentInputView mCommentInputView;
    /**
     * Taken from the intent extra "show_softkeyboard" and used once, after the first load
     * finishes.
     */
    private boolean mShowSoftKeyBoard;
    private final int COMMENT_PAGE_COUNT = 50;
    private String mSubjectId;
    private int mCommentPosition;
    //点击回复的评论
    private View mReplyCommentView;
    private Comments mCommentsDto;
    private int mInputViewLocation;
    private Handler mInputViewHandler;
    // 等输入框移动的轮询，页面销毁时取消
    private Timer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.post_detail);

        mTitleBar = UiUtilities.getView(this, R.id.titlebar);
        mTitleBar.showLeftBack(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleBar.setTitle("关于减肥帮");

        initView();
        loadData(false);
    }

    @SuppressWarnings("unchecked")
    private void initView() {
        // The subject id is fixed; both the comment requests and the input view's subject use it.
        mSubjectId = "53";
        //获取Intent传过来的参数show_softkeyboard
        Intent intent = getIntent();
        mShowSoftKeyBoard = intent.getBooleanExtra("show_softkeyboard", false);

        mListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mCommentInputView = (CommentInputView) findViewById(R.id.comment_input_view);
        mCommentInputView.setCommentInputListener(this);
        // The input view needs a post object; when the cache has none, a bare post carrying only
        // the id is enough to comment on.
        JFBPost subject = ObjectPool.findPostById(mSubjectId);
        if (subject == null) {
            // 讨论区的帖子不在缓存中时，用帖子id评论
            subject = new JFBPost();
            subject.id = mSubjectId;
        }
        mCommentInputView.setSubject(subject);
        mCommentInputView.setOnlyCommentWhenBackPressed();

        // Reaching the bottom requests the next older page, keyed by the oldest loaded comment.
        mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                loadData(false);
            }

        });

        mAdapter = new CommentAdapter(this, mComments);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) {
                String userID = CurrentUserApis.getCurrentUserId();
                // Replying requires a signed-in user, so a missing id opens login instead.
                if (TextUtils.isEmpty(userID)) {
                    ActivityNavigation.startLogin(PostDetailActivity.this);
                } else {

                    // List positions run one ahead of mComments indices, so the handler below adds
                    // the one back when it scrolls.
                    final int pos = position - 1;
                    final JFBComment mComment = mComments.get(pos);
                    // Comments written by the current user are never made reply targets.
                    if (mComment.user != null && TextUtils.equals(mComment.user.id, userID)) {
                        String commentID = mComment.id;
                        try {
                            Integer.parseInt(commentID);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (mCommentInputView.getReplyComment() == null) {
                        if (mInputViewHandler == null) {
                            // Created once and reused; it scrolls only while a reply view is still
                            // set, so clearing the reply before the delay elapses stops the
                            // scroll.
                            mInputViewHandler = new Handler() {

                                @Override
                                public void handleMessage(Message msg) {
                                    if (mReplyCommentView != null) {
                                        mListView.getRefreshableView().smoothScrollToPosition(mCommentPosition + 1);
                                    }
                                }

                            };
                        }
                        // The y recorded here is the baseline the polling task compares against to
                        // detect that the keyboard has pushed the input view up.
                        int[] location = new int[2];
                        mCommentInputView.getLocationInWindow(location);
                        mInputViewLocation = location[1];
                        mCommentInputView.getEditText().requestFocus();
                        InputMethodUtils.showSoftInputMethod(PostDetailActivity.this, mCommentInputView.getEditText());
                        mCommentInputView.setReplyComment(mComment);
                        mReplyCommentView = view;
                        mCommentPosition = pos;

                        moveListViewItemPosition();
                    } else {
                        // While a reply target exists, tapping any row cancels the reply and hides
                        // the keyboard rather than switching targets.
                        mCommentInputView.setReplyComment(null);
                        InputMethodUtils.hideSoftInputMethod(PostDetailActivity.this, mCommentInputView.getEditText().getWindowToken());
                        mReplyCommentView = null;
                    }

                }
            }

        });
    }

    /**
     * With latest true, the after key (newest id) is sent and the results are prepended; with
     * false, the before key (oldest id) is sent and the results are appended. In this file both
     * callers pass false.
     */
    private void loadData(final boolean latest) {

        CommentCountParam param = new CommentCountParam();

        if (latest) {
            param.getBefore = false;
            param.getAfter = true;
        } else {
            param.getBefore = true;
            param.getAfter = false;
        }

        CommentApis.requestCommentsInPost(mSubjectId, param, new HttpApiBase.ApiBaseCallback() {

            @Override
            public void onRequestComplete(BaseDTO respObject) {
                super.onRequestComplete(respObject);

                // Null or failed responses leave the list unchanged.
                if (respObject != null && respObject.isSucceeded()) {
                    mCommentsDto = (Comments) respObject;

                    if (mCommentsDto.comments != null) {
                        if (mCommentsDto.comments.size() > 0) {

                            if (latest) {
                                mComments.addAll(0, mCommentsDto.comments);
                            } else {
                                for (JFBComment comment : mCommentsDto.comments) {
                                    // 同一页请求了两次时，已有的评论不再加
                                    if (!mComments.contains(comment)) {
                                        mComments.add(comment);
                                    }
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                UiUtilities.dismissProgressLoading();
                // The flag is cleared so that later page loads do not reopen the keyboard.
                if (mShowSoftKeyBoard) {
                    mCommentInputView.getEditText().requestFocus();
                    InputMethodUtils.showSoftInputMethod(PostDetailActivity.this, mCommentInputView.getEditText());
                    mShowSoftKeyBoard = false;
                }
            }

        });

    }

    /**
     * 成功发布评论之后调用
     */
    private void onPublishCommentSuccess() {
        // Expects the cached post to exist and to hold the comment just sent at index 0 of its
        // comments.
        JFBPost subject = ObjectPool.findPostById(mSubjectId);
        JFBComment comment = subject.comments.get(0);
        mComments.add(0, comment);
        mAdapter.notifyDataSetChanged();
        mListView.getRefreshableView().setSelection(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any polling still running, so it does not outlive the page.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void OnDismiss() {
    }

    @Override
    public void OnInputChanged() {

    }

    @Override
    public void onSendCommentSuccess() {
        onPublishCommentSuccess();
    }

    /**
     * 等输入框位置变化后，将列表滚动到被回复的评论
     */
    private void moveListViewItemPosition() {
        // Cancelling the previous timer keeps a single poll running when the user taps rows in
        // quick succession.
        if (mTimer != null) {
            mTimer.cancel();
        }
        // The task captures this local timer, so it cancels its own timer even after mTimer has
        // been replaced.
        Timer timer = mTimer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                int[] location = new int[2];
                mCommentInputView.getLocationInWindow(location);
                int inputViewY = location[1];
                // The first run that sees the input view at a new y stops the polling and asks the
                // handler to scroll 100 ms later.
                if (inputViewY != mInputViewLocation) {
                    timer.cancel();
                    Looper.prepare();
                    mInputViewHandler.sendMessageDelayed(Message.obtain(), 100);
                }
            }

        };
        // The task runs immediately and then every 50 ms until it cancels itself.
        timer.schedule(task, 0, 50);
    }

    /**
     * Builds its paging keys from the current list, so it must be read when the request is made.
     * Example: with ids [9, 8, 7], the before key is "7" and the after key is "9". With an empty
     * list, both keys are null.
     */
    class CommentCountParam implements HttpApiBase.ApiCountParam {

        public boolean getBefore = true;
        public boolean getAfter = true;

        @Override
        public String getBeforeKey() {
            return getBefore && mComments.size() != 0 ? mComments.get(mComments.size() - 1).id
                    : null;
        }

        @Override
        public String getAfterKey() {
            return getAfter && mComments.size() != 0 ? mComments.get(0).id : null;
        }

        @Override
        public String getCount() {
            return String.valueOf(COMMENT_PAGE_COUNT);
        }

        @Override
        public HttpApiBase.ApiCommonParam.KeyType getKey() {
            return HttpApiBase.ApiCommonParam.KeyType.TID;
        }

    }

}
