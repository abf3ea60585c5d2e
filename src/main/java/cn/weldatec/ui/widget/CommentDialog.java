/*
 * A bottom-anchored comment dialog that shows with the soft keyboard visible and the window
 * resized around it, takes text for a post or a reply to a comment, and publishes it through
 * CommentApis. The constructors run init, which sets up the window and inflates the layout, so the
 * views exist before show(post, reply, position, top, bottom) is called. That show call stores the
 * post, the reply target and the clicked view's coordinates, then starts getLocation polling,
 * which passes them to the location listener once the keyboard has shrunk the content. A
 * successful publish clears the text, notifies the send listener, hides the layout and dismisses
 * the dialog with the keyboard.
 */
package cn.weldatec.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import cn.weldatec.R;
import cn.weldatec.models.JFBComment;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.api.CommentApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.ui.fragment.BaseAdapterFragment;
import cn.weldatec.utils.InputMethodUtils;
import cn.weldatec.utils.UiUtilities;

public class CommentDialog extends Dialog
{
	private View mContentView;
	private JFBPost mPostData;
	private Activity mActivity;
	private CommentEditText mCommentView;
	private Button mSendButton;
	private JFBComment replyComment;
	private CommentSendListener mCommentSendListener;
	private CommentDialogLocationChangeListener mListener;
	/**
	 * Set by show and passed unchanged to the location listener, together with the two click
	 * coordinates below.
	 */
	private int mPosition;
	private int mClickViewBottom;
	/**
	 * Display height in pixels, read in setContentView; getLocation compares the content height
	 * against it.
	 */
	private int mScreenHeight;
	private int mClickViewTop;

	public interface CommentSendListener
	{
		void onCommentedSended(boolean isSucceeded);
	}
	public interface CommentDialogLocationChangeListener
	{
		void onCommentDialogLocationChange(int position, int clickBottom,
				int clickTop, int editHeight);
	}
	public CommentDialog(Context context)
	{
		super(context, R.style.Comment_Dialog);
		// The context must be an Activity; any other Context makes this cast throw
		// ClassCastException.
		mActivity = (Activity) context;
		init();
	}

