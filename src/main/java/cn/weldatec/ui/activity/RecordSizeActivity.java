/*
 * Hosts a title bar and a SizeFragment. The title's right button calls the fragment's sendPublish,
 * and the left button closes the activity.
 */
package cn.weldatec.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import cn.weldatec.ui.fragment.SizeFragment;
import cn.weldatec.ui.fragment.TitleFragment;

/**
 * Activity-记录围度，内容是SizeFragment
 */
public class RecordSizeActivity extends TitleFragmentActivity implements TitleFragment.OnTitltButtonClickListener {

    private SizeFragment mSizeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        mSizeFragment = SizeFragment.newInstance();
        setFragments(TitleFragment.create("记录围度", "", "1", this), mSizeFragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 拍照、选图、裁剪(2/3/4)由EditAvatarUtils从Activity发起，结果转给fragment
        if (resultCode == RESULT_OK && mSizeFragment != null) {
            mSizeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRightButtonClickListener() {
        mSizeFragment.sendPublish();
    }

    @Override
    public void onLeftButtonClickListener() {
        finish();
    }
}
