/*
 * Full-screen viewer for an avatar image whose path arrives in the avatar_path extra. The image
 * loads through ImageHelper while a progress indicator is shown. Zoom and tap handling are
 * attached only after the load succeeds, and a tap or the back key closes the viewer.
 */
package cn.weldatec.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import cn.weldatec.R;
import cn.weldatec.utils.ImageHelper;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Activity-查看头像
 */
public class UserProfileAvatarViewer extends BaseActivity implements PhotoViewAttacher.OnViewTapListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile_avatar_viewer);

		String avatarPath = this.getIntent().getStringExtra("avatar_path");

		final ImageView imageView = (ImageView) findViewById(R.id.image_avatar);
		// An empty extra, or the literal string false, falls back to the default avatar's drawable
		// URI.
		if (TextUtils.isEmpty(avatarPath) || "false".equals(avatarPath)) {
			// 默认头像资源
			avatarPath = "drawable://2130837565";
		}
		// Every callback that ends the load dismisses the indicator, so it never stays up after the
		// load ends in any way.
		showProgressLoading(null);
		ImageHelper.displayImage(avatarPath, imageView, ImageHelper.Options, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				dismissProgressLoading();
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				dismissProgressLoading();
				// The attacher is created here, once the bitmap is in the view, so a failed or
				// cancelled load leaves a plain image with no tap-to-close.
				PhotoViewAttacher mAttacher = new PhotoViewAttacher(imageView);
				mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mAttacher.setOnViewTapListener(UserProfileAvatarViewer.this);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				dismissProgressLoading();
			}
		});
	}

	@Override
	public void onViewTap(View view, float x, float y) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back takes the same path as a tap, and returning true consumes the key so the
			// default back handling does not also run.
			onViewTap(null, 0, 0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