	public CommentDialog(Context context, int theme)
	{
		super(context, theme);
		mActivity = (Activity) context;
		init();
	}
	private void init()
	{
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setWindowAnimations(R.style.Comment_Dialog_Animation);
		// Outside taps do not cancel the dialog; a touch that reaches mContentView dismisses it
		// instead, through dismissDialog, which also hides the keyboard.
		setCanceledOnTouchOutside(false);
		setContentView();
	}
	public void setContentView()
	{
		// The views are created first; mScreenHeight must be set before getLocation runs, because
		// getLocation compares against it.
		initCommentView();
		WindowManager.LayoutParams lpLayoutParams = getWindow()
				.getAttributes();
		// Full display width in pixels, so the dialog spans the screen while its height wraps the
		// content.
		lpLayoutParams.width = mActivity.getWindowManager()
				.getDefaultDisplay().getWidth();
		lpLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lpLayoutParams);
		mScreenHeight =
				mActivity.getWindowManager().getDefaultDisplay()
						.getHeight();
	}
	private void initCommentView() {
        setContentView(R.layout.feed_comment);
        mContentView =  findViewById(R.id.view_feed_comment);
        mSendButton =  (Button) findViewById(R.id.button_feed_reply_send);
        mCommentView = (CommentEditText) findViewById(R.id.text_feed_comment);
        mSendButton.setEnabled(true);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publishComment();
            }
        });
        mContentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissDialog();
                // Returning true consumes the touch, so the first event that reaches this view
                // (the down event) dismisses the dialog.
                return true;
            }
        });
        mCommentView.setOnBackPressedListener(new CommentEditText.OnBackPressedListener() {
            @Override
            public void OnBackPressed() {
                dismissDialog();
            }
        });
    }

	public void getLocation()
	{
		// Checks every 400 ms while the dialog shows. It reports only once the content view is
		// more than 200 px shorter than the display, and otherwise reschedules itself; a dismissed
		// dialog stops the checks (show starts them again).
		new  Handler().postDelayed(new Runnable()
		{
			
			@Override
			public void run()
			{
				if (!isShowing())
				{
					return;
				}
				int contentHeight = mContentView.getHeight();
				// Example on a 1920 px display: a content height of 1000 gives 920 > 200, so the
				// listener is told; a height of 1800 gives 120, so another check is scheduled.
				if (mScreenHeight - contentHeight > 200)
				{
					if (mListener != null)
					{
						 mListener.onCommentDialogLocationChange(mPosition,
					                mClickViewBottom,
					                mClickViewTop,
					                contentHeight - mCommentView.getHeight());
					}
				}
				else
				{
					getLocation();
				}
			}
		}, 400);
	}
	public void show(JFBPost postData,final JFBComment reply,final int position,final int clickViewTop,final int clickViewBottom)
	{
		// The dialog is shown before the fields are set, and all of them are set before the first
		// getLocation check runs 400 ms later.
		show();
		mPostData = postData;
		replyComment = reply;
		mContentView.setVisibility(View.VISIBLE);
		// A null reply gives the fixed default hint; otherwise the hint names the replied-to user
		// via getUserString, so reply.user must be non-null.
		mCommentView
		.setHint(reply == null ? "增重咱就吐槽~减重咱就鼓励~"
				: ("回复" + reply.user.getUserString()));
		mContentView.requestFocus();
		mClickViewBottom = clickViewBottom;
		mPosition = position;
		mClickViewTop = clickViewTop;
		getLocation();
	}
	public CommentEditText getCommentEditText()
	{
		return mCommentView;
	}
	public void setLocationChangeListener(CommentDialogLocationChangeListener listener) {
        this.mListener = listener;
    }
	public void setCommentSendListener(CommentSendListener listener)
	{
		this.mCommentSendListener = listener;
	}
	private void dismissDialog()
	{
		// The keyboard is hidden with the content view's window token before dismiss takes the
		// window down.
		InputMethodUtils.hideSoftInputMethod(getContext(), mContentView.getWindowToken());
        dismiss();
	}
	public void publishComment()
	{
		// The trimmed text is written back into the field, so input that is only whitespace leaves
		// the field empty and fails the check below.
		String content = mCommentView.getText().toString().trim();
		mCommentView.setText(content);
		if (TextUtils.isEmpty(content))
		{
			UiUtilities.showToastMessage("请输入评论内容");
			return;
		}
		// Length is counted in UTF-16 chars after trimming: 140 passes, 141 is refused with a
		// toast.
		if (content.length() > 140)
		{
			UiUtilities.showToastMessage("评论长度不能超过140个字");
			return;
		}
		BaseAdapterFragment.PublishCommentData data = new  BaseAdapterFragment.PublishCommentData();
		data.post = mPostData;
		data.replyComment = replyComment;
		data.content = content;
		CommentApis.publishCommentForPost(data,
				new HttpApiBase.ApiBaseCallback()
				{

					@Override
					public void onRequestComplete(BaseDTO respObject)
					{
						// Only a successful response does anything; otherwise the text stays in
						// the field and the dialog stays open.
						if (respObject.isSucceeded())
						{
							if (respObject.isSucceeded())
							{
								mCommentView.getText().clear();
							}
							if (mCommentSendListener != null)
							{
								mCommentSendListener
										.onCommentedSended(respObject
												.isSucceeded());
							}
							mCommentView.setText("");
							// hideReplyLayout runs while mContentView is still visible;
							// dismissDialog then hides the keyboard with the content view's token
							// and closes the dialog.
							hideReplyLayout();
							dismissDialog();
						}
					}
				});
	}
	public void hideReplyLayout()
    {
        // Acts only while the layout is visible, so repeated calls do nothing more.
        if (mContentView.getVisibility() == View.VISIBLE)
        {
        	UiUtilities.skipIconVisibility(false);
        	UiUtilities.showPublishIcon(mActivity);
            mContentView.setVisibility(View.GONE);
            try
            {
                // Any exception from reading the focused view's token, including one caused by
                // having no focused view, is swallowed; the layout is already GONE at that point.
                InputMethodUtils.hideSoftInputMethod(mActivity, mActivity.getCurrentFocus().getWindowToken());
            }
            catch (Exception e)  {}
        }

    }

}
