/*
 * Base activity for screens made of a title fragment above a content fragment.
 */
package cn.weldatec.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.weldatec.R;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class TitleFragmentActivity extends SwipeBackActivity {
    @SuppressLint("ResourceAsColor")
    protected void onCreate(final Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.activity_title_fragment);
    }

    /**
     * Both fragments go into the layout's title and content containers in a single transaction.
     * That layout is set in onCreate, so a subclass must call super.onCreate before setFragments.
     */
    protected void setFragments(Fragment titleFragment, Fragment contentFragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.title, titleFragment)
                .replace(R.id.content, contentFragment)
                .commit();
    }
}
