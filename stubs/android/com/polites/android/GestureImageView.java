// Stand-in for the gesture image view library (com.polites.android.GestureImageView): a plain
// ImageView, without pinch zoom.
package com.polites.android;

import android.content.Context;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

	public GestureImageView(Context context) {
		super(context);
	}
}
