/*
 * Builds the two objects each queued request needs. The result object answers the caller at once,
 * before anything is sent, and lets a dislike cancel a like that is still waiting. The command
 * object later sends the stored request and handles the reply. RequestQueue.addToQueue calls
 * RequestResultBase.createInstance, and RequestQueue calls createRequest for each entry it sends;
 * both pick a class by the command string in QueueParam. Commands mark their entry as in flight
 * when they are built, and on reply fold server ids back into ObjectPool and the queue.
 */
package cn.weldatec.task;

import android.text.format.Time;

import cn.weldatec.R;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.JFBUser;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.models.api.HttpApiBase.JFBRequestParams;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.IdResult;
import cn.weldatec.network.entity.dto.PostDetail;
import cn.weldatec.network.entity.dto.User;
import cn.weldatec.pool.ObjectPool;
import cn.weldatec.task.RequestQueue.Condition;
import cn.weldatec.task.RequestQueue.QueueParam;
import cn.weldatec.utils.UiUtilities;

public class QueueRequest {
	/**
	 * Ids handed out by RequestQueue.addToQueue count down from -1, so a negative id marks an
	 * object known only by its queue id; null counts as not queued.
	 */
	public static boolean isIdInQueue(String id) {
		if (id == null) {
			return false;
		}
		return Integer.parseInt(id) < 0;
	}

	/**
	 * send_message and every command without its own case, addPost among them, are sent by a plain
	 * QueueRequestBase.
	 */
	public static QueueRequestCommand createRequest(QueueParam param) {
		if (param.command.equals("doThread")) {
			return new QueueAddPost(param);
		} else if (param.command.equals("like")
				|| param.command.equals("disLike")) {
			return new QueuePostAction(param);
		} else if (param.command.equals("send_message")) {
			return new QueueRequestBase(param);
		} else if (param.command.equals("remove_comment")) {
			return new QueueRemoveComment(param);
		} else if (param.command.equals("modifyProfile")) {
			return new QueueUpdateUserInfo(param);
		} else {
			return new QueueRequestBase(param);
		}
	}

	/**
	 * getResult is the answer handed to the caller at once; processInQueue returns true when the
	 * new request cancelled a waiting one and must not be stored; getLinkedId names the object the
	 * request refers to.
	 */
	public static interface RequestResult {
		BaseDTO getResult();

		boolean processInQueue();

		String getLinkedId();
	}

	private abstract static class RemoveActionResult extends RequestResultBase {
		private HttpApiBase.JFBRequestParams mRequest;

		private RemoveActionResult(QueueParam param,
				HttpApiBase.JFBRequestParams request) {
			super(param);
			mRequest = request;
		}

		@Override
		public boolean processInQueue() {
			final String postId = mRequest.getParamFromKey("fromid");
			// Walks from the newest end and removes the latest entry that is not in flight, has
			// the same fromid and passes isActionCommand. Example: a like on post -3 is still
			// waiting when a dislike on -3 arrives; the like is dropped, true is returned, and
			// addToQueue stores neither request.
			return RequestQueue.reverseProcessInQueue(new Condition() {
				@Override
				public boolean isTarget(QueueParam param) {
					return param != null
							&& param.linkedId != null
							&& postId != null
							&& param.command != null
							&& param.linkedId.equals(postId)
							&& isActionCommand(param);
				}
			});
		}

		@Override
		public String getLinkedId() {
			return mRequest.getParamFromKey("fromid");
		}

		protected abstract boolean isActionCommand(QueueParam param);

	}

	private static class DislikeResult extends RemoveActionResult {
		private DislikeResult(QueueParam param,
				HttpApiBase.JFBRequestParams request) {
			super(param, request);
		}

		/**
		 * A dislike cancels only a waiting like; a like gets PostActionResult, which keeps the
		 * base processInQueue and so cancels nothing.
		 */
		@Override
		protected boolean isActionCommand(QueueParam param) {
			return param.command.equals("like");
		}
	}

	private static class PostActionResult extends RequestResultBase {
		private HttpApiBase.JFBRequestParams mRequest;

		private PostActionResult(QueueParam param,
				HttpApiBase.JFBRequestParams request) {
			super(param);
			mRequest = request;
		}

