/*
 * Shows the app's version and lets the user ask for an update check. onCreate wires the title
 * bar's back button to finish, fills in the version text, and routes the update button through
 * onClick to checkUpdate. checkUpdate shows a progress indicator before the check starts, and the
 * Umeng listener hides it when a result comes back, so the two calls always come as a pair.
 */
package cn.weldatec.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.weldatec.JFBApplication;
import cn.weldatec.R;
import cn.weldatec.ui.widget.TitleBar;
import cn.weldatec.utils.UiUtilities;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * Activity-关于减肥帮
 */
public class SettingAboutActivity extends SwipeBackActivity implements View.OnClickListener {

	/** context */
	private Context	context;
	/** titlebar */
	private TitleBar mTitleBar;
	/** 关于减肥的版本号 */
	private TextView	mVersion;
	/** 检查版本更新 */
	private Button		mUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_about);
		context = this;
		mTitleBar = UiUtilities.getView(this, R.id.titlebar);
		mTitleBar.showLeftBack(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitleBar.setTitle("关于减肥帮");
		mVersion = (TextView) findViewById(R.id.text_setting_about_Version);
		mUpdate = (Button) findViewById(R.id.button_setting_about_update);
		mUpdate.setOnClickListener(this);
		setVersionText();
	}

	/**
	 * 设置版本号的显示
	 */
	private void setVersionText() {
		// The label is the version string from the application info with the suffix 版本 appended.
		String version = getVersionName() + "版本";
		mVersion.setText(version);
	}

	/**
	 * 获取应用版本号
	 * 
	 * @return
	 */
	private String getVersionName() {
		return JFBApplication.getAppInfo().version;
	}

	/**
	 * 更新检查
	 */
	private void checkUpdate() {
		showProgressLoading(null);
		// setDefault resets the agent's settings before the listener is attached, and forceUpdate
		// starts the check as soon as the button is pressed.
		UmengUpdateAgent.setDefault();
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				dismissProgressLoading();
				// Only status 1 brings up the no-update toast; any other status just dismisses the
				// indicator here.
				if (1 == updateStatus) {
					UiUtilities.showToastMessage("暂无更新喔。");
				}
			}
		});
		UmengUpdateAgent.forceUpdate(context);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_setting_about_update:
				checkUpdate();
				break;

			default:
				break;
		}
	}

}
