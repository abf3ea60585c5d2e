/*
 * Static helpers for loading images through the universal-image-loader singleton, using one of
 * four shared DisplayImageOptions presets. The displayImage overloads differ only in taking a URL
 * or a JFBImage, and in the options and listener they pass on. The size checks read only image
 * bounds, from a content Uri or from a file path, and treat unreadable images as 0 x 0.
 */
package cn.weldatec.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import cn.weldatec.JFBApplication;
import cn.weldatec.R;
import cn.weldatec.models.JFBImage;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.InputStream;

/**
 * 图片显示（universal-image-loader）和图片尺寸检查
 */
public class ImageHelper {

	/** 普通图片（消息列表的头像也用它：无地址时显示默认头像） */
	public static DisplayImageOptions Options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.default_list_item_avatar)
			.cacheInMemory()
			.cacheOnDisc()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

	/** 头像：加载中、无地址和失败时显示默认头像 */
	public static DisplayImageOptions AvatarOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.default_list_item_avatar)
			.showImageForEmptyUri(R.drawable.default_list_item_avatar)
			.showImageOnFail(R.drawable.default_list_item_avatar)
			.cacheInMemory()
			.cacheOnDisc()
			.build();

	/** 大图浏览 */
	public static DisplayImageOptions SubjectBigImageOptions = new DisplayImageOptions.Builder()
			.cacheOnDisc()
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

	/** 帖子图片：加载中显示占位图 */
	public static DisplayImageOptions SubjectImageOptionsWithProgress = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.default_list_item_thumbs)
			.showImageForEmptyUri(R.drawable.default_list_item_thumbs)
			.showImageOnFail(R.drawable.default_list_item_thumbs)
			.cacheInMemory()
			.cacheOnDisc()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

	public static void displayImage(String url, ImageView imageView) {
		// Always uses the Options preset, which has no loading or failure placeholder.
		ImageLoader.getInstance().displayImage(url, imageView, Options);
	}

	/**
	 * options 和 listener 可为 null
	 */
	public static void displayImage(String url, ImageView imageView,
			DisplayImageOptions options, ImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(url, imageView, options, listener);
	}

	/**
	 * image 可为 null（如没有头像），此时按空地址显示
	 */
	public static void displayImage(JFBImage image, ImageView imageView, DisplayImageOptions options) {
		// A null image becomes a null URL, so the options' empty-URI image is shown, if the
		// options define one.
		ImageLoader.getInstance().displayImage(image == null ? null : image.url, imageView, options);
	}

	public static void displayImageWithProgress(JFBImage image, ImageView imageView,
			DisplayImageOptions options) {
		displayImageWithProgress(image, imageView, options, null);
	}

	public static void displayImageWithProgress(JFBImage image, ImageView imageView,
			DisplayImageOptions options, ImageLoadingListener listener) {
		// Differs from the three-argument displayImage only in passing the listener; any
		// placeholder comes from the options.
		ImageLoader.getInstance().displayImage(image == null ? null : image.url, imageView, options, listener);
	}

	/**
	 * 图片宽高是否都不小于给定值
	 */
	public static boolean isValidateSize(Uri uri, int minWidth, int minHeight) {
		// Holds width and height, filled in by getImageSize.
		int[] size = new int[2];
		getImageSize(uri, size);
		// An unreadable image counts as 0 x 0, so it fails unless both minimums are 0 or less.
		return size[0] >= minWidth && size[1] >= minHeight;
	}

	public static boolean isValidateSize(String path, int minWidth, int minHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only the header is read to get the dimensions, so no bitmap is allocated.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// The out fields are -1 when the file cannot be decoded, so such files fail any
		// non-negative minimum.
		return opts.outWidth >= minWidth && opts.outHeight >= minHeight;
	}

	/**
	 * 读出图片宽高：size[0] 为宽，size[1] 为高；读不出时为 0
	 */
	public static void getImageSize(Uri uri, int[] size) {
		// Reset first so every early return leaves 0 x 0.
		size[0] = 0;
		size[1] = 0;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		try {
			// Uses the application context, so it works without an Activity.
			InputStream in = JFBApplication.getAppContext().getContentResolver().openInputStream(uri);
			try {
				BitmapFactory.decodeStream(in, null, opts);
			} finally {
				// The finally block closes the stream even if decoding throws.
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Turns the -1 a failed decode reports into 0.
		size[0] = Math.max(opts.outWidth, 0);
		size[1] = Math.max(opts.outHeight, 0);
	}
}
