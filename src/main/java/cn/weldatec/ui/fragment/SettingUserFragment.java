/*
 * Lets the user edit their profile (nickname, signature, gender, birthday and avatar), starting
 * from the current user loaded in onCreate. Gender and birthday edits go into the
 * gender/year/month/day fields, through a choice dialog and a birthday activity result. An avatar
 * edit runs a photo-source dialog, a camera or gallery result, a crop into avatarFile, and a crop
 * result that shows it. saveUserInfo compares these pending values and the text fields with mUser
 * and sends only the differences. On success it stores the returned user and finishes the host
 * activity.
 */
package cn.weldatec.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.weldatec.Constants;
import cn.weldatec.R;
import cn.weldatec.models.JFBImage;
import cn.weldatec.models.JFBUser;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.models.api.QiniuApis;
import cn.weldatec.models.api.UpdateInfoApis;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.User;
import cn.weldatec.ui.activity.BirthdaySelectActivity;
import cn.weldatec.ui.widget.SelectCityDialog;
import cn.weldatec.utils.EditAvatarUtils;
import cn.weldatec.utils.ImageHelper;
import cn.weldatec.utils.UiUtilities;
import cn.weldatec.utils.Utils;

import com.qiniu.conf.Conf;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class SettingUserFragment extends BaseFragment implements View.OnClickListener, DialogInterface.OnClickListener {

    private ImageView mUserAvatar;

    private EditText mUserNicknameTextView;

    private EditText mUserSignTextView;

    private TextView mUserGenderTextView;

    private TextView mUserBirthdayTextView;

    private JFBUser mUser;

    /**
     * Pending gender: 0, 1 or 2 as set by the gender dialog. It starts as the stored value, so an
     * untouched field counts as no change.
     */
    private int gender;

    /**
     * Pending birthday parts. A value of zero or less means none was picked, and saveUserInfo then
     * skips that part.
     */
    private int year;

    private int month;

    private int day;

    /**
     * Set to Action_Set_Avatar when the avatar row is tapped. cropPicture crops only when it holds
     * that value.
     */
    private int mAction;

    /**
     * Crop target created in cropPicture and deleted in onDestroy. If it exists at save time, a
     * new avatar is sent.
     */
    private File avatarFile;

    /**
     * Camera capture target. It is replaced only when dialog option 0 is chosen.
     */
    private File outputFile;

    public static SettingUserFragment newInstance() {
        return new SettingUserFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pending values are copied from mUser so that saveUserInfo counts only real edits.
        mUser = CurrentUserApis.getCurrentUser();
        gender = mUser.gender;
        year = mUser.byear;
        month = mUser.bmonth;
        day = mUser.bday;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setting_user, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mUserNicknameTextView = UiUtilities.getView(view, R.id.edit_setting_user_nickname);
        mUserSignTextView = UiUtilities.getView(view, R.id.edit_setting_user_bbssign);

        mUserGenderTextView = UiUtilities.getView(view, R.id.text_setting_user_gender);
        mUserGenderTextView.setOnClickListener(this);

        mUserBirthdayTextView = UiUtilities.getView(view, R.id.text_setting_user_birthday);
        mUserBirthdayTextView.setOnClickListener(this);

        mUserAvatar = UiUtilities.getView(view, R.id.image_setting_item_user_avatar);

        TextView textView = UiUtilities.getView(view, R.id.text_setting_item_nickname);
        textView.setText("修改头像");

        UiUtilities.getView(view, R.id.setting_item_user).setOnClickListener(this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreate because it needs the views bound in onViewCreated.
        fillData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void fillData() {
        // An avatar cropped in this session takes precedence over the stored avatar image.
        if (avatarFile != null) {
            Bitmap bm = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
            mUserAvatar.setImageBitmap(bm);
        } else {
            ImageHelper.displayImage(Utils.getUserAvatarImage(mUser.avatarImage), mUserAvatar, ImageHelper.AvatarOptions);
        }
        mUserNicknameTextView.setText(TextUtils.isEmpty(mUser.nickname) ? "" : mUser.nickname);
        mUserSignTextView.setText(TextUtils.isEmpty(mUser.bbsSign) ? "" : mUser.bbsSign);
        mUserGenderTextView.setText(mUser.getGender());

        // The birthday is shown only when a year is stored. Otherwise the layout's own text stays.
        if (mUser.byear > 0) {
            mUserBirthdayTextView.setText(mUser.byear + "-" + mUser.bmonth + "-" + mUser.bday);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_item_user:
                mAction = EditAvatarUtils.Action_Set_Avatar;
                EditAvatarUtils.showSelectPhotoDialog(getActivity(), "设置头像", this);
                break;
            case R.id.text_setting_user_gender:
                // LinkedHashMap keeps the three choices in insertion order. Each key is the same
                // as its value.
                Map<String, String> data = new LinkedHashMap<>();
                data.put("男", "男");
                data.put("女", "女");
                data.put("未知", "未知");
                // The label currently shown is passed as the current choice.
                SelectCityDialog dialog = new SelectCityDialog(getActivity(), "选择性别", data, mUserGenderTextView.getText().toString());
                dialog.setOnCitySelectedListener(new SelectCityDialog.OnCitySelectedListener() {
                    @Override
                    public void onCitySelected(String key, String city) {
                        // Key "-1" clears the label, but gender keeps its previous value because
                        // no branch below matches it.
                        mUserGenderTextView.setText(key.equals("-1") ? "" : key);
                        if ("男".equals(key)) {
                            gender = 0;
                        } else if ("女".equals(key)) {
                            gender = 1;
                        } else if ("未知".equals(key)) {
                            gender = 2;
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.text_setting_user_birthday:
                Intent intent = new Intent(getActivity(), BirthdaySelectActivity.class);
                // Prefers a birthday picked in this session, then the stored one. With neither,
                // the activity gets no extras.
                if (year > 0) {
                    intent.putExtra("year", year);
                    intent.putExtra("month", month);
                    intent.putExtra("day", day);
                } else if (mUser.byear > 0) {
                    intent.putExtra("year", mUser.byear);
                    intent.putExtra("month", mUser.bmonth);
                    intent.putExtra("day", mUser.bday);
                }
                startActivityForResult(intent, Constants.REQUESTCODE_BIRTHDAY_SELECT);
                break;
        }

    }

    @Override
    public void onDestroy() {
        // The cropped avatar is deleted with the fragment, so saveUserInfo must have run before
        // this point to use it.
        EditAvatarUtils.deleteFile(avatarFile);
        super.onDestroy();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A new output file is created only for option 0. The Take_Picture result later reads this same
        // outputFile.
        if (which == 0) {
            outputFile = EditAvatarUtils.createImageFile();
        }
        EditAvatarUtils.onDialogClick(getActivity(), dialog, which, outputFile);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case EditAvatarUtils.Take_Picture:
                    if (outputFile != null) {
                        // The camera writes to the file passed in onDialogClick, so the image is
                        // read from outputFile and not from data.
                        cropPicture(Uri.fromFile(outputFile));
                    }
                    break;
                case EditAvatarUtils.Pick_Picture:
                    // A gallery pick returns its image URI in the result intent.
                    cropPicture(data.getData());
                    break;
                // The crop started in cropPicture is given mAction, and it comes back here. It
                // shows the cropped file.
                case EditAvatarUtils.Action_Set_Avatar:
                    Bitmap bm = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
                    mUserAvatar.setImageBitmap(bm);
                    break;
                case Constants.REQUESTCODE_BIRTHDAY_SELECT:
                    // Missing extras read as 0, which saveUserInfo treats as unset. For example, a
                    // result with only year 1990 shows "1990-0-0" and sends at most the year.
                    year = data.getIntExtra("year", 0);
                    month = data.getIntExtra("month", 0);
                    day = data.getIntExtra("day", 0);
                    mUserBirthdayTextView.setText(year + "-" + month + "-" + day);
                    break;
            }
        }
    }

    private void cropPicture(Uri uri) {
        if (mAction == EditAvatarUtils.Action_Set_Avatar) {
            // Each crop gets a fresh file, and the earlier one is not deleted here.
            avatarFile = EditAvatarUtils.createImageFile();
            EditAvatarUtils.cropPicture(getActivity(), uri, mAction, avatarFile);
        }
    }

    /**
     * Each changed field is written to param, and count records how many there are. mUser takes
     * them only when the request is queued (with a new avatar), since the queue answers with mUser
     * at once; a direct request leaves mUser to the server's reply, so a failed save can be retried.
     */
    public void saveUserInfo() {
        UpdateInfoApis.UserParam param = new UpdateInfoApis.UserParam();
        int count = 0;
        String nickname = mUserNicknameTextView.getText().toString().trim();
        // An empty nickname stops the save with a toast before anything else is checked or sent.
        if (TextUtils.isEmpty(nickname)) {
            UiUtilities.showToastMessage("昵称不能为空");
            return;
        } else if (!nickname.equals(mUser.nickname)) {
            count++;
            param.nickname = nickname;
            Log.i("update info", nickname);
        }
        if (gender != mUser.gender) {
            count++;
            param.gender = gender;
            Log.i("update info", gender + "");
        }

        // Year, month and day are compared separately. Changing 1990-5-1 to 1990-6-1 sends only
        // bmonth = 6.
        if (year > 0) {
            if (year != mUser.byear) {
                count++;
                param.byear = year;
            }
        }

        if (month > 0) {
            if (month != mUser.bmonth) {
                count++;
                param.bmonth = month;
            }
        }

        if (day > 0) {
            if (day != mUser.bday) {
                count++;
                param.bday = day;
            }
        }

        String bbsSign = mUserSignTextView.getText().toString().trim();
        // An empty signature is never sent, so clearing the signature does not count as a change.
        if (!TextUtils.isEmpty(bbsSign) && !bbsSign.equals(mUser.bbsSign)) {
            count++;
            param.bbsSign = bbsSign;
        }

        JFBImage jfbImage = null;

        if (avatarFile != null && avatarFile.exists()) {
            count++;
            jfbImage = new JFBImage();
            // The upload reads the local file URL. param.avatarUrl is built from the same key, so
            // the profile points at the uploaded location.
            jfbImage.url = "file://" + avatarFile.getAbsolutePath();
            jfbImage.key = Utils.getAvatarQiniuPath();
            param.avatarUrl = Conf.QINIU_HOST + jfbImage.key;

            // mUser takes the new avatar now, before any request is sent.
            mUser.avatarImage = jfbImage;
        }

        // With nothing changed, the host activity closes without a request.
        if (count < 1) {
            Log.e("update user info", "信息未改动");
            UiUtilities.showToastMessage("资料无变更");
            getActivity().finish();
            return;
        }

        UiUtilities.showProgressLoading("正在保存用户信息");
        JFBUser jfbUser = null;
        if (jfbImage != null) {
            // The image is handed to the upload call, and jfbUser becomes non-null. This is what
            // selects the queued path in updateUserInfo.
            QiniuApis.postImage(jfbImage);
            if (param.nickname != null) mUser.nickname = param.nickname;
            // These checks copy only the fields that were set in param above.
            if (param.gender >= 0) mUser.gender = param.gender;
            if (param.byear > 0) mUser.byear = param.byear;
            if (param.bmonth > 0) mUser.bmonth = param.bmonth;
            if (param.bday > 0) mUser.bday = param.bday;
            if (param.bbsSign != null) mUser.bbsSign = param.bbsSign;
            jfbUser = mUser;
        }
        UpdateInfoApis.updateUserInfo(jfbUser, param, new HttpApiBase.ApiBaseCallback() {
            @Override
            public void onRequestComplete(BaseDTO respObject) {
                super.onRequestComplete(respObject);
                // The result is handled only while isUsable() and the response succeeded.
                // Otherwise the screen stays open for another try.
                if (isUsable() && respObject.isSucceeded()) {
                    User user = (User) respObject;
                    // The server's user replaces the current one and is saved, so later screens
                    // load the updated profile.
                    CurrentUserApis.setCurrentUser(user.user);
                    CurrentUserApis.save();
                    UiUtilities.showToastMessage("修改成功");
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The loading indicator is dismissed here, apart from the success branch, so it is
                // cleared whatever the response was.
                UiUtilities.dismissProgressLoading();
            }
        });
    }
}
