/*
 * Runs a home title bar that holds a page-segment strip, a category button and a right button that
 * opens a full-screen filter popup. The popup has two radio groups, user scope and content type.
 * Radio taps only stage a choice in isTmpfollow and mTmpFormType; OK copies these into isfollow
 * and mCurrentFormType and reports them to the listener, while Cancel or a tap on the wrapper
 * drops them. The listener is held weakly, and every click is ignored once it is gone. setrootView
 * must supply the anchor view before the filter is opened, because the popup is shown relative to
 * it.
 */
package cn.weldatec.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import cn.weldatec.R;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.utils.UiUtilities;

import java.lang.ref.WeakReference;

public class HomeTitleBar extends RelativeLayout implements
		View.OnClickListener {

	private PopupWindow popupWindow;
	/**
	 * Weak so the bar does not keep the listener alive; getListener then returns null.
	 */
	private WeakReference<OnTitleBarButtonClickListener> mListener;
	
	/**
	 * The applied follow-only flag; isTmpfollow is the value staged in the open popup.
	 */
	private boolean isfollow;
	private boolean isTmpfollow;
	private View mFilterView;
	private View mRootView;
	private TitleBarSegment mSegmentContainer;
	private Button mRightBtn;
	private ImageButton mCategory;
	
	/**
	 * The applied content type; mTmpFormType is the type staged in the open popup. Both start as
	 * DYNAMIC to match the radio buttons checked in init.
	 */
	private JFBPost.ForumType mCurrentFormType = JFBPost.ForumType.DYNAMIC;
	private JFBPost.ForumType mTmpFormType = JFBPost.ForumType.DYNAMIC;
	
	public HomeTitleBar(Context context) {
		super(context);
	}

	public HomeTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HomeTitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Builds the popup content once, with this bar as the click handler for its buttons. The
	 * initial checks (all users, all data) match the false and DYNAMIC defaults of the fields.
	 */
	private void init(Context context) {
		mFilterView = LayoutInflater.from(context).inflate(R.layout.feed_filter_new, null);
		UiUtilities.getView(mFilterView, R.id.feed_filter_wrapper).setOnClickListener(this);
		select_user = (android.widget.RadioGroup)UiUtilities.getView(mFilterView, R.id.select_user);
		select_data = (android.widget.RadioGroup)UiUtilities.getView(mFilterView, R.id.select_data);
		all_user = UiUtilities.getView(mFilterView, R.id.all_user);
		all_user.setOnClickListener(this);
		att_user = UiUtilities.getView(mFilterView, R.id.att_user);
		att_user.setOnClickListener(this);
		all_data = UiUtilities.getView(mFilterView, R.id.all_data);
		all_data.setOnClickListener(this);
		diary_data = UiUtilities.getView(mFilterView, R.id.diary_data);
		diary_data.setOnClickListener(this);
		weight_data = UiUtilities.getView(mFilterView, R.id.weight_data);
		weight_data.setOnClickListener(this);
		UiUtilities.getView(mFilterView, R.id.text_feed_filter_cancel).setOnClickListener(this);
		UiUtilities.getView(mFilterView, R.id.text_feed_filter_ok).setOnClickListener(this);
		UiUtilities.getView(mFilterView, R.id.feed_filter_other).setOnClickListener(this);
		select_user.check(all_user.getId());
		select_data.check(all_data.getId());
	}
	
	/**
	 * The bar's own child views exist only after inflation, so every method that uses mRightBtn or
	 * mSegmentContainer needs this callback to have run first.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mSegmentContainer = UiUtilities.getView(this, R.id.segment_container);
		mCategory = UiUtilities.getView(this, R.id.categroy);
		mRightBtn = UiUtilities.getView(this, R.id.header_right_btn);
		mCategory.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);
	}
	
	public void setListener(OnTitleBarButtonClickListener listener) {
		mListener = new WeakReference<OnTitleBarButtonClickListener>(listener);
	}
	
	public void setrootView(View rootview){
		mRootView =  rootview;
	}

	public OnTitleBarButtonClickListener getListener() {
		return mListener != null ? mListener.get() : null;
	}

	public void setRightText(int res) {
		setRightText(getResources().getText(res));
	}
	
	public void setRightText(CharSequence text) {
		mRightBtn.setText(text);
	}
	

	/**
	 * Makes the segment strip visible if it was hidden, then binds it to the pager.
	 */
	public void setViewPager(ViewPager viewPager) {
		if (mSegmentContainer.getVisibility() != VISIBLE) {
			UiUtilities.setVisibilitySafe(mSegmentContainer, VISIBLE);
		}
		mSegmentContainer.setViewPager(viewPager);
	}
	
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mSegmentContainer.setOnPageChangeListener(listener);
	}
	RadioButton all_user;
	RadioButton att_user;
	RadioButton all_data;
	RadioButton diary_data;
	RadioButton weight_data;
	android.widget.RadioGroup select_user;
	android.widget.RadioGroup select_data;
	/**
	 * Radio taps only change the staged fields; nothing reaches the listener until OK runs
	 * changeData. The filter_btn_* cases apply a type at once through processFilter.
	 */
	@Override
	public void onClick(View v) {
		OnTitleBarButtonClickListener listener = getListener();
		if (listener != null) {
			switch (v.getId()) {
			case R.id.feed_filter_wrapper:
				hideWindow();
				break;
			case R.id.filter_btn_talk:
				processFilter(listener, JFBPost.ForumType.TALK,
						R.string.feed_filter_talk);
				break;
			case R.id.filter_btn_weight:
				processFilter(listener, JFBPost.ForumType.WEIGHT,
						R.string.feed_filter_weight);
				break;
			case R.id.filter_btn_diary:
				processFilter(listener, JFBPost.ForumType.DIARY,
						R.string.feed_filter_diary);
				break;
			case R.id.filter_btn_exercise:
				processFilter(listener, JFBPost.ForumType.EXERCISE,
						R.string.feed_filter_exercise);
				break;
			case R.id.filter_btn_diet:
				processFilter(listener, JFBPost.ForumType.DIET,
						R.string.feed_filter_diet);
				break;
			case R.id.filter_btn_all:
				processFilter(listener, JFBPost.ForumType.DYNAMIC,
						R.string.feed_filter_all);
				break;
			case R.id.all_user:
				isTmpfollow =false;
				break;
			case R.id.att_user:
				isTmpfollow = true;
				break;
			case R.id.all_data:
				mTmpFormType = JFBPost.ForumType.DYNAMIC;
				break;
			case R.id.diary_data:
				mTmpFormType = JFBPost.ForumType.DIARY;
				break;
			case R.id.weight_data:
				mTmpFormType = JFBPost.ForumType.WEIGHT;
				break;
			case R.id.text_feed_filter_cancel:
				hideWindow();
				break;
			case R.id.text_feed_filter_ok:
				changeData();
				hideWindow();
				break;	
			case R.id.header_right_btn:
				showFilter();
				break;
			case R.id.categroy:
				listener.onCategoryClickListener();
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Applies the staged choice and sets the right button to one of two fixed labels based on the
	 * follow flag. It notifies the listener even when nothing changed.
	 */
	private void changeData(){
		mCurrentFormType =mTmpFormType;
		isfollow = isTmpfollow;
		if(isfollow){
			mRightBtn.setText("关注");
		}
		else{
			mRightBtn.setText("全部");	
		}
		getListener().onRightButtonClickListener(mCurrentFormType, isfollow);
	}
	/**
	 * Closes the popup and reports the type only if it differs from the applied one, keeping the
	 * current follow flag. For example, with DIARY applied, choosing DIARY again just closes the
	 * popup.
	 */
	private void processFilter(OnTitleBarButtonClickListener listener,
			JFBPost.ForumType type, int res) {
		hideWindow();
		if (mCurrentFormType != type) {
			mCurrentFormType = type;
			mRightBtn.setText(res);
			listener.onRightButtonClickListener(type, isfollow);
		}
	}

	private void showFilter() {
		if (mFilterView != null) {
			// Shows the down arrow while the popup is open; the dismiss listener set in showWindow
			// restores the up arrow.
			mRightBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selector_arrow_down, 0);
			showWindow(mRootView, mFilterView,  true);
		}
	}

	/**
	 * Before showing, the staged fields and the radio groups are reset to the applied state, so a
	 * choice cancelled earlier is not applied with the next OK. The user group
	 * is hidden when logged out. A type other than DYNAMIC, WEIGHT or DIARY leaves the data group
	 * as it was.
	 */
	public void showWindow(View parent, View view, boolean offsetMode) {
		isTmpfollow = isfollow;
		mTmpFormType = mCurrentFormType;
		if(!CurrentUserApis.isLoggedIn()){
			select_user.setVisibility(View.GONE);
		}
		else{
			select_user.setVisibility(View.VISIBLE);
		}
		if(isfollow){
			 select_user.check(att_user.getId());
		}else{
			 select_user.check(all_user.getId());
		}
		if(mCurrentFormType==JFBPost.ForumType.DYNAMIC){
			select_data.check(all_data.getId());
		}
		else if(mCurrentFormType== JFBPost.ForumType.WEIGHT){
			select_data.check(weight_data.getId());
		}
		else if(mCurrentFormType==JFBPost.ForumType.DIARY){
			select_data.check(diary_data.getId());
		}
		
		// The popup is created once and then reused, so offsetMode matters only on the first call;
		// later calls keep the original height.
		if (popupWindow != null) {
			popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		} else {
			if (offsetMode) {
				// FILL_PARENT height covers the screen, which lets a tap on the wrapper area
				// dismiss the filter; the other mode wraps its content.
				popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT, true);
			} else {
				popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
			}
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow
					.setOnDismissListener(new PopupWindow.OnDismissListener() {

						public void onDismiss() {
							if (mRightBtn != null) {
								mRightBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selector_arrow_up, 0);
							}
						}
					});
			// PopupWindow needs a background drawable for outside touches to dismiss it.
			popupWindow.setBackgroundDrawable(new ColorDrawable(
					android.R.color.transparent));
			popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * Does nothing if the popup has never been shown.
	 */
	public void hideWindow() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	/**
	 * followOnly is true when the "attention" user option (att_user) was applied.
	 */
	public interface OnTitleBarButtonClickListener {
		void onRightButtonClickListener(JFBPost.ForumType type, boolean followOnly);
		void onCategoryClickListener();
	}
	
	public void hideRightButon() {
		setRightButton(GONE);		
	}
	
	public void showRightButon() {
		setRightButton(VISIBLE);
	}

	/**
	 * Changes visibility only when it differs. The null check covers calls made before
	 * onFinishInflate.
	 */
	private void setRightButton(int visible) {
		if (mRightBtn != null && mRightBtn.getVisibility() != visible) {
			UiUtilities.setVisibilitySafe(mRightBtn, visible);
		}	
	} 
}
