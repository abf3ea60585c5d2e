/*
 * Draws an avatar clipped to a mask bitmap with a shadow bitmap on top, at a fixed square size
 * taken from the shadow's width. Every image setter ends in setImageBitmap, which scales the input
 * to size by size and stores it in src. onDraw composites the mask and src in an offscreen layer,
 * then draws the shadow over them. Mode selects the mask and shadow pair, and setMode reloads that
 * pair and resets the image to the default avatar.
 */
package cn.weldatec.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.weldatec.R;

public class RoundedAvatarView extends ImageView {

    public enum Mode {
        Size80,
        Size70
    }


    private Paint paint;

    private Bitmap avatarShadow;
    private Bitmap mask;
    /**
     * This is the scaled image onDraw uses; init fills it through setImageResource with the
     * default avatar.
     */
    private Bitmap src;


    private PorterDuffXfermode xfermode;

    private Context context;

    private int size;

    private Mode mode = Mode.Size80;

    public RoundedAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        paint = new Paint();
        paint.setAntiAlias(true);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

        init();
    }

    private void init() {

        avatarShadow = BitmapFactory.decodeResource(context.getResources(), mode == Mode.Size80? R.drawable.avatar_shadow : R.drawable.avatar_shadow2);
        mask = BitmapFactory.decodeResource(context.getResources(), mode == Mode.Size80? R.drawable.avatar_mask : R.drawable.avatar_mask2);
        // onMeasure and onDraw use this one value for both width and height.
        size = avatarShadow.getWidth();

        setImageResource(R.drawable.default_list_item_avatar);
    }


    @Override
    protected void onDraw(Canvas canvas) {

        // The offscreen layer means the SRC_IN blend only sees the mask drawn here, not whatever
        // lies beneath the view.
        canvas.saveLayer(0, 0, size,  size, null, Canvas.MATRIX_SAVE_FLAG |
                Canvas.CLIP_SAVE_FLAG|Canvas.HAS_ALPHA_LAYER_SAVE_FLAG|Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        canvas.drawBitmap(mask, 0, 0, paint);
        // SRC_IN keeps src pixels only where the mask has coverage, using the mask's alpha.
        paint.setXfermode(xfermode);
        canvas.drawBitmap(src, 0, 0, paint);
        // Cleared so that the shadow draws normally over the clipped avatar.
        paint.setXfermode(null);
        canvas.restore();
        canvas.drawBitmap(avatarShadow, 0, 0, paint);


    }

    @Override
    public void setImageBitmap(Bitmap bm) {

        if (bm == null) return;

        int w = bm.getWidth();
        int h = bm.getHeight();
        if (w != size || h != size) {
            // The axes scale independently, so the aspect ratio is not kept; e.g. with size 160, a
            // 320x240 bitmap scales by 0.5 and 0.667 to 160x160.
            float sx = (float) size / w;
            float sy = (float) size / h;
            Matrix matrix = new Matrix();
            matrix.postScale(sx, sy, w / 2, h / 2);
            src = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
        } else {
            src = bm;
        }

        invalidate();

    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // A null drawable is ignored like a null bitmap.
        setImageBitmap(drawable == null ? null : drawableToBitmap(drawable));
    }

    private Bitmap drawableToBitmap(Drawable drawable) {

        // ARGB_8888 keeps transparency for drawables that are not opaque; opaque ones use the
        // smaller RGB_565. The intrinsic width and height must be positive for createBitmap to
        // succeed.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    @Override
    public void setImageResource(int resId) {
        setImageBitmap(decodeBitmap(resId));
    }

    private Bitmap decodeBitmap(int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs, so the view is always size by size.
        setMeasuredDimension(size, size);
    }


    /**
     * Because init calls setImageResource, changing the mode also replaces the current image with
     * the default, so set the image after setMode.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        init();
    }
}
