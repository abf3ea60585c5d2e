/*
 * Handles picture selection for avatars, covers and posts: it shows a source dialog, starts the
 * camera or gallery, crops the result, and creates or removes the temporary image files.
 * onDialogClick turns a dialog choice into a camera capture (request code Take_Picture) or a
 * gallery pick (Pick_Picture), and both require mounted external storage. cropPicture takes a
 * picture uri and one of the Action_ codes, which becomes the request code of the crop activity.
 * With Custom_Crop set, cropping goes through the bundled CropImage activity via startCropImage;
 * otherwise the system crop intent is used. Output files come from createImageFileInCameraFolder
 * or createImageFile; refreshCameraStore asks the media scanner to index a saved photo.
 */
package cn.weldatec.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import cn.weldatec.JFBApplication;
import cn.weldatec.ui.widget.JFBNewDialog;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.util.UUID;

public class EditAvatarUtils {

	/**
	 * Selects the crop path in cropPicture: true routes to startCropImage, false to the system
	 * crop intent.
	 */
	private static boolean Custom_Crop = true;

	/**
	 * Request codes passed to startActivityForResult; the Action_ values also choose the crop
	 * size.
	 */
	public static final int Action_Set_Avatar = 0;

	public static final int Action_Set_Cover = 1;

	public static final int Take_Picture = 2;

	public static final int Pick_Picture = 3;

	public static final int Action_Post = 4;

	public static void showSelectPhotoDialog(Activity activity, String title, DialogInterface.OnClickListener listener) {
		JFBNewDialog dialog = new JFBNewDialog(activity, listener);
		dialog.show();
	}

	public static void onDialogClick(Activity activity, DialogInterface dialog, int which, File mTempCameraPath) {
		// The storage check runs before the choice is read, so with no mounted card even the third
		// choice returns without dismissing the dialog.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {
			UiUtilities.showToastMessage("SD卡不可用");
			return;
		}

		// Choice 0 is the camera, 1 is the gallery, and any other index dismisses the dialog.
		if (which == 0) {
			takePicture(activity, Take_Picture, mTempCameraPath);
		} else if (which == 1) {
			pickPicture(activity, Pick_Picture);
		} else {
			dialog.dismiss();
		}
	}

	private static void takePicture(Activity activity, int action, File mTempCameraPath) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its full-size photo to the given file instead of returning a thumbnail
		// in the result.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempCameraPath));
		activity.startActivityForResult(intent, action);
	}

	public static void pickPicture(Activity activity, int action) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		activity.startActivityForResult(intent, action);
	}

	public static void cropPicture(Activity activity, Uri uri, int action, File mTempCropPath) {
		if (Custom_Crop) {
			startCropImage(activity, uri, action, mTempCropPath);
		} else {
			int aspectX, aspectY, outputX, outputY;
			// Avatars default to a 640 by 640 square; every other action starts at 640 by 390.
			aspectX = aspectY = outputX = outputY = 640;
			if (action == Action_Set_Avatar) {
			} else {
				aspectX = outputX = 640;
				aspectY = outputY = 390;
			}
			try {
				// Posts switch to a square whose side is the picture's shorter edge, capped at
				// 640: an 800 by 500 image gives 500.
				if (action == Action_Post) {
					int[] sizes = new int[2];
					ImageHelper.getImageSize(uri, sizes);
					int minSize = Math.min(sizes[0], sizes[1]);
					minSize = (minSize > 640) ? 640 : minSize;
					aspectX = minSize;
					aspectY = minSize;
					outputX = minSize;
					outputY = minSize;
				}

				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(uri, "image/*");
				intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
				intent.putExtra("crop", true);
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", aspectX);
				intent.putExtra("outputY", outputY);
				intent.putExtra("return-data", false);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempCropPath));
				activity.startActivityForResult(intent, action);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("EditAvatarUtils", "crop image has problems");
			}
		}
	}

	/**
	 * Sizes follow the same defaults as cropPicture; the CropImage activity writes its result to
	 * mTempCropPath and replies with the action as request code.
	 */
	public static void startCropImage(Activity activity, Uri uri, int action, File mTempCropPath) {
		int aspectX, aspectY, outputX, outputY;
		aspectX = aspectY = outputX = outputY = 640;
		if (action == Action_Set_Avatar) {
		} else {
			aspectX = outputX = 640;
			aspectY = outputY = 390;
		}
		// For posts the square values are replaced by the picture's own width and height read from
		// the uri, so a 1200 by 800 image is requested at 1200 by 800.
		if (action == Action_Post) {
			int minSize, maxSize, outWidth;
			int sizes[] = new int[2];
			ImageHelper.getImageSize(uri, sizes);
			minSize = Math.min(sizes[0], sizes[1]);
			maxSize = Math.max(sizes[0], sizes[1]);
			minSize = (minSize > 640) ? 640 : minSize;
			aspectX = aspectY = outputX = outputY = minSize;
			outWidth = minSize * maxSize / minSize;
			// posts keep the original image size
			aspectX = outputX = sizes[0];
			aspectY = outputY = sizes[1];
		}

		Intent intent = new Intent(activity, CropImage.class);
		intent.putExtra("image_source", uri);
		intent.putExtra("image-path", mTempCropPath.getPath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		activity.startActivityForResult(intent, action);
	}

	public static void refreshCameraStore(File mTempCameraPath) {
		// Only an existing file is announced, so the scan broadcast is skipped when the capture
		// never produced output.
		if (mTempCameraPath != null && mTempCameraPath.exists()) {
			Uri mUri = Uri.fromFile(mTempCameraPath);
			Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mUri);
			JFBApplication.getInstance().sendBroadcast(scanFileIntent);
		}
	}

	/**
	 * Returns a random-named jpg path in the first existing DCIM folder among Camera, 100ANDRO and
	 * 100MEDIA, falling back to createImageFile; returns null, after a toast, when storage is not
	 * mounted.
	 */
	public static File createImageFileInCameraFolder() {
		if (!Utils.isSDCardAvailable()) {
			return null;
		}
		File cameraImageFile = null;
		File fullImageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		if (!fullImageDir.exists()) {
			fullImageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "100ANDRO");
		}
		if (!fullImageDir.exists()) {
			fullImageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "100MEDIA");
		}
		if (!fullImageDir.exists()) {
			cameraImageFile = createImageFile();
		} else {
			cameraImageFile = new File(fullImageDir, UUID.randomUUID() + ".jpg");
		}
		return cameraImageFile;
	}

	/**
	 * Ensures the JFBClient folder exists under the external storage root and returns a new
	 * random-named jpg path there; the file itself is not created.
	 */
	public static File createImageFile() {
		if (!Utils.isSDCardAvailable()) {
			return null;
		}
		File fullImageDir = new File(Environment.getExternalStorageDirectory(), "JFBClient");
		if (!fullImageDir.exists()) {
			fullImageDir.mkdirs();
		}

		File fullImageFile = new File(fullImageDir, UUID.randomUUID() + ".jpg");
		return fullImageFile;
	}

	public static void deleteFile(File file) {
		if (file != null && file.exists()) {
			file.delete();
		}
	}
}
