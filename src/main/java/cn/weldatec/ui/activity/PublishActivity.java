/*
 * Hosts a title bar fragment and a PublishFragment for the forum type named by the "forumType"
 * intent string, choosing the title from that type. The title bar's right button calls the
 * fragment's sendPublish, and the left button closes the screen. Successful activity results and
 * current-day diary data are forwarded to the fragment.
 */
package cn.weldatec.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import cn.weldatec.models.JFBPost;
import cn.weldatec.network.entity.dto.CurDiary;
import cn.weldatec.ui.fragment.PublishFragment;
import cn.weldatec.ui.fragment.TitleFragment;

public class PublishActivity extends TitleFragmentActivity implements TitleFragment.OnTitltButtonClickListener {

    private PublishFragment mPublishFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swipe-to-go-back is turned off for this screen.
        setSwipeBackEnable(false);
        // The extra must be the exact name of a ForumType constant; Enum.valueOf throws for a null
        // or unknown name.
        String forumType = getIntent().getStringExtra("forumType");

        // Forum types not matched below keep this diet title.
        String title = "记录饮食";
        if (JFBPost.ForumType.EXERCISE == JFBPost.ForumType.valueOf(forumType)) {
            title = "记录运动";
        } else if (JFBPost.ForumType.DIET == JFBPost.ForumType.valueOf(forumType)) {
            title = "记录饮食";
        } else if (JFBPost.ForumType.TALK == JFBPost.ForumType.valueOf(forumType)) {
            title = "发布说说";
        } else if (JFBPost.ForumType.USER_FEEDBACK == JFBPost.ForumType.valueOf(forumType)) {
        	title = "发表意见";
        }

        mPublishFragment = PublishFragment.newInstance(title, JFBPost.ForumType.valueOf(forumType));
        setFragments(TitleFragment.create(title, "", "1", this), mPublishFragment);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results reach the fragment, and only after it has been created.
        if (resultCode == RESULT_OK && mPublishFragment != null) {
            mPublishFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRightButtonClickListener() {
        mPublishFragment.sendPublish();
    }

    @Override
    public void onLeftButtonClickListener() {
        finish();
    }

    @Override
    public void onGetCurDayDiaryData(CurDiary data) {
        super.onGetCurDayDiaryData(data);
        if (mPublishFragment != null) {
            mPublishFragment.onGetCurDayDiaryData(data);
        }
    }
}
