/*
 * Listens for a broadcast and, when a user is logged in, fetches the current day's diet diary and
 * posts a reminder notification when meals are missing. The request callback shows no progress or
 * errors, and failure, cancel and timeout do nothing. On completion it reads the diary from
 * CurDayDiaryApis. A missing diary gives a general reminder; otherwise it names each missing meal
 * among breakfast, lunch and dinner. sendnotify builds a notification that opens PublishActivity
 * on the diet forum.
 */
package cn.weldatec.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.weldatec.JFBApplication;
import cn.weldatec.R;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.api.CurDayDiaryApis;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.CurDiary;
import cn.weldatec.ui.activity.PublishActivity;
import cn.weldatec.utils.Logger;

public class CallAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("test1", "CallAlarm onReceive");
        // When no user is logged in, no request is made and no notification appears.
        if (CurrentUserApis.isLoggedIn()) {
            Logger.d("test1", "CallAlarm requestCurDayDiary");
            CurDayDiaryApis.requestCurDayDiary(new HttpApiBase.RequestCallback() {
                @Override
                public boolean isShowProgross() {
                    return false;
                }

                @Override
                public boolean isShowError() {
                    return false;
                }

                @Override
                public void onRequestFailure(Throwable error) {

                }

                @Override
                public void onRequestCanceled() {

                }

                @Override
                public void onRequestTimeout() {

                }

                @Override
                public void onRequestComplete(BaseDTO object) {
                    // The diary is taken from CurDayDiaryApis rather than from the object
                    // argument.
                    CurDiary curdiary = CurDayDiaryApis.getDiary();
                    if(curdiary == null || curdiary.diary == null){
                        sendnotify("您还有饮食未记录哦！");
                        return;
                    }
                    // When all three meals are recorded, no notification is sent.
                    if(curdiary.diary.breakfast == null ||
                            curdiary.diary.lunch == null ||
                            curdiary.diary.dinner == null){
                        String meals = "";
                        if(curdiary.diary.breakfast == null)
                            meals += "早餐,";
                        if(curdiary.diary.lunch == null)
                            meals += "午餐,";
                        if(curdiary.diary.dinner == null)
                            meals += "晚餐,";
                        // Drops the trailing comma. At least one meal is null in this branch, so
                        // meals is never empty; missing breakfast and dinner give "早餐,晚餐," then
                        // "早餐,晚餐".
                        meals = meals.substring(0, meals.length()-1);

                        sendnotify("您还有" + meals + "未记录哦！");
                    }
                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onCacheLoaded(BaseDTO cachedData) {

                }

                @Override
                public void handleLocalCache(BaseDTO cacheData) {

                }
            });
        }
    }

    private void sendnotify(String text){
        NotificationManager nm = (NotificationManager) JFBApplication.sAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = new Notification(R.drawable.ic_launcher,
                "减肥帮", System.currentTimeMillis());
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        n.flags = Notification.FLAG_AUTO_CANCEL;

        Intent i = new Intent(JFBApplication.sAppContext, PublishActivity.class);
        // NEW_TASK is needed because the activity is started from the application context.
        // CLEAR_TOP closes activities above an existing PublishActivity in its task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("forumType", JFBPost.ForumType.DIET.name());
        // The fixed request code with FLAG_UPDATE_CURRENT makes each call reuse one PendingIntent
        // and refresh its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(
                JFBApplication.sAppContext, R.string.app_name, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        n.setLatestEventInfo(JFBApplication.sAppContext, "减肥帮",
                text, contentIntent);

        // The same id is used each time, so a new reminder replaces the previous one instead of
        // stacking.
        nm.notify(R.string.app_name, n);
    }
}
