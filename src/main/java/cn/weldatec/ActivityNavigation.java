/*
 * Static helpers that build intents for the app's screens and launch them from an activity or
 * context supplied by the caller. Screens that report back use startActivityForResult with request
 * codes from Constants, so the caller's onActivityResult must check the same codes. The extra keys
 * come from Constants or string literals and must match the keys the target screen reads. Several
 * helpers add FLAG_ACTIVITY_SINGLE_TOP. The weight chart gets its data through the JFBApplication
 * instance instead of through the intent.
 */
package cn.weldatec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.weldatec.alarm.SetAlarm;
import cn.weldatec.models.JFBImage;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.network.entity.dto.Weights;
import cn.weldatec.ui.activity.BirthdaySelectActivity;
import cn.weldatec.ui.activity.CalendarWeightActivity;
import cn.weldatec.ui.activity.DetailActivity;
import cn.weldatec.ui.activity.FeedbackActivity;
import cn.weldatec.ui.activity.MasterActivity;
import cn.weldatec.ui.activity.MessagesActivity;
import cn.weldatec.ui.activity.MyMasterActivity;
import cn.weldatec.ui.activity.PhotoViewActivity;
import cn.weldatec.ui.activity.PostDetailActivity;
import cn.weldatec.ui.activity.PublishActivity;
import cn.weldatec.ui.activity.RecordActivity;
import cn.weldatec.ui.activity.RecordFirstActivity;
import cn.weldatec.ui.activity.RecordSizeActivity;
import cn.weldatec.ui.activity.SettingAboutActivity;
import cn.weldatec.ui.activity.SettingActivity;
import cn.weldatec.ui.activity.SettingAlarmActivity;
import cn.weldatec.ui.activity.SettingFeedBackActivity;
import cn.weldatec.ui.activity.SettingUserActivity;
import cn.weldatec.ui.activity.UcenterActivity;
import cn.weldatec.ui.activity.WeightChartActivity;
import cn.weldatec.ui.widget.LoginDialog;

import java.util.ArrayList;

public class ActivityNavigation {
   
	/**
	 * Starts tClass with an intent that carries no extras. When finish is true, the caller is
	 * finished right after startActivity, so pressing back from the new screen will not return to
	 * it.
	 */
	public static void JumpToActivity(Activity mContext,Class<?> tClass,boolean finish){
		Intent intent = new Intent();
		intent.setClass(mContext, tClass);
		mContext.startActivity(intent);
		if(finish){
			mContext.finish();
		}
	}
	/**
	 * Launches an intent the caller has already built, with the same finish rule as the overload
	 * above. startPhoto uses this overload.
	 */
	public static void JumpToActivity(Activity mContext,Intent intent, boolean finish) {
		mContext.startActivity(intent);
		if(finish){
			mContext.finish();
		}
	}
	/**
	 * The list goes in as a parcelable array list, which the signature allows only because
	 * JFBImage is Parcelable. The selected position goes under VIEW_BIG_PHOTO_SELECT_INTENT_PARAM.
	 * The caller is never finished.
	 */
	public static void startPhoto(Activity mContext, ArrayList<JFBImage> photoList, int currentSelectedPoint){
		Intent intent = new Intent();
		intent.putExtra(Constants.VIEW_BIG_PHOTO_SELECT_INTENT_PARAM, currentSelectedPoint);
		intent.setClass(mContext, PhotoViewActivity.class);
		intent.putParcelableArrayListExtra(Constants.PHOTO_LIST_INTENT_PARAM, photoList);
		JumpToActivity(mContext, intent, false);
	}
	
	/**
	 * overridePendingTransition must come right after startActivity so the slide animation applies
	 * to this transition.
	 */
	public static void startSetAlarm(Activity mContext) {
		Intent intent = new Intent(mContext, SettingAlarmActivity.class);
		mContext.startActivity(intent);
		mContext.overridePendingTransition(R.anim.slide_enter,
				R.anim.slide_none);
	}

	/**
	 * Opens SetAlarm, not the settings screen. The long id is cast to int for the alarm_id extra,
	 * so an id outside the int range wraps; for example, 2147483648 becomes -2147483648.
	 */
	public static void startSetAlarm(Activity mContext, long alarmId) {
		Intent intent = new Intent(mContext, SetAlarm.class);
		intent.putExtra("alarm_id", (int) alarmId);
		mContext.startActivity(intent);
		mContext.overridePendingTransition(R.anim.slide_enter,
				R.anim.slide_none);
	}
	

	/**
	 * The weight type goes under EXTR_WEIGHT_TYPE. This result shares REQUESTCODE_PUBLISH with
	 * startRecordSize and startPublish.
	 */
	public static void startRecord(Activity mContext, int weightType){
		Intent intent = new Intent(mContext, RecordActivity.class);
		intent.putExtra(Constants.EXTR_WEIGHT_TYPE, weightType);
		mContext.startActivityForResult(intent, Constants.REQUESTCODE_PUBLISH);
	}
	public static void startRecordSize(Activity mContext){
		Intent intent = new Intent(mContext, RecordSizeActivity.class);
		mContext.startActivityForResult(intent, Constants.REQUESTCODE_PUBLISH);
	}
	
	/**
	 * Unlike startRecord, the result arrives under REQUESTCODE_RECORD_WEIGHT.
	 */
	public static void startRecordFirst(Activity mContext, int recordType){
		Intent intent = new Intent(mContext, RecordFirstActivity.class);
		intent.putExtra(Constants.EXTR_RECORD_TYPE, recordType);
		mContext.startActivityForResult(intent, Constants.REQUESTCODE_RECORD_WEIGHT);
	}
	/**
	 * The forum type is sent as its enum name() string, so renaming an enum constant changes the
	 * extra's value. A null forumType throws here before anything starts.
	 */
	public static void startPublish(Activity mContext,JFBPost.ForumType forumType) {
		Intent intent = new Intent(mContext, PublishActivity.class);
		intent.putExtra(Constants.EXTR_FORUM_TYPE, forumType.name());
		mContext.startActivityForResult(intent, Constants.REQUESTCODE_PUBLISH);
	}
	
