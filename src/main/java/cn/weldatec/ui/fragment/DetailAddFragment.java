/*
 * Screen for appending text to an existing post, identified by id. The title bar's right button
 * checks that the user is logged in and that the input is not empty. It then publishes an APPEND
 * post built from the current user and the text. On success the activity returns RESULT_OK with a
 * true boolean extra and finishes. On failure a toast is shown, and the left button just finishes.
 */
package cn.weldatec.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.weldatec.R;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.models.api.PostApis;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.ui.widget.CommentEditText;
import cn.weldatec.utils.UiUtilities;

public class DetailAddFragment extends BaseFragment implements TitleFragment.OnTitltButtonClickListener {

    CommentEditText text_publish_edit;
    /**
     * Id of the post being appended to. It is set only through newInstance.
     */
    String id;

    public static DetailAddFragment newInstance(String id) {
        DetailAddFragment fragment = new DetailAddFragment();
        fragment.setid(id);
        return fragment;
    }

    private void setid(String id) {
        this.id = id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail_add, null);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);

    }

    private void initView(View v) {
        text_publish_edit = (CommentEditText) v.findViewById(R.id.text_publish_edit);

    }

    @Override
    public void onRightButtonClickListener() {
        // Login is checked before content, so a logged-out user sees the login tip even with empty
        // input.
        if (!CurrentUserApis.isLoggedIn()) {
            UiUtilities.showLoginTips();
        } else {
            String content = text_publish_edit.getText().toString();
            if (TextUtils.isEmpty(content)) {
                UiUtilities.showToastMessage(getString(R.string.publish_input_content_need));
            } else {
                sendData(content);
            }
        }


    }

    private void sendData(String input) {
        JFBPost post = new JFBPost();
        post.mForumType = JFBPost.ForumType.APPEND;
        post.id = id;
        post.user = CurrentUserApis.getCurrentUser();
        post.content = input;
        // createAt is in seconds, not milliseconds.
        post.createAt = System.currentTimeMillis() / 1000;
        PublishFragment.PublishParam param = new PublishFragment.PublishParam();
        param.setPost(post);
        PostApis.publishchangePost(param, new HttpApiBase.ApiBaseCallback() {
            @Override
            public void onRequestComplete(BaseDTO respObject) {
                // The whole response is ignored once the fragment is unusable, including the super
                // call. A null response counts as failure.
                if (isUsable()) {
                    if (respObject != null && respObject.isSucceeded()) {
                        // The boolean extra is true under the key "fersh", which the caller must
                        // read with that exact spelling.
                        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("fersh", true));
                        getActivity().finish();
                    } else {
                        UiUtilities.showToastMessage(getString(R.string.publish_fail));
                    }
                    super.onRequestComplete(respObject);
                }

            }
        });
    }

    @Override
    public void onLeftButtonClickListener() {
        // Finishes without setting a result.
        getActivity().finish();

    }
}
