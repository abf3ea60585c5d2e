/*
 * Screen where the user picks a body weight and either records it as today's current weight, with
 * up to three photos, or saves it as the target weight. Two pickers give a whole part and one
 * decimal digit, and the value is kept in thousandths, so 72.5 is stored as 72500. Camera or
 * gallery results go through cropping, then land in mPhotos, and addImage redraws the thumbnail
 * grid from that list. Tapping a thumbnail opens PhotoActivity, which can return a URI to remove.
 * The record button sends the weight through sendPublish for the current weight or sendTarget for
 * the target weight.
 */
package cn.weldatec.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import cn.weldatec.models.api.UpdateInfoApis;
import cn.weldatec.models.api.UserApis;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.CurDiary;
import cn.weldatec.network.entity.dto.PostDetail;
import cn.weldatec.pool.ObjectPool;
import cn.weldatec.ui.fragment.PublishFragment;
import cn.weldatec.ui.widget.NumberPicker;
import cn.weldatec.utils.DeviceScreenUtils;
import cn.weldatec.utils.EditAvatarUtils;
import cn.weldatec.utils.ImageHelper;
import cn.weldatec.utils.Logger;
import cn.weldatec.utils.UiUtilities;
import cn.weldatec.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class RecordActivity extends BaseActivity implements View.OnClickListener {

    public static final int TYPE_WEIGHT_CURRENT = 1;
    public static final int TYPE_WEIGHT_TARGET = 2;

    /**
     * Read from the "weightType" intent extra in onCreate, defaulting to TYPE_WEIGHT_CURRENT; it
     * decides the title, the picker defaults, whether photos are shown and which request the
     * record button sends.
     */
    public int weightType;//1-当前体重，2-目标体重
    /**
     * Request code for PhotoActivity; a RESULT_OK result carrying "Image_URI" removes that photo
     * from mPhotos.
     */
    private static final int REQUEST_CODE = 2000;
    private JFBUser mCurrentUser;
    private LayoutInflater mInflater;

    /**
     * Thumbnails per table row; with MAX_IMAGE_NUM at 3 the grid never needs more than one row.
     */
    private static final int COLS = 3;

    public static final int MIN_SPACING = 8;

    /**
     * Cap on attached photos, checked in onClick before a camera or gallery intent starts and
     * again in the addImage loop.
     */
    private static final int MAX_IMAGE_NUM = 3;

    private boolean mFinishAnimation = false;

    /**
     * Thumbnail width and height in pixels, taken from the default_publish dimensions in onCreate.
     */
    private int mWidth;

    private int mHeight;

    private int mSpacing = MIN_SPACING;

    Context context;

    private NumberPicker mNumberPicker1;
    private NumberPicker mNumberPicker2;
    private TextView mRecordNumberTitle;

    private View mWidgetContent;
    private TableLayout mPublishImageWrapper;
    private View mRootView;

    // 图片
    private ArrayList<String> mPhotos = new ArrayList<String>();

    /**
     * Chosen weight in thousandths, set by the record button before sendPublish or sendTarget
     * reads it.
     */
    private int mWeight;
    /**
     * File the camera writes to, or that a crop writes to; onActivityResult reads whichever file
     * was assigned last.
     */
    private File imageFile;
    /**
     * Today's diary, used by setDiaryData to prefill the pickers and photos for a current-weight
     * record.
     */
    private CurDiary diary;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        mCurrentUser = CurrentUserApis.getCurrentUser();
        setContentView(R.layout.record);
        mInflater = LayoutInflater.from(this);
        phone_layout = findViewById(R.id.phone_layout);

        Resources resources = getResources();
        int widthDefault = resources.getDimensionPixelSize(R.dimen.default_publish_width);
        int heightDefault = resources.getDimensionPixelSize(R.dimen.default_publish_height);
        mWidth = widthDefault;
        mHeight = heightDefault;

        diary = CurDayDiaryApis.getDiary();

        mRootView = UiUtilities.getView(this, R.id.root_view);

        mRecordNumberTitle = UiUtilities.getView(this, R.id.record_number_title);

        // Any value other than 1 or 2 skips both branches below, so the pickers start at 0 and no
        // title is set.
        weightType = getIntent().getIntExtra("weightType", TYPE_WEIGHT_CURRENT);

        // Tapping outside the content closes the screen without sending anything.
        UiUtilities.getView(this, R.id.transparent_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setBackgroundColor(Color.TRANSPARENT);
                finish();
            }
        });

        int defaultIntegerValue = 0;
        int defaultDecimalValue = 0;
        if (weightType == TYPE_WEIGHT_CURRENT) {
            mRecordNumberTitle.setText(R.string.record_current_weight);

            Integer currentWeight = mCurrentUser.currentWeight;
            // Splits thousandths into the picker parts: 72560 gives 72 for the whole part and 560
            // / 100 = 5 for the decimal digit.
            defaultIntegerValue = currentWeight / 1000;
            defaultDecimalValue = currentWeight % 1000 / 100;//小数第一位

        } else if (weightType == TYPE_WEIGHT_TARGET) {
            mRecordNumberTitle.setText(R.string.record_target_weight);

            Integer targetWeight = mCurrentUser.targetWeight;
            defaultIntegerValue = targetWeight / 1000;
            defaultDecimalValue = targetWeight % 1000 / 100;//小数第一位
            // The target-weight screen hides the photo section, since sendTarget sends no images.
            phone_layout.setVisibility(View.GONE);
        }

        mNumberPicker1 = (NumberPicker) findViewById(R.id.numberPicker);
        // The whole-kilogram picker covers 30 to 180, and its default value is applied before the
        // minimum is set.
        mNumberPicker1.setMaxValue(180);
        mNumberPicker1.setValue(defaultIntegerValue);
        mNumberPicker1.setMinValue(30);
        mNumberPicker1.setFocusable(true);
        mNumberPicker1.setFocusableInTouchMode(true);

        mNumberPicker2 = (NumberPicker) findViewById(R.id.numberPicker2);
        mNumberPicker2.setMaxValue(9);
        mNumberPicker2.setMinValue(0);
        mNumberPicker2.setValue(defaultDecimalValue);
        mNumberPicker2.setFocusable(true);
        mNumberPicker2.setFocusableInTouchMode(true);

        mWidgetContent = UiUtilities.getView(this, R.id.widget_content);

        mPublishImageWrapper = UiUtilities.getView(this, R.id.table_publish_image_wrapper);

        UiUtilities.getView(this, R.id.take_photo).setOnClickListener(this);
        UiUtilities.getView(this, R.id.choose_photo).setOnClickListener(this);

        UiUtilities.getView(this, R.id.button_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Joins the picker values into text such as "72" + "." + "5" = "72.5", which
                    // is parsed and scaled to 72500. Rounding rather than truncating keeps a
                    // product such as 72499.999... at 72500.
                    String weight = mNumberPicker1.getValue() + "." + mNumberPicker2.getValue();
                    mWeight = (int) Math.round(Double.parseDouble(weight) * 1000);
                    if (weightType == TYPE_WEIGHT_CURRENT) {
                        sendPublish();
                    } else if (weightType == TYPE_WEIGHT_TARGET) {
                        sendTarget();
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }
        });
        // Runs after the pickers get the user's stored weight, so today's diary value takes
        // precedence when there is one.
        setDiaryData();
    }
    /**
     * Same thousandths split as onCreate: 65340 sets 65 and 3.
     */
    private void setPick(long num){
        int integer=(int)(num/1000);
        int decimal =(int)(num%1000/100);
        mNumberPicker1.setValue(integer);
        mNumberPicker2.setValue(decimal);
    }
    /**
     * Only applies to the current-weight screen with a diary weight entry. Diary images are
     * appended to mPhotos, and addImage shows at most the first three.
     */
    private void setDiaryData() {
        if (weightType == TYPE_WEIGHT_CURRENT&&diary!=null&&diary.diary!=null&&diary.diary.weight!=null) {
            if(diary.diary.weight != null) {
                setPick(diary.diary.weight.current_weight);
            }
            if(diary.diary.weight.android_images!=null &&diary.diary.weight.android_images.size()>0){
                mPhotos.addAll(diary.diary.weight.android_images);
                addImage();
            }
        }
    }

    /**
     * Photo section; found in onCreate and hidden for the target-weight screen.
     */
    View phone_layout;


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                // 拍照
                case EditAvatarUtils.Take_Picture:
                    // imageFile was created in onClick just before the camera intent, so the photo
                    // is already on disk; it is registered with the media store and then cropped.
                    if (imageFile != null) {
                        EditAvatarUtils.refreshCameraStore(imageFile);
                        cropPicture(Uri.fromFile(imageFile));
                    }
                    break;

                // 从本地选择图片
                case EditAvatarUtils.Pick_Picture:
                    // Gallery picks smaller than 150 x 150 are rejected before cropping.
                    if (ImageHelper.isValidateSize(data.getData(), 150, 150)) {
                        cropPicture(data.getData());
                    } else {
                        UiUtilities.showToastMessage(getString(R.string.photo_too_small_tip));
                        return;
                    }
                    break;

                // 裁剪完成
                case EditAvatarUtils.Action_Post:
                    // imageFile now points at the crop output created in cropPicture, not the
                    // original photo.
                    if (imageFile != null) {
                        // 小图检测
                        if (!ImageHelper.isValidateSize(imageFile.getAbsolutePath(), 150, 150)) {
                            UiUtilities.showToastMessage(getString(R.string.crop_too_small_tip));
                            return;
                        }
                        if (!TextUtils.isEmpty(imageFile.getAbsolutePath())) {
                            Logger.d("test1", "mPhotos = file://" + imageFile.getAbsolutePath());
                            mPhotos.add("file://" + imageFile.getAbsolutePath());
                            addImage();
                        }
                    }
                    break;
                // Removes the first entry equal to the returned URI, then rebuilds the grid so
                // thumbnail tags match the new indexes.
                case REQUEST_CODE:
                    if (data != null) {
                        String imageURL = data.getStringExtra("Image_URI");
                        if (!TextUtils.isEmpty(imageURL) && mPhotos != null && mPhotos.size() != 0) {

                            for (int i = 0; i < mPhotos.size(); i++) {
                                if (imageURL.equals(mPhotos.get(i))) {
                                    mPhotos.remove(i);
                                    addImage();
                                    break;
                                }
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
     * Rebuilds the whole thumbnail table from mPhotos. It makes the content visible first, then
     * hides it again if the list is empty, so each call leaves visibility matching the list.
     */
    private void addImage() {
        int len = mPhotos.size();


        if (mWidgetContent.getVisibility() != View.VISIBLE) {
            UiUtilities.setVisibilitySafe(mWidgetContent, View.VISIBLE);
        }

        TableLayout table = mPublishImageWrapper;
        table.removeAllViews();

        // 没图,隐藏控件
        if (len <= 0) {
            UiUtilities.setVisibilitySafe(mWidgetContent, View.GONE);
        } else {
            LayoutInflater inflater = mInflater;
            TableRow rowLayout = null;
            // Starts a new TableRow every COLS items; the first row gets no top margin and later
            // rows get mSpacing.
            for (int i = 0; i < len && i < MAX_IMAGE_NUM; i++) {
                if (i % COLS == 0) {
                    rowLayout = new TableRow(this);
                    table.addView(rowLayout);
                    TableLayout.LayoutParams rowParam = (TableLayout.LayoutParams) rowLayout.getLayoutParams();
                    if (i > 0) {
                        rowParam.topMargin = mSpacing;
                    } else {
                        rowParam.topMargin = DeviceScreenUtils.dp2px(0.0F, this);
                    }
                }

                LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.publish_image_item, null);
                ImageView imageView = (ImageView) itemView.getChildAt(0);
                Logger.d("test1", "url = " + mPhotos.get(i));
                ImageHelper.displayImage(mPhotos.get(i), imageView);
                // The tag holds the list index for the click handler. It stays valid because every
                // change to mPhotos is followed by another addImage that recreates these views.
                itemView.setTag(i);
                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int childIndex = (Integer) v.getTag();
                        Intent intent = new Intent(context, PhotoActivity.class);
                        intent.putExtra("Image_URI", mPhotos.get(childIndex));
                        startActivityForResult(intent, REQUEST_CODE);

                    }
                });

                // Fixed-size cell with mSpacing to its right.
                TableRow.LayoutParams childParam = new TableRow.LayoutParams(mWidth, mHeight);
                childParam.setMargins(0, 0, mSpacing, 0);
                rowLayout.addView(itemView, childParam);
                rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            }
        }
    }

    /**
     * 裁剪图片
     *
     * @param uri
     */
    private void cropPicture(Uri uri) {
        // The crop output goes to a new file, and imageFile now points to it; the crop result
        // (Action_Post) reads this file.
        imageFile = EditAvatarUtils.createImageFile();
        EditAvatarUtils.cropPicture(this, uri, EditAvatarUtils.Action_Post, imageFile);

    }
    /**
     * Handles only take_photo and choose_photo. The photo cap and the external storage check run
     * first, so neither intent starts when three photos are attached or storage is not mounted.
     */
    @Override
    public void onClick(View v) {
        if (mPhotos.size() >= MAX_IMAGE_NUM) {
            UiUtilities.showToastMessage("最多上传三张图片");
            return;
        }

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            UiUtilities.showToastMessage("SD卡不可用");
            return;
        }

        Intent intent = null;

        switch (v.getId()) {
            // 拍照
            case R.id.take_photo:
                // The camera writes straight to this file, and the Take_Picture result reads it
                // back from imageFile.
                imageFile = EditAvatarUtils.createImageFileInCameraFolder();

                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                startActivityForResult(intent, EditAvatarUtils.Take_Picture);
                break;
            // 从本地选择图片
            case R.id.choose_photo:
                intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, EditAvatarUtils.Pick_Picture);
                break;

            default:
                break;
        }
    }

    //发表目标体重
    public void sendTarget() {
        UpdateInfoApis.UserParam mParamModel = new UpdateInfoApis.UserParam();

        mParamModel.targetWeight = mWeight;

        //请求服务器
        showProgressLoading(null);
        UpdateInfoApis.updateUserInfo(mParamModel, new HttpApiBase.ApiBaseCallback() {

            @Override
            public void onRequestComplete(BaseDTO respObject) {
                super.onRequestComplete(respObject);
                if (respObject.isSucceeded()) {
                    mCurrentUser.targetWeight = mWeight;
                    CurrentUserApis.save();
                    UserApis.markRecordWeight();
                    JFBApplication.getInstance().setRecordWeightOnce(UserApis.isRecordWeightOnce());
                    // Success sets RESULT_OK with no extras; a failure leaves the result unset.
                    setResult(RESULT_OK);
                }
            }

            /**
             * 表明当前网络请求生命周期的终点
             */
            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgressLoading();
                // The screen closes after every request, whether it succeeded or failed.
                finish();
            }

        });
    }

    //发表当前体重
    public void sendPublish() {
        JFBPost post = new JFBPost();
        post.mForumType = JFBPost.ForumType.WEIGHT;
        post.createAt = System.currentTimeMillis() / 1000l;
        ArrayList<PostApis.PublishAttachData> attachDatas = null;
        if (!mPhotos.isEmpty()) {
            int size = mPhotos.size();
            attachDatas = new ArrayList<PostApis.PublishAttachData>(size);

            post.images = new ArrayList<>(size);

            for (int i = 0; i < size; i++) {
                JFBImage image = new JFBImage();
                image.url = getImageURL(i);
                // Each image gets its own upload key, and that same key goes into both the post
                // image and its attach data.
                image.key = Utils.getPostQiniuPath();
                post.images.add(image);


                attachDatas.add(buildAttachData(getImageURL(i), image.key));
            }
        }

        if (weightType == TYPE_WEIGHT_CURRENT) {
            post.mCurrentWeight = mWeight;

            mCurrentUser.currentWeight = mWeight;

            post.mTargetWeight = mCurrentUser.targetWeight;
            post.mStartWeight = mCurrentUser.startWeight;
        } else if (weightType == TYPE_WEIGHT_TARGET) {
            post.mTargetWeight = mWeight;

            mCurrentUser.targetWeight = mWeight;

            post.mCurrentWeight = mCurrentUser.currentWeight;
            post.mStartWeight = mCurrentUser.startWeight;

        }
        CurrentUserApis.save();

        post.user = mCurrentUser;
        PublishFragment.PublishParam param = new PublishFragment.PublishParam();
        param.setPost(post);

        param.setAttachDatas(attachDatas);


        UiUtilities.showProgressLoading(getString(R.string.publish_ongoing));
        HttpApiBase.ApiBaseCallback callback = new HttpApiBase.ApiBaseCallback() {

            @Override
            public void onRequestComplete(BaseDTO respObject) {
                // Once the activity is finishing, the response is dropped and
                // super.onRequestComplete is not called.
                if (isFinishing()) {
                    return;
                }

                if (respObject != null && respObject.isSucceeded()) {
                    UiUtilities.showToastMessage(getString(R.string.publish_success));
                    // 通知页面更新
                    Intent intent = new Intent();
                    // The response is treated as a PostDetail, and the weights it returns
                    // overwrite the local user's start, current and target values.
                    PostDetail detail = (PostDetail) respObject;
                    JFBPost post = detail.post;
                    JFBUser user = CurrentUserApis.getCurrentUser();
                    user.currentWeight = post.mCurrentWeight;
                    user.startWeight = post.mStartWeight;
                    user.targetWeight = post.mTargetWeight;
                    CurrentUserApis.save();
                    String weightContent = Utils.formartWeightContent(user.startWeight, user.currentWeight, user.targetWeight);
                    post.content = weightContent;
                    // The id of the post returned by ObjectPool.updatePost goes back to the caller
                    // as the "postId" extra.
                    String posted = ObjectPool.updatePost(post).id;
                    intent.putExtra("postId", posted);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    UiUtilities.showToastMessage(getString(R.string.publish_fail));
                }
                super.onRequestComplete(respObject);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                UiUtilities.dismissProgressLoading();
            }

            @Override
            public boolean isShowProgross() {
                return true;
            }
        };
        // Image uploads start right after the publish call is issued, without waiting for its
        // response.
        PostApis.publishPost(param, callback, false);

        if (post.images != null && post.images.size() > 0) {
            QiniuApis.postImages(post.images);
        }
    }


    private PostApis.PublishAttachData buildAttachData(String sel, String path) {
        PostApis.PublishAttachData attach = new PostApis.PublishAttachData();
        String name = sel.substring(sel.lastIndexOf("/") + 1, sel.length());
        attach.name = name;
        attach.path = path;
        attach.size = getFileSize(sel);
        attach.type = "image/jpg";
        return attach;
    }

    /**
     * Returns 0 when the path from the URI is not an existing local file or when parsing throws,
     * so diary image URLs that are not local files report size 0.
     */
    private long getFileSize(String sel) {
        long size = 0;
        try {
            Uri uri = Uri.parse(sel);
            File f = new File(uri.getPath());
            if (f.exists()) {
                size = f.length();
            }
        } catch (Exception e) {

        }
        return size;
    }

    /**
     * Index must be within mPhotos, which sendPublish guarantees by looping up to its size.
     */
    private String getImageURL(int index) {
        return mPhotos.get(index);
    }

}
