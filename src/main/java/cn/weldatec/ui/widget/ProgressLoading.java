/*
 * A modal loading dialog with an optional message and spinner. The setters only store state, and
 * show() pushes that state into the views each time it runs. updateMessage, hideMessage and
 * hideProgressBar call show() again so that their change appears at once.
 */
package cn.weldatec.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.weldatec.R;

public class ProgressLoading extends Dialog {

	private TextView mMessageTextView;
	private ProgressBar mProgressBar;
	private String mMessage;
	private boolean mShowProgress = true;
	private Window mWindow;

	public ProgressLoading(Context context, int theme) {
		super(context, theme);
		mWindow = getWindow();
		// requestFeature has to come before setContentView, or the window throws.
		mWindow.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progressloading);
		setCanceledOnTouchOutside(false);
		mMessageTextView = ((TextView) findViewById(R.id.progressloading_textView));
		mProgressBar = ((ProgressBar) findViewById(R.id.progressloading_progressbar));
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void updateMessage(String message) {
		setMessage(message);
		show();
	}

	public void hideMessage() {
		mMessage = "";
		show();
	}

	public void hideProgressBar() {
		// Nothing sets this back to true, so once the bar is hidden it stays hidden for this
		// dialog.
		mShowProgress = false;
		show();
	}

	@Override
	public void show() {
		// A null or empty message hides the text view entirely; hideMessage uses this to remove
		// the text.
		if (TextUtils.isEmpty(mMessage)) {
			mMessageTextView.setVisibility(View.GONE);
		} else {
			mMessageTextView.setVisibility(View.VISIBLE);
			mMessageTextView.setText(mMessage);
		}
		if (mShowProgress) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mProgressBar.setVisibility(View.GONE);
		}
		super.show();
	}
}
