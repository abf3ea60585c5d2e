/*
 * Settings screen that places a title fragment reading 设置 above a SettingFragment, using the
 * layout set up by TitleFragmentActivity.
 */
package cn.weldatec.ui.activity;

import android.os.Bundle;

import cn.weldatec.ui.fragment.SettingFragment;
import cn.weldatec.ui.fragment.TitleFragment;

/**
 * Activity-设置
 */
public class SettingActivity extends TitleFragmentActivity {
    protected void onCreate(final Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setFragments(
                TitleFragment.create("设置"),
                SettingFragment.newInstance()
        );
    }

}
