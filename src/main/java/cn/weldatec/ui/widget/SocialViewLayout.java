/*
 * Wraps one SocialView in a LinearLayout that has the feed comment background. init gives the
 * inner view grey text and a text size from a dimension resource. setComment passes a JFBComment
 * to the inner view and adds it to the layout. onTouchEvent only logs LinearLayout's own result.
 */
package cn.weldatec.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import cn.weldatec.R;
import cn.weldatec.models.JFBComment;

public class SocialViewLayout extends LinearLayout {

    private SocialView mSocialView;
    private Context    mContext;

    public SocialViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public SocialViewLayout(Context context) {
        super(context);
        mContext = context;
        init();
    }

    @SuppressLint("NewApi")
    public SocialViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.feed_comment_bg);
        mSocialView = new SocialView(mContext);
        mSocialView.setTextColor(mContext.getResources().getColor(R.color.color_5c5c5c));
        // Uses COMPLEX_UNIT_PX because getDimension already returns pixels, so the size is not
        // scaled a second time.
        mSocialView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(
                R.dimen.standard_14pt_text_size));
    }

    /**
     * Adds the view on every call. Android's addView rejects a child that already has a parent, so
     * this runs once per layout instance.
     */
    public void setComment(JFBComment comment) {
        mSocialView.setJFBComment(comment);
        addView(mSocialView);
    }

    /**
     * Lets callers reach the inner view, e.g. to use its other setters.
     */
    public SocialView getSocialView() {
        return mSocialView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        Log.i("SocialViewLayout", event.getAction() + " result:" + result);
        return result;
    }

}
