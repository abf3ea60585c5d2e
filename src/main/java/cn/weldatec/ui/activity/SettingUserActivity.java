/*
 * Profile-editing screen that pairs a title fragment with a SettingUserFragment and also listens
 * to the title's buttons: the right button asks the fragment to save, and the left one closes the
 * screen. Results from activities started here are passed to the fragment only when they end with
 * RESULT_OK, so cancelled results never reach it.
 */
package cn.weldatec.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.weldatec.ui.fragment.SettingUserFragment;
import cn.weldatec.ui.fragment.TitleFragment;

/**
 * Activity-编辑用户信息
 */
public class SettingUserActivity extends TitleFragmentActivity implements TitleFragment.OnTitltButtonClickListener {
    private SettingUserFragment mSettingUserFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        mSettingUserFragment = SettingUserFragment.newInstance();
        setSwipeBackEnable(false);
        setFragments(
                TitleFragment.create("编辑个人信息", null, "1", this),
                mSettingUserFragment
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK && mSettingUserFragment != null){
            mSettingUserFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRightButtonClickListener() {
        mSettingUserFragment.saveUserInfo();
    }

    @Override
    public void onLeftButtonClickListener() {
        finish();
    }
}
