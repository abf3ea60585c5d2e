/*
 * Shows the images from the intent's "photo_list" full screen in a pager, opening at
 * "select_point_number". When there is more than one image, a row of dots marks the current page,
 * and PhotoViewChangeListener moves the highlight on each page change. Pages come from one of two
 * adapters. The fragment-based PhotoViewPagerAdapter builds an ImageViewFragment per page. The
 * view-based ViewPagerAdapter adds image views straight to the pager. Both strip the query part of
 * the url before loading through ImageHelper. Both route taps to one listener that closes the
 * activity. ImageViewFragment keeps its image and gesture flag in its arguments bundle, so a
 * recreated fragment reads them back in onCreate.
 */
package cn.weldatec.ui.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import cn.weldatec.R;
import cn.weldatec.models.JFBImage;
import cn.weldatec.ui.fragment.BaseFragment;
import cn.weldatec.utils.ImageHelper;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.polites.android.GestureImageView;

import java.util.ArrayList;

public class PhotoViewActivity extends BaseActivity {
	private ViewPager mPhotoViewPager;
	private ArrayList<JFBImage> originalImages;
	/**
	 * Stays 0 when no list is passed, so no dots are built and both adapters report a count of 0.
	 */
	private int mPhotoNumber;
	private LinearLayout mSelectedPointLinearLayout;
	/**
	 * Index of the highlighted dot; also the page the pager opens on.
	 */
	private int mCurrentSelectedPoint;
	private boolean mUseViewPagerStateAdapter= true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo);
		mCurrentSelectedPoint = getIntent().getIntExtra("select_point_number",
				0);
		originalImages = getIntent().getParcelableArrayListExtra("photo_list");
		if (originalImages != null) {
			mPhotoNumber = originalImages.size();
		}
		mPhotoViewPager = (ViewPager) findViewById(R.id.detail_bigphoto_cloudPhotoView);

		// Dots only for two or more images; otherwise mSelectedPointLinearLayout is never looked
		// up, which is why onPageSelected checks mPhotoNumber too.
		if (mPhotoNumber > 1) {
			mSelectedPointLinearLayout = (LinearLayout) findViewById(R.id.detail_bigphoto_selectedpoint_linearlayout);
			for (int i = 0; i < mPhotoNumber; i++) {
				ImageView point = new ImageView(this);
				if (i == mCurrentSelectedPoint) {
					point.setImageResource(R.drawable.selected_point);
				} else {
					point.setImageResource(R.drawable.unselectted_point);
				}

				// Every dot after the first gets a left margin of standard_double_padding, so the
				// dots are spaced apart and the row starts flush.
				if (i != 0) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(getResources().getDimensionPixelSize(
							R.dimen.standard_double_padding), 0, 0, 0);
					point.setLayoutParams(lp);
					mSelectedPointLinearLayout.addView(point, i);
				} else {
					mSelectedPointLinearLayout.addView(point, i);
				}
			}
		}

		// One listener is shared by all pages, so a tap on any image closes the viewer.
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		// The field is initialized true, so the fragment adapter branch is the one taken.
		if(mUseViewPagerStateAdapter){
			PhotoViewPagerAdapter adapter = new PhotoViewPagerAdapter(
					getSupportFragmentManager());
			adapter.setImageList(originalImages);
			adapter.setPhotoClickListener(clickListener);
			adapter.setImageGesture(true);		
			mPhotoViewPager.setAdapter(adapter);
		}else{
			ViewPagerAdapter adapter = new ViewPagerAdapter(PhotoViewActivity.this);
			adapter.setImageList(originalImages);
			adapter.setPhotoClickListener(clickListener);
			adapter.setGestureEnable(true);
			mPhotoViewPager.setAdapter(adapter);
		}
		mPhotoViewPager.setOnPageChangeListener(new PhotoViewChangeListener());
		// Set after setAdapter so the start index can be checked against the adapter's count.
		mPhotoViewPager.setCurrentItem(mCurrentSelectedPoint);
		// Keeps one page on each side of the current one alive.
		mPhotoViewPager.setOffscreenPageLimit(1);//设置缓存的图片数量
	}

	/**
	 * Adds one image view per page straight to the pager; that view is also the page's key object,
	 * hence the identity check in isViewFromObject.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		private ArrayList<JFBImage> images;
		private OnClickListener mPhotoClickListener;
		private Context mContext;
		private boolean mGestureEnable = false;
		/**
		 * instantiateItem builds its views with mContext, which only this constructor sets.
		 */
		public ViewPagerAdapter(Context context) {
			this.mContext = context;
		}

		public ViewPagerAdapter(ArrayList<JFBImage> lists) {
			this.images = lists;
		}

		public void setImageList(ArrayList<JFBImage> lists) {
			this.images = lists;
		}

		@Override
		public int getCount() {
			return this.images != null ? this.images.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			ImageView v = (ImageView) object;
			((ViewPager) container).removeView(v);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ImageView photo = null;
			// Gesture mode uses a GestureImageView; otherwise a plain ImageView scaled to fit and
			// centred.
			if(mGestureEnable){
				photo = new GestureImageView(mContext);
			}else{
				photo = new ImageView(mContext);
				photo.setScaleType(ScaleType.FIT_CENTER);
			}
			
			photo.setClickable(true);
			photo.setOnClickListener(mPhotoClickListener);
			String url = this.images.get(position).url;
			// drop the query part, if any
			int queryIndex = url.lastIndexOf("?");
			// lastIndexOf cuts only after the last '?', so "a.jpg?w=100" loads as "a.jpg"; a url
			// without '?' is left unchanged.
			if (queryIndex >= 0) {
				url = url.substring(0, queryIndex);
			}
			ImageHelper.displayImage(url, photo,
					ImageHelper.SubjectBigImageOptions, new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							
						}
					});
			((ViewPager) container).addView(photo);
			// The returned view is the key later compared in isViewFromObject and removed in
			// destroyItem.
			return photo;
		}
		public void setPhotoClickListener(OnClickListener listener) {
			mPhotoClickListener = listener;
		}
		
		public void setGestureEnable(boolean flag){
			mGestureEnable  = flag;
		}
	}

	/**
	 * 如果只有一张图片，取消显示信息
	 * 
	 */
	class PhotoViewChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Resets the old dot and lights the new one; e.g. moving from page 0 to page 2 resets
			// child 0, lights child 2 and stores 2, so the next change knows which dot to reset.
			if (mPhotoNumber > 1) {
				((ImageView) mSelectedPointLinearLayout
						.getChildAt(mCurrentSelectedPoint))
						.setImageResource(R.drawable.unselectted_point);
				((ImageView) mSelectedPointLinearLayout.getChildAt(position))
						.setImageResource(R.drawable.selected_point);
				mCurrentSelectedPoint = position;
			}
		}
	}

	/**
	 * Each page is an ImageViewFragment made in getItem; being a FragmentStatePagerAdapter, it
	 * keeps only the saved state of pages that are far from the current one.
	 */
	public class PhotoViewPagerAdapter extends FragmentStatePagerAdapter {
		private ArrayList<JFBImage> images;
		private OnClickListener photoClickListener;
		private final String TAG = "PhotoViewPagerAdapter";
		private boolean mImageGesture = false;

		public PhotoViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void setImageList(ArrayList<JFBImage> lists) {
			this.images = lists;
		}

		public void setPhotoClickListener(OnClickListener listener) {
			this.photoClickListener = listener;
		}
		
		public void setImageGesture(boolean flag){
			mImageGesture = flag;
		}

		@Override
		public Fragment getItem(int position) {
			Log.i(TAG, "getItem() position:" + position);
			JFBImage image = this.images.get(position);
			ImageViewFragment fragment = ImageViewFragment.newInstance(image,
					this.photoClickListener);
			// Only a true flag is written, so for false the "gesture" key is absent and onCreate's
			// getBoolean returns false.
			if(mImageGesture){
				fragment.setImageGesture(mImageGesture);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return this.images != null ? this.images.size() : 0;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			super.destroyItem(container, position, object);
			Log.i(TAG, "destroyItem position:" + position);
		}

	}

	/**
	 * One full-screen image per pager page, shown either in a GestureImageView built in code or in
	 * a layout holding detail_imageView.
	 */
	public static class ImageViewFragment extends BaseFragment {
		private JFBImage mImage;
		private ImageView mPhoto;
		private OnClickListener mPhotoClickListener;
		private final String TAG = "ImageViewFragment";
		private boolean mImageGesture = false;

		public static ImageViewFragment newInstance(JFBImage image,
				OnClickListener clickListener) {
			ImageViewFragment fragment = new ImageViewFragment();
			// The image and the gesture flag go in the arguments, which a fragment restored through
			// the empty constructor after recreation gets back.
			Bundle args = new Bundle();
			args.putParcelable("image", image);
			fragment.setArguments(args);
			fragment.mImage = image;
			fragment.mPhotoClickListener = clickListener;
			return fragment;
		}
		
		/**
		 * Must be called after newInstance, because it writes into the arguments bundle set there.
		 */
		public void setImageGesture(boolean flag){
			mImageGesture = flag;
			getArguments().putBoolean("gesture", flag);
		}


		/**
		 * Runs after onCreateView, so in gesture mode mPhoto is already the GestureImageView;
		 * otherwise the view is looked up by id through the activity and given the click listener.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			Log.i(TAG, "onActivityCreated");
			super.onActivityCreated(savedInstanceState);
			if(!mImageGesture){
				mPhoto = (ImageView) getActivity().findViewById(R.id.detail_imageView);
				mPhoto.setClickable(true);
				mPhoto.setOnClickListener(mPhotoClickListener);
			}
			
			String url = mImage.url;
			// drop the query part, if any
			int queryIndex = url.lastIndexOf("?");
			if (queryIndex >= 0) {
				url = url.substring(0, queryIndex);
			}

			// A new JFBImage carries the stripped url, so mImage keeps its full url.
			JFBImage image = new JFBImage();
			image.url = url;
			// Dismissed when the load fails, completes or is cancelled.
			showProgressLoading("");
			ImageHelper.displayImageWithProgress(image, mPhoto,
					ImageHelper.SubjectImageOptionsWithProgress, new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							dismissProgressLoading();
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							dismissProgressLoading();
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							dismissProgressLoading();
						}
					});
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.i(TAG, "onCreate");
			// Reads back what newInstance and setImageGesture stored; for a fresh instance these
			// match the fields already set.
			mImage = getArguments().getParcelable("image");
			mImageGesture = getArguments().getBoolean("gesture");
		}

		@Override
		public View onCreateView(LayoutInflater inflater,
				  ViewGroup container,
				 Bundle savedInstanceState) {
			Log.i(TAG, "onCreateView");
			View view = null;
			// Gesture mode builds the view in code; otherwise the layout is inflated without
			// attaching it, as the pager attaches it.
			if(mImageGesture){
				mPhoto = new GestureImageView(getActivity());
				mPhoto.setClickable(true);
				mPhoto.setOnClickListener(mPhotoClickListener);
				view = mPhoto;
			}else{
				view = inflater.inflate(R.layout.imageviewfragment,
						container, false);
			}
			return view;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			Log.i(TAG, "onDestroy");
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			Log.i(TAG, "onDestroyView");
		}

		@Override
		public void onStop() {
			super.onStop();
			Log.i(TAG, "onStop");
		}
	}
}
