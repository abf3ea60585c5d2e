/*
 * Keeps a persistent queue of outgoing requests: each one is stored in SharedPreferences as JSON
 * under a negative local id, mirrored in mRequests, and sent through a Handler. A lazily built
 * singleton reloads the stored entries and its id counter when it is created. addToQueue assigns
 * the next id and asks the RequestResult for an immediate answer and whether the request cancels a
 * waiting entry. Otherwise it saves the entry and sends it unless the queue is suspended.
 * sendAsync goes through a qiniu upload or JFBHttpClient; success removes the entry, and a failure
 * is handed to the command.
 */
package cn.weldatec.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.weldatec.JFBApplication;
import cn.weldatec.models.api.CacheApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.models.api.HttpApiBase.JFBRequestParams;
import cn.weldatec.network.JFBAsyncHttpResponseHandler;
import cn.weldatec.network.JFBHttpClient;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.task.QueueRequest.QueueRequestCommand;
import cn.weldatec.task.QueueRequest.RequestResult;
import cn.weldatec.task.QueueRequest.RequestResultBase;
import cn.weldatec.utils.Logger;
import cn.weldatec.utils.Utils;

import com.google.gson.Gson;
import com.qiniu.auth.JSONObjectRet;
import com.qiniu.conf.Conf;
import com.qiniu.io.IO;
import com.qiniu.io.PutExtra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class RequestQueue {
	private static final String REQUEST_STORAGE = "REQUEST_PREFERENCE";
	/**
	 * Holds the last id handed out; readAll skips this key when loading entries and uses it to
	 * restore mId.
	 */
	private final static String ACTIONID_KEY = "Action_ID";
	private SharedPreferences mPreference;
	private ArrayList<QueueParam> mRequests;
	private static RequestQueue instance = null;
	/**
	 * Next local id to hand out; every step that changes it only lowers it, so each new entry gets
	 * an unused id.
	 */
	private int mId = -1;
	private Handler mHandler;
	private boolean mIsSuspend;

	private ArrayList<PublishObserver> mObservers;

	private RequestQueue() {
		mPreference = JFBApplication.getInstance().getSharedPreferences(REQUEST_STORAGE, Context.MODE_PRIVATE);
		mRequests = new ArrayList<RequestQueue.QueueParam>();
		// The no-argument Handler binds to the Looper of the thread that first calls getInstance,
		// so every send and the startProcess work run on that thread.
		mHandler = new Handler();
		readAll();
	}

	public static void registerPublishObserver(PublishObserver observer) {
		if (!getObservers().contains(observer)) {
			getObservers().add(observer);
		}
	}

	public static void unregisterPublishObserver(PublishObserver observer) {
		getObservers().remove(observer);
	}

	public static void notifyPublishObservers(String id, boolean success) {
		for (PublishObserver observer : getObservers()) {
			observer.notifyPublished(id, success);
		}
	}

	private static ArrayList<PublishObserver> getObservers() {
		if (getInstance().mObservers == null) {
			getInstance().mObservers = new ArrayList<RequestQueue.PublishObserver>();
		}
		return getInstance().mObservers;
	}

	private static RequestQueue getInstance() {
		if (instance == null) {
			instance = new RequestQueue();
		}
		return instance;
	}

	public static void startProcess() {
		getInstance().mIsSuspend = false;
		// Clearing and resending happen later on the handler thread, not inside this call.
		getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				clearPending();
				getInstance().handleAll();
			}
		});
	}

	public static void stopProcess() {
		getInstance().mIsSuspend = true;
	}

	private boolean isSuspend() {
		return mIsSuspend;
	}

	private static void clearPending() {
		// Drops entries that have failed three or more times. Ids are collected first so that
		// removal does not shift the indexes still being read.
		if (!getInstance().isEmpty()) {
			ArrayList<String> ids = new ArrayList<String>();
			for (int i = 0; i < getInstance().mRequests.size(); i++) {
				QueueParam param = getInstance().mRequests.get(i);
				if (param.retryTimes >= 3) {
					ids.add(param.id);
				}
			}
			for (int i = 0; i < ids.size(); i++) {
				getInstance().removeSent(ids.get(i));
			}
			// An entry marked IN_SENDING here is in flight: its reply or failure settles it (readAll
			// starts stored entries as TO_SEND), so it is left as it is and not sent again.
		}
	}

	private void sendAsync(final QueueRequestCommand cmd, final long waitTime) {
		// Runs after waitTime ms on the handler thread; both callers pass 0.
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				final JFBRequestParams param = cmd.getRequest();
				Logger.d("test1","sendAsync id = " + cmd.getActionId() + "param Command = " + param.getCommand());
				// Uploads the file at the url parameter under the key parameter with the current
				// upload token. Success calls processResponse with null and then removes the
				// entry; failure leaves the entry queued.
				if ("qiniuUpload".equals(param.getCommand())) {
					PutExtra extra = new PutExtra();
					extra.params = new HashMap<String, String>();
					Uri uri = Uri.parse(param.getParamFromKey("url"));
					IO.putFile(JFBApplication.getAppContext(), Conf.getUpToken(), param.getParamFromKey("key"),
							uri,
							extra, new JSONObjectRet(0) {
								@Override
								public void onProcess(long current, long total) {
								}

								@Override
								public void onSuccess(JSONObject resp) {
									cmd.processResponse(null);
									removeSent(cmd.getActionId());
								}

								@Override
								public void onFailure(Exception ex) {
									cmd.processError(ex);
								}
							});
				} else {
					// addPost and doThread requests also carry their queue id as action_id.
					if (param.getCommand().equals("addPost")
							|| param.getCommand().equals("doThread")) {
						param.put("action_id", cmd.getActionId());
					}
					JFBHttpClient.postInBackground(cmd.isSecure(), param,
							new JFBAsyncHttpResponseHandler() {
								@Override
								public Class<?> getParseClazz() {
									return cmd.getClazz();
								}

								@Override
								public void onSuccess(BaseDTO respObject) {
									cmd.processResponse(respObject);
									removeSent(cmd.getActionId());
								}

								@Override
								public void onFailure(Throwable error) {
									cmd.processError(error);
								}
							});
				}
			}
		}, waitTime);
	}

	private boolean isEmpty() {
		return mRequests.isEmpty();
	}

	/**
	 * Looks only at the head; get(0) throws on an empty list, so callers check isEmpty first.
	 */
	private boolean isBusy() {
		return mRequests.get(0).status == QueueParam.IN_SENDING;
	}

	/**
	 * Scans from the oldest end and removes only the first matching entry that is not in flight,
	 * from both the list and storage.
	 */
	public static boolean processInQueue(Condition condition) {
		boolean removed = false;
		RequestQueue queue = getInstance();
		if (!queue.isEmpty()) {
			Iterator<QueueParam> iter = queue.mRequests.iterator();
			while (iter.hasNext()) {
				QueueParam param = iter.next();
				if (param.status != QueueParam.IN_SENDING
						&& condition.isTarget(param)) {
					iter.remove();
					queue.mPreference.edit().remove(param.id).commit();
					removed = true;
					break;
				}
			}
		}
		return removed;
	}

	/**
	 * Same as processInQueue but from the newest end, so the latest match is the one removed.
	 */
	public static boolean reverseProcessInQueue(Condition condition) {
		boolean removed = false;
		RequestQueue queue = getInstance();
		for (int i = queue.mRequests.size() - 1; i >= 0; i--) {
			QueueParam param = queue.mRequests.get(i);
			if (param.status != QueueParam.IN_SENDING && condition.isTarget(param)) {
				queue.mRequests.remove(i);
				queue.mPreference.edit().remove(param.id).commit();
				removed = true;
				break;
			}
		}
		return removed;
	}

	/**
	 * Example: once queued post -3 gets its server id, every entry whose linkedId is -3 takes that
	 * id instead.
	 */
	public static void updateLinkedId(String queueId, String serverId) {
		if (!getInstance().isEmpty()) {
			for (QueueParam param : getInstance().mRequests) {
				if (param.linkedId != null && param.linkedId.equals(queueId)) {
					param.linkedId = serverId;
				}
			}
		}
	}

	/**
	 * Hands out the head only when it is TO_SEND and marks it IN_SENDING, so a second call returns
	 * null; entries behind a busy head are never returned.
	 */
	public static QueueParam getFirstToSend() {
		RequestQueue queue = getInstance();
		if (queue.isEmpty())
			return null;
		QueueParam param = queue.mRequests.get(0);
		if (param.status == QueueParam.TO_SEND) {
			param.status = QueueParam.IN_SENDING;
			return param;
		} else {
			return null;
		}
	}

	private void removeSent(String id) {
		if (!this.isEmpty()) {
			removeRequests(id);
			mPreference.edit().remove(id).commit();
			// Only the removal that empties the queue triggers the cache cleanup, passing the
			// current mId.
			if (this.isEmpty()) {
				//清空缓存，减少本地数据
				CacheApis.removeInvalidPublish(mId);
			}
		}
	}

	private void removeRequests(String id) {
		if (mRequests != null) {
			int removeindex = -1;
			// If several entries share the id, only the last match is removed.
			for (int i = 0; i < mRequests.size(); i++) {
				if (TextUtils.equals(mRequests.get(i).id, id)) {
					removeindex = i;
				}
			}
			if (removeindex != -1) {
				mRequests.remove(removeindex);
			}
		}
	}

	private Handler getHandler() {
		return mHandler;
	}

	/**
	 * True when a queued entry has this command and a created_time parameter equal to createat;
	 * entries whose JSON fails to parse are skipped.
	 */
	public static boolean findParams(String command, long createat) {
		boolean find = false;
		Gson gson = Utils.getGsonExcludeFields(null);
		for (QueueParam queueParam : getInstance().mRequests) {
			if (!TextUtils.equals(queueParam.command, command))
				continue;
			try {
				JFBRequestParams param = new HttpApiBase.JFBRequestParams();
				param.fromJson(queueParam.paramJson);
				if (param != null) {
					String created_time = param.getParamFromKey("created_time");
					if (TextUtils.equals(created_time, createat + "")) {
						find = true;
						break;
					}
				}
			} catch (Exception e) {
				continue;
			}

		}
		return find;
	}

	public static BaseDTO addToQueue(boolean isSecure, JFBRequestParams request,
			Class<?> cls) {
		RequestQueue queue = getInstance();
		QueueParam param = new QueueParam();
		param.command = request.getCommand();
		param.isSecure = isSecure;
		param.paramJson = request.toJson();
		// Example: with mId -1 the entry gets id "-1" and mId becomes -2.
		param.id = ((Integer) (queue.mId--)).toString();
		if (cls != null) {
			param.clsName = cls.getName();
		}

		RequestResult result = RequestResultBase.createInstance(param, request);
		param.linkedId = result.getLinkedId();

		// True means the new request cancelled a waiting one, so nothing is stored or sent, yet
		// the caller still gets the early result.
		if (!result.processInQueue()) {
			//保存数据
			Logger.d("test1","save id = " + param.id + "param Command = " + request.getCommand());
			queue.save(param);
			// While the queue is suspended the request waits for the next startProcess.
			if (!queue.isSuspend())
				queue.handleCurdata(param);
		}
		return result.getResult();
	}

	private void handleAll() {
		//不处于挂起状态
		if ((!isSuspend()) && (!isEmpty()) && (!isBusy()) && getInstance().mRequests != null) {
			// Sends nothing while the head is in flight; otherwise every entry not in flight is
			// sent.
			for (int i = 0; i < getInstance().mRequests.size(); i++) {
				QueueParam param = getInstance().mRequests.get(i);
				// Every entry not already being sent goes at once with no delay, so order of arrival
				// is not enforced.
				if (param.status == QueueParam.IN_SENDING)
					continue;
				QueueRequestCommand command = QueueRequest.createRequest(param);
				sendAsync(command, 0);
			}
		}
	}

	private void handleCurdata(QueueParam param) {
		QueueRequestCommand command = QueueRequest.createRequest(param);
		sendAsync(command, 0);
	}

	private void save(QueueParam param) {
		Gson gson = Utils.getGsonExcludeFields(null);
		String json = gson.toJson(param);
		// The entry and the last-id key go out in one commit before the entry joins the list.
		mPreference.edit().putString(param.id, json).putString(ACTIONID_KEY, param.id).commit();
		mRequests.add(param);
	}

	private void readAll() {
		Map<String, ?> map = mPreference.getAll();
		Gson gson = Utils.getGsonExcludeFields(null);
		String key;
		String value;
		for (Entry<String, ?> item : map.entrySet()) {
			key = item.getKey();
			if (ACTIONID_KEY.equals(key)) {
				continue;
			}
			value = (String) item.getValue();
			try {
				QueueParam param = gson.fromJson(value, QueueParam.class);
				// Every loaded entry starts as TO_SEND, whatever its status was when stored.
				param.status = QueueParam.TO_SEND;
				mRequests.add(param);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// Sorts by numeric id, highest first: -1, -5, -2 become -1, -2, -5, which is creation
		// order, and the last element holds the lowest id.
		Collections.sort(mRequests, new Comparator<QueueParam>() {
			public final int compare(QueueParam a, QueueParam b) {
				int val1 = Integer.parseInt(a.id);
				int val2 = Integer.parseInt(b.id);
				return (val2 - val1);
			}
		});
		if (!isEmpty()) {
			int prev = mId;
			int val = Integer.parseInt(mRequests.get(mRequests.size() - 1).id);
			Log.i("RequestQueue", String.valueOf(val) + " mId:" + mId);
			// With lowest stored id -5 and mId -1, mId becomes -6.
			if (val <= prev) {
				mId = val;
				mId--;
			}
		}

		String str = mPreference.getString(ACTIONID_KEY, String.valueOf(0));
		try {
			// The stored id was the last one handed out, so numbering goes on one below it. Keeps
			// the smaller of that and the value derived from the entries.
			int id = Integer.parseInt(str) - 1;
			// Example: a stored -5 gives -6; with no key stored, the default 0 gives -1.
			if (id >= mId) {
				id = mId;
			}
			mId = id;
		} catch (Exception e) {
			e.printStackTrace();
		}

		//如果list没有数据，就清空本地缓存数据
		if (isEmpty()) {
			CacheApis.removeInvalidPublish(mId);
		}
	}

	/**
	 * A negative id such as -7 brings mId down to at most -8; null is read as 0 and, like any
	 * non-negative id, changes nothing.
	 */
	public static void setMid(String actionId) {
		if (actionId == null) {
			actionId = "0";
		}
		int id = Integer.valueOf(actionId);
		if (id < 0) {
			getInstance().mId = Math.min(getInstance().mId, id - 1);
		}
	}

	private void clear() {
		mRequests.clear();
		// Wipes every stored request. mId in memory is left as is, and the last-id key is written
		// back so that numbering goes on below it after a restart.
		mPreference.edit().clear().putString(ACTIONID_KEY, String.valueOf(mId + 1)).commit();
	}

	public static void clearAll() {
		getInstance().clear();
	}

	/**
	 * One queued request. Its status goes from TO_SEND to IN_SENDING when a command is built or
	 * getFirstToSend takes it, and to SENT on reply.
	 */
	public static class QueueParam {
		public static final int IN_SENDING = 1;
		public static final int TO_SEND = 0;
		public static final int SENT = 2;
		public String command;
		public String id;
		public String linkedId;
		public boolean isSecure;
		public String paramJson;
		public transient int retryTimes;
		public transient long timeToResend;
		public transient int status;
		public transient String clsName;
	}

	/**
	 * Called with the queue id of a doThread request and whether the server accepted it.
	 */
	public interface PublishObserver {
		public void notifyPublished(String actionId, boolean success);
	}

	public static interface Condition {
		boolean isTarget(QueueParam param);
	}
}
