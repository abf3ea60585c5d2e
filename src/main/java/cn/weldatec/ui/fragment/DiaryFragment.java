/*
 * Shows the diary screen: a header with a circular weight-progress bar and current and target
 * weight buttons, and a set of item rows whose icon, title and brief text are filled in here.
 * onCreateView inflates the layout, onViewCreated binds the views and attaches listeners, and
 * onResume reads today's diary and the current user and repaints. onGetCurDayDiaryData refreshes
 * only the brief texts when a diary request returns. The view fields bound in onViewCreated, and
 * rootview from onCreateView, are used by setCurDayData, invalidateViews and updateData, so those
 * lifecycle steps must run first. Click handlers check login before navigating; a logged-out user
 * under MainActivity gets a login tip and the activity's toggle instead.
 */
package cn.weldatec.ui.fragment;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.R;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.JFBUser;
import cn.weldatec.models.api.CurDayDiaryApis;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.network.entity.dto.CurDiary;
import cn.weldatec.ui.activity.MainActivity;
import cn.weldatec.ui.activity.RecordActivity;
import cn.weldatec.ui.widget.CircleProgressBar;
import cn.weldatec.utils.UiUtilities;

/**
 * 日记页面
 */
public class DiaryFragment extends BaseFragment implements OnClickListener {

	/**
	 * Identifies which header button or item row an OnItemClickListener was built for; its onClick
	 * switches on this value to choose the screen to open.
	 */
	enum ItemTag {
		BUTTONCURRENT, BUTTONTARGET, PRODUCT, WEIGHT_CURVE, DIET, EXERCISE, LOOK_BACK, SIZE
	}

	/**
	 * Root of the inflated diary layout; setCurDayData looks up its item rows from here, so it
	 * must be set by onCreateView first.
	 */
	private View rootview;
	// 日记顶部视图
	private CircleProgressBar mCircleProgressBar;

	/**
	 * Header texts: mProgressValue shows the weight change in kg and mProgressDesc says whether it
	 * was gained or lost.
	 */
	private TextView mProgressValue;
	private TextView mProgressDesc;

	/**
	 * Two header wrappers that invalidateViews shows one at a time: wrapper 1 once the user has a
	 * current or start weight, wrapper 2, which holds the first-record button, otherwise.
	 */
	private View btn_diary_header_wrapper_1;
	private View btn_diary_header_wrapper_2;

	/**
	 * Show current and target weight in kg once updateData runs; each opens the matching record
	 * screen.
	 */
	private Button mBtnDiaryHeaderCurrent;
	private Button mBtnDiaryHeaderTarget;

	/**
	 * Today's diary from CurDayDiaryApis or the request callback; when it or its diary is null,
	 * setCurDayData shows default prompts.
	 */
	private CurDiary curdiay;
	/**
	 * Set only by invalidateViews while logged in; updateData and the target-button listener read
	 * the weights from it.
	 */
	private JFBUser mUser;

	public static DiaryFragment newInstance() {
		return new DiaryFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the returned view is attached to the container by the
		// fragment framework.
		rootview = inflater.inflate(R.layout.diary, null);
		return rootview;

	}

