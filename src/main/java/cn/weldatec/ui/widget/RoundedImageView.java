/*
 * ImageView that clips its drawing to an oval filling the whole view bounds, padding included.
 */
package cn.weldatec.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 显示为椭圆（正方形时为圆形）的 ImageView，用于头像。
 */
public class RoundedImageView extends ImageView {

	private final Path mClipPath = new Path();
	private final RectF mBounds = new RectF();

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mBounds.set(0, 0, getWidth(), getHeight());
		// The path is rebuilt on every draw so it follows size changes.
		mClipPath.reset();
		mClipPath.addOval(mBounds, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		// Restoring removes the clip, so later drawing on this canvas is not clipped.
		canvas.restore();
	}
}
