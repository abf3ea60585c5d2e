/*
 * Builds and sends the app's API requests. Each public send method picks secure and queued flags
 * and calls the private sendRequest. That method fills a JFBRequestParams with the method name and
 * client fields, then lets an ApiParamBuilder add its own fields. It then either hands the params
 * to RequestQueue and reports the returned result at once, or posts them through JFBHttpClient
 * with a handler that forwards start, success, failure and finish to a RequestCallback. List
 * builders turn an ApiCommonParam or ApiCountParam into paging fields, and ApiCallbackDecorator
 * lets a caller wrap another callback and override only some events.
 */
package cn.weldatec.models.api;

import cn.weldatec.JFBApplication;
import cn.weldatec.R;
import cn.weldatec.network.JFBAsyncHttpResponseHandler;
import cn.weldatec.network.JFBHttpClient;
import cn.weldatec.network.RequestParams;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.task.RequestQueue;
import cn.weldatec.utils.UiUtilities;
import cn.weldatec.utils.Utils;

import com.google.gson.Gson;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpApiBase {
	public static interface ApiArrayParam {
		public ArrayList<?> getArrayParam();
	}

	public static interface ApiCommonParam {
		/**
		 * Each constant's toString is the string sent as the "key" request field, so CREATED_TIME
		 * goes out as key=created_time.
		 */
		public static enum KeyType {
			TID {
				@Override
				public String toString() {
					return "tid";
				}
			},
			CREATED_TIME {
				@Override
				public String toString() {
					return "created_time";
				}
			},
			LASTPOST_TIME {
				@Override
				public String toString() {
					return "lastpost_time";
				}
			}
		}

		public KeyType getKey();

		/**
		 * A null before or after key is left out of the request by the list builders, so either
		 * bound is optional.
		 */
		public String getBeforeKey();

		public String getAfterKey();
	}

	public static interface ApiCountParam extends ApiCommonParam {

		public String getCount();
	}

	/**
	 * Default builder: it adds no fields, parses replies as BaseDTO and has no extra object, and
	 * subclasses override whichever of these a request needs.
	 */
	public static class ApiParamBuilder {
		public void addParams(RequestParams params) {

		}

		public Class<?> getParseClazz() {
			return BaseDTO.class;
		}

		public Object getExtra() {
			return null;
		}
	}

	/**
	 * Adds page_count on top of the paging fields of ApiCommonListRequestBuilder; getCommonParams
	 * returns the same object as getCountParams, so both steps read one parameter set and
	 * subclasses implement only getCountParams.
	 */
	public static abstract class ApiCountListRequestBuilder extends
			ApiCommonListRequestBuilder {
		public abstract ApiCountParam getCountParams();

		@Override
		public void addParams(RequestParams params) {
			// The parent's fields go in first; getCountParams must not return null, because
			// getCount is called on it directly.
			super.addParams(params);
			ApiCountParam param = getCountParams();
			if (param.getCount() != null) {
				params.put("page_count", param.getCount());
			}
		}

		public ApiCommonParam getCommonParams() {
			return getCountParams();
		}
	}

	/**
	 * Same as ApiCountListRequestBuilder but built on the id-based parent, so the paging bounds go
	 * out as after_id and before_id.
	 */
	public static abstract class ApiCountListRequestBuilderByid extends
			ApiCommonListRequestBuilderByid {
		public abstract ApiCountParam getCountParams();

		@Override
		public void addParams(RequestParams params) {
			super.addParams(params);
			ApiCountParam param = getCountParams();
			if (param.getCount() != null) {
				params.put("page_count", param.getCount());
			}
		}

		public ApiCommonParam getCommonParams() {
			return getCountParams();
		}
	}

	public static abstract class ApiCommonListRequestBuilder extends
			ApiParamBuilder {
		public abstract ApiCommonParam getCommonParams();

		@Override
		public void addParams(RequestParams params) {
			// The key is required: the asserts fire only when assertions are enabled, otherwise a
			// null param or key fails at the put. Example: key TID, after "123" and no before
			// gives key=tid and after_key=123.
			ApiCommonParam cParams = getCommonParams();
			assert cParams != null;
			assert cParams.getKey() != null;
			params.put("key", cParams.getKey().toString());
			if (cParams.getAfterKey() != null) {
				params.put("after_key", cParams.getAfterKey());
			}
			if (cParams.getBeforeKey() != null) {
				params.put("before_key", cParams.getBeforeKey());
			}
		}
	}

	/**
	 * Differs from ApiCommonListRequestBuilder only in the field names used for the after and
	 * before values.
	 */
	public static abstract class ApiCommonListRequestBuilderByid extends
			ApiParamBuilder {
		public abstract ApiCommonParam getCommonParams();

		@Override
		public void addParams(RequestParams params) {
			ApiCommonParam cParams = getCommonParams();
			assert cParams != null;
			assert cParams.getKey() != null;
			params.put("key", cParams.getKey().toString());
			if (cParams.getAfterKey() != null) {
				params.put("after_id", cParams.getAfterKey());
			}
			if (cParams.getBeforeKey() != null) {
				params.put("before_id", cParams.getBeforeKey());
			}
		}
	}

	/**
	 * Records every file part in mFileMap alongside the base params, so a request with both plain
	 * fields and files can be written to JSON and rebuilt.
	 */
	public static class JFBRequestParams extends RequestParams {
		private ConcurrentHashMap<String, FileData> mFileMap;
		private Object mData;

		private static class FileData {
			public FileData(String url, String fileName, String contentType) {
				this.url = url;
				this.fileName = fileName;
				this.contentType = contentType;
			}

			public String url;
			public String fileName;
			public String contentType;
		}

		@Override
		public void put(String key, String url, String fileName,
				String contentType) {
			// The map is created lazily, so it stays null for requests without files.
			if (mFileMap == null) {
				mFileMap = new ConcurrentHashMap<String, FileData>();
			}
			FileData data = new FileData(url, fileName, contentType);
			mFileMap.put(key, data);
			super.put(key, url, fileName, contentType);
		}

		public ConcurrentHashMap<String, String> getParamMap() {
			return urlParams;
		}

		/**
		 * Serializes the plain fields and the file map together; the object set through setExtra
		 * is not part of the JSON.
		 */
		public String toJson() {
			Gson jfbGson = Utils.getGsonExcludeFields(null);
			ParamWrapper wrapper = new ParamWrapper();
			wrapper.fileMap = mFileMap;
			wrapper.paramMap = urlParams;
			return jfbGson.toJson(wrapper);
		}

		public void fromJson(String json) {
			Gson jfbGson = Utils.getGsonExcludeFields(null);
			ParamWrapper wrapper = jfbGson.fromJson(json, ParamWrapper.class);
			// Replaces the plain fields wholesale, then re-adds each file through put so it is
			// registered both in mFileMap and in the base params, as when first added.
			urlParams = wrapper.paramMap;
			if (wrapper.fileMap != null) {
				for (Map.Entry<String, FileData> entry : wrapper.fileMap.entrySet()) {
					put(entry.getKey(), entry.getValue().url,
							entry.getValue().fileName,
							entry.getValue().contentType);
				}
			}
		}

		/**
		 * 用于补充request中暂时不能序列化的数据对象
		 * 
		 * @param data
		 */
		public void setExtra(Object data) {
			mData = data;
		}

		public Object getExtra() {
			return mData;
		}

		/**
		 * The command is the "method" field, which sendRequest puts first.
		 */
		public String getCommand() {
			return urlParams.get("method");
		}

		public String getParamFromKey(String key) {
			return urlParams.get(key);
		}

		private static class ParamWrapper {
			public ConcurrentHashMap<String, FileData> fileMap;
			public ConcurrentHashMap<String, String> paramMap;
		}
	}

	/**
	 * Immutable value holder; any argument may be null except key, which the list builders
	 * require.
	 */
	public static class ApiCountParamImpl implements ApiCountParam {
		private final KeyType mKey;
		private final String mBeforeKey;
		private final String mAfterKey;
		private final String mCount;

		public ApiCountParamImpl(KeyType key, String beforeKey,
				String afterKey, String count) {
			mKey = key;
			mBeforeKey = beforeKey;
			mAfterKey = afterKey;
			mCount = count;
		}

		@Override
		public KeyType getKey() {
			return mKey;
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
		public String getCount() {
			return mCount;
		}
	}

	public static interface RequestCallback {
		/**
		 * 本地缓存加载完成
		 * 
		 * @param localData
		 */
		public void onCacheLoaded(BaseDTO localData);

		/**
		 * 请求返回结果（结果本身可能是逻辑上的失败）
		 * 
		 * @param object
		 */
		public void onRequestComplete(BaseDTO object);

		/**
		 * 请求取消
		 */
		public void onRequestCanceled();

		/**
		 * 请求超时
		 */
		public void onRequestTimeout();

		/**
		 * 请求失败
		 * 
		 * @param error
		 */
		public void onRequestFailure(Throwable error);

		/**
		 * 是否显示请求错误的Toast提示
		 * 
		 * @return
		 */
		public boolean isShowError();

		/**
		 * 是否显示请求进度的Loading提示
		 * 
		 * @return
		 */
		public boolean isShowProgross();

		/**
		 * 请求结束
		 */
		public void onFinish();

		/**
		 * 处理响应结果的本地缓存
		 * 
		 * @param respObject
		 */
		public void handleLocalCache(BaseDTO respObject);
	}

	/**
	 * No-op callback that shows error toasts but no progress loading; extend it to handle only the
	 * events needed.
	 */
	public static class ApiBaseCallback implements RequestCallback {

		@Override
		public void onCacheLoaded(BaseDTO localData) {

		}

		@Override
		public void onRequestComplete(BaseDTO object) {

		}

		@Override
		public void onRequestCanceled() {

		}

		@Override
		public void onRequestTimeout() {

		}

		@Override
		public void onRequestFailure(Throwable error) {

		}

		@Override
		public boolean isShowError() {
			return true;
		}

		@Override
		public boolean isShowProgross() {
			return false;
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void handleLocalCache(BaseDTO respObject) {

		}
	}

	/**
	 * Same no-ops, with error toasts turned off as well.
	 */
	public static class ApiSilentCallback extends ApiBaseCallback {
		@Override
		public boolean isShowError() {
			return false;
		}

		@Override
		public boolean isShowProgross() {
			return false;
		}
	}

	/**
	 * Forwards each event to the wrapped callback, skipping it when that callback is null;
	 * subclasses override an event, do their own work and call super to pass it on.
	 */
	public static class ApiCallbackDecorator implements RequestCallback {

		private RequestCallback mOrigin;

		private ApiCallbackDecorator() {
		}

		public ApiCallbackDecorator(RequestCallback origin) {
			mOrigin = origin;
		}

		@Override
		public void onFinish() {
			if (mOrigin != null) {
				mOrigin.onFinish();
			}
		}

		@Override
		public void onCacheLoaded(BaseDTO localData) {
			if (mOrigin != null) {
				mOrigin.onCacheLoaded(localData);
			}
		}

		@Override
		public void onRequestComplete(BaseDTO respObject) {
			if (mOrigin != null) {
				mOrigin.onRequestComplete(respObject);
			}
		}

		@Override
		public void onRequestCanceled() {
			if (mOrigin != null) {
				mOrigin.onRequestCanceled();
			}
		}

		@Override
		public void onRequestTimeout() {
			if (mOrigin != null) {
				mOrigin.onRequestTimeout();
			}
		}

		@Override
		public void onRequestFailure(Throwable error) {
			if (mOrigin != null) {
				mOrigin.onRequestFailure(error);
			}
		}

		@Override
		public boolean isShowError() {
			// With no wrapped callback, both error toasts and progress loading are on, unlike
			// ApiBaseCallback, where loading is off.
			return mOrigin == null ? true : mOrigin.isShowError();
		}

		@Override
		public boolean isShowProgross() {
			return mOrigin == null ? true : mOrigin.isShowProgross();
		}

		@Override
		public void handleLocalCache(BaseDTO respObject) {
			if (mOrigin != null) {
				mOrigin.handleLocalCache(respObject);
			}
		}

	}

	/**
	 * Of the public send methods only this one passes isToQueue as true; sendToQueue and
	 * sendSecureToQueue post directly and differ from sendRequest and sendSecureRequest only in
	 * taking no Gson.
	 */
	public static void sendToQueueByImage(final String command,
			final ApiParamBuilder builder, RequestCallback callback) {
		sendRequest(false, true, command, builder, callback, null);
	}

	public static void sendToQueue(final String command,
			final ApiParamBuilder builder, RequestCallback callback) {
		sendRequest(false, false, command, builder, callback, null);
	}

	public static void sendSecureToQueue(final String command,
			final ApiParamBuilder builder, RequestCallback callback) {
		sendRequest(true, false, command, builder, callback, null);
	}

	public static void sendSecureRequest(final String command,
			final ApiParamBuilder builder, RequestCallback callback) {
		sendSecureRequest(command, builder, callback, null);
	}

	public static void sendSecureRequest(final String command,
			final ApiParamBuilder builder, RequestCallback callback, Gson gson) {
		sendRequest(true, false, command, builder, callback, gson);
	}

	public static void sendRequest(final String command,
			final ApiParamBuilder builder, RequestCallback callback) {
		sendRequest(command, builder, callback, null);
	}

	public static void sendRequest(final String command,
			final ApiParamBuilder builder, RequestCallback callback, Gson gson) {
		sendRequest(false, false, command, builder, callback, gson);
	}

	/**
	 * A null builder or callback is dropped without any callback being called. The base fields are
	 * method, client_id when known, source, channel and version, and builder.addParams runs after
	 * them, so builder fields are added last.
	 */
	private static void sendRequest(boolean secure, boolean isToQueue,
			final String command, final ApiParamBuilder builder,
			final RequestCallback callback, final Gson gson) {
		if (builder == null || callback == null) {
			assert false;
			return;
		}
		final JFBRequestParams params = new JFBRequestParams();
		params.put("method", command);
		if (JFBApplication.getClientId() != null) {
			params.put("client_id", JFBApplication.getClientId());
		}
		params.put("source", "android");
		params.put("channel", JFBApplication.getAppInfo().source);
		params.put("version", JFBApplication.getAppInfo().version);
		builder.addParams(params);
		// Queued path: the queue's result is reported synchronously through onRequestComplete and
		// then onFinish, with no onStart, progress loading or error toast.
		if (isToQueue) {
			params.setExtra(builder.getExtra());
			BaseDTO result = RequestQueue.addToQueue(secure, params,
					builder.getParseClazz());
			callback.onRequestComplete(result);
			callback.onFinish();
		} else {
			// Direct path: the handler maps the asynchronous outcome onto the callback; the
			// builder decides the parse class, and a non-null gson replaces the handler's default
			// parser.
			JFBHttpClient.post(secure, params,
					new JFBAsyncHttpResponseHandler() {

						@Override
						public Class<?> getParseClazz() {
							return builder.getParseClazz();
						}

						@Override
						public void onFailure(Throwable error, String content) {
							String failMessage = JFBApplication.getInstance()
									.getString(R.string.unknown_error);
							// A failed "doThread" post is not reported as a failure. It is
							// re-added to the queue on the non-secure path and completed with the
							// queue's result; the caller's onFinish comes from onFinish below.
							if (command.equals("doThread")) {
								params.setExtra(builder.getExtra());
								BaseDTO result = RequestQueue.addToQueue(false,
										params, builder.getParseClazz());
								callback.onRequestComplete(result);
							} else {
								// For other commands: an optional toast with the generic message,
								// onRequestTimeout for a socket timeout, and onRequestFailure in
								// every case, so a timeout reports both.
								if (callback.isShowError()) {
									UiUtilities.showToastMessage(failMessage);
								}
								if (error instanceof SocketTimeoutException) {
									callback.onRequestTimeout();
								}
								callback.onRequestFailure(error);
							}
							if (callback.isShowProgross()) {
								UiUtilities.dismissProgressLoading();
							}
							// The generic message, not the original content, is passed on to the
							// base handler.
							super.onFailure(error, failMessage);
						}

						@Override
						public void onSuccess(BaseDTO respObject) {
							// Cache handling sees every parsed reply, failed or not, before
							// anything else runs.
							callback.handleLocalCache(respObject);
							if (!respObject.isSucceeded()) {
								// For an abnormal-user reply the method returns here, so
								// onRequestComplete, the toast, the loading dismissal and the base
								// onSuccess are all skipped for that reply.
								if (!command.equals("log_out")
										&& handleAbnormalUser(respObject)) {
									return;
								}
								if (callback.isShowError()) {
									UiUtilities.showToastMessage(respObject.msg);
								}
							}
							// A logically failed reply still reaches onRequestComplete, so callers
							// must check isSucceeded themselves.
							callback.onRequestComplete(respObject);
							if (callback.isShowProgross()) {
								UiUtilities.dismissProgressLoading();
							}
							super.onSuccess(respObject);
						}

						@Override
						public void onStart() {
							if (callback.isShowProgross()) {
								UiUtilities.showProgressLoading(null);
							}
							super.onStart();
						}

						@Override
						public void onFinish() {
							callback.onFinish();
							if (callback.isShowProgross()) {
								UiUtilities.dismissProgressLoading();
							}
							super.onFinish();
						}

						@Override
						public Gson getGson() {
							return (gson == null) ? super.getGson() : gson;
						}

					});
		}
	}

	/**
	 * Sets the app-wide abnormal flag when the reply marks the user abnormal and reports whether
	 * it did so; it never clears the flag.
	 */
	private static boolean handleAbnormalUser(BaseDTO result) {
		boolean isAbnormalUser = false;
		if (result.isAbnormalUser()) {
			JFBApplication.setAbnormal(true);
			isAbnormalUser = true;
		}
		return isAbnormalUser;
	}

}