		@Override
		public String getLinkedId() {
			return mRequest.getParamFromKey("fromid");
		}

	}

	private static class AddPostResult extends RequestResultBase {
		JFBPost mPost;

		private AddPostResult(QueueParam param,
				HttpApiBase.JFBRequestParams request) {
			super(param);
			mPost = (JFBPost) request.getExtra();
		}

		/**
		 * Stamps the post carried as the request's extra with the negative queue id, keeps the
		 * instance ObjectPool.updatePost returns, and wraps it in a PostDetail so the caller can
		 * show the post before the server answers.
		 */
		@Override
		public BaseDTO getResult() {
			mPost.id = mParam.id;
			mPost = ObjectPool.updatePost(mPost);
			PostDetail res = new PostDetail();
			res.post = mPost;
			return res;
		}
	}

	private static class UpdateUserInfoResult extends RequestResultBase {
		JFBUser mUser;

		private UpdateUserInfoResult(QueueParam param,
				HttpApiBase.JFBRequestParams request) {
			super(param);
			mUser = (JFBUser) request.getExtra();
		}

		@Override
		public BaseDTO getResult() {
			mUser = ObjectPool.updateUser(mUser);
			User res = new User();
			res.user = mUser;
			return res;
		}
	}

	public static class RequestResultBase implements RequestResult {
		protected QueueParam mParam;

		/**
		 * addPost maps to AddCommentResult here, although createRequest sends it as a plain
		 * QueueRequestBase; unmatched commands get a plain BaseDTO.
		 */
		public static RequestResultBase createInstance(QueueParam param,
				HttpApiBase.JFBRequestParams request) {
			if (param.command.equals("doThread")) {
				return new AddPostResult(param, request);
			} 
			else if (param.command.equals("addPost")) {
				return new AddCommentResult(param, request);
			} else if (param.command.equals("like")) {
				return new PostActionResult(param, request);
			} else if (param.command.equals("disLike")) {
				return new DislikeResult(param, request);
			} else if (param.command.equals("modifyProfile")) {
				return new UpdateUserInfoResult(param, request);
			} else {
				return new RequestResultBase(param);
			}
		}

		@Override
		public String getLinkedId() {
			return null;
		}

		private RequestResultBase(QueueParam param) {
			mParam = param;
		}

		protected boolean isDelete() {
			return false;
		}

		protected String getDeleteId() {
			return null;
		}

		/**
		 * No class in this file overrides isDelete, so this returns false and the request is
		 * stored; an override would remove the first waiting entry whose id equals getDeleteId.
		 */
		@Override
		public boolean processInQueue() {
			if (!isDelete()) {
				return false;
			} else {
				return RequestQueue.processInQueue(new Condition() {
					@Override
					public boolean isTarget(QueueParam param) {
						return param.id.equals(getDeleteId());
					}
				});
			}
		}

		@Override
		public BaseDTO getResult() {
			return new BaseDTO();
		}
	}

	private static class AddWithIdResult extends RequestResultBase {

		private AddWithIdResult(QueueParam param) {
			super(param);
		}

		@Override
		public BaseDTO getResult() {
			// Answers with the negative queue id, so the caller can refer to the new object before
			// it has a server id.
			IdResult res = new IdResult();
			res.setId(mParam.id);
			return res;
		}
	}

	private static class AddCommentResult extends AddWithIdResult {

		private HttpApiBase.JFBRequestParams mRequest;

		private AddCommentResult(QueueParam param,
				HttpApiBase.JFBRequestParams request) {
			super(param);
			mRequest = request;
		}

		@Override
		public String getLinkedId() {
			// Linking through tid means that when a queued thread gets its server id,
			// updateLinkedId repoints this entry as well.
			return mRequest.getParamFromKey("tid");
		}
	}

	public static class QueueRequestBase implements QueueRequestCommand {
		protected QueueParam mParam;
		protected JFBRequestParams mRequest;

		public QueueRequestBase(QueueParam param) {
			assert param != null;
			mParam = param;
			// Because building a command marks the entry in flight, processInQueue and
			// reverseProcessInQueue skip it and handleAll does not send it twice.
			mParam.status = QueueParam.IN_SENDING;
			extractRequest();
		}

