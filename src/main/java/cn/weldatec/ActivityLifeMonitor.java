/*
 * Counts resumed activities through the lifecycle callbacks and keeps the most recently resumed
 * one in a static field. Each resume increments the count, records the activity and starts
 * JFBApplication's dynamic poll. Each pause clears the activity and decrements the count. A stop
 * that arrives while the count is zero stops the poll. The static queries read this shared count.
 */
package cn.weldatec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

@SuppressLint("NewApi")
public class ActivityLifeMonitor implements Application.ActivityLifecycleCallbacks {

	private static Activity current;
	private static int resumed = 0;
	
	private static ActivityLifeMonitor instance = null;
	
	public static ActivityLifeMonitor getInstance() {
		if(instance==null) {
			instance = new ActivityLifeMonitor();
		}
		return instance;
	}
	
	public static Activity getCurrentActivity() {
		return current;
	}
	
	private ActivityLifeMonitor() {}
	
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	@Override
	public void onActivityResumed(Activity activity) {
		resumed++;
		this.current = activity;
		Log.d(null, "After adding, Activity resume: "+resumed);
		JFBApplication.startDynamicPoll();
	}

	@Override
	public void onActivityPaused(Activity activity) {
		this.current = null;
		resumed--;
		Log.d(null, "After decreasing, Activity resume: "+resumed);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	/**
	 * When the user switches from activity A to B, A pauses (count 1 to 0), then B resumes (0 to
	 * 1), and only then A stops. At that stop the count is 1, so the poll keeps running; it stops
	 * only when no activity is resumed.
	 */
	@Override
	public void onActivityStopped(Activity activity) {
		// No activity is resumed any more, so the app has gone to the background
		if(resumed==0) {
			Log.d(null, "JFB application in background");
			this.current = null;
			JFBApplication.stopDynamicPoll();
		}
	}
	
	public static boolean isApplicationInForeground() {
		return resumed>0 ? true: false;
	}
	
	public static boolean isApplicationBeingBackgrounded() {
		return resumed==0 ? true: false;
	}

}
