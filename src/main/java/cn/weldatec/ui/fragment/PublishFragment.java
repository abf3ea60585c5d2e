/*
 * Builds the compose screen for forum posts, user feedback, exercise records and per-meal diet
 * records, and sends the result through PostApis with image uploads through QiniuApis. Text goes
 * into a CommentEditText, and photos are kept in mPhotos as URI strings that a GridView shows
 * through PhotoAdapter, with a trailing add tile. In diet mode, a RadioGroup switches between four
 * meals. When the user leaves a meal, its edited content is saved into paramData, and the next
 * meal is filled from its own draft or from the day's diary. sendPublish publishes the editor's
 * post first and then every draft held for another meal. Status labels are recomputed from the
 * diary and drafts each time the meal changes, and are marked changed whenever text or photos
 * change.
 */
package cn.weldatec.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.weldatec.JFBApplication;
import cn.weldatec.R;
import cn.weldatec.models.JFBImage;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.JFBUser;
import cn.weldatec.models.api.CurDayDiaryApis;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.models.api.PostApis;
import cn.weldatec.models.api.QiniuApis;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.CurDiary;
import cn.weldatec.network.entity.dto.PostDetail;
import cn.weldatec.ui.activity.PhotoActivity;
import cn.weldatec.ui.widget.CommentEditText;
import cn.weldatec.utils.DeviceScreenUtils;
import cn.weldatec.utils.EditAvatarUtils;
import cn.weldatec.utils.ImageHelper;
import cn.weldatec.utils.UiUtilities;
import cn.weldatec.utils.Utils;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 发布（普通帖子、反馈、运动记录、饮食记录）
 */
public class PublishFragment extends BaseFragment {
	/**
	 * Grid column count used for spacing and row breaks. With MAX_IMAGE_NUM at 3, the row-building
	 * loops only ever start one row.
	 */
	private static final int COLS = 4;
	/**
	 * Upper bound on photos per post, enforced when the add tile is tapped and when rows are
	 * built.
	 */
	private static final int MAX_IMAGE_NUM = 3;
	public static final int MIN_SPACING = 8;
	/**
	 * Handler message code that adds the current imageFile to the photo list.
	 */
	public static final int PHONEDATA_GET = 1000;
	private JFBPost.ForumType mForumType;
	private TableLayout mPublishImageWrapper;
	private CommentEditText mContentInputEditText;
	private LayoutInflater mInflater;
	private ArrayList<String> mPhotos = new ArrayList<String>();
	private File imageFile;
	private String mTitle;
	private int mSpacing = MIN_SPACING;
	private int mWidth, mHeight;
	private JFBPost.CalorieType mCalorieType;
	private RadioGroup mRadioGroup;
	private PhotoAdapter adapter;
	/**
	 * Last meal radio id handled by the check listener. It starts at a value no radio id uses, so
	 * the first programmatic check always loads data.
	 */
	public int selectID = -1000;
	View desc_layout;
	TextView fistdesc, lunchdesc, dinnerdesc, otherdesc, exercisedesc;
	TextView publish_tips;
	private GridView gridview;
	CurDiary diary;
	// 每次保存一组参数
	PublishParam[] paramData;
	/**
	 * ARGB text colors for the meal and exercise status labels, named by the state they mark.
	 */
	public static final int wait_upload_color = 0xffe1ab6d;
	public static final int no_add_color = 0xff888888;
	public static final int add_color = 0xff000000;
	public static final int change_color = 0xffff0000; // 标记内容发生改变

	/**
	 * Adds imageFile to the photos in the same way as the crop result, after the same minimum 150
	 * by 150 size check, but without flagging a change or updating the status labels.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PHONEDATA_GET:
				if (imageFile != null) {
					if (!ImageHelper.isValidateSize(imageFile.getAbsolutePath(), 150, 150)) {
						UiUtilities.showToastMessage(getString(R.string.crop_too_small_tip));
						break;
					}
					if (!TextUtils.isEmpty(imageFile.getAbsolutePath())) {
						mPhotos.add("file://" + imageFile.getAbsolutePath());
						adapter.notifyDataSetInvalidated();
					}
					dismissUnBackProgressLoading();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Factory that sets the title and forum type directly on the new instance. These fields are
	 * not put into arguments, so they are not restored if the system recreates the fragment.
	 */
	public static PublishFragment newInstance(String title, JFBPost.ForumType forumType) {
		PublishFragment f = new PublishFragment();
		f.mForumType = forumType;
		f.mTitle = title;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		mInflater = inflater;
		return inflater.inflate(R.layout.publish, null);
	}

	/**
	 * Computes the photo grid metrics and loads the day's diary before any view exists, so
	 * onViewCreated can fill the editor from it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources r = this.getResources();

		// 计算图片间隔
		int screenWidth = r.getDisplayMetrics().widthPixels;
		int width = r.getDimensionPixelSize(R.dimen.default_publish_width);
		int height = r.getDimensionPixelSize(R.dimen.default_publish_height);
		int marginLeft = r.getDimensionPixelSize(R.dimen.publish_margin_left);
		int marginRight = r.getDimensionPixelSize(R.dimen.publish_margin_right);

		// Spreads the space left after four tiles and both margins over the three gaps. For
		// example, a 1080 px screen with 200 px tiles and 40 px margins gives (1080 - 800 - 80) /
		// 3 = 66 px.
		mSpacing = (screenWidth - width * COLS - marginLeft - marginRight) / (COLS - 1);
		mWidth = width;
		mHeight = height;

		diary = CurDayDiaryApis.getDiary();
		buildDefalutCalorieType();
	}

	/**
	 * Formats yesterday as month and day in the default time zone by subtracting one from the day
	 * field.
	 */
	private String getLastDay() {
		Calendar calendar = Calendar.getInstance();
		Date time = new Date(System.currentTimeMillis());
		calendar.setTime(time);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		return month + "月" + (day - 1) + "日";
	}