		@Override
		public boolean isSecure() {
			return mParam.isSecure;
		}

		@Override
		public String getActionId() {
			return mParam.id;
		}

		/**
		 * Rebuilds the request from the stored JSON, so a command built after a restart sends the
		 * same parameters.
		 */
		private void extractRequest() {
			mRequest = new JFBRequestParams();
			mRequest.fromJson(mParam.paramJson);
		}

		@Override
		public JFBRequestParams getRequest() {
			return mRequest;
		}

		@Override
		public Class<?> getClazz() {
			Class<?> cls = null;
			try {
				cls = Class.forName(mParam.clsName);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			return cls;
		}

		@Override
		public void processResponse(BaseDTO result) {
			mParam.status = QueueParam.SENT;
		}

		protected void updateLinkedId(String queueId, String serverId) {
			RequestQueue.updateLinkedId(queueId, serverId);
		}

		/**
		 * First, second and third failures set a resend time of now plus 1000, 2000 or 5000 ms; a
		 * fourth resets both counters to zero. In every case the entry returns to TO_SEND.
		 * Example: retryTimes 1 becomes 2, so timeToResend is the current UTC milliseconds plus
		 * 2000.
		 */
		@Override
		public void processError(Throwable error) {
			mParam.retryTimes++;
			Time t = new Time();
			t.setToNow();
			if (mParam.retryTimes == 1) {
				mParam.timeToResend = t.normalize(true) + 1000l;
			} else if (mParam.retryTimes == 2) {
				mParam.timeToResend = t.normalize(true) + 2000l;
			} else if (mParam.retryTimes == 3) {
				mParam.timeToResend = t.normalize(true) + 5000l;
			} else {
				mParam.retryTimes = 0;
				mParam.timeToResend = 0;
			}
			mParam.status = QueueParam.TO_SEND;
		}
	}

	public static interface QueueRequestCommand {
		JFBRequestParams getRequest();

		boolean isSecure();

		String getActionId();

		Class<?> getClazz();

		void processResponse(BaseDTO result);

		void processError(Throwable error);
	}

	public static class QueueRemoveComment extends QueueRequestBase {
		public QueueRemoveComment(QueueParam param) {
			super(param);
		}
	}

	public static class QueuePostAction extends QueueRequestBase {
		public QueuePostAction(QueueParam param) {
			super(param);
		}
	}

	public static class QueueAddPost extends QueueRequestBase {

		public QueueAddPost(QueueParam param) {
			super(param);
		}

		/**
		 * On success with a post, ObjectPool maps the queue id to the server id and queued entries
		 * linked to the queue id are repointed; for example, entries with linkedId -3 now carry
		 * the server id. Observers always hear the outcome under the queue id before the entry is
		 * marked SENT.
		 */
		@Override
		public void processResponse(BaseDTO result) {
			if (result.isSucceeded()) {
				PostDetail data = (PostDetail) result;
				if (data.post != null) {
					ObjectPool.updatePostId(mParam.id, data.post.id);
					data.post = ObjectPool.updatePost(data.post);
					updateLinkedId(mParam.id, data.post.id);
				}
			}
			if (!result.isSucceeded()) {
				// 发布时已提示成功，服务器拒绝时再提示失败
				UiUtilities.showToastMessage(R.string.publish_fail);
			}
			RequestQueue.notifyPublishObservers(mParam.id, result.isSucceeded());
			super.processResponse(result);
		}
	}

	public static class QueueUpdateUserInfo extends QueueRequestBase {
		public QueueUpdateUserInfo(QueueParam param) {
			super(param);
		}

		/**
		 * On success, keeps the returned user in ObjectPool and repoints queued entries linked to
		 * the queue id to the user's server id.
		 */
		@Override
		public void processResponse(BaseDTO result) {
			if (result.isSucceeded()) {
				User data = (User) result;
				if (data.user != null) {
					data.user = ObjectPool.updateUser(data.user);
					updateLinkedId(mParam.id, data.user.id);
				}
			}
			super.processResponse(result);
		}
	}
}
