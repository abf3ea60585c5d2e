/*
 * Builds requests for user profile, rank and post-list queries, and keeps on-device flags in
 * SharedPreferences. Each request method fills an anonymous builder with its params and the class
 * to parse the reply into, then hands it to sendRequest under a method name. Each flag method uses
 * a preferences file named the same as its single boolean key, and a flag reads false until it is
 * written.
 */
package cn.weldatec.models.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.weldatec.JFBApplication;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.JFBUserRanks;
import cn.weldatec.network.RequestParams;
import cn.weldatec.network.entity.dto.Feeds;
import cn.weldatec.network.entity.dto.User;

/**
 * 用户相关接口集合
 */
public class UserApis extends HttpApiBase {
    private final static String GET_PROFILE = "getProfile";
    private final static String GET_RANKS = "getUserRank";
    private final static String THREAD_LIST = "getThreadList";

    private UserApis() {
    }

    /**
     * 根据用户ID查询用户信息
     */
    public static void requestUserById(final String userId, RequestCallback cb) {
        // An empty or null id sends nothing and never calls cb; the assert only fires when
        // assertions are enabled.
        if (TextUtils.isEmpty(userId)) {
            assert false;
            return;
        }
        ApiParamBuilder builder = new ApiParamBuilder() {

            // This builder does not call super.addParams, so uid is the only param it adds.
            @Override
            public void addParams(RequestParams params) {
                params.put("uid", userId);
            }

            @Override
            public Class<?> getParseClazz() {
                return User.class;
            }
        };
        sendRequest(GET_PROFILE, builder, cb);
    }

    /**
     * 根据用户ID查询用户等级信息
     */
    public static void requestUserRankById(final String userId, RequestCallback cb) {

        if (TextUtils.isEmpty(userId)) {
            assert false;
            return;
        }

        ApiParamBuilder builder = new ApiParamBuilder() {
            @Override
            public void addParams(RequestParams params) {
                params.put("uid", userId);
            }

            @Override
            public Class<?> getParseClazz() {
                return JFBUserRanks.class;
            }
        };
        sendRequest(GET_RANKS, builder, cb);
    }

    /**
     * 获取用户发布的帖子
     *
     * @param param  请求的参数
     */
    public static void requestPostsForUser(final String userId, final JFBPost.ForumType type, final ApiCountParam param, RequestCallback cb) {

        // This is a paged list request: the caller's ApiCountParam is returned from
        // getCountParams, and the reply parses as Feeds.
        ApiCountListRequestBuilder builder = new ApiCountListRequestBuilder() {

            @Override
            public void addParams(RequestParams params) {
                // super.addParams runs first so that a uid it adds can be replaced below; a null
                // userId keeps whatever uid the base added.
                super.addParams(params);
                // 指定用户时替换默认的uid
                if (userId != null) {
                    // Removing before putting leaves a single uid entry that holds the requested
                    // user.
                    params.remove("uid");
                    params.put("uid", userId);
                }
                params.put("forum_type", type.toString());
            }

            @Override
            public Class<?> getParseClazz() {
                return Feeds.class;
            }

            @Override
            public ApiCountParam getCountParams() {
                return param;
            }
        };

        sendRequest(THREAD_LIST, builder, cb);
    }

    /**
     * 设置体重记录标记
     *
     * @param state 标记状态
     */
    public static void setRecordWeight(boolean state) {
        // Unlike markRecordWeight, this method can also clear the flag; commit writes
        // synchronously on the calling thread.
        SharedPreferences mSharedPref = JFBApplication.getInstance().getSharedPreferences("record_weight_mark", Context.MODE_PRIVATE);
        mSharedPref.edit().putBoolean("record_weight_mark", state).commit();
    }

    /**
     * 标记已记录过体重
     */
    public static void markRecordWeight() {
        SharedPreferences mSharedPref = JFBApplication.getInstance().getSharedPreferences("record_weight_mark", Context.MODE_PRIVATE);
        // It writes only while the flag is still false, so repeated calls skip the disk write once
        // the flag is set.
        if (!mSharedPref.getBoolean("record_weight_mark", false)) {
            mSharedPref.edit().putBoolean("record_weight_mark", true).commit();
        }
    }

    /**
     * 是否已记录过体重
     */
    public static boolean isRecordWeightOnce() {
        SharedPreferences mSharedPref = JFBApplication.getInstance().getSharedPreferences("record_weight_mark", Context.MODE_PRIVATE);
        // Reads the flag written by setRecordWeight or markRecordWeight; it is false if neither
        // has run.
        return mSharedPref.getBoolean("record_weight_mark", false);
    }

    /**
     * 设置饮食提醒
     */
    public static void markRecordDietRemindTime() {
        SharedPreferences mSharedPref = JFBApplication.getInstance().getSharedPreferences("record_diet_remind_time_mark", Context.MODE_PRIVATE);
        // Uses the same write-once pattern as markRecordWeight, in its own preferences file.
        if (!mSharedPref.getBoolean("record_diet_remind_time_mark", false)) {
            mSharedPref.edit().putBoolean("record_diet_remind_time_mark", true).commit();
        }
    }

    /**
     * 是否已设置过饮食提醒
     */
    public static boolean isRecordDietRemindTimeOnce() {
        SharedPreferences mSharedPref = JFBApplication.getInstance().getSharedPreferences("record_diet_remind_time_mark", Context.MODE_PRIVATE);
        // False until markRecordDietRemindTime has run.
        return mSharedPref.getBoolean("record_diet_remind_time_mark", false);
    }

    /**
     * 设置运动提醒
     */
    public static void markRecordExerciseRemindTime() {
        SharedPreferences mSharedPref = JFBApplication.getInstance().getSharedPreferences("record_exercise_remind_time_mark", Context.MODE_PRIVATE);
        // Write-once as above, in the exercise reminder preferences file.
        if (!mSharedPref.getBoolean("record_exercise_remind_time_mark", false)) {
            mSharedPref.edit().putBoolean("record_exercise_remind_time_mark", true).commit();
        }
    }

    /**
     * 是否已设置过运动提醒
     */
    public static boolean isRecordExerciseRemindTimeOnce() {
        SharedPreferences mSharedPref = JFBApplication.getInstance().getSharedPreferences("record_exercise_remind_time_mark", Context.MODE_PRIVATE);
        // False until markRecordExerciseRemindTime has run.
        return mSharedPref.getBoolean("record_exercise_remind_time_mark", false);
    }


}
