/*
 * Shows a pull-to-refresh list of posts for one forum type, optionally limited to followed users,
 * and keeps posts the user just published at the top until the server returns them. The base class
 * calls buildRequestApi; buildApiCount picks the paging key from the loaded posts. Network results
 * go through fillDataList and cached results through beforeFillDataCache then fillDataCache, all
 * writing into mFeeds.feeds, which the adapter displays. The publish cache ties the flows
 * together: onActivityResult adds to it, notifyPublished removes entries, and a non-null response
 * list clears it. Publish notifications arrive only between onResume and onPause.
 */
package cn.weldatec.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.Constants;
import cn.weldatec.R;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.JFBUser;
import cn.weldatec.models.PublishCaches;
import cn.weldatec.models.api.ApiCountParamWrapper;
import cn.weldatec.models.api.CacheApis;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.FeedApis;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.Feeds;
import cn.weldatec.pool.ObjectPool;
import cn.weldatec.task.RequestQueue;
import cn.weldatec.ui.activity.MainActivity;
import cn.weldatec.ui.adapter.FeedsAdapter;
import cn.weldatec.utils.UiUtilities;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.madgag.android.listviews.ViewHoldingListAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class FeedFragment extends BaseAdapterFragment<JFBPost> implements RequestQueue.PublishObserver {
    /**
     * Holds the list the adapter shows; every load, dedupe and publish step mutates mFeeds.feeds
     * in place.
     */
    private Feeds mFeeds;
    private View feed_image;
    private boolean needScrollToTop;
    private JFBPost.ForumType mForumType = JFBPost.ForumType.DYNAMIC;
    private int postCount;
    private JFBUser currentUser;
    private boolean isfist=true;
    /**
     * Sent to requestFeeds as 1 or 0 and changed only through showFeeds.
     */
    private boolean isfollow=false;

    public FeedFragment() {
        super();
    }

    public static FeedFragment newInstance(JFBPost.ForumType forumType) {
        FeedFragment feedFragment = new FeedFragment();
        // Without newInstance the forum type stays DYNAMIC.
        feedFragment.mForumType = forumType;
        return feedFragment;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // A logged-out user gets the login tips and the menu only when hosted by MainActivity;
        // under any other activity the detail screen still opens.
        if (!CurrentUserApis.isLoggedIn()&&getActivity() instanceof MainActivity) {
            UiUtilities.showLoginTips();
            MainActivity mainActivity=(MainActivity) getActivity();
            mainActivity.toggle();
        } else {
            // The list position counts one row before the adapter's first item, so position 1 maps
            // to item 0.
            final JFBPost post = mListAdapter.getItem(position - 1);
            ActivityNavigation.startDetail(getActivity(), post);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mFeeds is created ahead of super.onCreate, so anything the base class calls from there
        // already finds it.
        mFeeds=new Feeds();
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        feed_image = UiUtilities.getView(view, R.id.feed_image);
        feed_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CurrentUserApis.isLoggedIn()) {
                    if (getActivity() instanceof MainActivity) {
                    MainActivity mainActivity=(MainActivity) getActivity();
                    mainActivity.toggle();}
                    UiUtilities.showLoginTips();
                } else {
                    // Publishing always opens the TALK forum type, whatever mForumType this list
                    // shows.
                    ActivityNavigation.startPublish(getActivity(), JFBPost.ForumType.TALK);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        RequestQueue.registerPublishObserver(this);
        currentUser = CurrentUserApis.getCurrentUser();
        // Redraws rows because currentUser was just re-read and may differ from the last resume.
        mListAdapter.notifyDataSetChanged();
        if (needScrollToTop) {
            scrollToTop();
            needScrollToTop = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        RequestQueue.unregisterPublishObserver(this);
    }

    public void scrollToTop() {
        if (mListAdapter != null) {
            mPullToRefreshListView.getRefreshableView().setSelection(0);
        }
    }

    @Override
    protected ViewHoldingListAdapter<JFBPost> createListAdapter() {
        return new FeedsAdapter(this, mFeeds.getFeeds());
    }


    @Override
    protected void buildRequestApi(boolean isRefresh) {
        // The follow flag travels as an int: true becomes 1 and false becomes 0.
        FeedApis.requestFeeds(mForumType, buildApiCount(isRefresh), mCallback,isfollow?1:0);
    }
    /**
     * With posts createAt 500 (first) and 100 (last), a load-more sends mBeforeKey "100" and a
     * refresh sends mAfterKey "500". An empty or missing list sends mAfterKey "0" in both cases.
     */
    private ApiCountParamWrapper buildApiCount(boolean isRefresh){
    	ApiCountParamWrapper countParam=new ApiCountParamWrapper(Constants.REQUEST_LIST_COUNT, null);
    	isfist=false;
        if(mFeeds!=null&&mFeeds.feeds!=null&&mFeeds.feeds.size()>0){
        	if (!isRefresh) {
				countParam.mBeforeKey=""+mFeeds.feeds.get(mFeeds.feeds.size()-1).createAt;
			}else {
				countParam.mAfterKey=""+mFeeds.feeds.get(0).createAt;
			}
        }else {
			countParam.mAfterKey="0";
		}
        return countParam;
    }
    /**
     * Puts posts still waiting in the publish cache in front of the cached feed, so they appear on
     * top. This changes cacheData itself. Returns true only if at least one post results.
     */
    @Override
    protected boolean beforeFillDataCache(BaseDTO cacheData) {
    
        Feeds feeds = (Feeds) cacheData;
        PublishCaches pushlishCache=CacheApis.getPushlishCache();
        if (pushlishCache != null) {
			if (feeds.feeds==null) {
				feeds.feeds=new ArrayList<JFBPost>();
			}
			feeds.feeds.addAll(0, pushlishCache.posts);
		}
        
        // A null cache list with no publish cache, or an empty merged list, yields false.
        return !(feeds == null || feeds.feeds == null || feeds.feeds.size() < 1);
    }
    @Override
    protected boolean shoudLastItemVisible() {
        // Returns false only when the list has posts and the last one's id is null; a null or
        // empty list returns true.
        if(mFeeds == null || mFeeds.feeds == null || mFeeds.feeds.size()<=0||mFeeds.feeds.get(mFeeds.feeds.size()-1).id != null){
        	return true;
        }else {
			return false;
		}
    }
    @Override
    protected void fillDataCache(BaseDTO cacheData) {
        super.fillDataCache(cacheData);
        Feeds feeds = (Feeds) cacheData;
        // Cached data is copied only before any network data has loaded, so a late cache read
        // cannot overwrite fresher posts.
        if (!mIsDataLoaded) {
            if (mFeeds.feeds != null) {
                mFeeds.feeds.clear();
                if (feeds.feeds != null)
                    mFeeds.feeds.addAll(feeds.feeds);
            } else {
                mFeeds.feeds=new ArrayList<JFBPost>();
                if (feeds.feeds != null)
                    mFeeds.feeds.addAll(feeds.feeds);
            }
            
            // While cached posts are shown, only pull-down refresh is enabled.
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            mListAdapter.notifyDataSetChanged();
            
        }
    }

    @Override
    protected void clearMemoryData(BaseDTO respData) {
    	 super.clearMemoryData(respData);
    	 mFeeds.feeds.clear();
    }
    @Override
    protected void fillDataList(BaseDTO respData, boolean issertHead) {
        super.fillDataList(respData, issertHead);
        Feeds feeds = (Feeds) respData;
        Log.d("weldatec", "fillDataList");
        PublishCaches pushlishCache = null;
		// The publish cache is consulted only when nothing is loaded yet.
		if (mFeeds.feeds.isEmpty()) {
			pushlishCache=CacheApis.getPushlishCache();
		}
		// hasMore turns false only for a load-more that brings no posts; a refresh or a non-empty
		// page sets it true.
		if (mIsLoadMore&&(feeds.feeds==null||feeds.feeds.size()<=0)) {
			mIsHasMore=false;
		}else {
			mIsHasMore=true;
		}
		// Any non-null response list, even an empty one, means the server answered, so pending
		// publishes are dropped. Only when the list is null do cached publishes stand in for it.
		if (feeds!=null&&feeds.feeds!=null) {
			CacheApis.clearPublishCache();
		}else if (pushlishCache!=null && pushlishCache.posts != null && pushlishCache.posts.size()>0) {
			feeds.feeds=new ArrayList<JFBPost>();
			feeds.feeds.addAll(0, pushlishCache.posts);
		}
		// The first network result after a cache load replaces the cached posts instead of merging
		// with them.
		if(mIsCacheLoaded){
			mIsCacheLoaded = false;
			mFeeds.feeds.clear();
		}
        // Removing old copies first lets the fresh versions take their place at the head or tail,
        // with no duplicates.
        deduplicateCommentToData(feeds);
    	if (feeds.feeds != null&&feeds.feeds.size()>0) {
    		if (issertHead) {
    			mFeeds.feeds.addAll(0,feeds.feeds);
			}else {
				mFeeds.feeds.addAll(feeds.feeds);
			}
		}
        if (mFeeds.feeds.size() <= 0) {
            setEmptyContentBuilder(buildEmptyBuilder());
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            // BOTH adds pull-up loading once there is at least one post.
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            mListAdapter.setList(mFeeds.feeds);
            mListAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Removes from mFeeds every post whose id also appears in the response; a null id matches a
     * null id, as JFBData.equals has it. The cost is the product of both list sizes. One index can
     * be collected twice if the response holds the same id twice.
     */
    private void deduplicateCommentToData(Feeds feeds){
        if(feeds!=null&&feeds.feeds!=null&&mFeeds!=null&&mFeeds.feeds!=null){
            ArrayList<Integer> deletearr=new ArrayList<Integer>();
            for (int i = 0; i < feeds.feeds.size(); i++) {
                JFBPost post=feeds.feeds.get(i);
                for (int j = 0; j < mFeeds.feeds.size(); j++) {
                    if(TextUtils.equals(mFeeds.feeds.get(j).id, post.id)){
                        deletearr.add(j);
                    }
                }
            }
            // remove from the highest index down so earlier removals don't shift later ones
            Collections.sort(deletearr, Collections.reverseOrder());
            for (int k = 0; k < deletearr.size(); k++) {
                int index=deletearr.get(k);
                // Sorting descending puts equal indices side by side: [2,5,2] becomes [5,2,2], so
                // index 5 is removed, then 2, and the second 2 is skipped.
                if (k > 0 && deletearr.get(k - 1) == index) {
                    continue;
                }
                mFeeds.feeds.remove(index);
            }
        }

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 刚发布的帖子（已放入 ObjectPool，如发送队列里待发送的帖子）存入待发布缓存，并显示在列表顶部
        String postId = data == null ? null : data.getStringExtra("postId");
        JFBPost post = postId == null ? null : ObjectPool.findPostById(postId);
        // contains relies on the posts' equals, so a post already listed is not added twice; a
        // null intent or a missing extra does nothing.
        if (post != null && !mFeeds.feeds.contains(post)) {
            CacheApis.savePublishCache(post);
            mFeeds.feeds.add(0, post);
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyPublished(String id, boolean isSucceeded) {
        if ( mListAdapter != null) {
            // On failure, the first post with that id leaves the list, and break ends the for-each
            // right after the removal, before the iterator can throw
            // ConcurrentModificationException. On success the post stays.
            if (!isSucceeded && mFeeds != null && mFeeds.feeds != null) {
                for (JFBPost data : mFeeds.feeds) {
                    if (TextUtils.equals(data.id, id)) {
                        mFeeds.feeds.remove(data);
                        break;
                    }
                }
            }
            mListAdapter.notifyDataSetChanged();
        }
        // The cache entry is removed whether or not the adapter exists and whatever the outcome.
        CacheApis.removePublishCache(id);
    }
    public void showFeeds(JFBPost.ForumType forumType,boolean isfollows){
    	// The progress indicator shows only when the fragment is usable, but the type and follow
    	// flag change and the refresh is forced in every case.
    	if (isUsable()) {
    		UiUtilities.showProgressLoading(null);
        }
    	mForumType=forumType;
    	isfollow=isfollows;
    	forceRefresh();
    }
}
