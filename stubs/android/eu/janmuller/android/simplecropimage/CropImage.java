// Stand-in for the simple-crop library's activity (eu.janmuller.android.simplecropimage.CropImage):
// no crop UI. It decodes "image_source" (or the file at "image-path"), crops the centre to
// aspectX:aspectY, scales it to outputX x outputY, writes a JPEG to "image-path" and finishes with
// RESULT_OK, or RESULT_CANCELED when that fails.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CropImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		String path = in.getStringExtra("image-path");
		try {
			Uri source = in.getParcelableExtra("image_source");
			if (source == null) {
				source = Uri.fromFile(new File(path));
			}
			Bitmap src;
			InputStream is = ContentResolver.SCHEME_FILE.equals(source.getScheme())
					? new FileInputStream(source.getPath())
					: getContentResolver().openInputStream(source);
			try {
				src = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
			int w = src.getWidth();
			int h = src.getHeight();
			int aspectX = in.getIntExtra("aspectX", w);
			int aspectY = in.getIntExtra("aspectY", h);
			// The largest centred rectangle with the asked aspect ratio.
			int cw = w;
			int ch = (int) ((long) w * aspectY / aspectX);
			if (ch > h) {
				ch = h;
				cw = (int) ((long) h * aspectX / aspectY);
			}
			Bitmap cropped = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, cw, ch);
			Bitmap out = Bitmap.createScaledBitmap(cropped,
					in.getIntExtra("outputX", cw), in.getIntExtra("outputY", ch), true);
			FileOutputStream fos = new FileOutputStream(path);
			try {
				out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} finally {
				fos.close();
			}
			setResult(RESULT_OK, new Intent().putExtra("image-path", path));
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
