/*
 * Feedback screen offering three ways to reach support: a phone number, a mail address, and a
 * typed message posted to the server. onClick sends taps on the two contact rows to confirmation
 * dialogs, and the title bar buttons to sendFeedback or finish. sendFeedback builds a JFBPost of
 * the user-feedback forum type and publishes it through PostApis, closing the screen only when
 * that succeeds. The phone number and mail address both come from string resources, which the
 * dialogs read.
 */
package cn.weldatec.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.weldatec.R;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.models.api.PostApis;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.ui.fragment.PublishFragment;
import cn.weldatec.ui.widget.JFBAlertDialog;
import cn.weldatec.ui.widget.TitleBar;
import cn.weldatec.utils.UiUtilities;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * Activity-用户反馈
 */
public class SettingFeedBackActivity extends SwipeBackActivity implements View.OnClickListener {
	/** 拨打客服电话 */
	private TextView	mTelTextView;
	/** 发送邮件 */
	private TextView	mMailTextView;
	/** EditText-意见反馈 */
	private EditText	mFeedbackEdit;
	/** EditText-联系方式 */
	private EditText	mContactEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_feedback);
		// 初始化header
		TitleBar titleBar = UiUtilities.getView(this, R.id.titlebar);
		titleBar.setLeftButtonText(getString(R.string.cancel), this);
		titleBar.setRightButtonText("1", this);

		mTelTextView = UiUtilities.getView(this, R.id.text_setting_service_tel);
		UiUtilities.getView(this, R.id.view_setting_service_tel).setOnClickListener(this);
		mMailTextView = UiUtilities.getView(this, R.id.text_setting_service_mail);
		UiUtilities.getView(this, R.id.view_setting_service_mail).setOnClickListener(this);
		mFeedbackEdit = UiUtilities.getView(this, R.id.edit_setting_service_feedback);
		mContactEdit = UiUtilities.getView(this, R.id.edit_setting_service_contact);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.view_setting_service_tel:
				confirmDial();
				break;
			case R.id.view_setting_service_mail:
				confirmSendMail();
				break;
			case R.id.header_right_btn:
				sendFeedback();
				break;
			case R.id.header_left_btn:
				finish();
				break;
			default:
				break;
		}

	}

	/**
	 * 发送意见反馈: the text, wrapped with the device details, and the contact when one is typed
	 */
	private void sendFeedback() {
		// A user who is not logged in gets the login prompt and nothing is sent. A message that is
		// empty or only whitespace is refused with a toast before any post is built.
		if (!CurrentUserApis.isLoggedIn()) {
			UiUtilities.showLoginTips();
			return;
		}
		String feedback = mFeedbackEdit.getText().toString().trim();
		if (TextUtils.isEmpty(feedback)) {
			UiUtilities.showToastMessage(getString(R.string.publish_input_content_need));
			return;
		}
		String contact = mContactEdit.getText().toString().trim();
		JFBPost post = new JFBPost();
		post.mForumType = JFBPost.ForumType.USER_FEEDBACK;
		post.user = CurrentUserApis.getCurrentUser();
		// A contact, when given, follows the content as 联系方式：<contact> ending in CRLF; for
		// example, contact 123 adds 联系方式：123\r\n, and an empty contact adds nothing.
		post.content = PublishFragment.getContent(feedback) + (TextUtils.isEmpty(contact) ? "" : "联系方式：" + contact + "\r\n");
		// createAt is in seconds, hence the millisecond clock divided by 1000.
		post.createAt = (System.currentTimeMillis() / 1000);
		PublishFragment.PublishParam param = new PublishFragment.PublishParam();
		param.setPost(post);
		PostApis.publishPost(param, new HttpApiBase.ApiBaseCallback() {
			@Override
			public void onRequestComplete(BaseDTO respObject) {
				// A null response is handled like a failed one, so the user sees either the
				// success toast or the failure toast.
				if (respObject != null && respObject.isSucceeded()) {
					UiUtilities.showToastMessage(getString(R.string.publish_feedback_success));
					finish();
				} else {
					UiUtilities.showToastMessage(getString(R.string.publish_fail));
				}
			}
		}, false);
	}

	/**
	 * 拨打提示电话
	 */
	private void confirmDial() {
		// The dialog shows the service number as its text, and the 呼叫 button passes the same
		// string to the dialer.
		JFBAlertDialog mAlertDialog = new JFBAlertDialog(this, R.string.service_telphone_text);
		mAlertDialog.setPositiveButton("呼叫", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still has
				// to place the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.service_telphone_text)));
				startActivity(intent);
			}
		});
		mAlertDialog.setNegativeButton("取消", null).show();
	}

	/**
	 * 确认发送邮件提示
	 */
	private void confirmSendMail() {
		JFBAlertDialog mAlertDialog = new JFBAlertDialog(this, "请选择");
		mAlertDialog.setItems(new String[] {"发送邮件", "复制"}, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String emailAddress = getString(R.string.service_mail_text);
				// Item 0 is 发送邮件; any other index, which here can only be 复制, copies the address
				// to the clipboard.
				switch (which) {
					case 0:// 发送邮件
						sendMail(emailAddress);
						break;
					default:// 复制内容
						UiUtilities.copyText(emailAddress);
						UiUtilities.showToastMessage("复制成功");
						break;
				}
			}
		});
		mAlertDialog.show();
	}

	/**
	 * 调用系统,发送邮件
	 */
	private void sendMail(String emailAddress) {
		// startActivity throws when no app handles mailto, and the catch turns that into a toast
		// instead of a crash.
		try {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailAddress));
			startActivity(intent);
		} catch (Exception e) {
			UiUtilities.showToastMessage("您没有安装邮件客户端");
		}
	}

}
