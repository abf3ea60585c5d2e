package cn.weldatec.models.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.weldatec.AppTestBase;
import cn.weldatec.JFBApplication;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.api.HttpApiBase.ApiCommonParam.KeyType;
import cn.weldatec.models.api.HttpApiBase.ApiCountParamImpl;
import cn.weldatec.network.JFBHttpClient;
import cn.weldatec.network.RequestParams;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.User;
import cn.weldatec.task.RequestQueue;
import cn.weldatec.ui.fragment.BaseAdapterFragment;

/**
 * The rules every job rests on: what the list builders send, how HttpApiBase takes each kind of
 * reply, the queue's local result, send and drop, and the session kept across a restart.
 */
public class HttpApiBaseTest extends AppTestBase {

	/** Answers every request with the status and body set, and keeps the form of each. */
	private HttpServer fake;
	private final List<Map<String, String>> received = new ArrayList<Map<String, String>>();
	private volatile int status = 200;
	private volatile String reply = "{\"code\":0,\"msg\":\"ok\"}";

	@Before
	public void startFake() throws Exception {
		fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fake.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : body.toString("UTF-8").split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			synchronized (received) {
				received.add(form);
			}
			byte[] out = reply.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		fake.start();
		String url = "http://127.0.0.1:" + fake.getAddress().getPort() + "/?method=";
		JFBHttpClient.BASE_URL = url;
		JFBHttpClient.SECURE_BASE_URL = url;
	}

	@After
	public void stopFake() {
		fake.stop(0);
	}

	private int receivedCount() {
		synchronized (received) {
			return received.size();
		}
	}

	private Map<String, String> last() {
		synchronized (received) {
			return received.get(received.size() - 1);
		}
	}

	/** The failed tries the queue counts, over its entries not being sent. */
	private static int retries() {
		final int[] n = {0};
		RequestQueue.processInQueue(p -> {
			n[0] += p.retryTimes;
			return false;
		});
		return n[0];
	}

	/** A comment "加油" on post 12, as the comment bar hands it to CommentApis. */
	private static BaseAdapterFragment.PublishCommentData commentOn12() {
		BaseAdapterFragment.PublishCommentData data = new BaseAdapterFragment.PublishCommentData();
		data.post = new JFBPost();
		data.post.id = "12";
		data.content = "加油";
		return data;
	}

	/** Records what HttpApiBase hands the caller. */
	private static class Recorder extends HttpApiBase.ApiBaseCallback {
		BaseDTO complete;
		Throwable failure;
		boolean finished;

		@Override
		public void onRequestComplete(BaseDTO object) {
			complete = object;
		}

		@Override
		public void onRequestFailure(Throwable error) {
			failure = error;
		}

		@Override
		public void onFinish() {
			finished = true;
		}
	}

	@Test
	public void listBuildersSendKeyCursorsCountAndCommonFields() throws Exception {
		FeedApis.requestFeeds(JFBPost.ForumType.DYNAMIC, new ApiCountParamImpl(KeyType.CREATED_TIME, "100", "200", "15"),
				new Recorder(), 1);
		waitFor("the feed request", () -> receivedCount() == 1);
		Map<String, String> form = last();
		assertEquals("getThreadList", form.get("method"));
		assertEquals("created_time", form.get("key"));
		assertEquals("200", form.get("after_key"));
		assertEquals("100", form.get("before_key"));
		assertEquals("15", form.get("page_count"));
		assertEquals("dynamic", form.get("forum_type"));
		assertEquals("1", form.get("isfollow"));
		assertEquals("android", form.get("source"));
		assertEquals(JFBApplication.getAppInfo().version, form.get("version"));

		// the by-id builder sends its cursors as after_id/before_id, and none when they are unset
		NoticeApis.requestNoticeList(new ApiCountParamImpl(KeyType.TID, "7", null, null), new Recorder());
		waitFor("the notice request", () -> receivedCount() == 2);
		form = last();
		assertEquals("tid", form.get("key"));
		assertEquals("7", form.get("before_id"));
		assertFalse(form.containsKey("after_id"));
		assertFalse(form.containsKey("page_count"));
	}

	@Test
	public void repliesByCode() throws Exception {
		Recorder ok = new Recorder();
		HttpApiBase.sendRequest("getProfile", new HttpApiBase.ApiParamBuilder(), ok);
		waitFor("code 0", () -> ok.finished);
		assertTrue(ok.complete.isSucceeded());

		reply = "{\"code\":1,\"msg\":\"用户不存在\"}";
		Recorder failed = new Recorder();
		HttpApiBase.sendRequest("getProfile", new HttpApiBase.ApiParamBuilder(), failed);
		waitFor("code 1", () -> failed.finished);
		assertFalse(failed.complete.isSucceeded());
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());