	private String getCurDay() {
		Calendar calendar = Calendar.getInstance();
		Date time = new Date(System.currentTimeMillis());
		calendar.setTime(time);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		return month + "月" + day + "日";
	}

	/**
	 * Picks the default meal from the hour in GMT+08:00. Because the first branch wins at 11,
	 * hours 0–11 map to breakfast, 12–15 to lunch, 16–19 to dinner and 20–23 to other.
	 */
	private void buildDefalutCalorieType() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
		int time = c.get(Calendar.HOUR_OF_DAY);
		if (time <= 11) {
			mCalorieType = JFBPost.CalorieType.BREAKFAST;
		} else if (time >= 11 && time <= 15) {
			mCalorieType = JFBPost.CalorieType.LUNCH;
		} else if (time >= 15 && time <= 19) {
			mCalorieType = JFBPost.CalorieType.DINNER;
		} else {
			mCalorieType = JFBPost.CalorieType.OTHER;
		}
	}

	/**
	 * Binds views, wires the grid and radio listeners, and fills initial content. The text watcher
	 * is attached last, so the initial fill does not mark the current meal as changed.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mPublishImageWrapper = UiUtilities.getView(view, R.id.table_publish_image_wrapper);
		mContentInputEditText = UiUtilities.getView(view, R.id.text_publish_edit);
		mRadioGroup = UiUtilities.getView(view, R.id.publish_calorie_wrapper);
		gridview = UiUtilities.getView(view, R.id.gridview); // 照片
		fistdesc = UiUtilities.getView(view, R.id.fistdesc);
		lunchdesc = UiUtilities.getView(view, R.id.lunchdesc);
		dinnerdesc = UiUtilities.getView(view, R.id.dinnerdesc);
		otherdesc = UiUtilities.getView(view, R.id.otherdesc);
		exercisedesc = UiUtilities.getView(view, R.id.exercisedesc);
		desc_layout = UiUtilities.getView(view, R.id.desc_layout);
		publish_tips = UiUtilities.getView(view, R.id.publish_tips);
		adapter = new PhotoAdapter();
		gridview.setAdapter(adapter);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The last grid position is always the add tile, because getCount returns
				// mPhotos.size() + 1.
				if (position == parent.getCount() - 1) {
					if (mPhotos.size() >= MAX_IMAGE_NUM) {
						UiUtilities.showToastMessage("最多上传三张图片");
					} else if (isUsable()) {
						EditAvatarUtils.showSelectPhotoDialog(getActivity(), getString(R.string.pick_photo), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// For dialog option 0, a fresh file in the camera folder is
								// created before the click is handled, so onActivityResult can
								// find the captured picture in imageFile.
								if (which == 0) {
									imageFile = EditAvatarUtils.createImageFileInCameraFolder();
								}

								EditAvatarUtils.onDialogClick(getActivity(), dialog, which, imageFile);
							}
						});
					}
				} else {

					// Tapping an existing photo opens PhotoActivity with its URI. The activity
					// result with REQUEST_CODE returns the same URI to remove it.
					Intent intent = new Intent(getActivity(), PhotoActivity.class);
					intent.putExtra("Image_URI", mPhotos.get(position));
					if (getActivity() != null) {
						startActivityForResult(intent, REQUEST_CODE);
					}

				}
			}
		});

		setHintText();
		setDiaryDataToOtherData();

		// Only diet posts show the meal selector and status row. Other forum types hide both.
		if (mForumType == JFBPost.ForumType.DIET) {
			mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkId) {
					// Ignores the -1 id sent by clearCheck and any id outside the four meals. The
					// selectID comparison drops repeated callbacks for the same meal.
					if (checkId == R.id.breakfast || checkId == R.id.dinner || checkId == R.id.lunch
							|| checkId == R.id.other) {
						if (selectID != checkId) {
							selectID = checkId;
							Log.d("weldatec", "onCheckedChanged checkedId = " + checkId);
							// The change check and draft save must run while mCalorieType still
							// names the meal being left, because both pick their paramData slot
							// from it.
							checkContetnData();
							if (isHaveChange) {
								savePublishToPublishParam();
							}
							// Photos belong to the meal being left. They are cleared before the
							// new meal's draft or diary images are appended.
							mPhotos.clear();// 清空图片列表
							adapter.notifyDataSetChanged();
							switch (checkId) {

							case R.id.breakfast:
								mCalorieType = JFBPost.CalorieType.BREAKFAST;
								break;
							case R.id.lunch:
								mCalorieType = JFBPost.CalorieType.LUNCH;
								break;
							case R.id.dinner:
								mCalorieType = JFBPost.CalorieType.DINNER;
								break;
							case R.id.other:
								mCalorieType = JFBPost.CalorieType.OTHER;
								break;
							}
							isHaveChange = false;
							// Clearing the text fires TextChange, which marks the new meal as
							// changed. setDescState at the end overwrites that label with the real
							// state.
							mContentInputEditText.setText("");
							setHintText();
							// A saved draft takes precedence. The diary entry is loaded only when
							// no draft exists for the new meal.
							if (!setParmData()) {
								setDiaryData();
							}
							setDescState();
							adapter.notifyDataSetChanged();
						}
					}
				}
			});

			// Clearing first ensures that the following check fires the listener even if the
			// layout already had that meal checked. That first check loads the default meal's
			// data.
			mRadioGroup.clearCheck();
			switch (mCalorieType) {
			case BREAKFAST:
				mRadioGroup.check(R.id.breakfast);
				mContentInputEditText.setHint("早餐吃好，越早进食越早进入新陈代谢");
				break;
			case LUNCH:
				mRadioGroup.check(R.id.lunch);
				mContentInputEditText.setHint("中午吃饱，肚子有饱腹感即可，吃饱不等于吃撑哦");
				break;
			case DINNER:
				mRadioGroup.check(R.id.dinner);
				mContentInputEditText.setHint("晚餐吃少，如果能做到不吃是最好的啦，尽量选择青菜水果哦");
				break;
			case OTHER:
				Log.d("weldatec", "onCheckedChanged checkedOTHER = ");
				mRadioGroup.check(R.id.other);
				mContentInputEditText.setHint("尽量选择青菜水果，不要吃垃圾食品哦");
				break;
			default:
				mRadioGroup.check(R.id.lunch);
				mContentInputEditText.setHint("中午吃饱，肚子有饱腹感即可，吃饱不等于吃撑哦");
				break;
			}
			UiUtilities.setVisibilitySafe(desc_layout, View.VISIBLE);
			UiUtilities.setVisibilitySafe(mRadioGroup, View.VISIBLE);
		} else {
			UiUtilities.setVisibilitySafe(desc_layout, View.GONE);
			UiUtilities.setVisibilitySafe(mRadioGroup, View.GONE);
		}
		// Added after the initial fill, so only later edits flag the current meal.
		mContentInputEditText.addTextChangedListener(new TextChange());
		initTips();
	}

	/**
	 * Shows the publishing tip only to a logged-in user whose totalDiary count is known and below
	 * 5. Otherwise the tip is hidden.
	 */
	private void initTips() {
		JFBUser user = CurrentUserApis.getCurrentUser();
		if (user != null) {
			if (user.totalDiary != null && user.totalDiary < 5) {
				publish_tips.setVisibility(View.VISIBLE);
				publish_tips.setText(getText(R.string.publish_tips));
			} else {
				publish_tips.setVisibility(View.GONE);
			}
		} else {
			publish_tips.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces the cached diary when fresh day data arrives and reloads the current meal's entry
	 * into the editor.
	 */
	@Override
	public void onGetCurDayDiaryData(CurDiary data) {
		super.onGetCurDayDiaryData(data);
		diary = data;
		setDiaryData();
	}

	/**
	 * Set when the current meal's text or photos differ from what was loaded. It is reset only
	 * when the meal changes, and it decides whether savePublishToPublishParam runs.
	 */
	boolean isHaveChange = false;

	/**
	 * 检查内容是否发生了改变
	 */
	private void checkContetnData() {
		// Only sets the flag and never clears it. Empty content never counts as a change. Content
		// is compared with the meal's draft when one exists, and otherwise with the diary entry.
		// Content with no diary entry at all always counts as a change.
		String content = mContentInputEditText.getText().toString();
		switch (mCalorieType) {
		case BREAKFAST:
			if (!TextUtils.isEmpty(content)) {
				if (paramData != null && paramData[0] != null) {
					if (!paramData[0].getPost().content.equals(content)) {
						isHaveChange = true;
					}
				} else {
					if (diary != null && diary.diary != null && diary.diary.breakfast != null) {
						if (!content.equals(diary.diary.breakfast.content)) {
							isHaveChange = true;
						}
					} else {
						isHaveChange = true;
					}
				}
			}
			break;
		case LUNCH:
			if (!TextUtils.isEmpty(content)) {
				if (paramData != null && paramData[1] != null) {
					if (!paramData[1].getPost().content.equals(content)) {
						isHaveChange = true;
					}
				} else {
					if (diary != null && diary.diary != null && diary.diary.lunch != null) {
						if (!content.equals(diary.diary.lunch.content)) {
							isHaveChange = true;
						}
					} else {
						isHaveChange = true;
					}
				}
			}
			break;
		case DINNER:
			if (!TextUtils.isEmpty(content)) {
				if (paramData != null && paramData[2] != null) {
					if (!paramData[2].getPost().content.equals(content)) {
						isHaveChange = true;
					}
				} else {
					if (diary != null && diary.diary != null && diary.diary.dinner != null) {
						if (!content.equals(diary.diary.dinner.content)) {
							isHaveChange = true;
						}
					} else {
						isHaveChange = true;
					}
				}
			}
			break;
		case OTHER:
			if (!TextUtils.isEmpty(content)) {
				if (paramData != null && paramData[3] != null) {
					if (!paramData[3].getPost().content.equals(content)) {
						isHaveChange = true;
					}
				} else {
					if (diary != null && diary.diary != null && diary.diary.other != null) {
						if (!content.equals(diary.diary.other.content)) {
							isHaveChange = true;
						}
					} else {
						isHaveChange = true;
					}
				}
			}
			break;
		default:
			break;

		}
	}

	/**
	 * 立即设置当前状态
	 */
	private void setCurDescState() {
		// Marks only the active meal's label, or the exercise label, as waiting to be added, and
		// leaves the other labels untouched. In diet mode nothing changes until a diary has
		// loaded.
		if (mForumType == JFBPost.ForumType.DIET) {
			if (diary != null && diary.diary != null) {
				switch (mCalorieType) {
				case BREAKFAST:
					fistdesc.setText(R.string.diary_wait_add);
					fistdesc.setTextColor(change_color);
					break;
				case LUNCH:
					lunchdesc.setText(R.string.diary_wait_add);
					lunchdesc.setTextColor(change_color);
					break;
				case DINNER:
					dinnerdesc.setText(R.string.diary_wait_add);
					dinnerdesc.setTextColor(change_color);
					break;
				case OTHER:
					otherdesc.setText(R.string.diary_wait_add);
					otherdesc.setTextColor(change_color);
					break;
				default:
					break;
				}
			}
		} else if (mForumType == JFBPost.ForumType.EXERCISE) {
			exercisedesc.setTextColor(change_color);
			exercisedesc.setText(R.string.diary_wait_add);
		}

	}

	/**
	 * 设置选中空格状态
	 */
	private void setDescState() {
		// 根据发布类型更改不同的状态
		if (diary != null && diary.diary != null) {
			// Each meal label is derived in turn: an entry whose recorded_time PostApis still
			// holds as a pending post shows as waiting to upload, any other entry shows as added,
			// and a missing entry shows as not added.
			if (diary.diary.breakfast != null) {
				if (PostApis.findPostParam(diary.diary.breakfast.recorded_time)) {
					fistdesc.setText(R.string.diary_wait_upload);
					fistdesc.setTextColor(wait_upload_color);
				} else {
					fistdesc.setText(R.string.diary_add);
					fistdesc.setTextColor(add_color);
				}
			} else {
				fistdesc.setTextColor(no_add_color);
				fistdesc.setText(R.string.diary_no_add);
			}

			if (diary.diary.lunch != null) {
				if (PostApis.findPostParam(diary.diary.lunch.recorded_time)) {
					lunchdesc.setTextColor(wait_upload_color);
					lunchdesc.setText(R.string.diary_wait_upload);
				} else {
					lunchdesc.setTextColor(add_color);
					lunchdesc.setText(R.string.diary_add);
				}
			} else {
				lunchdesc.setTextColor(no_add_color);
				lunchdesc.setText(R.string.diary_no_add);
			}
			if (diary.diary.dinner != null) {
				if (PostApis.findPostParam(diary.diary.dinner.recorded_time)) {
					dinnerdesc.setTextColor(wait_upload_color);
					dinnerdesc.setText(R.string.diary_wait_upload);
				} else {
					dinnerdesc.setTextColor(add_color);
					dinnerdesc.setText(R.string.diary_add);
				}
			} else {
				dinnerdesc.setTextColor(no_add_color);
				dinnerdesc.setText(R.string.diary_no_add);
			}

			if (diary.diary.other != null) {
				if (PostApis.findPostParam(diary.diary.other.recorded_time)) {
					otherdesc.setTextColor(wait_upload_color);
					otherdesc.setText(R.string.diary_wait_upload);
				} else {
					otherdesc.setTextColor(add_color);
					otherdesc.setText(R.string.diary_add);
				}
			} else {
				otherdesc.setTextColor(no_add_color);
				otherdesc.setText(R.string.diary_no_add);
			}
		}

		// Drafts override the diary-derived state, so any meal with a saved draft shows as waiting
		// to be added.
		if (paramData != null) {
			if (paramData[0] != null) {
				fistdesc.setText(R.string.diary_wait_add);
				fistdesc.setTextColor(change_color);
			}
			if (paramData[1] != null) {
				lunchdesc.setText(R.string.diary_wait_add);
				lunchdesc.setTextColor(change_color);
			}
			if (paramData[2] != null) {
				dinnerdesc.setText(R.string.diary_wait_add);
				dinnerdesc.setTextColor(change_color);
			}
			if (paramData[3] != null) {
				otherdesc.setText(R.string.diary_wait_add);
				otherdesc.setTextColor(change_color);
			}
		}
	}

	/**
	 * 加载进缓存的临时参数
	 */
	private boolean setParmData() {
		// Loads the current meal's draft text and image URLs into the editor and photo list. It
		// returns true only when that meal's slot holds a draft, and callers then skip the diary
		// fill.
		boolean resulte = false;
		if (paramData != null) {
			switch (mCalorieType) {
			case BREAKFAST:
				if (paramData[0] != null) {
					mContentInputEditText.setText(paramData[0].getPost().content);
					if (paramData[0].getPost().images != null && paramData[0].getPost().images.size() > 0) {
						for (JFBImage image : paramData[0].getPost().images) {
							mPhotos.add(image.url);
						}
					}
					resulte = true;
				}
				break;
			case LUNCH:
				if (paramData[1] != null) {
					mContentInputEditText.setText(paramData[1].getPost().content);
					if (paramData[1].getPost().images != null && paramData[1].getPost().images.size() > 0) {
						for (JFBImage image : paramData[1].getPost().images) {
							mPhotos.add(image.url);
						}
					}
					resulte = true;
				}
				break;
			case DINNER:
				if (paramData[2] != null) {
					mContentInputEditText.setText(paramData[2].getPost().content);
					if (paramData[2].getPost().images != null && paramData[2].getPost().images.size() > 0) {
						for (JFBImage image : paramData[2].getPost().images) {
							mPhotos.add(image.url);
						}
					}
					resulte = true;
				}
				break;
			case OTHER:
				if (paramData[3] != null) {
					mContentInputEditText.setText(paramData[3].getPost().content);
					if (paramData[3].getPost().images != null && paramData[3].getPost().images.size() > 0) {
						for (JFBImage image : paramData[3].getPost().images) {
							mPhotos.add(image.url);
						}
					}
					resulte = true;
				}
				break;
			default:
				break;
			}
		}
		return resulte;
	} 

	/**
	 * 设置其他（运动）数据到图标中
	 */
	private void setDiaryDataToOtherData() {
		// Exercise mode only. It reads the first exercise entry, fills the editor and photos from
		// it, and sets the label by whether PostApis still holds its recorded_time as a pending
		// post.
		if (diary != null && diary.diary != null && mForumType == JFBPost.ForumType.EXERCISE) {
			exercisedesc.setVisibility(View.VISIBLE);
			if (diary.diary.exercise != null && diary.diary.exercise.size() > 0) {

				if (PostApis.findPostParam(diary.diary.exercise.get(0).recorded_time)) {
					exercisedesc.setTextColor(wait_upload_color);
					exercisedesc.setText(R.string.diary_wait_upload);
					mContentInputEditText.setText(diary.diary.exercise.get(0).content);
				} else {
					exercisedesc.setTextColor(add_color);
					exercisedesc.setText(R.string.diary_add);
					mContentInputEditText.setText(diary.diary.exercise.get(0).content);
				}
				if (diary.diary.exercise.get(0) != null && diary.diary.exercise.get(0).android_images != null
						&& diary.diary.exercise.get(0).android_images.size() > 0) {
					mPhotos.addAll(diary.diary.exercise.get(0).android_images);
				}
			} else {
				exercisedesc.setTextColor(no_add_color);
				exercisedesc.setText(R.string.diary_no_add);
			}
		}
	}

	
	/**
	 * 设置饮食数据到活动中
	 */
	private void setDiaryData() {
		// Fills the editor and appends images from the diary entry for the current meal. Empty
		// diary content leaves the editor text as it is. For exercise, only the hint is set.
		if (diary != null && diary.diary != null) {
			if (mForumType == JFBPost.ForumType.DIET) {
				switch (mCalorieType) {
				case BREAKFAST:
					if (diary.diary.breakfast != null) {
						if (!TextUtils.isEmpty(diary.diary.breakfast.content)) {
							mContentInputEditText.setText(diary.diary.breakfast.content);
						}
						if (diary.diary.breakfast.android_images != null
								&& diary.diary.breakfast.android_images.size() > 0) {
							mPhotos.addAll(diary.diary.breakfast.android_images);
						}
					} 
					break;
				case LUNCH:
					if (diary.diary.lunch != null) {
						if (!TextUtils.isEmpty(diary.diary.lunch.content)) {
							mContentInputEditText.setText(diary.diary.lunch.content);
						}
						if (diary.diary.lunch.android_images != null && diary.diary.lunch.android_images.size() > 0) {
							mPhotos.addAll(diary.diary.lunch.android_images);
						}
					} 
					break;
				case DINNER:
					if (diary.diary.dinner != null) {
						if (!TextUtils.isEmpty(diary.diary.dinner.content)) {
							mContentInputEditText.setText(diary.diary.dinner.content);
						}
						if (diary.diary.dinner.android_images != null && diary.diary.dinner.android_images.size() > 0) {
							mPhotos.addAll(diary.diary.dinner.android_images);
						}
					} 
					break;
				case OTHER:
					if (diary.diary.other != null) {
						if (!TextUtils.isEmpty(diary.diary.other.content)) {
							mContentInputEditText.setText(diary.diary.other.content);
						}
						if (diary.diary.other.android_images != null && diary.diary.other.android_images.size() > 0) {
							mPhotos.addAll(diary.diary.other.android_images);
						}
					} 
					break;
				default:
					break;
				}
			} else if (mForumType == JFBPost.ForumType.EXERCISE) {
				mContentInputEditText.setHint("运动需要坚持哦，千万不要因为体重没降就放弃运动哦");
			}
		}
	}

	/**
	 * Sets the input hint for diet meals, exercise or feedback. Other forum types keep the
	 * layout's hint.
	 */
	private void setHintText() {
		if (mForumType == JFBPost.ForumType.DIET) {
			switch (mCalorieType) {
			case BREAKFAST:
				mContentInputEditText.setHint("早餐吃好，越早进食越早进入新陈代谢");
				break;
			case LUNCH:
				mContentInputEditText.setHint("中午吃饱，肚子有饱腹感即可，吃饱不等于吃撑哦");
				break;
			case DINNER:
				mContentInputEditText.setHint("晚餐吃少，如果能做到不吃是最好的啦，尽量选择青菜水果哦");
				break;
			case OTHER:
				mContentInputEditText.setHint("尽量选择青菜水果，不要吃垃圾食品哦");
				break;
			default:
				mContentInputEditText.setHint("中午吃饱，肚子有饱腹感即可，吃饱不等于吃撑哦");
				break;
			}
		} else if (mForumType == JFBPost.ForumType.EXERCISE) {
			mContentInputEditText.setHint("运动需要坚持哦，千万不要因为体重没降就放弃运动哦");
		} else if (mForumType == JFBPost.ForumType.USER_FEEDBACK) {
			mContentInputEditText.setHint("感谢您给出宝贵的意见，我们会尽快给您回复");
		}
	}

	/**
	 * Rebuilds the TableLayout photo rows from scratch, up to MAX_IMAGE_NUM photos. A new row
	 * starts every COLS images, and each row after the first gets mSpacing on top.
	 */
	private void addImage() {
		TableLayout publishImageWrapper = mPublishImageWrapper;
		publishImageWrapper.removeAllViews();
		TableRow row = null;
		int size = mPhotos.size();
		int i = 0;
		LayoutInflater inflater = mInflater;

		for (i = 0; i < size && i < MAX_IMAGE_NUM; ++i) {
			/*new row for every four images*/
			if (i % COLS == 0) {
				row = new TableRow(getActivity());
				publishImageWrapper.addView(row);
				TableLayout.LayoutParams params = (TableLayout.LayoutParams) row.getLayoutParams();

				if (i > 0) {
					params.topMargin = mSpacing;
				} else {
					params.topMargin = DeviceScreenUtils.dp2px(0, getActivity());
				}

			}

			// The first child of the inflated wrapper is taken as the ImageView, and each tile
			// gets a fixed mWidth by mHeight with mSpacing on its right.
			LinearLayout imageWrapper = (LinearLayout) inflater.inflate(R.layout.publish_image_item, null);
			ImageView imageView = (ImageView) imageWrapper.getChildAt(0);
			ImageHelper.displayImage(mPhotos.get(i), imageView);
			TableRow.LayoutParams params = new TableRow.LayoutParams(mWidth, mHeight);
			params.setMargins(0, 0, mSpacing, 0);
			row.addView(imageWrapper, params);
			row.setGravity(Gravity.CENTER_VERTICAL);
		}

		// The loop index is passed on, so the add button appears only when every photo was placed
		// and the limit was not reached.
		addImageButton(i, row);
	}

	/**
	 * Adds the add-photo tile when i equals the photo count and is below the limit. For example,
	 * two photos give i = 2 and a button, while three give i = 3 and no button.
	 */
	private void addImageButton(int i, TableRow row) {
		if (i == mPhotos.size() && i < MAX_IMAGE_NUM) {
			View view = mInflater.inflate(R.layout.publish_add, null);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isUsable()) {
						EditAvatarUtils.showSelectPhotoDialog(getActivity(), getString(R.string.pick_photo), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								if (which == 0) {
									imageFile = EditAvatarUtils.createImageFileInCameraFolder();
								}

								EditAvatarUtils.onDialogClick(getActivity(), dialog, which, imageFile);
							}
						});
					}
				}
			});

			// With no photos, row is still null, so a first row is created here.
			if (row == null || i % COLS == 0) {
				row = new TableRow(getActivity());
				mPublishImageWrapper.addView(row);
				TableLayout.LayoutParams params = (TableLayout.LayoutParams) row.getLayoutParams();

				if (i > 0) {
					params.topMargin = mSpacing;
				} else {
					params.topMargin = DeviceScreenUtils.dp2px(0, getActivity());
				}

			}
			row.addView(view);
		}
	}

	/**
	 * Handles the camera, gallery, crop and photo-viewer results, but only when the result is OK.
	 * Camera and gallery results are both sent to the crop step, and only a crop result adds a
	 * photo.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// The captured file is registered with the media store and then cropped. cropPicture
			// replaces imageFile with the crop output file.
			case EditAvatarUtils.Take_Picture: // 拍照
				if (imageFile != null) {
					EditAvatarUtils.refreshCameraStore(imageFile);
					cropPicture(Uri.fromFile(imageFile));
				}
				break;
			// Gallery images smaller than 150 by 150 are rejected before cropping.
			case EditAvatarUtils.Pick_Picture: // 相册
				if (!ImageHelper.isValidateSize(data.getData(), 150, 150)) {
					UiUtilities.showToastMessage(getString(R.string.photo_too_small_tip));
				} else {
					cropPicture(data.getData());
				}
				break;
			case EditAvatarUtils.Action_Post: // 裁剪
				if (imageFile != null) {
					if (!ImageHelper.isValidateSize(imageFile.getAbsolutePath(), 150, 150)) {
						UiUtilities.showToastMessage(getString(R.string.crop_too_small_tip));
					} else {
						if (!TextUtils.isEmpty(imageFile.getAbsolutePath())) {
							isHaveChange = true;
							mPhotos.add("file://" + imageFile.getAbsolutePath());
							adapter.notifyDataSetInvalidated();
							setCurDescState(); // 设置当前状态
						} else {
							UiUtilities.showToastMessage(getString(R.string.photo_get_img_error));
						}
						dismissUnBackProgressLoading();
					}
				} else {
					UiUtilities.showToastMessage(getString(R.string.photo_get_img_error));
				}
				break;
			// Removes only the first photo whose URI matches the one returned by PhotoActivity,
			// and flags the meal as changed.
			case REQUEST_CODE: // 删除图片
				if (data != null) {
					String uri = data.getStringExtra("Image_URI");
					if (!TextUtils.isEmpty(uri)) {
						if (mPhotos != null && mPhotos.size() != 0) {
							for (int i = 0; i < mPhotos.size(); i++) {
								if (uri.equals(mPhotos.get(i))) {
									isHaveChange = true;
									mPhotos.remove(i);
									adapter.notifyDataSetChanged();
									setCurDescState(); // 设置当前状态
									break;
								}
							}
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Creates a new output file in imageFile before cropping, so the Action_Post result reads the
	 * cropped image rather than the source.
	 */
	private void cropPicture(final Uri pictureUri) {
		imageFile = EditAvatarUtils.createImageFile();
		EditAvatarUtils.cropPicture(getActivity(), pictureUri, EditAvatarUtils.Action_Post, imageFile);
	}

	/**
	 * Grid adapter over mPhotos with one trailing add tile. Items and ids are not used by the
	 * click handling, which works by position.
	 */
	public class PhotoAdapter extends BaseAdapter {
		@Override
		public int getCount() {

			return mPhotos.size() + 1;
		}

		@Override
		public Object getItem(final int position) {

			return null;
		}

		@Override
		public long getItemId(final int position) {

			return 0;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// A fresh view is inflated on every call. The add position gets the selector drawable,
			// and photo positions get a placeholder before the image loads.
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.publish_image_item, null);
			ViewHolder viewholder = new ViewHolder();
			view.setTag(viewholder);
			viewholder.img = (ImageView) view.findViewById(R.id.image);
			if (position == mPhotos.size()) {
				viewholder.img.setImageResource(R.drawable.selector_publish_add_item);
			} else {
				viewholder.img.setImageResource(R.drawable.default_list_item_avatar);
				ImageHelper.displayImage(getImageUrl(mPhotos.get(position)), viewholder.img, null, null);
			}

			return view;
		}

		class ViewHolder {
			ImageView img;
		}
	}

	// these are for photo upload
	public static final int REQUEST_CODE = 2000;

	/**
	 * Builds feedback text as four CRLF-terminated lines: the description, then manufacturer and
	 * model, Android release, and the app version.
	 */
	public static String getContent(final String content) {
		String result = "";
		String tip1 = "描述：" + content + "\r\n";
		String tip2 = "机型：" + Build.MANUFACTURER.trim() + " " + Build.MODEL + "\r\n";
		String tip3 = "系统：Android " + Build.VERSION.RELEASE + "\r\n";
		String tip4 = "版本：" + JFBApplication.getAppInfo().version + "\r\n";
		result = tip1 + tip2 + tip3 + tip4;
		return result;
	}

	/**
	 * Returns 23:00 of the previous day in the default time zone as epoch milliseconds.
	 */
	private long getLastDayTime() {
		Calendar calendar = Calendar.getInstance();
		Date time = new Date(System.currentTimeMillis());
		calendar.setTime(time);

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		Calendar c = Calendar.getInstance();
		c.clear();

		// Calendar is lenient by default, so day - 1 = 0 on the first of a month rolls back to the
		// last day of the previous month. Seconds and milliseconds are zero after clear().
		c.set(year, month, day - 1, 23, 00);
		return c.getTime().getTime();
	}

	/**
	 * Post and attachment holder handed to PostApis. It opts out of every third-party share
	 * target, and it also serves as the per-meal draft in paramData.
	 */
	public static class PublishParam implements PostApis.PostParam {
		JFBPost post;
		ArrayList<PostApis.PublishAttachData> attachDatas;

		@Override
		public JFBPost getPost() {
			return post;
		}

		@Override
		public boolean isPostToSinaweibo() {
			return false;
		}

		@Override
		public boolean isPostToQZone() {
			return false;
		}

		@Override
		public boolean isPostToDouban() {
			return false;
		}

		public void setPost(JFBPost post) {
			this.post = post;
		}

		public void setAttachDatas(ArrayList<PostApis.PublishAttachData> attachDatas) {
			this.attachDatas = attachDatas;
		}

		@Override
		public ArrayList<PostApis.PublishAttachData> getAttachs() {
			return attachDatas;
		}

		/**
		 * Serializes the attachments with the project's Gson setup, or returns an empty string
		 * when there are none.
		 */
		@Override
		public String toAttachJson() {
			String attachs = "";

			if (this.attachDatas != null && this.attachDatas.size() > 0) {
				Gson gson = Utils.getGsonExcludeFields(null);
				attachs = gson.toJson(attachDatas);
			}

			return attachs;
		}
	}

	/**
	 * Snapshots the editor text and photos as a post for the current meal and stores it in that
	 * meal's paramData slot, replacing any earlier draft. createAt is in epoch seconds, and each
	 * image gets a new upload key from Utils.getPostQiniuPath().
	 */
	public void savePublishToPublishParam() {
		String inputString = mContentInputEditText.getText().toString();
		JFBPost post = new JFBPost();
		post.mForumType = mForumType;
		post.user = CurrentUserApis.getCurrentUser();
		post.content = inputString;
		post.createAt = (System.currentTimeMillis() / 1000);

		if (mForumType == JFBPost.ForumType.DIET) {
			post.mCalorieType = mCalorieType;
		} else if (mForumType == JFBPost.ForumType.EXERCISE) {
			post.mCalorieType = JFBPost.CalorieType.EXERCISE;
		}

		ArrayList<PostApis.PublishAttachData> attachDatas = null;

		if (!mPhotos.isEmpty()) {
			int size = mPhotos.size();
			int i = 0;
			attachDatas = new ArrayList<PostApis.PublishAttachData>(size);
			post.images = new ArrayList<JFBImage>(size);

			for (i = 0; i < size; ++i) {
				JFBImage image = new JFBImage();
				image.url = getImageURL(i);
				image.key = Utils.getPostQiniuPath();
				post.images.add(image);
				attachDatas.add(buildAttachData(getImageURL(i), image.key));
			}
		}

		PublishParam param = new PublishParam();
		param.setPost(post);
		param.setAttachDatas(attachDatas);

		// Created lazily, so paramData being null means no meal has a draft yet.
		if (paramData == null) {
			paramData = new PublishParam[4];
		}

		switch (mCalorieType) {
		case BREAKFAST:
			paramData[0] = param; 
			break;
		case LUNCH:
			paramData[1] = param;
			break; 
		case DINNER:  
			paramData[2] = param; 
			break;
		case OTHER:
			paramData[3] = param; 
			break; 
		default:
			break; 
		}
	}

	/**
	 * Requires a logged-in user and non-empty text. It then publishes the editor's post with a UI
	 * callback, starts the image uploads, and hands off drafts of other meals.
	 */
	public void sendPublish() {
		if (!CurrentUserApis.isLoggedIn()) {
			UiUtilities.showLoginTips();
			return;
		}

		String inputString = mContentInputEditText.getText().toString();
		if (TextUtils.isEmpty(inputString)) {
			UiUtilities.showToastMessage(getString(R.string.publish_input_content_need));
			return;
		}

		showProgressLoading("");

		// Feedback posts send the text wrapped with device and app details from getContent.
		if (mForumType == JFBPost.ForumType.USER_FEEDBACK) {
			inputString = getContent(inputString);
		}

		JFBPost post = new JFBPost();
		post.mForumType = mForumType;
		post.user = CurrentUserApis.getCurrentUser();
		post.content = inputString;
		post.createAt = (System.currentTimeMillis() / 1000);

		if (mForumType == JFBPost.ForumType.DIET) {
			post.mCalorieType = mCalorieType;
		} else if (mForumType == JFBPost.ForumType.EXERCISE) {
			post.mCalorieType = JFBPost.CalorieType.EXERCISE;
		}

		ArrayList<PostApis.PublishAttachData> attachDatas = null;

		if (!mPhotos.isEmpty()) {
			int size = mPhotos.size();
			int i = 0;
			attachDatas = new ArrayList<PostApis.PublishAttachData>(size);
			post.images = new ArrayList<JFBImage>(size);

			for (i = 0; i < size; ++i) {
				JFBImage image = new JFBImage();
				image.url = getImageURL(i);
				image.key = Utils.getPostQiniuPath();
				post.images.add(image);
				attachDatas.add(buildAttachData(getImageURL(i), image.key));
			}
		}

		PublishParam param = new PublishParam();
		param.setPost(post);
		param.setAttachDatas(attachDatas);

		// On success, the new post id is returned to the hosting activity as "postId" and the
		// activity finishes. The isUsable check skips all UI work if the fragment is no longer
		// usable.
		PostApis.publishPost(param, new HttpApiBase.ApiBaseCallback() {
			@Override
			public void onRequestComplete(BaseDTO respObject) {
				if (PublishFragment.this.isUsable()) {

					if (respObject != null && respObject.isSucceeded()) {
						if (mForumType == JFBPost.ForumType.USER_FEEDBACK) {
							UiUtilities.showToastMessage(getString(R.string.publish_feedback_success));
						} else {
							UiUtilities.showToastMessage(getString(R.string.publish_success));
						}
						Intent data = new Intent();
						data.putExtra("postId", ((PostDetail) respObject).post.id);
						getActivity().setResult(Activity.RESULT_OK, data);
						getActivity().finish();
					} else {
						UiUtilities.showToastMessage(getString(R.string.publish_fail));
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

		// Images are queued for upload under the same keys that were written into post.images and
		// the attachments.
		if (post.images != null && post.images.size() > 0) {
			QiniuApis.postImages(post.images);
		}

		// Drafts of other meals are published after the current post, and dropped once handed over,
		// so pressing send again after a failed post does not publish them twice. A draft for the
		// meal being sent now is skipped, because the post just built from the editor covers that
		// meal.
		if (paramData != null) {
			for (int i = 0; i < paramData.length; i++) {
				if (paramData[i] != null) {
					if (mCalorieType != paramData[i].getPost().mCalorieType) {
						PostApis.publishPost(paramData[i], null, true);// 发布暂存到本地的参数
						if (paramData[i].getPost().images != null && paramData[i].getPost().images.size() > 0) {
							QiniuApis.postImages(paramData[i].getPost().images);
						}
						paramData[i] = null;
					}
				}
			}
		}
	}

	/**
	 * Returns the raw stored URI. The attachment name and size are both derived from this string.
	 */
	private String getImageURL(int index) {
		return mPhotos.get(index);
	}

	/**
	 * Returns the byte length of the file at the URI's path. It returns 0 when no local file
	 * exists there or when parsing throws.
	 */
	private long getFileSize(String fileUrl) {
		long size = 0;
		try {
			Uri uri = Uri.parse(fileUrl);
			File file = new File(uri.getPath());
			if (file.exists()) {
				size = file.length();
			}
		} catch (Exception e) {
		}
		return size;
	}

	/**
	 * Describes one image attachment. Its path is the upload key, and its type is always
	 * "image/jpg".
	 */
	private PostApis.PublishAttachData buildAttachData(String fileUrl, String key) {
		PostApis.PublishAttachData attach = new PostApis.PublishAttachData();
		attach.name = fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl.length());
		attach.path = key;
		attach.size = getFileSize(fileUrl);
		attach.type = "image/jpg";

		return attach;
	}

	/**
	 * Adds a 100 by 100 thumbnail query to http: URLs for the grid. Local and other URIs pass
	 * through unchanged, and empty input gives an empty string.
	 */
	public String getImageUrl(String url) {
		String uri = "";
		if (TextUtils.isEmpty(url)) {
			uri = "";
		} else {
			uri = url;
			if (uri.startsWith("http:")) {
				uri += "?imageview/1/w/100/h/100";
			}
		}

		return uri;
	}

	/**
	 * Captures the text before each edit and marks the current meal or exercise as changed when
	 * the text after the edit differs.
	 */
	public class TextChange implements TextWatcher {
		String oldString = "";

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			oldString = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!TextUtils.equals(oldString, s)) {
				setCurDescState();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}
}
