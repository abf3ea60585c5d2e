/*
 * Holds process-wide state and setup. onCreate publishes this instance and its context as statics,
 * registers the activity lifecycle monitor, and starts the image loader and the time-based data
 * cache. Static helpers lazily build shared objects: the app info sent with requests and a
 * main-thread Handler. They also run a foreground poll loop that startDynamicPoll and
 * stopDynamicPoll switch on and off through the sPolling flag. Instance members keep the current
 * activity, a lazily made Gson and the weight data. A network receiver, once registered, restarts
 * the request queue whenever connectivity returns.
 */
package cn.weldatec;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.weldatec.cache.DataCacheByTime;
import cn.weldatec.models.JFBBaiduPushInit;
import cn.weldatec.models.api.HttpApiBase.ApiSilentCallback;
import cn.weldatec.models.api.PlatformApis;
import cn.weldatec.network.entity.dto.Weights;
import cn.weldatec.task.RequestQueue;
import cn.weldatec.utils.Utils;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class JFBApplication extends Application {

	/**
	 * Set first thing in onCreate. getInstance and getAppInfo read it, so they return null or fail
	 * if called before the Application is created.
	 */
	public static JFBApplication sInstance;
	public static Context sAppContext;

	/** 百度推送的 API key，PushManager.startWork 使用 */
	public static String baidu_app_push_key = "baidu_push_api_key";

	/** 新动态轮询的间隔 */
	private static final long POLL_INTERVAL = 60 * 1000;

	private static AppInfo sAppInfo;
	private static Handler sMainHandler;
	/**
	 * True while the poll chain is scheduled. sPollTask reads it to decide whether to repost
	 * itself, and startDynamicPoll reads it to avoid starting a second chain.
	 */
	private static boolean sPolling = false;
	/** 服务器返回用户被锁定（2000002）时置为 true */
	private static boolean sAbnormal = false;

	/**
	 * Holds a strong reference to whatever setCurrentActivity last stored, until it is replaced.
	 */
	private Activity mCurrentActivity;
	private Gson mGson;
	private Weights mWeights;
	private boolean mRecordWeightOnce;
	/**
	 * Non-null once registerNetworkStatusReceiver has run, and that method's null check uses it to
	 * register only once.
	 */
	private BroadcastReceiver mNetworkStatusReceiver;

	/**
	 * 随每个请求发送的应用信息：source 为渠道，version 为版本名
	 */
	public static class AppInfo {
		public String source;
		public String version;
	}

	@Override
	public void onCreate() {
		// Utils 在类加载时就读取 sAppContext，所以最先设置
		sInstance = this;
		sAppContext = getApplicationContext();
		super.onCreate();

		// The lifecycle monitor singleton is registered here, so it receives callbacks for every
		// activity created after startup.
		registerActivityLifecycleCallbacks(ActivityLifeMonitor.getInstance());
		initImageLoader();
		DataCacheByTime.init(this);
	}

	private void initImageLoader() {
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(defaultOptions)
				.build();
		ImageLoader.getInstance().init(config);
	}

	public static JFBApplication getInstance() {
		return sInstance;
	}

	public static Context getAppContext() {
		return sAppContext;
	}

	/**
	 * Builds the AppInfo on the first call and caches it. The version comes from the package info
	 * and the source from the channel meta-data entry. If the package lookup throws, the trace is
	 * printed, version stays null and source still falls back to "default". The method is not
	 * synchronized, so two concurrent first calls may each build an instance, and the last
	 * assignment wins.
	 */
	public static AppInfo getAppInfo() {
		if (sAppInfo == null) {
			AppInfo info = new AppInfo();
			try {
				PackageManager pm = sInstance.getPackageManager();
				info.version = pm.getPackageInfo(sInstance.getPackageName(), 0).versionName;
				// 渠道取自 manifest 的 UMENG_CHANNEL，没有时为 default
				ApplicationInfo appInfo = pm.getApplicationInfo(sInstance.getPackageName(),
						PackageManager.GET_META_DATA);
				if (appInfo.metaData != null) {
					info.source = appInfo.metaData.getString("UMENG_CHANNEL");
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Covers three cases: a missing meta-data bundle, a missing channel entry, and an
			// empty one. Example: no bundle gives source "default".
			if (TextUtils.isEmpty(info.source)) {
				info.source = "default";
			}
			sAppInfo = info;
		}
		return sAppInfo;
	}

	/**
	 * 没有客户端 id 时返回 null，请求里就不带 client_id
	 */
	public static String getClientId() {
		return null;
	}

	/**
	 * Created on first use and bound to the main looper. Runnables posted through it run on the UI
	 * thread whichever thread posts them.
	 */
	public static Handler getMainHandler() {
		if (sMainHandler == null) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}
		return sMainHandler;
	}

	/**
	 * 现有接口里没有查询新动态/新通知数的命令，这里只保持前台轮询的节拍，每次不做请求。
	 */
	private static final Runnable sPollTask = new Runnable() {
		@Override
		public void run() {
			// The task reposts itself only while sPolling is true. A tick that runs after the flag
			// is cleared simply ends the chain.
			if (sPolling) {
				getMainHandler().postDelayed(this, POLL_INTERVAL);
			}
		}
	};

	/**
	 * 每次页面 resume 都会调用，已在轮询时不重复开始
	 */
	public static void startDynamicPoll() {
		if (sPolling) {
			return;
		}
		sPolling = true;
		// The first tick fires one full interval after start, not immediately.
		getMainHandler().postDelayed(sPollTask, POLL_INTERVAL);
	}

	public static void stopDynamicPoll() {
		sPolling = false;
		// Removing the pending post stops a queued tick. Clearing the flag first covers a tick
		// that is running at that moment.
		getMainHandler().removeCallbacks(sPollTask);
	}

	public static void setAbnormal(boolean abnormal) {
		sAbnormal = abnormal;
	}

	public Activity getCurrentActivity() {
		return mCurrentActivity;
	}

	public void setCurrentActivity(Activity activity) {
		mCurrentActivity = activity;
	}

	public Gson getGson() {
		if (mGson == null) {
			// Built once from Utils.getGsonExcludeFields(null) and reused by later calls.
			mGson = Utils.getGsonExcludeFields(null);
		}
		return mGson;
	}

	public Weights getWeights() {
		return mWeights;
	}

	public void setWeights(Weights weights) {
		mWeights = weights;
	}

	public void setRecordWeightOnce(boolean recordWeightOnce) {
		mRecordWeightOnce = recordWeightOnce;
	}

	/**
	 * 登录后把百度推送的 channel/user id 报给服务器（读取 JFB_PREFERENCE 里的 baidu_init）
	 */
	public void registerPushId() {
		SharedPreferences preferences = getSharedPreferences("JFB_PREFERENCE", Activity.MODE_PRIVATE);
		// Reads the stored push-init JSON from the private preferences file, or an empty string
		// when the entry is absent.
		String baiduPushInit = preferences.getString("baidu_init", "");
		JFBBaiduPushInit pushInit = null;
		try {
			// Gson returns null for empty input, and any parse exception is swallowed. Either way
			// pushInit stays null and nothing is reported.
			pushInit = new Gson().fromJson(baiduPushInit, JFBBaiduPushInit.class);
		} catch (Exception e) {
		}
		// The ids are sent only when both the channel id and the user id are non-empty. Otherwise
		// the method returns without retrying.
		if (pushInit != null && pushInit.responseParams != null
				&& !TextUtils.isEmpty(pushInit.responseParams.channelId)
				&& !TextUtils.isEmpty(pushInit.responseParams.userId)) {
			PlatformApis.registerPushId(pushInit.responseParams.channelId,
					pushInit.responseParams.userId, new ApiSilentCallback());
		}
	}

	/**
	 * 监听网络变化，联网时发送队列里的请求。注册时也发送一次。
	 */
	public void registerNetworkStatusReceiver() {
		if (mNetworkStatusReceiver != null) {
			return;
		}
		mNetworkStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Runs on every connectivity broadcast, disconnects included. The queue is started
				// only when Utils reports a usable network.
				if (Utils.isNetworkAvailable()) {
					RequestQueue.startProcess();
				}
			}
		};
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// From API 33 the overload with an export flag is used. NOT_EXPORTED still delivers system
		// broadcasts such as this connectivity action.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mNetworkStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mNetworkStatusReceiver, filter);
		}
		// Drains the queue once at registration without waiting for a broadcast, whether or not a
		// network is up.
		RequestQueue.startProcess();
	}
}
