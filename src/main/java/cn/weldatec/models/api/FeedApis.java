/*
 * Loads the feed for a forum page by page, optionally showing the cached feed first. The after key
 * decides the mode: any non-null value counts as a refresh, and exactly "0" also reads the cache
 * before the network request. On a successful refresh, the wrapped callback records the newest
 * feed id on the current user and replaces the cache. Cache results reach the caller only when
 * they are non-empty.
 */
package cn.weldatec.models.api;

import cn.weldatec.models.JFBPost;
import cn.weldatec.network.RequestParams;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.Feeds;

/**
 * APIs used for feeds
 */
public class FeedApis extends HttpApiBase {
    private static final String FEEDS = "getThreadList";

    private FeedApis() {
    }

    /**
     * 信息流分页返回
     * 
     * @param isfollow
     *            改论坛是否关注
     */
    public static void requestFeeds(final JFBPost.ForumType forumType,
            final ApiCountParam countParams, RequestCallback callback,
            final int isfollow) {
        assert countParams != null;

        // For example, "0" reads the cache and then the network and saves the result; "123" skips
        // the cache read but still saves as a refresh; null only pages, with no cache read or
        // save.
        String afterKey = countParams.getAfterKey();

        boolean isRefresh = afterKey != null;
        boolean shoudLoadFromCache = isRefresh && afterKey.equals("0");

        ApiCountListRequestBuilder builder = new ApiCountListRequestBuilder() {
            @Override
            public void addParams(RequestParams params) {
                super.addParams(params);

                params.put("forum_type", forumType.toString());
                params.put("isfollow", isfollow + "");
            }

            @Override
            public Class<?> getParseClazz() {
                return Feeds.class;
            }

            @Override
            public ApiCountParam getCountParams() {
                return countParams;
            }
        };

        ApiCallbackDecorator dec = new ApiCallbackDecorator(callback) {
            @Override
            public void handleLocalCache(BaseDTO result) {
                // A null feed list clears the cache, while an empty non-null list leaves the cache
                // untouched.
                if (result.isSucceeded() && isRefresh) {
                    Feeds feeds = (Feeds) result;
                    // only save when refreshing
                    if (feeds.feeds != null) {
                        if (feeds.feeds.size() > 0) {
                            if (CurrentUserApis.getCurrentUser() != null) {
                                // The first feed in the list is taken as the newest.
                                CurrentUserApis.getCurrentUser().latestFeedId = feeds.feeds
                                        .get(0).id;
                            }
                            CacheApis.getFeedCache().save(feeds.feeds);
                        }
                    } else {
                        // clear cache
                        CacheApis.getFeedCache().clear();
                    }
                }
            }

            @Override
            public void onCacheLoaded(BaseDTO respObject) {
                Feeds feeds = (Feeds) respObject;
                // Empty or missing cache results are dropped instead of being passed on.
                // latestFeedId is set only when it is unset, so a value from a network refresh is
                // kept.
                if (feeds != null && feeds.feeds != null
                        && !feeds.feeds.isEmpty()) {
                    if (CurrentUserApis.getCurrentUser() != null
                            && CurrentUserApis.getCurrentUser().latestFeedId == null) {
                        CurrentUserApis.getCurrentUser().latestFeedId = feeds.feeds
                                .get(0).id;
                    }
                    super.onCacheLoaded(respObject);
                }
            }
        };

        // read from cache firstly
        if (shoudLoadFromCache) {
            // The cache read is issued before the network request, both through the same
            // decorator.
            CacheApis.getFeedCache().read(dec);
        }

        sendRequest(FEEDS, builder, dec);
    }
}
