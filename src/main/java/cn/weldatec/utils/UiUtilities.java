/*
 * Static UI helpers that get their Context from JFBApplication, so they can be called without an
 * Activity. The progress dialog helpers remember which BaseActivity showed the dialog so they can
 * dismiss it there. The floating publish button is found again by its tag in the activity's
 * content frame, so repeated show and hide calls reuse one view instead of adding more.
 */
package cn.weldatec.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.Constants;
import cn.weldatec.JFBApplication;
import cn.weldatec.R;
import cn.weldatec.models.JFBPost;
import cn.weldatec.ui.activity.BaseActivity;

import java.lang.ref.WeakReference;

/**
 * 界面相关的静态工具：查找控件、提示、进度框、剪贴板和悬浮的发布按钮（购物车图标）。
 */
public class UiUtilities {

	/**
	 * Used to find the publish button again; each activity has at most one view with this tag.
	 */
	private static final String PUBLISH_ICON_TAG = "publish_icon";

	/** 为 true 时 showPublishIcon 不起作用 */
	private static boolean sSkipIconVisibility = false;

	/** 显示进度框的页面，关闭时用它，即使它已不是当前页面 */
	private static WeakReference<BaseActivity> sProgressActivity;

	@SuppressWarnings("unchecked")
	public static <T extends View> T getView(Activity activity, int id) {
		// The cast is unchecked, so a wrong T fails with ClassCastException at the caller.
		return (T) activity.findViewById(id);
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T getView(View parent, int id) {
		return (T) parent.findViewById(id);
	}

	public static View getViewOrNull(View parent, int id) {
		return parent == null ? null : parent.findViewById(id);
	}

	public static void setVisibilitySafe(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	public static void showToastMessage(int resId) {
		showToastMessage(JFBApplication.getAppContext().getString(resId));
	}

	public static void showToastMessage(String message) {
		Context context = JFBApplication.getAppContext();
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		// With the custom layout, the message goes into the first TextView found; if there is
		// none, the system toast look stays.
		if (!Constants.USESYSTEMTOAST) {
			View view = LayoutInflater.from(context).inflate(R.layout.toast, null);
			TextView textView = findTextView(view);
			if (textView != null) {
				textView.setText(message);
				toast.setView(view);
			}
		}
		toast.show();
	}

	/**
	 * Searches depth-first in child order and returns the first TextView found, or null.
	 */
	private static TextView findTextView(View view) {
		if (view instanceof TextView) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView textView = findTextView(group.getChildAt(i));
				if (textView != null) {
					return textView;
				}
			}
		}
		return null;
	}

	/**
	 * 在当前页面显示进度框，当前页面不是 BaseActivity 时不显示
	 */
	public static void showProgressLoading(String message) {
		Activity activity = JFBApplication.getInstance().getCurrentActivity();
		if (activity instanceof BaseActivity && !activity.isFinishing()) {
			// Held weakly so a finished activity can still be garbage collected.
			sProgressActivity = new WeakReference<BaseActivity>((BaseActivity) activity);
			((BaseActivity) activity).showProgressLoading(message);
		}
	}

	public static void dismissProgressLoading() {
		BaseActivity activity = sProgressActivity == null ? null : sProgressActivity.get();
		// Falls back to the current activity when nothing was remembered or the reference has been
		// cleared.
		if (activity == null && JFBApplication.getInstance().getCurrentActivity() instanceof BaseActivity) {
			activity = (BaseActivity) JFBApplication.getInstance().getCurrentActivity();
		}
		if (activity != null) {
			activity.dismissProgressLoading();
		}
	}

	/**
	 * 提示用户先登录
	 */
	public static void showLoginTips() {
		showToastMessage("请先登录");
	}

	public static void copyText(String text) {
		ClipboardManager clipboard = (ClipboardManager) JFBApplication.getAppContext()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip label is null; only the text matters here.
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	public static void skipIconVisibility(boolean skip) {
		sSkipIconVisibility = skip;
	}

	/**
	 * 重新显示页面上已有的发布按钮
	 */
	public static void showPublishIcon(Activity activity) {
		showPublishIcon(activity, null);
	}

	/**
	 * 在页面右下角显示悬浮的发布按钮，点击后按 forumType 打开发布页。
	 * 页面上还没有按钮且 forumType 为 null 时不做任何事。
	 */
	public static void showPublishIcon(final Activity activity, final JFBPost.ForumType forumType) {
		if (sSkipIconVisibility || activity == null) {
			return;
		}
		// android.R.id.content is a FrameLayout, which is why FrameLayout.LayoutParams are used
		// below.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (content == null) {
			return;
		}
		View icon = content.findViewWithTag(PUBLISH_ICON_TAG);
		// An existing button is reused, so it keeps the forumType from the call that created it.
		if (icon == null) {
			if (forumType == null) {
				return;
			}
			ImageView button = new ImageView(activity);
			button.setImageResource(R.drawable.compose_button_default);
			button.setTag(PUBLISH_ICON_TAG);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigation.startPublish(activity, forumType);
				}
			});
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM | Gravity.RIGHT);
			// A 16 dp margin on every side keeps the button off the screen corner.
			int margin = DeviceScreenUtils.dp2px(16, activity);
			params.setMargins(margin, margin, margin, margin);
			content.addView(button, params);
			icon = button;
		}
		icon.setVisibility(View.VISIBLE);
	}

	public static void hidePublishIcon(Activity activity) {
		if (activity == null) {
			return;
		}
		View content = activity.findViewById(android.R.id.content);
		View icon = content == null ? null : content.findViewWithTag(PUBLISH_ICON_TAG);
		if (icon != null) {
			// GONE rather than removal, so showPublishIcon(activity) can show the same button
			// again.
			icon.setVisibility(View.GONE);
		}
	}
}