	private void showWindowDialog() {
		WindowManager mWindowManager = (WindowManager) getActivity()
				.getSystemService(Context.WINDOW_SERVICE);
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.widget_dialog, null, false);
		LayoutParams lp = new LayoutParams();
		lp.gravity = Gravity.CENTER;
		lp.width = 100;
		lp.height = 100;
		lp.flags = LayoutParams.FLAG_TURN_SCREEN_ON
				| LayoutParams.FLAG_SHOW_WALLPAPER
				| LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| LayoutParams.FLAG_KEEP_SCREEN_ON;
		lp.type = LayoutParams.TYPE_SYSTEM_ALERT;
		KeyguardManager mKeyguardManager = (KeyguardManager)getActivity().getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardLock mKeyguardLock = mKeyguardManager.newKeyguardLock("KeyguardLock");
		mKeyguardLock.disableKeyguard();
		mWindowManager.addView(view, lp);
	}

	/**
	 * Fills the brief line of the diet, exercise, look-back and size rows from curdiay. With a
	 * diary, the diet line lists missing meals and the exercise line depends on whether any
	 * exercise is recorded; the look-back and size lines always get the same fixed prompts.
	 */
	private void setCurDayData() {
		View diet = UiUtilities.getView(rootview, R.id.diary_item_diet);
		View exercise = UiUtilities.getView(rootview, R.id.diary_item_exercise);
		View lookBack = UiUtilities
				.getView(rootview, R.id.diary_item_look_back);
		View lookBacksize = UiUtilities.getView(rootview,
				R.id.diary_item_look_size);
		TextView diet_tv, exercise_tv, lookBackItem_tv, size_tv;
		diet_tv = (TextView) diet.findViewById(R.id.text_diary_brief);
		exercise_tv = (TextView) exercise.findViewById(R.id.text_diary_brief);
		lookBackItem_tv = (TextView) lookBack
				.findViewById(R.id.text_diary_brief);
		size_tv = (TextView) lookBacksize.findViewById(R.id.text_diary_brief);
		if (curdiay == null || curdiay.diary == null) {
			lookBackItem_tv.setText("翻翻日记，学会总结失败经验！");
			diet_tv.setText("还未记录饮食哦！");
			exercise_tv.setText("运动是减肥最有效的方法，动起来吧！");
			size_tv.setText("体重是浮云，围度才是王道！");
		} else {
			if (curdiay.diary.breakfast == null
					|| curdiay.diary.lunch == null
					|| curdiay.diary.dinner == null) {
				// Each missing meal adds its name plus the separator 、, and the last separator is
				// cut off: breakfast and dinner missing build 早餐、晚餐、, which becomes 早餐、晚餐. The
				// enclosing condition ensures at least one meal is missing, so sum is never empty
				// here and the substring cannot fail.
				String sum = "";
				if (curdiay.diary.breakfast == null)
					sum += "早餐、";
				if (curdiay.diary.lunch == null)
					sum += "午餐、";
				if (curdiay.diary.dinner == null)
					sum += "晚餐、";
				sum = sum.substring(0, sum.length() - 1);
				diet_tv.setText("还未记录" + sum + "哦！");
			} else {
				diet_tv.setText("饮食已记录，再接再厉哦！");
			}
			// A null list and an empty list both count as no exercise.
			if (curdiay.diary.exercise == null
					|| curdiay.diary.exercise.size() == 0)
				exercise_tv.setText("运动是减肥最有效的方法，动起来吧！");
			else {
				exercise_tv.setText("不错哟，动起来了，继续坚持，加油！");
			}
			lookBackItem_tv.setText("翻翻日记，学会总结失败经验！");
			size_tv.setText("体重是浮云，围度才是王道！");
		}
	}

	/**
	 * 找到相关视图并监听事件
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The circle uses the fragment's own onClick, which switches on the view id; the other
		// widgets get their own listeners.
		mCircleProgressBar = UiUtilities.getView(view,
				R.id.circleProgressBar);
		mCircleProgressBar.setOnClickListener(this);
		mProgressDesc = UiUtilities.getView(view,
				R.id.text_diary_header_progress_desc);
		mProgressValue = UiUtilities.getView(view,
				R.id.text_diary_header_progress_value);
		btn_diary_header_wrapper_2 = UiUtilities.getView(view,
				R.id.btn_diary_header_wrapper_2);

		btn_diary_header_wrapper_1 = UiUtilities.getView(view,
				R.id.btn_diary_header_wrapper_1);

		mBtnDiaryHeaderCurrent = UiUtilities.getView(view,
				R.id.btn_diary_header_current);
		mBtnDiaryHeaderTarget = UiUtilities.getView(view,
				R.id.btn_diary_header_targer);

		// Found inside wrapper 2. Logged out under MainActivity, it shows the login tip and
		// toggles the activity; otherwise, including logged out under another host, it opens the
		// first-record screen with argument 1.
		UiUtilities.getView(btn_diary_header_wrapper_2,
				R.id.btn_diary_header).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!CurrentUserApis.isLoggedIn()
								&& getActivity() instanceof MainActivity) {
							UiUtilities.showLoginTips();
							MainActivity activity = (MainActivity) getActivity();
							activity.toggle();
						} else
							ActivityNavigation.startRecordFirst(
									getActivity(),
									1);
					}
				});

		mBtnDiaryHeaderCurrent
				.setOnClickListener(new OnItemClickListener(
						ItemTag.BUTTONCURRENT));
		mBtnDiaryHeaderTarget.setOnClickListener(new OnItemClickListener(
				ItemTag.BUTTONTARGET));

		// Every item row reuses the inner ids image_diary_icon and text_diary_content, so each row
		// view is found first and then searched for its own icon and title.
		View weightCurve = UiUtilities.getView(view,
				R.id.diary_item_weight_curve);
		ImageView imageWeightCurve = (ImageView) weightCurve
				.findViewById(R.id.image_diary_icon);
		imageWeightCurve.setBackgroundResource(R.drawable.diary_weight_curve);
		TextView textWeightCurve = (TextView) weightCurve
				.findViewById(R.id.text_diary_content);
		textWeightCurve.setText(R.string.diary_item_weight_curve);
		weightCurve
				.setOnClickListener(new OnItemClickListener(ItemTag.WEIGHT_CURVE));

		View product = UiUtilities.getView(view, R.id.diary_item_product);
		ImageView imageProduct = (ImageView) product
				.findViewById(R.id.image_diary_icon);
		imageProduct.setBackgroundResource(R.drawable.diary_product);
		TextView textProduct = (TextView) product
				.findViewById(R.id.text_diary_content);
		textProduct.setText(R.string.diary_item_product);
		product.setOnClickListener(new OnItemClickListener(ItemTag.PRODUCT));

		View diet = UiUtilities.getView(view, R.id.diary_item_diet);
		ImageView imageDiet = (ImageView) diet
				.findViewById(R.id.image_diary_icon);
		imageDiet.setBackgroundResource(R.drawable.diary_record_diet);
		TextView textDiet = (TextView) diet
				.findViewById(R.id.text_diary_content);
		textDiet.setText(R.string.diary_item_diet);
		diet.setOnClickListener(new OnItemClickListener(ItemTag.DIET));

		View exercise = UiUtilities.getView(view, R.id.diary_item_exercise);
		ImageView imageExercise = (ImageView) exercise
				.findViewById(R.id.image_diary_icon);
		imageExercise.setBackgroundResource(R.drawable.diary_record_exercise);
		TextView textExercise = (TextView) exercise
				.findViewById(R.id.text_diary_content);
		textExercise.setText(R.string.diary_item_exercise);
		exercise.setOnClickListener(new OnItemClickListener(ItemTag.EXERCISE));

		View lookBack = UiUtilities
				.getView(view, R.id.diary_item_look_back);
		ImageView imageLookBack = (ImageView) lookBack
				.findViewById(R.id.image_diary_icon);
		imageLookBack.setBackgroundResource(R.drawable.diary_look_back);
		TextView textLookBack = (TextView) lookBack
				.findViewById(R.id.text_diary_content);
		textLookBack.setText(R.string.diary_item_look_back);
		lookBack.setOnClickListener(new OnItemClickListener(
				ItemTag.LOOK_BACK));
		View lookBacksize = UiUtilities.getView(view,
				R.id.diary_item_look_size);
		ImageView imageLooksize = (ImageView) lookBacksize
				.findViewById(R.id.image_diary_icon);
		imageLooksize.setBackgroundResource(R.drawable.diary_look_size);
		TextView textLooksize = (TextView) lookBacksize
				.findViewById(R.id.text_diary_content);
		textLooksize.setText(R.string.diary_item_look_size);
		lookBacksize.setOnClickListener(new OnItemClickListener(ItemTag.SIZE));

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onViewCreated and onActivityCreated, so all views are bound; the diary and
		// user are re-read each time the fragment resumes, picking up changes made on other
		// screens.
		curdiay = CurDayDiaryApis.getDiary();
		setCurDayData();
		invalidateViews();
	}

	/**
	 * 根据当前用户数据显示体重目标 体重进度
	 */
	public void invalidateViews() {
		// The logged-out and no-weight states share the same placeholder: a half-full circle (50
		// of 100) and 0kg.
		if (!CurrentUserApis.isLoggedIn()) {
			UiUtilities.setVisibilitySafe(btn_diary_header_wrapper_2,
					View.VISIBLE);
			UiUtilities.setVisibilitySafe(btn_diary_header_wrapper_1,
					View.GONE);
			mCircleProgressBar.setMax(100);
			mCircleProgressBar.setProgress(50);
			mProgressValue.setText("0kg");
		} else {
			mUser = CurrentUserApis.getCurrentUser();
			// Either a current or a start weight above zero switches to the weight header;
			// updateData then leaves the text of any unset weight unchanged.
			if (((mUser.currentWeight != null && mUser.currentWeight
					.intValue() > 0))
					|| ((mUser.startWeight != null && mUser.startWeight
							.intValue() > 0))) {
				updateData();
				UiUtilities.setVisibilitySafe(btn_diary_header_wrapper_2,
						View.GONE);
				UiUtilities.setVisibilitySafe(btn_diary_header_wrapper_1,
						View.VISIBLE);
			} else {
				UiUtilities.setVisibilitySafe(btn_diary_header_wrapper_2,
						View.VISIBLE);
				UiUtilities.setVisibilitySafe(btn_diary_header_wrapper_1,
						View.GONE);
				mCircleProgressBar.setMax(100);
				mCircleProgressBar.setProgress(50);
				mProgressValue.setText("0kg");
			}
		}
		// The target button stays clickable only until a start weight exists; the BUTTONTARGET
		// listener checks the same condition.
		if (mUser != null)
			if (mUser.startWeight != null && mUser.startWeight.intValue() > 0)
				mBtnDiaryHeaderTarget.setClickable(false);
			else
				mBtnDiaryHeaderTarget.setClickable(true);

	}

	/**
	 * 更新显示的体重相关数据
	 */
	public void updateData() {
		if (mUser != null) {
			// Weights in thousandths of a kilogram are shown with one truncated decimal: 65432
			// gives 65432/1000 = 65 and (65432%1000)/100 = 4, so the text is 65.4kg.
			if (mUser.currentWeight != null && mUser.currentWeight.intValue() > 0)
				mBtnDiaryHeaderCurrent.setText((mUser.currentWeight.intValue() / 1000)
						+ "." + (mUser.currentWeight.intValue() % 1000) / 100 + "kg");
			if (mUser.targetWeight != null && mUser.targetWeight.intValue() > 0)
				mBtnDiaryHeaderTarget.setText((mUser.targetWeight.intValue() / 1000) + "."
						+ (mUser.targetWeight.intValue() % 1000) / 100 + "kg");
			int deltaWeight = 0;
			// Weights are stored in thousandths of a kilogram. The gap is measured from the start
			// weight in either direction; when current equals start, or either is not set (null or
			// 0), deltaWeight stays 0 and the description keeps whatever text it had before.
			boolean hasStart = mUser.startWeight != null && mUser.startWeight.intValue() > 0;
			boolean hasDelta = hasStart && mUser.currentWeight != null && mUser.currentWeight.intValue() > 0;
			if (hasDelta && mUser.currentWeight.intValue() > mUser.startWeight.intValue()) {
				mProgressDesc.setText("已增体重");
				deltaWeight = mUser.currentWeight.intValue() - mUser.startWeight.intValue();
			} else if (hasDelta && mUser.currentWeight.intValue() < mUser.startWeight.intValue()) {
				deltaWeight = mUser.startWeight.intValue() - mUser.currentWeight.intValue();
				mProgressDesc.setText("已减体重");
			}
			// The circle's maximum is the distance between start and target in either direction, and
			// 0 (no arc) while either is not set. For example, start 70000 and target 60000 give max
			// 10000; current 65000 gives delta 5000, shown as "5.0kg" with the circle half full.
			int maxValue = hasStart && mUser.targetWeight != null && mUser.targetWeight.intValue() > 0
					? mUser.targetWeight.intValue() - mUser.startWeight.intValue() : 0;
			// Flips a negative distance: start 60000 and target 70000 give -10000, then 10000, so
			// a weight-gain goal also gets a positive maximum.
			if (maxValue <= 0)
				maxValue = -maxValue;
			mCircleProgressBar.setMax(maxValue);
			mCircleProgressBar.setProgress(deltaWeight);
			// Uses the same one-decimal format as the buttons: a delta of 5300 is shown as 5.3kg.
			mProgressValue.setText(deltaWeight / 1000 + "."
					+ (deltaWeight % 1000) / 100 + "kg");
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Placeholder progress, set after onViewCreated has bound the circle; invalidateViews in
		// onResume replaces it.
		mCircleProgressBar.setProgress(50);

	}

	/**
	 * 请求完成获得数据后回调，更新视图
	 */
	@Override
	public void onGetCurDayDiaryData(CurDiary data) {
		// Only the brief texts are refreshed here; the header is left to invalidateViews.
		super.onGetCurDayDiaryData(data);
		curdiay = data;
		setCurDayData();
	}

	/**
	 * 监听UI事件
	 */
	@Override
	public void onClick(View v) {
		// Only the circle routes here. Logged out, it shows the login tip and toggles
		// MainActivity, and the break skips the weight calendar.
		switch (v.getId()) {
		case R.id.circleProgressBar:
			if (!CurrentUserApis.isLoggedIn()) {
				UiUtilities.showLoginTips();
				MainActivity activity = (MainActivity) getActivity();
				activity.toggle();
				break;
			}
			ActivityNavigation.startWeightCalenderActivity(getActivity());
			break;
		default:
			break;
		}

	}

	/**
	 * 监听日记页面不同功能的操作
	 */
	private class OnItemClickListener implements OnClickListener {

		/**
		 * Fixed at construction; each button or row gets its own listener instance.
		 */
		private ItemTag mTag;

		OnItemClickListener(ItemTag tag) {
			mTag = tag;
		}

		@Override
		public void onClick(View v) {
			// Logged-out clicks under MainActivity stop here; under another host they fall through
			// to the switch below.
			if (!CurrentUserApis.isLoggedIn() && getActivity() instanceof MainActivity) {
				UiUtilities.showLoginTips();
				MainActivity activity = (MainActivity) getActivity();
				activity.toggle();
				return;
			}

			switch (mTag) {
			case LOOK_BACK:
				// Opens the current user's profile; this second login check makes a logged-out
				// click that fell through from a non-MainActivity host do nothing.
				if (CurrentUserApis.isLoggedIn())
					ActivityNavigation.startUserProfile(getActivity(),
							CurrentUserApis.getCurrentUserId());
				break;
			case PRODUCT:
				break;
			case WEIGHT_CURVE:
				break;
			// The diet and exercise rows open the publish screen with the matching forum type.
			case DIET:
				ActivityNavigation.startPublish(getActivity(),
						JFBPost.ForumType.DIET);
				break;
			case EXERCISE:
				ActivityNavigation.startPublish(getActivity(),
						JFBPost.ForumType.EXERCISE);
				break;
			// Both header buttons open the record screen, differing only in the record type
			// passed.
			case BUTTONCURRENT:
				ActivityNavigation.startRecord(getActivity(),
						RecordActivity.TYPE_WEIGHT_CURRENT);
				break;
			case BUTTONTARGET:
				// Mirrors the clickable rule in invalidateViews: the target is recorded only while
				// no start weight above zero exists.
				if (!(mUser.startWeight != null && mUser.startWeight.intValue() > 0))
					ActivityNavigation.startRecord(getActivity(),
							RecordActivity.TYPE_WEIGHT_TARGET);
				break;
			case SIZE:
				ActivityNavigation.startRecordSize(getActivity());
				break;
			default:
				break;
			}
		}

	}
}
