// Stand-in for ShareSDK's share dialog (cn.sharesdk.onekeyshare.OnekeyShare): show() logs and toasts the
// text instead of sharing it.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class OnekeyShare {

	private String mTitle;
	private String mText;

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setText(String text) {
		mText = text;
	}

	public void show(Context context) {
		Log.i("OnekeyShare", mTitle + ": " + mText);
		Toast.makeText(context, mTitle + "：" + mText, Toast.LENGTH_SHORT).show();
	}
}
