/*
 * Lays out a post's images in a table of three columns, one PostImageViewItem per cell, and opens
 * the photo viewer at the tapped image's index. The constructors call initialization, which
 * inflates the layout and works out the cell size from the screen width. onFinishInflate looks up
 * the table that bindData fills, so bindData needs it to have run first. Each bindData call
 * rebuilds every row from the list it gets, and hides the whole view when that list is null or
 * empty.
 */
package cn.weldatec.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.R;
import cn.weldatec.models.JFBImage;
import cn.weldatec.utils.DeviceScreenUtils;
import cn.weldatec.utils.UiUtilities;

import java.util.ArrayList;

public class PostImageWrapperView extends LinearLayout{

	public static final int COLUMN_NUM = 3;//一行显示个数	
	public static final int NUMBER_OF_GAPS = 2;//图片间隔个数
	public static final int MIN_SPACING = 8;//默认图片间隔大小
	public ArrayList<JFBImage> mImages;
	private Context mContext;
	private int mWidth;
	private int mHeight;
	
	private TableLayout mTablePostImageWrapper;

	private int mSpacing = MIN_SPACING;//图片间隔的大小
	
	private int   mOneColumnWidth;
	private int   mOneColumnHeight;

	public PostImageWrapperView(Context context) {
		super(context);
		initialization(context);
	}

	public PostImageWrapperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialization(context);
	}

	@SuppressLint("NewApi")
	public PostImageWrapperView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialization(context);
	}
	
	private void initialization(Context context) {
		mContext = context;
		
		setOrientation(VERTICAL);
		
		LayoutInflater.from(context).inflate(R.layout.post_image_wrapper, this, true);
		
		Resources r = getResources();
		
		int maxWidth = r.getDisplayMetrics().widthPixels;
		int paddingLeft = r.getDimensionPixelSize(R.dimen.standard_half_padding);
		int paddingRight = r.getDimensionPixelSize(R.dimen.standard_half_padding);
		
		mSpacing = r.getDimensionPixelSize(R.dimen.feed_item_image_space);
		mWidth = r.getDimensionPixelSize(R.dimen.feed_item_image_width);
		mHeight = r.getDimensionPixelSize(R.dimen.feed_item_image_width);
		
		mOneColumnWidth = r.getDimensionPixelSize(R.dimen.feed_item_one_image_width);
		mOneColumnHeight = r.getDimensionPixelSize(R.dimen.feed_item_one_image_height);
		
		// Three columns and two gaps must fit in the screen width minus the horizontal padding;
		// e.g. a 1080 px screen, 16 px padding on each side and 8 px spacing give (1080 - 32 - 16)
		// / 3 = 344 px per cell.
		int tempWidth = (maxWidth - paddingLeft - paddingRight - NUMBER_OF_GAPS * mSpacing) / COLUMN_NUM;
		
		// Width and height both start from the same dimension and are clamped to the same value,
		// so grid cells stay square.
		if(tempWidth < mWidth)
			mWidth = tempWidth;
		
		if(tempWidth < mHeight)
			mHeight = tempWidth;
		
		
		// Overrides the one-image dimensions read above, so a lone image is drawn at the grid cell
		// size.
		mOneColumnWidth = mWidth;
		mOneColumnHeight = mHeight;
		
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mTablePostImageWrapper = UiUtilities.getView(this, R.id.table_post_image_wrapper);
	}
	
	public void bindData(ArrayList<JFBImage> images){
		bindData(images, Integer.MAX_VALUE);
	}
	
	/**
	 * lenght caps how many images are shown, but mImages keeps the full list, so the photo viewer
	 * still gets every image.
	 */
	public void bindData(ArrayList<JFBImage> images, int lenght){
		if(images != null && images.size() > 0){
			UiUtilities.setVisibilitySafe(this, View.VISIBLE);
			int numberOfColumns = COLUMN_NUM;//列 数
			mImages = images;
			
			Context context = mContext;
			
			int size = images.size();
			if(size > lenght) size = lenght;
			
			TableLayout table = mTablePostImageWrapper;
			TableRow tableRow = null;
			
			if(table.getChildCount() > 0){
				
			}
			
			// Clears earlier rows so that rebinding replaces the cells instead of appending to
			// them.
			table.removeAllViews();
			
			for (int i = 0; i < size; i++) {
				final JFBImage info = images.get(i);
				// Copied per iteration so that each click listener captures its own index into
				// mImages.
				int currentSelectedPoint = i;
				
				// A new row starts at i = 0, 3, 6 and so on; every row after the first gets
				// mSpacing as its top margin.
				if (i % numberOfColumns == 0) {
					tableRow = new TableRow(mContext);
					table.addView(tableRow);

					// The cast works because addView has already given the row TableLayout layout
					// params.
					TableLayout.LayoutParams tableRowLp = (TableLayout.LayoutParams) tableRow.getLayoutParams();
					if (i > 0) tableRowLp.topMargin = mSpacing;
					else {
						tableRowLp.topMargin = DeviceScreenUtils.dp2px(0, context);
					}
				}
				
				PostImageViewItem thumbViewItem = new PostImageViewItem(context);
				thumbViewItem.bindImage(info);
				
				thumbViewItem.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Assumes the view's context is an Activity; any other context fails this
						// cast when the cell is tapped.
						ActivityNavigation.startPhoto((Activity) mContext, mImages, currentSelectedPoint);
					}
				});
				
				TableRow.LayoutParams lp;
				// size is the capped count, so the single-image size applies whenever only one
				// cell is shown, even if the list holds more.
				if(size == 1){
					lp = new TableRow.LayoutParams(mOneColumnWidth, mOneColumnHeight);
				}else{
					lp = new TableRow.LayoutParams(mWidth, mHeight);
				}
				
				// Every cell gets a right margin, including the last one in its row.
				lp.setMargins(0, 0, mSpacing, 0);
				
				tableRow.addView(thumbViewItem,lp );
				tableRow.setGravity(Gravity.CENTER_VERTICAL);
			}
			
		}else{
			UiUtilities.setVisibilitySafe(this, View.GONE);
		}
	}

}