	public static void startSetting(Activity mContext) {
		Intent intent = new Intent(mContext, SettingActivity.class);
		mContext.startActivity(intent);

	}

	public static void startSettingAbout(Activity mContext) {
		Intent intent = new Intent(mContext, SettingAboutActivity.class);
		mContext.startActivity(intent);
	}

	public static void startSettingAlarm(Activity mContext) {
		Intent intent = new Intent(mContext, SettingAlarmActivity.class);
		mContext.startActivity(intent);
	}

	/**
	 * FLAG_ACTIVITY_SINGLE_TOP reuses the screen if it is already at the top of the task, so the
	 * intent goes to its onNewIntent and no second copy is created.
	 */
	public static void startSettingFeedback(Activity mContext) {
		Intent intent = new Intent(mContext, SettingFeedBackActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mContext.startActivity(intent);
	}
	public static void startMessage(Activity mContext){
		Intent intent = new Intent(mContext, MessagesActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mContext.startActivity(intent);
	}
	public static void startFeedback(Activity mContext) {
		Intent intent = new Intent(mContext, FeedbackActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mContext.startActivity(intent);
	}
	
	public static void startSettingUser(Activity mContext) {
		Intent intent = new Intent(mContext, SettingUserActivity.class);
		mContext.startActivity(intent);
	}

	
	public static void startPostDetail(Activity mContext) {
		Intent intent = new Intent(mContext, PostDetailActivity.class);
		mContext.startActivity(intent);

	}

	/**
	 * Sends the whole post as an extra. The two overloads below send only the post id. All three
	 * return under REQUESTCODE_POST_DETAIL.
	 */
	public static void startDetail(Activity mContext, JFBPost post) {
		Intent intent = new Intent(mContext, DetailActivity.class);
		intent.putExtra(Constants.INTENT_PARAM_POST, post);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mContext.startActivityForResult(intent, Constants.REQUESTCODE_POST_DETAIL);
	}
	/**
	 * createtime is stored as a long extra under INTENT_PARAM_NOICE_ID, next to the post id.
	 */
	public static void startDetail(Activity mContext, String postId,long createtime){
		Intent intent = new Intent(mContext, DetailActivity.class);
		intent.putExtra(Constants.INTENT_PARAM_POST_ID, postId);
		intent.putExtra(Constants.INTENT_PARAM_NOICE_ID, createtime);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mContext.startActivityForResult(intent, Constants.REQUESTCODE_POST_DETAIL);
	}
	public static void startDetail(Activity mContext, String postId){
		Intent intent = new Intent(mContext, DetailActivity.class);
		intent.putExtra(Constants.INTENT_PARAM_POST_ID, postId);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mContext.startActivityForResult(intent, Constants.REQUESTCODE_POST_DETAIL);
	}

	/**
	 * Looks up the current user's id through CurrentUserApis and passes a null nickname.
	 */
	public static void startUserProfile(Context mContext) {
		startUserProfile(mContext, CurrentUserApis.getCurrentUserId(), null);
	}
	public static void startUserProfile(Context mContext, String uid) {
		startUserProfile(mContext, uid, null);
	}
	/**
	 * The literal keys "uid" and "nickname" are used, and a null nickname is still put into the
	 * intent. This works from any Context, not only an Activity.
	 */
	public static void startUserProfile(Context mContext, String uid, String nickname) {
		Intent intent = new Intent(mContext, UcenterActivity.class);
		intent.putExtra("uid", uid);
		intent.putExtra("nickname", nickname);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mContext.startActivity(intent);
	}
	public static void startMaster(Context mContext){
		Intent intent = new Intent(mContext, MasterActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mContext.startActivity(intent);
	}
	/**
	 * type and rank are passed under literal keys of the same names.
	 */
	public static void startMyMaster(Context mContext, String type, String rank) {
		Intent intent = new Intent(mContext, MyMasterActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("type", type);
		intent.putExtra("rank", rank);
		mContext.startActivity(intent);
	}
	/**
	 * The result returns under REQUESTCODE_BIRTHDAY_SELECT.
	 */
	public static void startBirthdaySelect(Activity mContext){
		Intent intent = new Intent(mContext, BirthdaySelectActivity.class);
		mContext.startActivityForResult(intent, Constants.REQUESTCODE_BIRTHDAY_SELECT);
	}
	public static void startTopic(Activity mContext,String topicName){

	}

	/**
	 * Shows a LoginDialog over mContext instead of starting an activity, so nothing is added to
	 * the back stack.
	 */
	public static void startLogin(Activity mContext) {
		new LoginDialog(mContext).show();
	}
	public static void startSubjectLikesActivity(Context mContext, String id) {
	
	}
	public static void startSubjectCommentActivity(Context mContext, String id, boolean bookmarkFlag) {
		
	}

	public static void startWeightCalenderActivity(Activity activity) {
		Intent intent = new Intent(activity, CalendarWeightActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * The weights are stored on the JFBApplication instance before the start instead of in the
	 * intent, so they do not need to be Parcelable or Serializable.
	 */
	public static void startWeightChartActivity(Activity activity, Weights weights) {
		 JFBApplication.getInstance().setWeights(weights);
		 Intent intent = new Intent(activity, WeightChartActivity.class);
		 activity.startActivity(intent);
	}
}
