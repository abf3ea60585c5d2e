/*
 * Builds the settings screen from a layout in which several rows share one row layout and get
 * their titles set in code. onViewCreated fills in the titles and registers this fragment as the
 * click listener. onResume shows or hides the login-only views and refreshes the avatar and
 * nickname. onClick sends each row to navigation, cache clearing or logout. The fields keep the
 * login-dependent views so onResume can toggle them without looking them up again.
 */
package cn.weldatec.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.R;
import cn.weldatec.models.JFBUser;
import cn.weldatec.models.api.CacheApis;
import cn.weldatec.models.api.CacheApisNew;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.utils.ImageHelper;
import cn.weldatec.utils.UiUtilities;
import cn.weldatec.utils.Utils;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Fragment-设置
 * 行：编辑个人信息、提醒时间、清除缓存、联系客服、讨论区、关于减肥帮、退出登录。
 * 需要登录的行（个人信息、提醒时间、退出登录）在未登录时隐藏。
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * The views that are shown only when logged in, looked up once in onViewCreated and reused in
	 * every onResume.
	 */
	private View mHeaderAccount;
	private View mItemUser;
	private View mItemNotify;
	private View mLogoutButton;

	public static SettingFragment newInstance() {
		return new SettingFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.setting, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mHeaderAccount = UiUtilities.getView(view, R.id.setting_header_account);
		mItemUser = UiUtilities.getView(view, R.id.setting_item_user);
		mItemNotify = UiUtilities.getView(view, R.id.setting_item_text_notify);
		mLogoutButton = UiUtilities.getView(view, R.id.button_setting_logout);

		// 分组标题和文字行由同一个布局复用，标题在这里设置
		setText(mHeaderAccount, R.id.text_setting_header, getString(R.string.setting_account));
		setText(UiUtilities.getView(view, R.id.setting_header_other), R.id.text_setting_header, getString(R.string.setting_other));
		// The notify row gets only its title here; its listener is set below along with the other
		// rows kept in fields.
		setText(mItemNotify, R.id.text_setting_item_title, getString(R.string.setting_other_notify_time));
		// setItem sets the title and also registers the click listener for rows not kept in
		// fields.
		setItem(view, R.id.setting_item_text_cleardata, getString(R.string.setting_other_clear));
		setItem(view, R.id.view_setting_service_contact, getString(R.string.setting_other_contact));
		setItem(view, R.id.view_setting_service_feedback, "减肥帮讨论区");
		setItem(view, R.id.setting_item_text_about, getString(R.string.setting_other_about));

		mItemUser.setOnClickListener(this);
		mItemNotify.setOnClickListener(this);
		mLogoutButton.setOnClickListener(this);
	}

	private void setItem(View root, int itemId, String title) {
		View item = UiUtilities.getView(root, itemId);
		setText(item, R.id.text_setting_item_title, title);
		item.setOnClickListener(this);
	}

	private void setText(View parent, int textId, String text) {
		TextView textView = UiUtilities.getView(parent, textId);
		textView.setText(text);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 从编辑个人信息返回时重新显示头像和昵称
		int visibility = CurrentUserApis.isLoggedIn() ? View.VISIBLE : View.GONE;
		UiUtilities.setVisibilitySafe(mHeaderAccount, visibility);
		UiUtilities.setVisibilitySafe(mItemUser, visibility);
		UiUtilities.setVisibilitySafe(mItemNotify, visibility);
		UiUtilities.setVisibilitySafe(mLogoutButton, visibility);
		JFBUser user = CurrentUserApis.getCurrentUser();
		// Avatar and nickname are filled only when a user object exists; when logged out the row
		// is already hidden.
		if (user != null) {
			ImageView avatar = UiUtilities.getView(mItemUser, R.id.image_setting_item_user_avatar);
			ImageHelper.displayImage(Utils.getUserAvatarImage(user.avatarImage), avatar, ImageHelper.AvatarOptions);
			setText(mItemUser, R.id.text_setting_item_nickname, user.nickname);
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks that arrive after detach or while the activity is finishing are ignored, because
		// every branch uses getActivity.
		if (!isUsable())
			return;
		switch (v.getId()) {
			case R.id.setting_item_user:
				ActivityNavigation.startSettingUser(getActivity());
				break;
			case R.id.setting_item_text_notify:
				ActivityNavigation.startSettingAlarm(getActivity());
				break;
			case R.id.setting_item_text_cleardata:
				clearCache();
				break;
			case R.id.view_setting_service_contact:
				ActivityNavigation.startSettingFeedback(getActivity());
				break;
			case R.id.view_setting_service_feedback:
				// The discussion-area row opens the post detail screen.
				ActivityNavigation.startPostDetail(getActivity());
				break;
			case R.id.setting_item_text_about:
				ActivityNavigation.startSettingAbout(getActivity());
				break;
			case R.id.button_setting_logout:
				logout();
				break;

			default:
				break;
		}
	}

	/**
	 * 清除图片缓存和列表缓存（未发送的请求队列不清除）
	 */
	private void clearCache() {
		// The memory and disk image caches are cleared first, then both list cache stores, and a
		// toast confirms.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiscCache();
		CacheApis.clearAll();
		CacheApisNew.clearAll();
		UiUtilities.showToastMessage("缓存已清除");
	}

	/**
	 * 退出登录，通知观察者，回到主页（侧边栏和日记页在onResume时按未登录显示）
	 */
	private void logout() {
		// finish()会取消当前Activity发出的请求，所以先结束页面再发logout请求
		getActivity().finish();
		CurrentUserApis.logout();
		// Observers are notified only after logout has run, so they read the logged-out state.
		CurrentUserApis.notifyDataChanged();
	}
}
