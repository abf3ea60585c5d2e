/*
 * Feeds a user-center list with four kinds of rows, chosen by the runtime type of each item in a
 * shared list: ordinary posts, diary posts, a full-height empty placeholder and a loading footer.
 * getView asks getItemViewType for the row kind and inflates a row only when no recycled view is
 * given. It then binds the item through the holder stored in the view's tag. The two post holders
 * send comment, like, share and click events back through the activity's adapter, whose
 * showCommentView opens a comment dialog anchored to the tapped view. The dialog reports position
 * changes and send results to this adapter, which then scrolls the activity's list or redraws
 * rows.
 */
package cn.weldatec.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.R;
import cn.weldatec.models.JFBComment;
import cn.weldatec.models.JFBPost;
import cn.weldatec.ui.activity.UcenterActivity;
import cn.weldatec.ui.widget.CommentDialog;
import cn.weldatec.ui.widget.LikeAndCommentView;
import cn.weldatec.ui.widget.PostActionBar;
import cn.weldatec.ui.widget.PostImageWrapperView;
import cn.weldatec.utils.TimeDateUtils;
import cn.weldatec.utils.UiUtilities;
import cn.sharesdk.onekeyshare.OnekeyShare;

import java.util.List;

public class UcenterAdapter extends BaseAdapter implements
        CommentDialog.CommentDialogLocationChangeListener,
        CommentDialog.CommentSendListener {
    /**
     * The type values run from 0 to 3, and Android's view recycling needs every value to be below
     * VIEW_TYPE_COUNT, so a new row kind needs both a new value and a larger count.
     */
    private final static int TYPE_POST_TAB = 0;
    private final static int TYPE_DIARY_TAB = 1;
    private final static int TYPE_COMMON_EMPTY = 2;
    private final static int TYPE_PROGRESS_BAR = 3;
    private final static int VIEW_TYPE_COUNT = 4;
    /**
     * Subtracted as raw pixels in getEmptyViewHeight, unlike the other margins there, which go
     * through dip2px first.
     */
    private static final int STATUS_HEIGHT = 38;
    /**
     * Holds only the most recently opened dialog, because showCommentView replaces it on each
     * call.
     */
    private CommentDialog mCommentDialog;

    public final UcenterActivity context;
    /**
     * Stored by reference, so changes made to the list elsewhere appear only after
     * notifyDataSetChanged; a null list counts as empty in getCount.
     */
    public final List<Object> dataList;

    public UcenterAdapter(UcenterActivity context, List<Object> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Needs a non-null list and an in-range position; the list's own bounds check throws
        // otherwise.
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        Object data = getItem(position);
        // Starts at TYPE_POST_TAB, so any post whose forum type is not DIARY is drawn as an
        // ordinary post row.
        int viewType = 0;
        if (data instanceof JFBPost) {
            JFBPost post = (JFBPost) data;
            switch (post.mForumType) {
            case DIARY:
                viewType = TYPE_DIARY_TAB;
                break;
            default:
                break;
            }
        } else {
            // Items that are not a post, an empty marker or a progress marker fall back to
            // BaseAdapter's default type, which is 0, the post row.
            viewType = data instanceof UcenterActivity.CommonEmpty ? TYPE_COMMON_EMPTY
                    : (data instanceof UcenterActivity.ProgressView ? TYPE_PROGRESS_BAR : super
                            .getItemViewType(position));
        }

        return viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        int itemType = getItemViewType(position);

        // Because getViewTypeCount reports every kind, a recycled view passed in here comes from a
        // row of the same type, so its tag already holds the matching holder and inflating is
        // skipped.
        if (convertView == null) {
            view = inflateItemViewByType(position, itemType, parent);
        }

        switch (itemType) {
        case TYPE_POST_TAB:
            JFBPost talk = (JFBPost) dataList.get(position);
            ViewHolderTalk viewHolderTalk = (ViewHolderTalk) view.getTag();
            // Rebinding replaces the holder's post, so the listeners of a recycled row act on the
            // item now shown rather than the one the row was built for.
            viewHolderTalk.bindData(talk);
            break;
        case TYPE_DIARY_TAB:
            JFBPost diaryPost = (JFBPost) dataList.get(position);
            ViewHolderDiary viewHolderDiary = (ViewHolderDiary) view.getTag();
            viewHolderDiary.bindData(diaryPost);
            break;
        case TYPE_COMMON_EMPTY:
            UcenterActivity.CommonEmpty commonEmpty = (UcenterActivity.CommonEmpty) dataList.get(position);
            ViewHolderCommonEmpty commonEmptyHolder = (ViewHolderCommonEmpty) view
                    .getTag();
            commonEmptyHolder.msg.setText(commonEmpty.emptyMsg);

            // The top icon is set or cleared on every bind, because a recycled empty row may still
            // carry the icon from an earlier item.
            Drawable drawable = commonEmpty.showTopIcon ? context
                    .getResources().getDrawable(R.drawable.defult_empty_icon)
                    : null;
            commonEmptyHolder.msg.setCompoundDrawablesWithIntrinsicBounds(null,
                    drawable, null, null);
            break;
        // The footer needs no binding, and it has no holder in its tag.
        case TYPE_PROGRESS_BAR:
            break;
        default:
            break;
        }

        return view;
    }

    private View inflateItemViewByType(int position, int itemType,
            ViewGroup root) {
        View view = null;
        switch (itemType) {
        case TYPE_POST_TAB:
            view = ViewHolderTalk.inflateView(position, context, root);
            break;
        case TYPE_DIARY_TAB:
            view = ViewHolderDiary.inflateView(position, context, root);
            break;
        case TYPE_COMMON_EMPTY:
            view = LayoutInflater.from(context).inflate(
                    R.layout.ucenter_common_empty, root, false);
            // Fixed once, when the row is inflated; recycled empty rows keep this height and do
            // not recompute it.
            int emptyHeight = getEmptyViewHeight();
            // Inflating against the list as root, without attaching, gives the row list-style
            // layout params, which makes this cast hold and lets the height be set before the row
            // is attached.
            AbsListView.LayoutParams absParam = (AbsListView.LayoutParams) view
                    .getLayoutParams();
            absParam.height = emptyHeight;
            ViewHolderCommonEmpty commonEmptyHolder = new ViewHolderCommonEmpty();
            commonEmptyHolder.msg = (TextView) view
                    .findViewById(R.id.text_user_profile_empty_msg);
            view.setTag(commonEmptyHolder);
            break;
        // Falls through into default, which only breaks, so the footer view is returned without a
        // tag.
        case TYPE_PROGRESS_BAR:
            view = LayoutInflater.from(context).inflate(
                    R.layout.pull_up_load_footer, root, false);
        default:
            break;
        }
        return view;
    }

    /**
     * Example at density 2 and a screen height of 1920: 1920 - 38 - 97 - 630 - 60 = 1095 pixels.
     * Nothing clamps the result, so a short screen gives a small or negative height.
     */
    private int getEmptyViewHeight() {
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int emptyHeight = screenHeight
                - STATUS_HEIGHT
                - dip2px(context, 48.5f)
                - dip2px(context, 200 + 115f)
                - dip2px(context, 30);
        return emptyHeight;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    private static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating, which rounds to the nearest pixel: 48.5 dp at density 1.5 is
        // 72.75, plus 0.5 gives 73.25, which truncates to 73.
        return (int) (dpValue * scale + 0.5f);
    }

    private static class ViewHolderCommonEmpty {
        TextView msg;
    }

    /**
     * Built once per inflated row and kept in its tag. It registers itself as the row's click
     * listener and as the listener for the action bar and the like-and-comment view, so every
     * event from the row acts on the post bound last.
     */
    private static class ViewHolderTalk implements
            PostActionBar.PostActionBarListenrer,
            LikeAndCommentView.PostLikeCommentListener,
            View.OnClickListener {
        private JFBPost mPost;
        private int mPosition;
        private UcenterActivity mUcenterActivity;

        TextView createAtTextView;
        TextView contentTextView;
        LikeAndCommentView likeAndCommentView;
        PostActionBar postActionBar;
        private PostImageWrapperView imageWrapperView;

        public static View inflateView(int position, Activity context,
                ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(
                    R.layout.ucenter_talk_item, parent, false);
            view.setTag(new ViewHolderTalk(position, context, view));
            return view;
        }

        private ViewHolderTalk(int position, Activity context, View v) {
            v.setOnClickListener(this);
            mPosition = position;
            // The cast needs the activity passed in to be a UcenterActivity, and each event
            // handler reaches the adapter through its mUcenterAdapter field.
            mUcenterActivity = (UcenterActivity) context;

            createAtTextView = UiUtilities.getView(v,
                    R.id.text_ucenter_talk_item_create_at);
            contentTextView = UiUtilities.getView(v,
                    R.id.text_ucenter_talk_item_content);
            likeAndCommentView = UiUtilities.getView(v,
                    R.id.like_comment);
            postActionBar = UiUtilities.getView(v,
                    R.id.post_actionbar);
            imageWrapperView = UiUtilities.getView(v,
                    R.id.image_wrapper);

            // Caps the like-and-comment view at five comments and zero likes.
            likeAndCommentView.setMaxCommentShowCount(5);
            likeAndCommentView.setMaxLikeShowCount(0);
            postActionBar.setActionBarListener(this);
            likeAndCommentView.setLikeCommentListener(this);
        }

        public void bindData(JFBPost post) {
            mPost = post;

            createAtTextView.setText(TimeDateUtils.getPostFormatTime(
                    post.createAt, mUcenterActivity));
            contentTextView.setText(post.content);

            // A null or empty image list hides the wrapper, so a recycled row does not keep the
            // images of an earlier post.
            if (post.images != null && post.images.size() > 0) {
                // At most three images are shown; the post keeps all of its own.
                imageWrapperView.bindData(post.images, 3);
                UiUtilities.setVisibilitySafe(imageWrapperView, View.VISIBLE);
            } else {
                UiUtilities.setVisibilitySafe(imageWrapperView, View.GONE);
            }

            likeAndCommentView.show(post);
            postActionBar.show(post);

        }

        @Override
        public void onCommentClick(TextView commentTextView, JFBComment comment) {
            // Uses the comment text's parent as the anchor, so showCommentView needs that parent's
            // own parent and grandparent to be LinearLayouts.
            View v = (View) commentTextView.getParent();
            mUcenterActivity.mUcenterAdapter.showCommentView(v, mPost, comment);
        }

        @Override
        public void onCommentDelete() {
            // do nothing
        }

        @Override
        public void onLikeClicked() {
            // Returns early when the activity or its adapter is not set; otherwise it redraws all
            // rows so that the like change is shown.
            if (mUcenterActivity == null
                    || mUcenterActivity.mUcenterAdapter == null) {
                return;
            }
            mUcenterActivity.mUcenterAdapter.notifyDataSetChanged();
        }

        @Override
        public void onCommentClicked(JFBPost post) {
            // Anchors the dialog to the action bar's comment button and passes a null comment,
            // unlike onCommentClick, which passes the tapped comment.
            View v = postActionBar.getCommentButton();
            mUcenterActivity.mUcenterAdapter.showCommentView(v, mPost, null);
        }

        @Override
        public void onShareClicked() {
            // Shares only the post text, under a fixed title; no images are set on the share
            // sheet.
            OnekeyShare oks = new OnekeyShare();
            oks.setTitle("分享");
            oks.setText(mPost.content);
            oks.show(mUcenterActivity);
        }

        @Override
        public void onClick(View v) {
            // Opens the detail screen for the post bound most recently to this row.
            ActivityNavigation.startDetail(mUcenterActivity, mPost);
        }

    }

    /**
     * Mirrors ViewHolderTalk on the diary layout's views. It differs in two ways: it formats the
     * time with the stored context, and it redraws the list after a comment is deleted.
     */
    private static class ViewHolderDiary implements
            PostActionBar.PostActionBarListenrer,
            LikeAndCommentView.PostLikeCommentListener,
            View.OnClickListener {
        private JFBPost mPost;
        private int mPosition;
        Activity context;
        private UcenterActivity mUcenterActivity;

        TextView createAtTextView;
        TextView contentTextView;
        LikeAndCommentView likeAndCommentView;
        PostActionBar postActionBar;
        private PostImageWrapperView imageWrapperView;

        public static View inflateView(int position, Activity context,
                ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(
                    R.layout.ucenter_diary_item, parent, false);
            view.setTag(new ViewHolderDiary(position, context, view));
            return view;
        }

        private ViewHolderDiary(int position, Activity context, View v) {
            this.mPosition = position;
            v.setOnClickListener(this);
            mUcenterActivity = (UcenterActivity) context;
            this.context = context;

            createAtTextView = UiUtilities.getView(v,
                    R.id.text_ucenter_diary_item_create_at);
            contentTextView = UiUtilities.getView(v,
                    R.id.text_ucenter_diary_item_content);
            likeAndCommentView = UiUtilities.getView(v,
                    R.id.like_comment);
            postActionBar = UiUtilities.getView(v,
                    R.id.post_actionbar);
            imageWrapperView = UiUtilities.getView(v,
                    R.id.image_wrapper);

            likeAndCommentView.setMaxCommentShowCount(5);
            likeAndCommentView.setMaxLikeShowCount(0);
            postActionBar.setActionBarListener(this);
            likeAndCommentView.setLikeCommentListener(this);
        }

        public void bindData(JFBPost post) {
            mPost = post;

            createAtTextView.setText(TimeDateUtils.getPostFormatTime(
                    post.createAt, context));
            contentTextView.setText(post.content);

            if (post.images != null && post.images.size() > 0) {
                // At most three images are shown; the post keeps all of its own.
                imageWrapperView.bindData(post.images, 3);
                UiUtilities.setVisibilitySafe(imageWrapperView, View.VISIBLE);
            } else {
                UiUtilities.setVisibilitySafe(imageWrapperView, View.GONE);
            }

            likeAndCommentView.show(post);
            postActionBar.show(post);

        }

        @Override
        public void onCommentClick(TextView commentTextView, JFBComment comment) {
            View v = (View) commentTextView.getParent();
            mUcenterActivity.mUcenterAdapter.showCommentView(v, mPost, comment);
        }

        @Override
        public void onCommentDelete() {
            // Redraws every row so the removed comment disappears from this diary entry.
            mUcenterActivity.mUcenterAdapter.notifyDataSetChanged();

        }

        @Override
        public void onLikeClicked() {
            if (mUcenterActivity == null
                    || mUcenterActivity.mUcenterAdapter == null) {
                return;
            }
            mUcenterActivity.mUcenterAdapter.notifyDataSetChanged();
        }

        @Override
        public void onCommentClicked(JFBPost post) {
            View v = postActionBar.getCommentButton();
            mUcenterActivity.mUcenterAdapter.showCommentView(v, mPost, null);
        }

        @Override
        public void onShareClicked() {
            OnekeyShare oks = new OnekeyShare();
            oks.setTitle("分享");
            oks.setText(mPost.content);
            oks.show(mUcenterActivity);
        }

        @Override
        public void onClick(View v) {
            ActivityNavigation.startDetail(mUcenterActivity, mPost);
        }
    }

    @Override
    public void onCommentedSended(boolean success) {
        if (success) {
            // Redraws only after a successful send, and it does so through the adapter the
            // activity holds, not through this.
            this.context.mUcenterAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCommentDialogLocationChange(int position, int bottom,
            int top, int commentDialogPosition) {
        // If the row's bottom is at 1040 and the dialog's top edge is at 800, the list scrolls by
        // 240 with zero duration so the row ends above the dialog; when the row already sits above
        // the dialog, nothing moves.
        if (bottom > commentDialogPosition) {
            this.context.mListView.smoothScrollBy(bottom - commentDialogPosition,
                    0);
        }
    }

    /**
     * Expects v's parent and grandparent to be LinearLayouts, otherwise the casts throw. top adds
     * both parents' offsets plus v's height, and bottom is v's screen y plus its parent's top.
     * Each call builds a new dialog and replaces the reference.
     */
    public void showCommentView(View v, JFBPost post, JFBComment comment) {
        // Example: a parent top of 40, a grandparent top of 300 and a view height of 60 give top =
        // 400, and a view whose screen y is 1000 gives bottom = 1040.
        int top = ((LinearLayout) v.getParent()).getTop();
        top += ((LinearLayout) v.getParent().getParent()).getTop();
        top += v.getHeight();
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int bottom = location[1] + ((LinearLayout) v.getParent()).getTop();

        // The new dialog reports back to this adapter for both scrolling and send results, so
        // those callbacks act on the activity's list and adapter.
        mCommentDialog = new CommentDialog(this.context);
        mCommentDialog.setLocationChangeListener(this);
        mCommentDialog.setCommentSendListener(this);
        mCommentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        // The third argument is 0 on every call, and top and bottom are the offsets computed
        // above.
        mCommentDialog.show(post, comment, 0, top, bottom);
    }
}
