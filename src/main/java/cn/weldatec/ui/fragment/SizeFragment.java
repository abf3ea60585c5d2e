/*
 * Shows and edits a user's body circumference record (bust, waist, hip, arm, thigh, calf) plus up
 * to three photos, and publishes them as one post. Measurements are whole numbers in tenths of a
 * centimetre; each TextView shows the value and keeps the raw int in its tag, and sendPublish
 * later reads the values from those tags. Tapping a measurement opens RecoedSizeSelectActivity,
 * and its result comes back through onActivityResult into saveRecordValue. Photos go through a
 * pick or camera step, then a crop, and the cropped file path joins mPhotos, which PhotoAdapter
 * renders. The title bar's right button triggers sendPublish and its left button closes the
 * activity.
 */
package cn.weldatec.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.weldatec.R;
import cn.weldatec.models.JFBImage;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.JFBUser;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.models.api.PostApis;
import cn.weldatec.models.api.QiniuApis;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.PostDetail;
import cn.weldatec.ui.activity.PhotoActivity;
import cn.weldatec.ui.activity.RecoedSizeSelectActivity;
import cn.weldatec.utils.EditAvatarUtils;
import cn.weldatec.utils.ImageHelper;
import cn.weldatec.utils.UiUtilities;
import cn.weldatec.utils.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Description：三围记录
 */
public class SizeFragment extends BaseFragment implements View.OnClickListener,TitleFragment.OnTitltButtonClickListener{
	/**
	 * Cap on mPhotos; the add cell stays in the grid, but tapping it shows a toast once this many
	 * photos are held.
	 */
	private static final int MAX_IMAGE_NUM = 3;
	/**
	 * Request code for PhotoActivity; its result may carry an Image_URI that is then removed from
	 * mPhotos.
	 */
	public static final int REQUEST_CODE = 2000;
	/**
	 * Request code for RecoedSizeSelectActivity; the result carries select_type (1 to 6) and
	 * value.
	 */
	public static final int REQUEST_CODE_RECORD = 2001;
	View rootView;
	private ArrayList<String> mPhotos = new ArrayList<String>();
	private PhotoAdapter adapter;
	/**
	 * Output file of the current camera or crop step, shared by the dialog callback, cropPicture
	 * and onActivityResult; each new step replaces it.
	 */
	private File imageFile;
	
	TextView waistline_tv_size;//腰围
	TextView arm_tv_size;//臂围
	TextView hip_tv_size;//臀围
	TextView thigh_tv_size;//大腿围
	TextView bust_tv_size;//胸围
	TextView calf_tv_size;//腿围
	GridView gridview;
	/**
	 * User read once in onViewCreated; supplies the current_* values shown at start and the
	 * start_* values sent to the picker.
	 */
	JFBUser mUser;

	public SizeFragment() {
	}

