/*
 * Holds the paging parameters for a list request. These are a page size kept as text (default
 * "15"), a sort key fixed to creation time, and optional before and after cursors. Every
 * constructor ends in the (String, String) one, which replaces a default only when its argument is
 * non-null. fromFeeds takes the before cursor from the creation time of the last item of a page
 * already loaded, so the next request continues after that item.
 */
package cn.weldatec.models.api;

import cn.weldatec.network.entity.dto.Feeds;

public class ApiCountParamWrapper implements HttpApiBase.ApiCountParam {
    public String mPageCount = "15";
    public HttpApiBase.ApiCommonParam.KeyType mKey = HttpApiBase.ApiCommonParam.KeyType.CREATED_TIME;
    public String mBeforeKey;
    public String mAfterKey;

    public ApiCountParamWrapper(String pageCount, String beforeKey) {
        if (pageCount != null) {
            mPageCount = pageCount;
        }
        if (beforeKey != null) {
            mBeforeKey = beforeKey;
        }
    }

    public ApiCountParamWrapper() {
        // The null argument picks the (String beforeKey) constructor, because null cannot be an
        // int. That constructor calls (null, null), so the defaults of "15" and no cursor are
        // kept.
        this(null);
    }

    public ApiCountParamWrapper(int pageCount) {
        this();
        // The int is stored as its decimal text, so 20 becomes "20" and replaces the default.
        mPageCount = pageCount + "";
    }


    public ApiCountParamWrapper(String beforeKey) {
        this(null, beforeKey);
    }

    public ApiCountParamWrapper(int pageCount, String beforeKey) {
        this("" + pageCount, beforeKey);
    }

    public static ApiCountParamWrapper fromFeeds(int pageSize, Feeds feeds){
        ApiCountParamWrapper param = null;
        if(null == feeds){
            param = new ApiCountParamWrapper(pageSize);
        } else {
            String beforeKey = null;
            // A null or empty list gives no before cursor. Any exception while reading the last
            // item is caught, and beforeKey then stays null.
            try {
                if (feeds.feeds == null || feeds.feeds.isEmpty()) {
                    beforeKey = null;
                } else {
                    // If the last post has createAt 1500, the next page is requested with
                    // beforeKey "1500".
                    beforeKey = "" + feeds.feeds.get(feeds.feeds.size() - 1).createAt;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            param = new ApiCountParamWrapper(pageSize, beforeKey);
        }
        return param;

    }

    public int getPageCountInt() {
        // Parses the stored text. A non-numeric count given to a String constructor makes this
        // throw NumberFormatException.
        return Integer.parseInt(mPageCount);
    }

    @Override
    public String getBeforeKey() {
        return mBeforeKey;
    }

    @Override
    public String getAfterKey() {
        return mAfterKey;
    }

    @Override
    public HttpApiBase.ApiCommonParam.KeyType getKey() {
        return mKey;
    }

    @Override
    public String getCount() {
        return mPageCount;
    }
}
