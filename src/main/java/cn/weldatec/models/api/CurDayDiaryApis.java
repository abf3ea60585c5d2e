/*
 * Holds today's diary in one static field and keeps it in step with the server and with
 * DataCacheByTime. requestCurDayDiary fetches the day's diary; on success it reads the cached
 * copy, merges the two section by section, stores the result, passes the server data to the
 * current BaseActivity and saves the cache. A single section edited locally goes through
 * updateDiary(Object), which writes it into the held diary and saves. If the diary is still empty
 * when the request finishes, it falls back to the cached copy, and clearData drops it.
 */
package cn.weldatec.models.api;

import cn.weldatec.JFBApplication;
import cn.weldatec.cache.DataCacheByTime;
import cn.weldatec.models.JFBDiary_breakfast;
import cn.weldatec.models.JFBDiary_dinner;
import cn.weldatec.models.JFBDiary_exercise;
import cn.weldatec.models.JFBDiary_lunch;
import cn.weldatec.models.JFBDiary_other;
import cn.weldatec.models.JFBDiary_weight;
import cn.weldatec.network.RequestParams;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.CurDiary;
import cn.weldatec.ui.activity.BaseActivity;

import java.util.ArrayList;

public class CurDayDiaryApis {
    private static final String CURDAY = "getTodayDiary";
    /**
     * Shared by all callers; it is null until a request finishes or a section is updated, and
     * again after clearData.
     */
    private static CurDiary diary;

    public static CurDiary getDiary() {
        return diary;
    }

    /**
     * When diary is already null, the first assignment throws and the empty catch absorbs it, so a
     * second call simply does nothing.
     */
    public static void clearData() {
        try {
            diary.diary = null;
            diary = null;
        } catch (Exception e) {
        }
    }

    /**
     * Chooses the section by runtime type. Any ArrayList is taken as the exercise list, because
     * generic types are erased at runtime. An object of any other type changes nothing.
     */
    public static void updateDiary(Object obj) {
        if (diary == null)
            diary = new CurDiary();
        if (obj instanceof JFBDiary_breakfast) {
            diary.diary.breakfast = (JFBDiary_breakfast) obj;
        } else if (obj instanceof JFBDiary_lunch) {
            diary.diary.lunch = (JFBDiary_lunch) obj;
        } else if (obj instanceof JFBDiary_dinner) {
            diary.diary.dinner = (JFBDiary_dinner) obj;
        } else if (obj instanceof JFBDiary_other) {
            diary.diary.other = (JFBDiary_other) obj;
        } else if (obj instanceof ArrayList) {
            diary.diary.exercise = (ArrayList<JFBDiary_exercise>) obj;
        } else if (obj instanceof JFBDiary_weight) {
            diary.diary.weight = (JFBDiary_weight) obj;
        }
        // Runs even when obj matched no section.
        DataCacheByTime.save();
    }

    /**
     * If either side or its inner diary is null, the other side is returned unchanged, which may
     * itself be null. Otherwise each section is merged with getLatest, current data first.
     */
    public static CurDiary updateDiary(CurDiary currDiary, CurDiary reData) {
        if (currDiary == null || currDiary.diary == null) {
            return reData;
        } else if (reData == null || reData.diary == null) {
            return currDiary;
        } else {
            CurDiary newdiary = new CurDiary();
            newdiary.diary.breakfast = JFBDiary_breakfast.getLatest(
                    currDiary.diary.breakfast, reData.diary.breakfast);
            newdiary.diary.lunch = JFBDiary_lunch.getLatest(
                    currDiary.diary.lunch, reData.diary.lunch);
            newdiary.diary.dinner = JFBDiary_dinner.getLatest(
                    currDiary.diary.dinner, reData.diary.dinner);
            newdiary.diary.other = JFBDiary_other.getLatest(
                    currDiary.diary.other, reData.diary.other);
            newdiary.diary.weight = JFBDiary_weight.getLatest(
                    currDiary.diary.weight, reData.diary.weight);
            // Only the first exercise entry from each side is considered, so the merged diary gets
            // at most one. For example, current [a, b] and server [c] give getLatest(a, c);
            // current empty and server [c] give c; if both are empty, nothing is added.
            if (currDiary.diary.exercise != null
                    && currDiary.diary.exercise.size() > 0) {
                if (reData.diary.exercise != null
                        && reData.diary.exercise.size() > 0) {
                    newdiary.diary.exercise
                            .add(JFBDiary_exercise
                                    .getLatest(currDiary.diary.exercise.get(0),
                                            reData.diary.exercise.get(0)));
                } else {
                    newdiary.diary.exercise.add(currDiary.diary.exercise.get(0));
                }
            } else if (reData.diary.exercise != null
                    && reData.diary.exercise.size() > 0) {
                newdiary.diary.exercise.add(reData.diary.exercise.get(0));
            }
            return newdiary;
        }
    }

    public static void requestCurDayDiary(HttpApiBase.RequestCallback callback) {
        // Sends only the base parameters; the request needs nothing beyond them.
        HttpApiBase.ApiParamBuilder apiParamBuilder = new HttpApiBase.ApiParamBuilder() {
            @Override
            public void addParams(RequestParams params) {
                super.addParams(params);
            }

            @Override
            public Class<?> getParseClazz() {
                return CurDiary.class;
            }
        };
        HttpApiBase.ApiCallbackDecorator apiBaseCallback = new HttpApiBase.ApiCallbackDecorator(
                callback) {

            @Override
            public void handleLocalCache(BaseDTO result) {
                // A failed response leaves both the held diary and the cache untouched.
                if (result.isSucceeded()) {
                    CurDiary redata = (CurDiary) result;
                    CurDiary currDiary = DataCacheByTime.read();
                    // Merges with the cached copy passed first; if either side lacks an inner
                    // diary, the other side is taken as it is.
                    diary = updateDiary(currDiary, redata);

                    // The activity gets the raw server data, not the merged diary, and only when
                    // the server sent an inner diary and the current activity is a BaseActivity.
                    if (redata.diary != null
                            && JFBApplication.sInstance.getCurrentActivity() instanceof BaseActivity) {
                        BaseActivity activity = (BaseActivity) JFBApplication.sInstance
                                .getCurrentActivity();
                        activity.onGetCurDayDiaryData(redata);
                    }
                    DataCacheByTime.save();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // If nothing set the diary during the request, it is loaded from the cache, so
                // getDiary can still return data.
                if (diary == null)
                    diary = DataCacheByTime.read();
            }

            @Override
            public void onCacheLoaded(BaseDTO result) {
                super.onCacheLoaded(result);
            }
        };

        HttpApiBase.sendRequest(CURDAY, apiParamBuilder, apiBaseCallback);
    }
}