		// a locked user: the caller is not handed the reply
		reply = "{\"code\":2000002,\"msg\":\"locked\"}";
		Recorder locked = new Recorder();
		HttpApiBase.sendRequest("getProfile", new HttpApiBase.ApiParamBuilder(), locked);
		waitFor("code 2000002", () -> locked.finished);
		assertNull(locked.complete);

		status = 500;
		Recorder broken = new Recorder();
		HttpApiBase.sendRequest("getProfile", new HttpApiBase.ApiParamBuilder(), broken);
		waitFor("a 500 reply", () -> broken.finished);
		assertNull(broken.complete);
		assertTrue(broken.failure != null);
	}

	@Test
	public void queuedRequestAnswersAtOnceIsSentAndDroppedAfterThreeFailures() throws Exception {
		BaseAdapterFragment.PublishCommentData data = commentOn12();
		Recorder comment = new Recorder();
		CommentApis.publishCommentForPost(data, comment);
		// the caller has its local result in the same call, before anything is sent
		assertTrue(comment.complete.isSucceeded());
		assertEquals("加油", data.post.comments.get(0).content);
		assertEquals(1, (int) data.post.numReply);
		// the queue run again (as on a network change) before the reply does not send it twice
		RequestQueue.startProcess();
		waitFor("the queued comment", () -> receivedCount() == 1);
		assertEquals("addPost", last().get("method"));
		assertEquals("12", last().get("tid"));

		status = 500;
		CommentApis.publishCommentForPost(data, new Recorder());
		for (int tries = 1; tries <= 3; tries++) {
			final int sent = tries;
			// the app must have taken the failure (its count of tries) before the queue runs again
			waitFor("try " + tries, () -> receivedCount() == 1 + sent && retries() == sent);
			if (tries < 3) {
				RequestQueue.startProcess();
			}
		}
		// after three failures the next run drops it: nothing more is sent
		RequestQueue.startProcess();
		Thread.sleep(500);
		waitFor("the queue to settle", () -> true);
		assertEquals(4, receivedCount());
	}

	/** A restart: the app's singletons anew, the queue reading what it stored and run. */
	private void restart() throws Exception {
		pointAtServer();
		JFBHttpClient.BASE_URL = JFBHttpClient.SECURE_BASE_URL = "http://127.0.0.1:" + fake.getAddress().getPort() + "/?method=";
		RequestQueue.startProcess();
	}

	@Test
	public void queueKeepsCancelsAndNewActionIdsAcrossRestarts() throws Exception {
		BaseAdapterFragment.PublishCommentData data = commentOn12();
		CommentApis.publishCommentForPost(data, new Recorder());
		waitFor("the first comment", () -> receivedCount() == 1);
		Thread.sleep(300);
		waitFor("its reply", () -> true);
		// a queued like that failed, then undone: the dislike cancels it in the queue
		HttpApiBase.ApiParamBuilder post12 = new HttpApiBase.ApiParamBuilder() {
			@Override
			public void addParams(RequestParams params) {
				params.put("fromid", "12");
			}
		};
		status = 500;
		HttpApiBase.sendToQueueByImage("like", post12, new Recorder());
		waitFor("the failed like", () -> retries() == 1);
		HttpApiBase.sendToQueueByImage("disLike", post12, new Recorder());
		status = 200;
		restart();
		CommentApis.publishCommentForPost(data, new Recorder());
		waitFor("the second comment", () -> receivedCount() >= 3);
		// signed out (the queue cleared), then restarted
		RequestQueue.clearAll();
		restart();
		CommentApis.publishCommentForPost(data, new Recorder());
		waitFor("the third comment", () -> receivedCount() >= 4);
		Thread.sleep(300);
		waitFor("the queue to settle", () -> true);
		List<String> sent = new ArrayList<String>();
		synchronized (received) {
			for (Map<String, String> form : received) {
				sent.add(form.get("method") + " " + form.get("action_id"));
			}
		}
		// the cancelled like stays unsent after the restart, and no comment reuses an action id
		assertEquals("[addPost -1, like null, addPost -3, addPost -4]", sent.toString());
	}

	@Test
	public void sessionCookieKeptAcrossRestart() throws Exception {
		JFBHttpClient.BASE_URL = server.baseUrl();
		JFBHttpClient.SECURE_BASE_URL = server.baseUrl();
		server.login("sinaweibo", "c1", "旧号");
		signIn("c2", "小红");
		String uid = CurrentUserApis.getCurrentUserId();
		// a restart: a new HTTP client, reading the stored cookies; getProfile without uid names the caller
		pointAtServer();
		Recorder profile = new Recorder();
		HttpApiBase.sendRequest("getProfile", new HttpApiBase.ApiParamBuilder() {
			@Override
			public Class<?> getParseClazz() {
				return User.class;
			}
		}, profile);
		waitFor("the profile", () -> profile.finished);
		assertEquals(uid, ((User) profile.complete).user.id);
	}
}
