/*
 * User profile model kept in the object pool, with counts, weights, body measurements and alarms
 * that Gson fills from the annotated JSON keys. setServerDataToClient rescales measurements after
 * loading, and getUserString and getGender derive display text. updateWith merges another copy
 * through the parent class.
 */
package cn.weldatec.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class JFBUser extends JFBPoolData {

	private static final long serialVersionUID = 4846444723507576632L;

	public String username;

	public String nickname;

	@SerializedName("avatar_url")
	public String avatarUrl;

	@SerializedName("avatar_image")
	public JFBImage avatarImage;

	// / 0：男 1：女 2:保密
	@SerializedName("gender")
	public int gender = 2;

	@SerializedName("bday")
	public int bday;

	@SerializedName("bmonth")
	public int bmonth;

	@SerializedName("byear")
	public int byear;

	@SerializedName("follows")
	public int follows;

	@SerializedName("fans")
	public int fans;

	@SerializedName("tome")
	public int tome;

	@SerializedName("totaldynamic")
	public Integer totalDynamic;

	@SerializedName("totaldiary")
	public Integer totalDiary;

	@SerializedName("bbs_sign")
	public String bbsSign;

	@SerializedName("start_weight")
	public Integer startWeight;

	@SerializedName("current_weight")
	public Integer currentWeight;

	@SerializedName("target_weight")
	public Integer targetWeight;

	// 1/10 cm
	@SerializedName("start_bust")
	public int start_bust;

	/**
	 * Starts at -1; after setServerDataToClient it becomes 0, because -1 / 10 truncates toward
	 * zero in Java.
	 */
	@SerializedName("current_bust")
	public int current_bust = -1;

	@SerializedName("start_waistline")
	public int start_waistline;

	@SerializedName("current_waistline")
	public int current_waistline = -1;

	@SerializedName("start_hip")
	public int start_hip;

	@SerializedName("current_hip")
	public int current_hip = -1;

	@SerializedName("start_arm")
	public int start_arm;

	@SerializedName("current_arm")
	public int current_arm = -1;

	@SerializedName("start_thigh")
	public int start_thigh;

	@SerializedName("current_thigh")
	public int current_thigh = -1;

	@SerializedName("start_calf")
	public int start_calf;

	@SerializedName("current_calf")
	public int current_calf = -1;

	public Integer postCount;

	public String latestFeedId;

	public ArrayList<JFBAlarm> alarms;

	/**
	 * Divides every measurement by ten with integer truncation, so 855 becomes 85. A second call
	 * would turn 85 into 8, so run it only once on freshly loaded data.
	 */
	public void setServerDataToClient() {
		current_bust = current_bust / 10;
		start_bust = start_bust / 10;
		current_waistline = current_waistline / 10;
		start_waistline = start_waistline / 10;
		current_hip = current_hip / 10;
		start_hip = start_hip / 10;
		current_arm = current_arm / 10;
		start_arm = start_arm / 10;
		current_thigh = current_thigh / 10;
		start_thigh = start_thigh / 10;
		current_calf = current_calf / 10;
		start_calf = start_calf / 10;
	}

	public String getUserString() {
		// TextUtils.isEmpty treats both null and empty nicknames as missing and falls back to
		// username, which may itself be null.
		return !TextUtils.isEmpty(nickname) ? nickname : username;
	}

	@Override
	public void updateWith(JFBPoolData o) {
		// Merging with itself does nothing, and unlike JFBPost no updateData step follows the
		// merge.
		if (this == o)
			return;
		assert o instanceof JFBUser;
		super.updateWith(o, JFBUser.class);
	}

	public String getGender() {
		// Any value other than 0 or 1, including the default 2, leaves 未知.
		String sex="未知";
		//0：男 1：女 2:保密
		if (gender == 0) {
			sex = "男";
		} else if(1 == gender){
			sex = "女";
		}
		return sex;
	}

}
