/*
 * Custom view that draws a full base ring and a progress arc over it, centred in the padded area.
 * setMax and setProgress store their value and invalidate, so onDraw recomputes the arc from the
 * current size.
 */
package cn.weldatec.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度：从顶部顺时针画出 progress/max 的一段弧。max 为 0 时只画底环。
 */
public class CircleProgressBar extends View {

	private static final int RING_COLOR = 0xffdddddd;
	private static final int PROGRESS_COLOR = 0xff00aeee;

	private int mMax = 100;
	private int mProgress;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public void setMax(int max) {
		mMax = max;
		invalidate();
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		if (size <= 0) {
			return;
		}
		// The stroke is one twelfth of the smaller side, and the radius is pulled in by half a
		// stroke so the ring stays inside. For example, a 120×120 view without padding gives
		// stroke 10, radius 55 and an oval from 5 to 115.
		float stroke = size / 12f;
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float radius = (size - stroke) / 2f;
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		mPaint.setStrokeWidth(stroke);

		mPaint.setColor(RING_COLOR);
		canvas.drawArc(mOval, 0, 360, false, mPaint);
		if (mMax > 0) {
			// Progress is clamped to 0..max before scaling, so values outside the range draw an
			// empty or a full arc.
			int progress = Math.max(0, Math.min(mProgress, mMax));
			mPaint.setColor(PROGRESS_COLOR);
			// The arc starts at -90 degrees, the top, and sweeps clockwise. For example, progress
			// 25 of max 100 gives 360*25/100 = 90 degrees, ending at the right side.
			canvas.drawArc(mOval, -90, 360f * progress / mMax, false, mPaint);
		}
	}
}