	public static SizeFragment newInstance() {
		return new SizeFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_record_size, container,
				false);
		return rootView;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mUser=CurrentUserApis.getCurrentUser();
		waistline_tv_size = UiUtilities.getView(view, R.id.waistline_tv_size);
		arm_tv_size = UiUtilities.getView(view, R.id.arm_tv_size);
		hip_tv_size = UiUtilities.getView(view, R.id.hip_tv_size);
		thigh_tv_size = UiUtilities.getView(view, R.id.thigh_tv_size);
		bust_tv_size = UiUtilities.getView(view, R.id.bust_tv_size);
		calf_tv_size = UiUtilities.getView(view, R.id.calf_tv_size);
		gridview = UiUtilities.getView(view, R.id.gridview);
		waistline_tv_size.setOnClickListener(this);
		arm_tv_size.setOnClickListener(this);
		hip_tv_size.setOnClickListener(this);
		thigh_tv_size.setOnClickListener(this);
		bust_tv_size.setOnClickListener(this);
		calf_tv_size.setOnClickListener(this);
		adapter = new PhotoAdapter();
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// the last cell is the "add photo" button
				if (position == parent.getCount() - 1) {
					// Stops when isUsable() reports false, before any dialog is shown.
					if (!isUsable())
						return;
					if (mPhotos.size() >= MAX_IMAGE_NUM) {
						Toast.makeText(getActivity(), "最多上传3张图片",
								Toast.LENGTH_SHORT).show();
					} else {
						EditAvatarUtils.showSelectPhotoDialog(getActivity(),
								getString(R.string.pick_photo),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Choice 0 gets a fresh file in the camera folder, which
										// onActivityResult reads under Take_Picture; other choices
										// pass whatever imageFile already holds.
										if (which == 0) {
											imageFile = EditAvatarUtils
													.createImageFileInCameraFolder();
										}
										EditAvatarUtils.onDialogClick(
												getActivity(), dialog, which,
												imageFile);
									}
								});
					}
				} else {
					// Any other cell opens that photo in PhotoActivity, passing its URI so the URI
					// returned under REQUEST_CODE can be matched and removed.
					Intent intent = new Intent(getActivity(),
							PhotoActivity.class);
					intent.putExtra("Image_URI", mPhotos.get(position));
					if (getActivity() != null)
						startActivityForResult(intent, REQUEST_CODE);
				}
			}
		});
		initUserData();
	}
	/**
	 * Shows each stored current measurement and skips the -1 sentinel; for example current_arm 305
	 * displays as 30.5cm with tag 305. Only fields set here or by saveRecordValue get a tag, so
	 * unset fields stay out of the post.
	 */
	private void initUserData() {
		if(mUser!=null){
			if(mUser.current_arm!=-1){
				arm_tv_size.setText(mUser.current_arm/10.0+"cm");
				arm_tv_size.setTag(mUser.current_arm);
			}
			if(mUser.current_bust!=-1){
				bust_tv_size.setText(mUser.current_bust/10.0+"cm");
				bust_tv_size.setTag(mUser.current_bust);
			}
			if(mUser.current_calf!=-1){
				calf_tv_size.setText(mUser.current_calf/10.0+"cm");
				calf_tv_size.setTag(mUser.current_calf);
			}
			if(mUser.current_hip!=-1){
				hip_tv_size.setText(mUser.current_hip/10.0+"cm");
				hip_tv_size.setTag(mUser.current_hip);
			}
			if(mUser.current_thigh!=-1){
				thigh_tv_size.setText(mUser.current_thigh/10.0+"cm");
				thigh_tv_size.setTag(mUser.current_thigh);
			}
			if(mUser.current_waistline!=-1){
				waistline_tv_size.setText(mUser.current_waistline/10.0+"cm");
				waistline_tv_size.setTag(mUser.current_waistline);
			}
		}
	}
	/**
	 * One cell per photo plus a trailing add cell, so getCount is mPhotos.size() + 1 and position
	 * mPhotos.size() is the add cell. getView inflates a new view on every call and ignores
	 * convertView.
	 */
	public class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPhotos.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.publish_image_item, null);
			ViewHolder viewholder = new ViewHolder();
			view.setTag(viewholder);
			viewholder.img = (ImageView) view.findViewById(R.id.image);
			Log.d("test1", "getView pos = " + position + " view = "
					+ viewholder.img);
			if (position == mPhotos.size()) {
				viewholder.img
						.setImageResource(R.drawable.selector_publish_add_item);
			} else {
				// The placeholder stays until ImageHelper loads the thumbnail URL built by
				// getImageUrl.
				viewholder.img
						.setImageResource(R.drawable.default_list_item_avatar);
				ImageHelper.displayImage(getImageUrl(mPhotos.get(position)),
						viewholder.img, null, null);
			}
			return view;
		}

		class ViewHolder {
			ImageView img;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored for every request code, crops included.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Camera capture: the file created in the dialog callback is registered with the media
			// store and then sent to cropping.
			case EditAvatarUtils.Take_Picture:
				if (imageFile != null) {
					EditAvatarUtils.refreshCameraStore(imageFile);

					/** 裁减相片 */
					cropPicture(Uri.fromFile(imageFile));
				}
				break;
			// Gallery pick: rejected with a toast when ImageHelper.isValidateSize fails its 150 by
			// 150 check, otherwise cropped.
			case EditAvatarUtils.Pick_Picture:
				if (!ImageHelper.isValidateSize(data.getData(),
						150, 150)) {
					UiUtilities
							.showToastMessage(getString(R.string.photo_too_small_tip));
					return;
				}
				cropPicture(data.getData());
				break;
			case EditAvatarUtils.Action_Post:
				if (imageFile != null) {
					if (!ImageHelper.isValidateSize(
							imageFile.getAbsolutePath(),
							150, 150)) {
						UiUtilities
								.showToastMessage(getString(R.string.crop_too_small_tip));
						return;
					}
					if (!TextUtils.isEmpty(imageFile.getAbsolutePath())) {
						mPhotos.add("file://" + imageFile.getAbsolutePath());
						adapter.notifyDataSetInvalidated();
					}
					dismissUnBackProgressLoading();

				}
				break;
			case REQUEST_CODE:
				// Removes only the first entry equal to the returned URI; a missing or unknown URI
				// leaves the list unchanged.
				if (data != null) {
					String uri = data.getStringExtra("Image_URI");
					if (!TextUtils.isEmpty(uri) && mPhotos != null
							&& mPhotos.size() != 0) {
						for (int i = 0; i < mPhotos.size(); i++)
							if (uri.equals(mPhotos.get(i))) {
								mPhotos.remove(i);
								adapter.notifyDataSetChanged();
								break;
							}
					}
				}
				break;
			case REQUEST_CODE_RECORD:
				// Both extras default to -1, and a -1 in either skips the update, so a value of -1
				// is never saved.
				if (data != null) {
					int select_type = data.getIntExtra("select_type", -1);
					if (select_type != -1) {
						int value = data.getIntExtra("value", -1);
						if (value != -1) {
							saveRecordValue(select_type, value);
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns the stored URI unchanged, unlike getImageUrl, which may add a thumbnail query.
	 */
	private String getImageURL(int pos) {
		return mPhotos.get(pos);
	}

	/**
	 * Publishes the record as a CIRCUMFERENCE post. Without a login only the login tip is shown.
	 * The progress dialog opened here is dismissed in the callback's onFinish.
	 */
	public void sendPublish() {
		if (!CurrentUserApis.isLoggedIn()) {
			UiUtilities.showLoginTips();
		} else {
			showProgressLoading("");

			JFBPost item = new JFBPost();
			item.mForumType = JFBPost.ForumType.CIRCUMFERENCE;
			item.user = CurrentUserApis.getCurrentUser();
			// Creation time in whole seconds; for example 12,345 ms gives 12.
			item.createAt = System.currentTimeMillis() / 1000;
			
			// A null tag means the field was never set, so the matching post field keeps its
			// default.
			if(arm_tv_size.getTag()!=null)
				item.current_arm = (Integer) arm_tv_size.getTag();
			if(bust_tv_size.getTag()!=null)
				item.current_bust =(Integer) bust_tv_size.getTag();
			if(calf_tv_size.getTag()!=null)
				item.current_calf = (Integer) calf_tv_size.getTag();
			if(hip_tv_size.getTag()!=null)
				item.current_hip = (Integer) hip_tv_size.getTag();
			if(thigh_tv_size.getTag()!=null)
				item.current_thigh = (Integer) thigh_tv_size.getTag();
			if(waistline_tv_size.getTag()!=null)
				item.current_waistline = (Integer) waistline_tv_size.getTag();

			ArrayList<PostApis.PublishAttachData> attachs = null;

			// Each photo gets a new storage key from Utils.getPostQiniuPath, and the same key goes
			// into both the JFBImage and its attach record, which keeps the two paired.
			if (!mPhotos.isEmpty()) {
				int size = mPhotos.size();
				attachs = new ArrayList<PostApis.PublishAttachData>(size);
				item.images = new ArrayList<JFBImage>(size);
				for (int i = 0; i < size; ++i) {
					JFBImage img = new JFBImage();
					img.url = getImageURL(i);
					img.key = Utils.getPostQiniuPath();
					item.images.add(img);
					attachs.add(buildAttachData(getImageURL(i), img.key));
				}
			}

			PublishFragment.PublishParam param = new PublishFragment.PublishParam();
			param.setPost(item);
			param.setAttachDatas(attachs);

			// The callback checks isUsable() before touching the activity. On success it casts the
			// response to PostDetail, returns the new post id through setResult and finishes the
			// activity.
			PostApis.publishPost(param, new HttpApiBase.ApiBaseCallback() {
				@Override
				public void onRequestComplete(BaseDTO respObject) {
					if (isUsable()) {
						if (respObject != null && respObject.isSucceeded()) {
							UiUtilities
									.showToastMessage(getString(R.string.publish_success));
							Intent intent = new Intent();
							intent.putExtra("postId", ((PostDetail) respObject).post.id);
							getActivity().setResult(
									Activity.RESULT_OK, intent);
							getActivity().finish();
						} else {
							UiUtilities
									.showToastMessage(getString(R.string.publish_fail));
						}

						super.onRequestComplete(respObject);
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					dismissProgressLoading();
				}

				@Override
				public boolean isShowProgross() {
					return true;
				}
			}, false);

			// Image uploads are started through QiniuApis after publishPost has been called, using
			// the keys assigned above.
			if (item.images != null && item.images.size() > 0) {
				QiniuApis.postImages(item.images);
			}
		}
	}

	private PostApis.PublishAttachData buildAttachData(String imageUrl, String qiniu) {
		PostApis.PublishAttachData attachData = new PostApis.PublishAttachData();
		String fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1,
				imageUrl.length());
		attachData.name = fileName;
		attachData.path = qiniu;
		attachData.size = getFileSize(imageUrl);
		attachData.type = "image/jpg";

		return attachData;
	}

	/**
	 * Byte length of the file that the URI's path names, or 0 when that file does not exist or
	 * parsing throws.
	 */
	private long getFileSize(String imageUrl) {
		long length = 0;
		try {
			Uri uri = Uri.parse(imageUrl);
			File image = new File(uri.getPath());
			if (image.exists()) {
				length = image.length();
			}
		} catch (Exception e) {
		}
		return length;
	}

	/**
	 * Applies a picker result. select_type uses the same numbering as select_cur in onClick (1
	 * bust, 2 waist, 3 hip, 4 arm, 5 thigh, 6 calf), and any other number is ignored. A value of
	 * 655 shows as 65.5cm.
	 */
	private void saveRecordValue(int select_type, int value) {
		switch (select_type) {
		case 1:
			bust_tv_size.setText(value/10.0+"cm");
			bust_tv_size.setTag(value);
			break;
		case 2:
			waistline_tv_size.setText(value/10.0+"cm");
			waistline_tv_size.setTag(value);
			break;
		case 3:
			hip_tv_size.setText(value/10.0+"cm");
			hip_tv_size.setTag(value);
			break;
		case 4:
			arm_tv_size.setText(value/10.0+"cm");
			arm_tv_size.setTag(value);
			break;
		case 5:
			thigh_tv_size.setText(value/10.0+"cm");
			thigh_tv_size.setTag(value);
			break;
		case 6:
			calf_tv_size.setText(value/10.0+"cm");
			calf_tv_size.setTag(value);
			break;
		}
	}

	/**
	 * Creates a new output file each time, replacing imageFile. The crop result comes back under
	 * Action_Post.
	 */
	private void cropPicture(Uri sourceUri) {
		imageFile = EditAvatarUtils.createImageFile();
		EditAvatarUtils.cropPicture(getActivity(), sourceUri,
				EditAvatarUtils.Action_Post, imageFile);
	}

	@Override
	public void onClick(View v) {
		// Maps the tapped view to select_cur and sends that measurement's start value to the
		// picker; a view that matches no case keeps the previous select_cur.
		Intent intent = new Intent(getActivity(), RecoedSizeSelectActivity.class);
		switch (v.getId()) {
		case R.id.bust_tv_size:
			select_cur = 1;
			break;
		case R.id.arm_tv_size:
			select_cur = 4;
			break;
		case R.id.waistline_tv_size:
			select_cur = 2;
			break;
		case R.id.thigh_tv_size:
			select_cur = 5;
			break;
		case R.id.hip_tv_size:
			select_cur = 3;
			break;
		case R.id.calf_tv_size:
			select_cur = 6;
			break;
		}
		// 初始值是用户的start_*，按select_cur：胸、腰、臀、臂、大腿、小腿
		int[] starts = { mUser.start_bust, mUser.start_waistline, mUser.start_hip, mUser.start_arm,
				mUser.start_thigh, mUser.start_calf };
		intent.putExtra("start_value", starts[select_cur - 1]);
		intent.putExtra("select_cur", select_cur);
		startActivityForResult(intent, REQUEST_CODE_RECORD);

	}
	/**
	 * Measurement index from 1 to 6, last chosen in onClick; it starts at 2 (waist).
	 */
	int select_cur = 2;

	@Override
	public void onRightButtonClickListener() {
		sendPublish();
	}

	@Override
	public void onLeftButtonClickListener() {
		getActivity().finish();
	}

	public String getImageUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			url = "";
		} else {
			if (url.startsWith("http:"))
				url += "?imageview/1/w/100/h/100";
		}
		return url;
	}
}
