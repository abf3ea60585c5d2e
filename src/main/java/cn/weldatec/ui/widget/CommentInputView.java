/*
 * An inline comment bar that collects text for a post (mSubject) or a reply (mReplyComment), shows
 * how many characters remain near the limit, and publishes through CommentApis. Touching the field
 * or sending while logged out opens login; a send attempt also registers this view as the
 * activity's LogonStatusListener, so onLogonSuccess can retry the send. processSendAction checks
 * login, empty text and length; sendComment then refuses self-replies, shows progress, and on
 * success clears the text, dismisses the area and drops the reply target. Back-key behaviour is
 * opt-in through setDismissWhenBackPressed and setOnlyCommentWhenBackPressed, and
 * dismissInputViewArea hides the view only after setDismissAvailable(true).
 */
package cn.weldatec.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.LogonStatusListener;
import cn.weldatec.R;
import cn.weldatec.models.JFBComment;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.api.CommentApis;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.ui.activity.BaseActivity;
import cn.weldatec.ui.fragment.BaseAdapterFragment;
import cn.weldatec.utils.InputMethodUtils;
import cn.weldatec.utils.UiUtilities;

public class CommentInputView extends RelativeLayout implements CommentEditText.OnBackPressedListener, LogonStatusListener{

    public interface CommentInputViewListener {

        void onSendCommentSuccess();

        void OnDismiss();

        void OnInputChanged();

    }


    final private int MAX_EDITOR_LENGTH = 140; // 评论内容最大长度

    final private int SHOW_LEFTTEXT_LENGTH = 130; // 从评论内容长度超过这个值开始显示可输入内容长度


    private TextView mLeftTextView; // 显示用户还能输入内容的长度
    private Button mSendBtn;
    private CommentEditText mCommentEditText;
    private CommentInputViewListener mlistener;
    private JFBComment  mReplyComment;
    private JFBPost mSubject;
    /**
     * When true, dismissInputViewArea sets the whole view GONE; otherwise it only clears focus,
     * optionally hides the keyboard and notifies the listener.
     */
    private boolean mDismiss = false;

    private Context mContext;
    /**
     * Set by setDismissWhenBackPressed; makes OnBackPressed dismiss the area without hiding the
     * keyboard.
     */
    private boolean mDismissWhenKeyBoardDisappear = false;
    /**
     * Set only by setOnlyCommentWhenBackPressed and never cleared in this class; makes
     * OnBackPressed drop the reply target while the field is empty.
     */
    private boolean mReplyWhenKeyBoardDisappear = false;

    /**
     * Holds the id of the control that started login; onLogonSuccess retries the send only when
     * this holds the send button id, then sets it to -1.
     */
    private int clickID;

    public void setDismissAvailable(boolean dismissAvailable){
        mDismiss = dismissAvailable;
    }


    public void setReplyComment(JFBComment replyComment){
        mReplyComment = replyComment;

        if(mReplyComment!= null){
            // The hint changes only while the field is empty, so text already typed keeps the
            // current hint; a non-null reply target needs a non-null user for getUserString.
            if(TextUtils.isEmpty(mCommentEditText.getText().toString())){
                String replyUserInfo = mContext.getString(R.string.detail_reply_comment) + mReplyComment.user.getUserString();
                setCommentEditHint(replyUserInfo);
            }
        }else{
            if(TextUtils.isEmpty(mCommentEditText.getText().toString())){
                String defaultInfo = mContext.getString(R.string.feed_comment_hint);
                setCommentEditHint(defaultInfo);
            }
        }
    }

    public JFBComment getReplyComment(){
        return mReplyComment;
    }

    public void setSubject(JFBPost post){
        mSubject = post;
    }

    public void setCommentInputListener(CommentInputViewListener listener) {
        mlistener = listener;
    }

