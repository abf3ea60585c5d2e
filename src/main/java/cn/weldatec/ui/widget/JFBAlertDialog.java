/*
 * Provides a titled dialog whose message, item list and footer buttons each appear only when the
 * matching setter is called on it. The constructor sets the content view, looks up the views,
 * attaches this object as the click handler and shows the title, in that order, because each step
 * needs the one before it. A button or item click calls the stored DialogInterface listener and
 * then dismisses the dialog. Setters return this, so a caller can chain them before show().
 */
package cn.weldatec.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.weldatec.R;
import cn.weldatec.utils.DeviceScreenUtils;

public class JFBAlertDialog extends Dialog implements
		AdapterView.OnItemClickListener, View.OnClickListener{

	private TextView mTitle;
	private View mBlueLine;
	private ListView mListView;
	private TextView mMessage;
	private View mHeader;
	private View mFooter;
	private Button mPositive;
	private Button mNegative;
	private String title;

	public JFBAlertDialog(Context context, int titleId) {
		this(context, context.getString(titleId));
	}
	
	public JFBAlertDialog(Context context, String title) {
		super(context, R.style.user_info_dialog);
		this.title = title;
		init();
		findViews();
		setListeners();
		processLogic();
	}
	
	/**
	 * Values are in dp and are converted to pixels for the device.
	 */
	private void adjustHeaderPadding(int left, int top, int right, int bottom) {
		mHeader.setPadding(dip2px(left), dip2px(top), dip2px(right), dip2px(bottom));
	}

	private DialogInterface.OnClickListener mOnClickListener;
	/**
	 * Lists with more than five items get a fixed height so they scroll inside the dialog. The
	 * listener receives the tapped position as its which argument.
	 */
	public JFBAlertDialog setItems(CharSequence[] items, DialogInterface.OnClickListener onclick){
		mOnClickListener = onclick;
		adjustWidthAndHeight(items != null && items.length > 5);
		adjustHeaderPadding(15, 15, 15, 15);
		mBlueLine.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.VISIBLE);
		mListView.setAdapter(new InternalAdapter(getContext(), items));
		return this;
	}
	
	/**
	 * The message uses wider padding (20 dp) than a list (15 dp); if both are set, the later
	 * call's padding wins.
	 */
	public JFBAlertDialog setMessage(CharSequence message) {
		adjustHeaderPadding(20, 20, 20, 20);
		mMessage.setVisibility(View.VISIBLE);
		mMessage.setText(message);
		return this;
	}
	
	private DialogInterface.OnClickListener mPositiveButtonListener;
	
	public JFBAlertDialog setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		mFooter.setVisibility(View.VISIBLE);
		mPositive.setText(text);
		mPositive.setVisibility(View.VISIBLE);
		mPositiveButtonListener = listener;
		return this;
	}
	
	private DialogInterface.OnClickListener mNegativeButtonListener;
	
	public JFBAlertDialog setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		mFooter.setVisibility(View.VISIBLE);
		mNegative.setText(text);
		mNegative.setVisibility(View.VISIBLE);
		mNegativeButtonListener = listener;
		return this;
	}
	
	/**
	 * Uses the negative slot, so the listener receives BUTTON_NEGATIVE even though it is the only
	 * button shown.
	 */
	public JFBAlertDialog setSingleButton(CharSequence text, DialogInterface.OnClickListener listener) {
		setNegativeButton(text, listener);
		mPositive.setVisibility(View.GONE);
		mNegative.setBackgroundResource(R.drawable.btn_white_dialog_selector);
		return this;
	}
	
	/**
	 * Replaces this dialog as the list's item listener, so mOnClickListener is no longer called
	 * and item taps no longer dismiss the dialog.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		mListView.setOnItemClickListener(onItemClickListener);
	}

	/**
	 * Same layout steps as setItems, but with a caller's adapter. Because setOnItemClickListener
	 * is used, the caller's listener handles taps and the dialog stays open.
	 */
	public void setItemAdapter(ListAdapter adapter, AdapterView.OnItemClickListener onItemClickListener) {
		setOnItemClickListener(onItemClickListener);
		adjustWidthAndHeight(adapter.getCount() > 5);
		adjustHeaderPadding(15, 15, 15, 15);
		mBlueLine.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.VISIBLE);
		mListView.setAdapter(adapter);
	}
	
	private void init() {
		getWindow().setGravity(Gravity.CENTER);
		setContentView(R.layout.alert_dialog);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Width is always the screen width minus 40 dp. Height is the screen height minus 130 dp only
	 * when asked. For example, a 1080×1920 px screen at density 3 gives width 1080 − 120 = 960 px
	 * and height 1920 − 390 = 1530 px.
	 */
	private void adjustWidthAndHeight(boolean ajdustHeight) {
		int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
		int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		WindowManager.LayoutParams parems = getWindow().getAttributes();
		if (ajdustHeight) {
			parems.height = screenHeight - dip2px(130);
		}
		parems.width = screenWidth - dip2px(40);
		getWindow().setAttributes(parems);
	}

	private int dip2px(float dpValue) {
		return DeviceScreenUtils.dp2px(dpValue, getContext());
	}

	private void processLogic() {
		mTitle.setText(title);
	}

	private void setListeners() {
		mListView.setOnItemClickListener(this);
		mPositive.setOnClickListener(this);
		mNegative.setOnClickListener(this);
	}

	private void findViews() {
		mTitle = (TextView) findViewById(R.id.text_dialog_title);
		mBlueLine = findViewById(R.id.view_dialog_blue_line);
		mListView = (ListView) findViewById(R.id.listview_dialog);
		mMessage = (TextView) findViewById(R.id.text_dialog_message);
		mHeader = findViewById(R.id.view_dialog_header);
		mFooter = findViewById(R.id.view_dialog_buttons);
		mPositive = (Button) findViewById(R.id.button_dialog_positive);
		mNegative = (Button) findViewById(R.id.button_dialog_negative);
	}

	/**
	 * The listener runs before dismiss, so it sees the dialog still showing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_dialog_negative:
			if (mNegativeButtonListener != null) {
				mNegativeButtonListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
			}
			dismiss();
			break;
		case R.id.button_dialog_positive:
			if (mPositiveButtonListener != null) {
				mPositiveButtonListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
			}
			dismiss();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mOnClickListener != null) {
			mOnClickListener.onClick(this, position);
		}
		dismiss();
	}
	/**
	 * Shows one CharSequence per row; a null array gives an empty list.
	 */
	private static class InternalAdapter extends BaseAdapter {

		private CharSequence[] strings;
		private Context context;

		public InternalAdapter(Context context, CharSequence[] strings) {
			super();
			this.context = context;
			this.strings = strings;
		}

		@Override
		public int getCount() {
			return strings == null ? 0 : strings.length;
		}

		/**
		 * Returns the position rather than the text, so callers map positions to their own array.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and the cast below requires the item layout's root to be a
			// TextView.
			if (convertView == null)
				convertView = View.inflate(context, R.layout.alert_dialog_item, null);
			TextView tv = (TextView) convertView;
			tv.setText(strings[position]);
			return convertView;
		}

	}
	


}
