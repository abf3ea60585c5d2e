/*
 * Displays one image whose URI arrives in the launching intent, and on delete returns that same
 * URI to the caller as an OK result.
 */
package cn.weldatec.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.weldatec.R;
import cn.weldatec.utils.ImageHelper;
import cn.weldatec.utils.UiUtilities;

/**
 * Activity-图片预览
 * 显示传入的"Image_URI"图片；点删除时以RESULT_OK带回同一个"Image_URI"，由调用者移除这张图片。
 */
public class PhotoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The same key reads the URI on launch and carries it back in the result, so the caller can
	 * match the result to the image it opened.
	 */
	private static final String EXTRA_IMAGE_URI = "Image_URI";

	/** 预览的图片 */
	private String mImageUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		mImageUri = getIntent().getStringExtra(EXTRA_IMAGE_URI);
		ImageView img = UiUtilities.getView(this, R.id.img);
		ImageHelper.displayImage(mImageUri, img);
		UiUtilities.getView(this, R.id.delete_img).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.delete_img:
				Intent intent = new Intent();
				intent.putExtra(EXTRA_IMAGE_URI, mImageUri);
				// The result has to be set before finish so the caller's onActivityResult receives
				// RESULT_OK together with the URI.
				setResult(RESULT_OK, intent);
				finish();
				break;

			default:
				break;
		}
	}
}