    // init
    public CommentInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // mContext is stored before init because init inflates with it, and the handlers later
        // cast it to Activity and BaseActivity.
        mContext = context;
        init();
    }

    public CommentInputView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public CommentInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }


    void init() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(R.layout.detail_comment_input, this);

        mLeftTextView = (TextView) findViewById(R.id.leftcount_textView);
        mSendBtn = (Button) findViewById(R.id.send_button);
        // Send starts disabled; the text watcher enables it once the text is non-empty.
        mSendBtn.setEnabled(false);
        mCommentEditText = (CommentEditText) findViewById(R.id.comment_editText);

        mCommentEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                int len = s.length();
               
                // With the 140 limit: 129 chars hides the counter, 130 shows 10, and 145 shows -5
                // and disables send inside showLeftTextView.
                if (len >= SHOW_LEFTTEXT_LENGTH) {
                    showLeftTextView(MAX_EDITOR_LENGTH - len);
                } else {
                    hideLeftTextView();
                }

                if(mlistener!=null){
                    mlistener.OnInputChanged();
                }
                
                // This is the last step, so it sets the button's final state for the change: any
                // non-empty text leaves send enabled, and the length check in processSendAction
                // still refuses text over 140.
                if (len > 0) {
                    mSendBtn.setEnabled(true);
                } else{
                    mSendBtn.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mCommentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = true;
                // Only the IME send action is consumed; any other action returns false, so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    processSendAction();
                } else {
                    handled = false;
                }
                return handled;
            }
        });
       
        
        mCommentEditText.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				// On touch-down while logged out, the login screen opens and the touch is
				// consumed, so the field gets neither focus nor keyboard; when logged in, touches
				// return false and pass through.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {					
					String userId = CurrentUserApis.getCurrentUserId();
					if(TextUtils.isEmpty(userId)){
						ActivityNavigation.startLogin((Activity)mContext);
						return true;
					}
				}
				return false;
			}
		});
        

        mSendBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                processSendAction();
            }
        });
    }

    @SuppressLint("NewApi")
	private void processSendAction() {
    	
    	String userId = CurrentUserApis.getCurrentUserId();
		if(TextUtils.isEmpty(userId)){
			// clickID and the listener registration let onLogonSuccess run this method again after
			// login; the cast requires mContext to be a BaseActivity.
			clickID = R.id.send_button;
			((BaseActivity)mContext).setLogonStatusListener(this);
			ActivityNavigation.startLogin((Activity)mContext);
			return;
		}
    	
        String content = getCommentText();

        // The trim is used only for this check; the untrimmed text is what gets length-checked and
        // sent.
        if (TextUtils.isEmpty(content) || content.trim().isEmpty()) {
            UiUtilities.showToastMessage(mContext.getString(R.string.publish_input_content_need));
            return;
        }

        // 141 or more characters, counted before any trimming, are refused.
        if (content.length() > MAX_EDITOR_LENGTH) {
            UiUtilities.showToastMessage(mContext.getString(R.string.publish_input_content_toomuch));
            return;
        }

        sendComment();
    }



    private void sendComment() {
        final String content = getCommentText();

        // Without a post set through setSubject, nothing is sent and no message is shown.
        if (mSubject == null) {
            return;
        }
        
        String userid = CurrentUserApis.getCurrentUserId();
    	if(userid != null){
    		// A reply to the user's own comment is refused: the area is dismissed with the
    		// keyboard, a toast is shown, and no request is made.
    		if(mReplyComment != null && userid.equals(mReplyComment.user.id)){
      	    	dismissInputViewArea(true);
      	    	UiUtilities.showToastMessage(mContext.getString(R.string.detail_cannot_comment_self));
      	    	return;
      	    }	
    	}
        
        // The progress indicator shown here is dismissed in the callback's onFinish.
        UiUtilities.showProgressLoading(null);

        BaseAdapterFragment.PublishCommentData data = new BaseAdapterFragment.PublishCommentData();
        data.content = content;
        data.replyComment = mReplyComment;
        data.post = mSubject;

        CommentApis.publishCommentForPost(data, new HttpApiBase.ApiBaseCallback() {

            @Override
            public void onRequestComplete(BaseDTO respObject) {
                super.onRequestComplete(respObject);
                
                // A null or failed response leaves the text, the reply target and the view
                // untouched.
                if (respObject == null || !respObject.isSucceeded()){
                	return;
                }
                UiUtilities.showToastMessage(mContext.getString(R.string.comment_send_success));
                // setInputText with an empty string also restores the default hint, replacing any
                // reply hint.
                setInputText("");
                dismissInputViewArea(true);
                
                // The reply target is cleared after a send, so the next comment goes to the post
                // itself unless setReplyComment is called again.
                mReplyComment = null;
                
                if (mlistener != null) {
                    mlistener.onSendCommentSuccess();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();

                UiUtilities.dismissProgressLoading();
            }

        });
    }

    public void setInputText(String text){
        mCommentEditText.setText(text);

        // Empty text resets the hint to the default; non-empty text moves the cursor to its end.
        if(TextUtils.isEmpty(text)){
            mCommentEditText.setHint(mContext.getString(R.string.feed_comment_hint));
        }else{
            mCommentEditText.setSelection(mCommentEditText.getText().length());
        }
    }


    private void showLeftTextView(int count) {
        // count is MAX_EDITOR_LENGTH minus the length: zero or more keeps send enabled, a negative
        // count disables it.
        if (count >= 0) {
            mLeftTextView.setTextColor(mContext.getResources().getColor(R.color.color_5c5c5c));
            mSendBtn.setEnabled(true);
        } else {
            mLeftTextView.setTextColor(mContext.getResources().getColor(R.color.color_5c5c5c));
            mSendBtn.setEnabled(false);
        }
        mLeftTextView.setText("" + count);
        mLeftTextView.invalidate();

        mLeftTextView.setVisibility(View.VISIBLE);
    }

    private void hideLeftTextView() {
        // Below the threshold this enables send even for empty text; the length check later in
        // onTextChanged then disables it at zero characters.
        mSendBtn.setEnabled(true);
        mLeftTextView.setVisibility(View.GONE);
    }

    public String getCommentText() {
        return mCommentEditText.getText().toString();
    }

    public void setCommentEditHint(String hint) {
        mCommentEditText.setHint(hint);
    }

    public EditText getEditText() {
        return mCommentEditText;
    }

    public void setDismissWhenBackPressed(boolean dismiss) {
        // true also installs this view as the back listener; false only clears the flag and leaves
        // any installed listener in place.
        if (dismiss) {
            mDismissWhenKeyBoardDisappear = true;
            mCommentEditText.setOnBackPressedListener(this);
        }else{
            mDismissWhenKeyBoardDisappear = false;
        }
    }
    
    public void setOnlyCommentWhenBackPressed(){
    	mReplyWhenKeyBoardDisappear = true;
    	mCommentEditText.setOnBackPressedListener(this);
    }

    @Override
    public void OnBackPressed() {
        // The two flags are checked independently, so one back press can both dismiss the area and
        // drop the reply target.
        if (mDismissWhenKeyBoardDisappear) {
            dismissInputViewArea(false);
        }
        
        if(mReplyWhenKeyBoardDisappear){
        	// Only an empty field loses its reply target and gets the default hint; typed text
        	// keeps both.
        	if(TextUtils.isEmpty(mCommentEditText.getText().toString())){
	        	String defaultInfo = mContext.getString(R.string.feed_comment_hint);
	            setCommentEditHint(defaultInfo);
	            mReplyComment = null;
        	}
        }
    }

    @Override
    public void onLogonSuccess()
    {
        // Retries the send only if login was started by a send attempt; clickID is reset either
        // way, so later logins do not send again.
        if (clickID == R.id.send_button){
        	processSendAction();
        }
        clickID = -1;
    }
    
    

    public void dismissInputViewArea(boolean dismissKeyboard){
    	
    	// Focus is cleared first and the listener is told last, after any change to visibility and
    	// keyboard.
    	getEditText().clearFocus();
    	 
    	if(mDismiss){
    		setVisibility(GONE);
    	}
    	
    	if(dismissKeyboard){
    		// The cast requires mContext to be an Activity.
    		InputMethodUtils.hideSoftInputMethod((Activity) mContext, getEditText().getWindowToken());
    	}
    	
    	if(mlistener!=null){
    		mlistener.OnDismiss();
    	}
    	
    }
    
}
