/*
 * Builds and sends post requests: new posts and edits under doThread, target posts under
 * modifyProfile, and thread fetches under getThreadDetails. Each sender wraps a PostParam in an
 * ApiParamBuilder, whose fields depend on the post's forum type, and in an ApiCallbackDecorator
 * that acts on success before passing the result on. On success, publishPost and publishchangePost
 * copy the post into the local day diary through savePostParamToDiary, and publishPost and
 * targetPost add one to the current user's postCount. The shared format turns createAt seconds
 * into yyyy-MM-dd diary dates.
 */
package cn.weldatec.models.api;

import android.text.TextUtils;

import cn.weldatec.models.JFBDiary_breakfast;
import cn.weldatec.models.JFBDiary_dinner;
import cn.weldatec.models.JFBDiary_exercise;
import cn.weldatec.models.JFBDiary_lunch;
import cn.weldatec.models.JFBDiary_other;
import cn.weldatec.models.JFBDiary_weight;
import cn.weldatec.models.JFBImage;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.JFBUser;
import cn.weldatec.network.RequestParams;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.PostDetail;
import cn.weldatec.task.RequestQueue;
import cn.weldatec.utils.Utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PostApis extends HttpApiBase {
    private PostApis() {

    }

    public final static String POST = "doThread";
    public final static String TARGET = "modifyProfile";
    public static final String THREAD_DETAILS = "getThreadDetails";
    /**
     * Shared by every getDate call, so all diary dates use this one pattern.
     */
    static DateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Passes the doThread key to RequestQueue.findParams. New posts and edits both send under that
     * key, so either can match.
     */
    public static boolean findPostParam(long createtime) {
        return RequestQueue.findParams(POST, createtime);

    }

    /**
     * Sends a new post; a failed send is queued. A null param or post sends nothing and never calls callback. isAuto adds
     * isauto=1.
     */
    static public void publishPost(final PostParam param, RequestCallback callback, final boolean isAuto) {

        if (null != param && null != param.getPost()) {
            ApiParamBuilder paramBuilder = new ApiParamBuilder() {
                @Override
                public void addParams(RequestParams params) {
                    super.addParams(params);

                    JFBPost post = param.getPost();
                    // Empty or null content is left out rather than sent as an empty value.
                    if (!TextUtils.isEmpty(post.content)) {
                        params.put("content", post.content);
                    }
                    // The forum type goes as its toString text. The switch below needs it
                    // non-null, since switching on a null enum throws NullPointerException.
                    params.put("forum_type", post.mForumType.toString());
                    if (isAuto) {
                        params.put("isauto", "1");
                    }
                    // Every case puts created_time. Only the extras differ: weight posts add three
                    // weights, diet and exercise posts add calorie_type, and circumference posts
                    // add whichever measurements were given.
                    switch (post.mForumType) {

                        case WEIGHT:
                            // String concatenation sends the number as decimal text; for example,
                            // createAt 1700000000 goes out as "1700000000".
                            params.put("created_time", "" + post.createAt);
                            params.put("current_weight", "" + post.mCurrentWeight);
                            params.put("start_weight", "" + post.mStartWeight);
                            params.put("target_weight", "" + post.mTargetWeight);

                            break;
                        case DIET:
                            params.put("created_time", "" + post.createAt);
                            params.put("calorie_type", "" + post.mCalorieType);//示例：BREAKFAST
                            break;
                        case EXERCISE:
                            params.put("created_time", "" + post.createAt);
                            params.put("calorie_type", "" + post.mCalorieType);
                            break;
                        case CIRCUMFERENCE:
                            params.put("created_time", "" + post.createAt);
                            // -1 marks a measurement that was not given, and such keys are left
                            // out. For example, with only waistline set to 70, the request carries
                            // waistline=70 plus created_time.
                            if (post.current_bust != -1)
                                params.put("bust", "" + post.current_bust);
                            if (post.current_waistline != -1)
                                params.put("waistline", "" + post.current_waistline);
                            if (post.current_hip != -1)
                                params.put("hip", "" + post.current_hip);
                            if (post.current_arm != -1)
                                params.put("arm", "" + post.current_arm);
                            if (post.current_thigh != -1)
                                params.put("thigh", "" + post.current_thigh);
                            if (post.current_calf != -1)
                                params.put("calf", "" + post.current_calf);
                            break;
                        default:
                            params.put("created_time", "" + post.createAt);
                            break;
                    }

                    // Attachments are sent only when the post holds at least one image and the
                    // param supplies an attach list; toAttachJson then provides the single attachs
                    // value.
                    if (null != post.images && post.images.size() > 0 && null != param.getAttachs()) {
                        params.put("attachs", param.toAttachJson());
                    }
                }

                @Override
                public Object getExtra() {
                    return param.getPost();
                }

                @Override
                public Class<?> getParseClazz() {
                    return PostDetail.class;
                }
            };

            ApiCallbackDecorator callbackDecorator = new ApiCallbackDecorator(callback) {
                @Override
                public void onRequestComplete(BaseDTO result) {
                    // The diary write and the count change happen only on success and before
                    // super.onRequestComplete, so the wrapped callback already sees the updated
                    // state.
                    if (result.isSucceeded()) {
                        JFBUser user = CurrentUserApis.getCurrentUser();

                        savePostParamToDiary(param);

                        //增加用户的postCount
                        if (null != user) {
                            // postCount is boxed and may be null; starting it at 0 makes the first
                            // post count as 1.
                            if (null == user.postCount) {
                                user.postCount = 0;
                            }
                            user.postCount++;
                        }
                    }
                    super.onRequestComplete(result);
                }
            };

            // Under doThread, the key findPostParam searches by createtime once a failed send is queued.
            sendToQueue(POST, paramBuilder, callbackDecorator);
        } else {
            assert false;
        }
    }

    /**
     * Maps a posted entry into the local day diary by forum type. Diet posts become breakfast,
     * lunch, dinner or other entries according to calorie type. Weight and exercise posts get
     * their own entry types. Circumference posts instead overwrite the current user's measurements
     * and save the user. Any other forum type, and a diet post with any other calorie type,
     * changes nothing.
     */
    public static void savePostParamToDiary(PostParam postparm) {
        JFBPost post = postparm.getPost();
        if (post.mForumType == JFBPost.ForumType.DIET) {
            if (post.mCalorieType == JFBPost.CalorieType.BREAKFAST) {
                JFBDiary_breakfast breakfast = new JFBDiary_breakfast();
                breakfast.content = post.content;
                breakfast.id = post.id;
                try {
                    // user.id is parsed as an int. Any failure, such as a null user or a
                    // non-numeric id, is swallowed and created_userid keeps its default.
                    breakfast.created_userid = Integer.valueOf(post.user.id);
                } catch (Exception e) {

                }
                breakfast.recorded_time = post.createAt;
                // createAt is used twice: raw as recorded_time and as yyyy-MM-dd text as
                // recorded_date.
                breakfast.recorded_date = getDate(post.createAt);
                // Only image URLs are copied. add is called directly on android_images, so this
                // relies on a new entry already holding a list.
                if (null != post.images && post.images.size() > 0) {
                    for (JFBImage image : post.images) {
                        breakfast.android_images.add(image.url);
                    }
                }
                // Each diet branch hands a single entry to updateDiary; the exercise branch below
                // passes a one-element list instead.
                CurDayDiaryApis.updateDiary(breakfast);
            } else if (post.mCalorieType == JFBPost.CalorieType.LUNCH) {
                JFBDiary_lunch lunch = new JFBDiary_lunch();
                lunch.content = post.content;
                lunch.id = post.id;
                try {
                    lunch.created_userid = Integer.valueOf(post.user.id);
                } catch (Exception e) {

                }
                lunch.recorded_time = post.createAt;
                lunch.recorded_date = getDate(post.createAt);
                if (null != post.images && post.images.size() > 0) {
                    for (JFBImage image : post.images) {
                        lunch.android_images.add(image.url);
                    }
                }

                CurDayDiaryApis.updateDiary(lunch);
            } else if (post.mCalorieType == JFBPost.CalorieType.DINNER) {
                JFBDiary_dinner dinner = new JFBDiary_dinner();
                dinner.content = post.content;
                dinner.id = post.id;
                try {
                    dinner.created_userid = Integer.valueOf(post.user.id);
                } catch (Exception e) {

                }
                dinner.recorded_time = post.createAt;
                dinner.recorded_date = getDate(post.createAt);
                if (null != post.images && post.images.size() > 0) {
                    for (JFBImage image : post.images) {
                        dinner.android_images.add(image.url);
                    }
                }

                CurDayDiaryApis.updateDiary(dinner);
            } else if (post.mCalorieType == JFBPost.CalorieType.OTHER) {
                JFBDiary_other other = new JFBDiary_other();
                other.content = post.content;
                other.id = post.id;
                try {
                    other.created_userid = Integer.valueOf(post.user.id);
                } catch (Exception e) {

                }
                other.recorded_time = post.createAt;
                other.recorded_date = getDate(post.createAt);
                if (null != post.images && post.images.size() > 0) {
                    for (JFBImage image : post.images) {
                        other.android_images.add(image.url);
                    }
                }

                CurDayDiaryApis.updateDiary(other);

            }
        } else if (post.mForumType == JFBPost.ForumType.WEIGHT) {

            JFBDiary_weight weight = new JFBDiary_weight();
            // intValue drops any fraction, so 65.8 is stored as 65. Unlike the diet entries, the
            // weight entry gets no content or id.
            weight.current_weight = post.mCurrentWeight.intValue();
            weight.start_weight = post.mStartWeight.intValue();
            weight.target_weight = post.mTargetWeight.intValue();
            weight.recorded_time = post.createAt;
            weight.recorded_date = getDate(post.createAt);
            try {
                weight.created_userid = Integer.valueOf(post.user.id);
            } catch (Exception e) {

            }
            if (null != post.images && post.images.size() > 0) {
                for (JFBImage image : post.images) {
                    weight.android_images.add(image.url);
                }
            }
            CurDayDiaryApis.updateDiary(weight);

        } else if (post.mForumType == JFBPost.ForumType.EXERCISE) {
            JFBDiary_exercise diary_exercise = new JFBDiary_exercise();

            diary_exercise.content = post.content;
            diary_exercise.id = post.id;
            try {
                diary_exercise.created_userid = Integer.valueOf(post.user.id);
            } catch (Exception e) {

            }
            diary_exercise.recorded_time = post.createAt;
            diary_exercise.recorded_date = getDate(post.createAt);
            if (null != post.images && post.images.size() > 0) {
                for (JFBImage image : post.images) {
                    diary_exercise.android_images.add(image.url);
                }
            }
            // The exercise entry is wrapped in a list of one, which is the form updateDiary is
            // called with for exercise entries.
            ArrayList<JFBDiary_exercise> diary_exercises = new ArrayList<JFBDiary_exercise>();
            diary_exercises.add(diary_exercise);
            CurDayDiaryApis.updateDiary(diary_exercises);
        } else if (post.mForumType == JFBPost.ForumType.CIRCUMFERENCE) {
            // Only measurements other than -1 overwrite the user's values. For example, bust -1
            // with hip 90 leaves bust as it was and sets hip to 90.
            JFBUser user = CurrentUserApis.getCurrentUser();
            if (post.current_bust != -1) {
                user.current_bust = post.current_bust;
            }
            if (post.current_waistline != -1) {
                user.current_waistline = post.current_waistline;
            }
            if (post.current_hip != -1) {
                user.current_hip = post.current_hip;
            }
            if (post.current_arm != -1) {
                user.current_arm = post.current_arm;
            }
            if (post.current_thigh != -1) {
                user.current_thigh = post.current_thigh;
            }
            if (post.current_calf != -1) {
                user.current_calf = post.current_calf;
            }
            // Saves the changed user; circumference posts write nothing to the diary.
            CurrentUserApis.save();
        }
    }

    /**
     * Turns epoch seconds (as createAt) into the yyyy-MM-dd text of the default time zone.
     */
    public static String getDate(long time) {
        // clear resets every calendar field before setTime. Multiplying by 1000 is long
        // arithmetic, turning seconds into the milliseconds Date takes: 86400 becomes 86400000 ms,
        // one day after the epoch.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.setTime(new Date(time * 1000));
        return format.format(c.getTime());
    }

    /**
     * Sends a post under modifyProfile with the same type fields as publishPost, but without
     * isauto or circumference measurements, which fall to the default case. On success it only
     * adds to postCount and writes no diary entry.
     */
    static public void targetPost(final PostParam param, RequestCallback callback) {

        if (null != param && null != param.getPost()) {
            ApiParamBuilder paramBuilder = new ApiParamBuilder() {
                @Override
                public void addParams(RequestParams params) {
                    super.addParams(params);

                    JFBPost post = param.getPost();
                    if (!TextUtils.isEmpty(post.content)) {
                        params.put("content", post.content);
                    }
                    params.put("forum_type", post.mForumType.toString());
                    switch (post.mForumType) {

                        case WEIGHT:
                            params.put("created_time", "" + post.createAt);
                            params.put("current_weight", "" + post.mCurrentWeight);
                            params.put("start_weight", "" + post.mStartWeight);
                            params.put("target_weight", "" + post.mTargetWeight);

                            break;
                        case DIET:
                            params.put("created_time", "" + post.createAt);
                            params.put("calorie_type", "" + post.mCalorieType);//示例：BREAKFAST
                            break;
                        case EXERCISE:
                            params.put("created_time", "" + post.createAt);
                            params.put("calorie_type", "" + post.mCalorieType);
                            break;
                        default:
                            params.put("created_time", "" + post.createAt);
                            break;
                    }
                    // Weight posts never carry attachs here, even when they have images; other
                    // types follow publishPost's image and attach-list checks.
                    if (post.mForumType != JFBPost.ForumType.WEIGHT && null != post.images && post.images.size() > 0 && null != param.getAttachs()) {
                        params.put("attachs", param.toAttachJson());
                    }
                }

                @Override
                public Object getExtra() {
                    return param.getPost();
                }

                @Override
                public Class<?> getParseClazz() {
                    return PostDetail.class;
                }
            };

            ApiCallbackDecorator callbackDecorator = new ApiCallbackDecorator(callback) {
                @Override
                public void onRequestComplete(BaseDTO result) {
                    if (result.isSucceeded()) {
                        JFBUser user = CurrentUserApis.getCurrentUser();

                        //增加用户的postCount
                        if (null != user) {
                            if (null == user.postCount) {
                                user.postCount = 0;
                            }
                            user.postCount++;
                        }
                    }
                    super.onRequestComplete(result);
                }
            };
            sendToQueue(TARGET, paramBuilder, callbackDecorator);
        } else {
            assert false;
        }
    }

    /**
     * Supplies what the senders read: the post, its attachment list and the JSON text for that
     * list.
     */
    public interface PostParam {
        JFBPost getPost();

        ArrayList<PublishAttachData> getAttachs();

        boolean isPostToQZone();

        boolean isPostToDouban();

        boolean isPostToSinaweibo();

        String toAttachJson();
    }

    /**
     * Holds one attachment's path, name, type and size; the list comes from PostParam.getAttachs.
     */
    public static class PublishAttachData {
        public String path;
        public String name;
        public String type;
        public long size;
    }

    /**
     * Fetches one thread by tid under getThreadDetails, parses the reply as PostDetail and uses
     * its own Gson. It does not call super.addParams, so this builder puts only tid.
     */
    public static void requestPostById(final String postId, RequestCallback callback) {
        ApiParamBuilder paramBuilder = new ApiParamBuilder() {

            @Override
            public Class<?> getParseClazz() {
                return PostDetail.class;
            }

            @Override
            public void addParams(RequestParams params) {
                params.put("tid", postId);
            }
        };

        // The strategy answers false for every class and every field, so it excludes nothing
        // itself; the rest of the Gson setup is whatever Utils provides.
        Gson gson = Utils.getGsonExcludeFields(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }

            @Override
            public boolean shouldSkipField(FieldAttributes field) {
                return false;
            }
        });

        sendRequest(THREAD_DETAILS, paramBuilder, callback, gson);
    }

    /**
     * Edits an existing post. It sends content if present, plus forum_type, created_time and tid,
     * with no type-specific fields or attachments.
     */
    static public void publishchangePost(final PostParam param, RequestCallback callback) {

        if (null != param && null != param.getPost()) {
            ApiParamBuilder paramBuilder = new ApiParamBuilder() {
                @Override
                public void addParams(RequestParams params) {
                    super.addParams(params);

                    JFBPost post = param.getPost();
                    if (!TextUtils.isEmpty(post.content)) {
                        params.put("content", post.content);
                    }
                    params.put("forum_type", post.mForumType.toString());
                    params.put("created_time", "" + post.createAt);
                    // The post's own id names the thread being changed.
                    params.put("tid", post.id);
                }

                @Override
                public Object getExtra() {
                    return param.getPost();
                }

                @Override
                public Class<?> getParseClazz() {
                    return PostDetail.class;
                }
            };

            ApiCallbackDecorator callbackDecorator = new ApiCallbackDecorator(callback) {
                @Override
                public void onRequestComplete(BaseDTO result) {
                    // Nothing extra happens on failure; the result is still passed to the wrapped
                    // callback below.
                    if (result.isSucceeded()) {
                        // A successful edit saves the diary as a new post does; it adds no post,
                        // so postCount stays.
                        savePostParamToDiary(param);
                    }
                    super.onRequestComplete(result);
                }
            };

            // Under doThread like new posts, so findPostParam matches queued edits too.
            sendToQueue(POST, paramBuilder, callbackDecorator);
        } else {
            assert false;
        }
    }

}
