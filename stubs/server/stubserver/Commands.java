/*
 * Stands in for the app's API server, for the tests and the start: its commands. Each takes the
 * form parameters the app sends and answers the JSON envelope {code, msg, command, ...} with the
 * field names the app's DTOs and models parse. The caller is the user the session cookie names.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class Commands {
	static final String COOKIE = "JFB_SESSION";
	static final int NOT_FOUND = 1, NOT_LOGGED_IN = 1001, BAD_PARAM = 1002, DENIED = 1003, UNKNOWN = 1004;
	static final int RANK_PAGE = 20;
	static final String[] CALORIES = {"BREAKFAST", "LUNCH", "DINNER", "OTHER", "EXERCISE"};

	final Store db = new Store();
	final String imageHost;
	private final SecureRandom random = new SecureRandom();

	Commands(String imageHost) {
		this.imageHost = imageHost;
	}

	static final class Reply {
		JsonObject json;
		/** Set-Cookie value, or null. */
		String cookie;
		/** The session a login made, or null. */
		String session;
	}

	static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private final class Call {
		final Map<String, String> p;
		final String session;
		final Store.User me;
		String cookie, newSession;

		Call(Map<String, String> p, String session) {
			this.p = p;
			this.session = session;
			Integer uid = session == null ? null : db.sessions.get(session);
			me = uid == null ? null : db.users.get(uid);
		}

		String get(String k) {
			String v = p.get(k);
			return v == null || v.isEmpty() ? null : v;
		}

		String need(String k) {
			String v = get(k);
			if (v == null) {
				throw new Fail(BAD_PARAM, "缺少参数 " + k);
			}
			return v;
		}

		Integer integer(String k) {
			try {
				return Integer.valueOf(get(k).trim());
			} catch (Exception e) {
				return null;
			}
		}

		Long number(String k) {
			try {
				return Long.valueOf(get(k).trim());
			} catch (Exception e) {
				return null;
			}
		}

		Store.User login() {
			if (me == null) {
				throw new Fail(NOT_LOGGED_IN, "请先登录");
			}
			return me;
		}

		int pageCount(int def) {
			Integer n = integer("page_count");
			return n == null || n <= 0 ? def : n;
		}
	}

	synchronized Reply handle(String method, Map<String, String> params, String session) {
		Reply r = new Reply();
		JsonObject out = new JsonObject();
		try {
			Call c = new Call(params, session);
			JsonObject res = dispatch(method == null ? "" : method, c);
			out.addProperty("code", 0);
			out.addProperty("msg", res.has("msg") ? res.get("msg").getAsString() : "成功");
			out.addProperty("command", method);
			for (Map.Entry<String, JsonElement> e : res.entrySet()) {
				if (!e.getKey().equals("msg")) {
					out.add(e.getKey(), e.getValue());
				}
			}
			r.cookie = c.cookie;
			r.session = c.newSession;
		} catch (Fail f) {
			out.addProperty("code", f.code);
			out.addProperty("msg", f.getMessage());
			out.addProperty("command", method);
		}
		r.json = out;
		return r;
	}

	synchronized void putBlob(String key, byte[] data) {
		db.blobs.put(key, data);
	}

	synchronized byte[] blob(String key) {
		return db.blobs.get(key);
	}

	private JsonObject dispatch(String method, Call c) {
		switch (method) {
		case "login": return login(c);
		case "logout": return logout(c);
		case "addPushId": return addPushId(c);
		case "getProfile": return getProfile(c);
		case "modifyProfile": return modifyProfile(c);
		case "setAlarms": return setAlarms(c);
		case "getThreadList": return getThreadList(c);
		case "getThreadDetails": return getThreadDetails(c);
		case "doThread": return doThread(c);
		case "doReport": return doReport(c);
		case "addPost": return addPost(c);
		case "getPostList": return getPostList(c);
		case "delPost": return delPost(c);
		case "like": return like(c, true);
		case "disLike": return like(c, false);
		case "likes_of_subject": return likesOfSubject(c);
		case "followUser": return follow(c, true);
		case "deleteFollow": return follow(c, false);
		case "getUserList": return getUserList(c);
		case "getRankList": return getRankList(c);
		case "getUserRank": return getUserRank(c);
		case "getNoticeList": return getNoticeList(c);
		case "ignoreAttentionNotice": return ignoreAttentionNotice(c);
		case "getWeightData": return getWeightData(c);
		case "getTodayDiary": return getTodayDiary(c);
		case "": throw new Fail(UNKNOWN, "缺少参数 method");
		default: throw new Fail(UNKNOWN, "未知命令 " + method);
		}
	}

	// ---------------------------------------------------------------- account

	private JsonObject login(Call c) {
		String platform = c.need("platform"), openid = c.need("openid");
		String account = platform + "\n" + openid;
		Integer uid = db.accounts.get(account);
		Store.User u;
		if (uid == null) {
			u = new Store.User();
			u.id = ++db.lastUser;
			u.username = c.get("username") == null ? openid : c.get("username");
			u.nickname = c.get("nickname") == null ? "用户" + u.id : c.get("nickname");
			u.avatarUrl = c.get("avatar_url");
			Integer gender = c.integer("gender");
			if (gender != null) {
				u.gender = gender;
			}
			u.createdTime = u.modifiedTime = Store.now();
			db.users.put(u.id, u);
			db.accounts.put(account, u.id);
		} else {
			u = db.users.get(uid);
		}
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder token = new StringBuilder();
		for (byte x : b) {
			token.append(String.format("%02x", x));
		}
		db.sessions.put(token.toString(), u.id);
		c.newSession = token.toString();
		c.cookie = COOKIE + "=" + token + "; Path=/; Max-Age=31536000";
		JsonObject res = msg("登录成功");
		res.add("user", user(u, u));
		return res;
	}

	private JsonObject logout(Call c) {
		if (c.me != null) {
			c.me.pushChannel = c.me.pushUser = c.me.deviceType = null;
			db.sessions.remove(c.session);
		}
		c.cookie = COOKIE + "=; Path=/; Max-Age=0";
		return msg("已退出登录");
	}

	private JsonObject addPushId(Call c) {
		Store.User me = c.login();
		me.pushChannel = c.get("channel_id");
		me.pushUser = c.get("user_id");
		me.deviceType = c.get("device_type");
		return msg("成功");
	}

	private Store.User userOf(Call c, String key) {
		Integer uid = c.get(key) == null && c.me != null ? Integer.valueOf(c.me.id) : c.integer(key);
		Store.User u = uid == null ? null : db.users.get(uid);
		if (u == null) {
			throw new Fail(NOT_FOUND, "用户不存在");
		}
		return u;
	}

	private JsonObject getProfile(Call c) {
		JsonObject res = new JsonObject();
		res.add("user", user(userOf(c, "uid"), c.me));
		return res;
	}

	private JsonObject modifyProfile(Call c) {
		Store.User me = c.login();
		if (c.get("avatar_url") != null) {
			me.avatarUrl = c.get("avatar_url");
		}
		if (c.get("nickname") != null) {
			me.nickname = c.get("nickname");
		}
		if (c.p.containsKey("bbs_sign")) {
			me.bbsSign = c.p.get("bbs_sign");
		}
		Integer v;
		if ((v = c.integer("gender")) != null && v >= 0) {
			me.gender = v;
		}
		if ((v = c.integer("byear")) != null && v > 0) {
			me.byear = v;
		}
		if ((v = c.integer("bmonth")) != null && v > 0) {
			me.bmonth = v;
		}
		if ((v = c.integer("bday")) != null && v > 0) {
			me.bday = v;
		}
		if ((v = c.integer("start_weight")) != null && v > 0) {
			me.startWeight = v;
		}
		if ((v = c.integer("target_weight")) != null && v > 0) {
			me.targetWeight = v;
		}
		if ((v = c.integer("current_weight")) != null && v > 0) {
			me.currentWeight = v;
			db.addWeight(me, v, Store.now());
		}
		me.modifiedTime = Store.now();
		JsonObject res = msg("修改成功");
		res.add("user", user(me, me));
		return res;
	}

	private JsonObject setAlarms(Call c) {
		Store.User me = c.login();
		JsonElement e;
		try {
			e = JsonParser.parseString(c.need("alarms"));
		} catch (RuntimeException ex) {
			if (ex instanceof Fail) {
				throw ex;
			}
			throw new Fail(BAD_PARAM, "参数错误 alarms");
		}
		if (e.isJsonObject() && e.getAsJsonObject().has("alarms")) {
			e = e.getAsJsonObject().get("alarms");
		}
		if (!e.isJsonArray()) {
			throw new Fail(BAD_PARAM, "参数错误 alarms");
		}
		JsonArray alarms = new JsonArray();
		int n = 0;
		for (JsonElement a : e.getAsJsonArray()) {
			n++;
			if (a.isJsonObject()) {
				JsonObject o = a.getAsJsonObject().deepCopy();
				if (!o.has("id")) {
					o.addProperty("id", String.valueOf(n));
				}
				alarms.add(o);
			}
		}
		me.alarms = alarms;
		me.modifiedTime = Store.now();
		JsonObject res = msg("设置成功");
		res.add("user", user(me, me));
		return res;
	}

	// ---------------------------------------------------------------- posts

	private JsonObject getThreadList(Call c) {
		String type = c.get("forum_type") == null ? "dynamic" : c.get("forum_type");
		boolean byId = "tid".equals(c.get("key"));
		Integer uid = c.integer("uid");
		boolean followed = "1".equals(c.get("isfollow"));
		List<Store.Post> list = new ArrayList<Store.Post>();
		for (Store.Post p : db.posts.values()) {
			boolean keep;
			if ("user_feedback".equals(type)) {
				Integer who = uid != null ? uid : c.me != null ? Integer.valueOf(c.me.id) : null;
				keep = "user_feedback".equals(p.forumType) && who != null && p.uid == who;
			} else {
				keep = Store.isDynamic(p.forumType)
						&& ("dynamic".equals(type) || ("diary".equals(type) ? Store.isDiary(p.forumType) : type.equals(p.forumType)))
						&& (uid == null || p.uid == uid)
						&& (!followed || (c.me != null && db.follows(c.me.id, p.uid)));
			}
			if (keep) {
				list.add(p);
			}
		}
		Collections.sort(list, (a, b) -> byId ? Integer.compare(b.id, a.id)
				: a.createdTime != b.createdTime ? Long.compare(b.createdTime, a.createdTime) : Integer.compare(b.id, a.id));
		list = page(list, c, byId ? "id" : "time", c.pageCount(15), "after_key", "before_key");
		JsonArray feeds = new JsonArray();
		for (Store.Post p : list) {
			feeds.add(post(p, c.me));
		}
		JsonObject res = new JsonObject();
		res.add("feeds", feeds);
		return res;
	}

	/**
	 * Cursor paging over a newest-first list: after → newer than the cursor (absent, 0 or not a
	 * number → the newest page), before → older than the cursor (not a number → nothing).
	 */
	private <T> List<T> page(List<T> list, Call c, String field, int count, String afterKey, String beforeKey) {
		Long after = c.number(afterKey), before = c.number(beforeKey);
		List<T> out = new ArrayList<T>();
		if (c.get(beforeKey) != null && before == null) {
			return out;
		}
		for (T t : list) {
			long v = value(t, field);
			if (after != null && after != 0 && v <= after) {
				continue;
			}
			if (before != null && v >= before) {
				continue;
			}
			if (out.size() < count) {
				out.add(t);
			}
		}
		return out;
	}

	private static long value(Object o, String field) {
		if (o instanceof Store.Post) {
			return "id".equals(field) ? ((Store.Post) o).id : ((Store.Post) o).createdTime;
		}
		if (o instanceof Store.Comment) {
			return "id".equals(field) ? ((Store.Comment) o).id : ((Store.Comment) o).createdTime;
		}
		if (o instanceof Store.Like) {
			return "id".equals(field) ? ((Store.Like) o).id : ((Store.Like) o).time;
		}
		return ((Store.Notice) o).id;
	}

	private Store.Post postOf(Call c, String key) {
		Integer id = c.integer(key);
		Store.Post p = id == null ? null : db.posts.get(id);
		if (p == null) {
			throw new Fail(NOT_FOUND, "帖子不存在");
		}
		return p;
	}

	private JsonObject getThreadDetails(Call c) {
		JsonObject res = new JsonObject();
		res.add("thread", post(postOf(c, "tid"), c.me));
		return res;
	}

	private JsonObject doThread(Call c) {
		Store.User me = c.login();
		String type = c.need("forum_type");
		if (!type.matches("talk|weight|diet|exercise|circumference|user_feedback|append")) {
			throw new Fail(BAD_PARAM, "参数错误 forum_type");
		}
		Long time = c.number("created_time");
		long created = time == null ? Store.now() : time;
		Store.Post parent = "append".equals(type) ? postOf(c, "tid") : null;
		if (parent != null && parent.uid != me.id) {
			throw new Fail(DENIED, "只能追加自己的帖子");
		}
		int tid = parent == null ? 0 : parent.id;
		JsonObject res = msg("发布成功");
		// A queued post can arrive more than once: the same user and action_id (the queue's id for it)
		// is the same post.
		String content = c.p.get("content") == null ? "" : c.p.get("content");
		String actionId = c.get("action_id");
		for (Store.Post p : db.posts.values()) {
			if (actionId != null && actionId.equals(p.actionId) && p.uid == me.id && p.forumType.equals(type) && p.tid == tid) {
				res.add("thread", post(parent != null ? parent : p, me));
				return res;
			}
		}
		Store.Post p = new Store.Post();
		p.id = ++db.lastPost;
		p.actionId = actionId;
		p.uid = me.id;
		p.forumType = type;
		p.tid = tid;
		p.createdTime = created;
		p.content = content;
		if ("diet".equals(type) || "exercise".equals(type)) {
			String calorie = "exercise".equals(type) ? "EXERCISE" : c.get("calorie_type") == null ? "OTHER"
					: c.get("calorie_type").toUpperCase(java.util.Locale.ROOT);
			if (!java.util.Arrays.asList(CALORIES).contains(calorie)) {
				throw new Fail(BAD_PARAM, "参数错误 calorie_type");
			}
			p.calorieType = calorie;
		}
		if ("weight".equals(type)) {
			p.currentWeight = c.integer("current_weight");
			p.startWeight = c.integer("start_weight");
			p.targetWeight = c.integer("target_weight");
			if (p.currentWeight != null && p.currentWeight > 0) {
				me.currentWeight = p.currentWeight;
				db.addWeight(me, p.currentWeight, created);
			}
			if (p.startWeight != null && p.startWeight > 0) {
				me.startWeight = p.startWeight;
			} else if (me.startWeight <= 0 && p.currentWeight != null && p.currentWeight > 0) {
				me.startWeight = p.currentWeight;
			}
			if (p.targetWeight != null && p.targetWeight > 0) {
				me.targetWeight = p.targetWeight;
			}
		}
		if ("circumference".equals(type)) {
			for (int i = 0; i < Store.SIZES.length; i++) {
				Integer v = c.integer(Store.SIZES[i]);
				if (v != null) {
					p.size[i] = v;
					me.currentSize[i] = v;
					if (me.startSize[i] <= 0) {
						me.startSize[i] = v;
					}
				}
			}
		}
		if (c.get("attachs") != null) {
			try {
				for (JsonElement a : JsonParser.parseString(c.get("attachs")).getAsJsonArray()) {
					String path = a.getAsJsonObject().get("path").getAsString();
					p.imageKeys.add(path);
				}
			} catch (RuntimeException e) {
				throw new Fail(BAD_PARAM, "参数错误 attachs");
			}
		}
		db.posts.put(p.id, p);
		if (parent != null) {
			parent.content = parent.content.isEmpty() ? p.content : parent.content + "\n" + p.content;
			parent.imageKeys.addAll(p.imageKeys);
		}
		res.add("thread", post(parent != null ? parent : p, me));
		return res;
	}

	private JsonObject doReport(Call c) {
		Store.Report r = new Store.Report();
		r.uid = c.login().id;
		r.type = c.need("type");
		r.typeId = c.need("type_id");
		r.time = Store.now();
		JsonObject res = msg("举报成功");
		if ("thread".equals(r.type)) {
			res.add("thread", post(postOf(c, "type_id"), c.me));
		}
		db.reports.add(r);
		return res;
	}

	// ---------------------------------------------------------------- comments and likes

	private JsonObject addPost(Call c) {
		Store.User me = c.login();
		Store.Post p = postOf(c, "tid");
		Store.Comment quote = null;
		if (c.get("rpid") != null) {
			Integer rpid = c.integer("rpid");
			quote = rpid == null ? null : db.comments.get(rpid);
			if (quote == null || quote.postId != p.id) {
				throw new Fail(NOT_FOUND, "评论不存在");
			}
		}
		// A queued comment can arrive more than once: the same user, action_id, post, quote and text is
		// the same comment.
		for (Store.Comment old : db.comments.values()) {
			if (c.get("action_id") != null && c.get("action_id").equals(old.actionId) && old.uid == me.id
					&& old.postId == p.id && old.quoteId == (quote == null ? 0 : quote.id) && old.content.equals(c.get("content"))) {
				JsonObject res = msg("评论成功");
				res.addProperty("pid", String.valueOf(old.id));
				return res;
			}
		}
		Store.Comment m = new Store.Comment();
		m.id = ++db.lastComment;
		m.postId = p.id;
		m.uid = me.id;
		m.quoteId = quote == null ? 0 : quote.id;
		m.content = c.need("content");
		m.actionId = c.get("action_id");
		m.createdTime = Store.now();
		db.comments.put(m.id, m);
		p.numReply++;
		if (quote != null && quote.uid != me.id) {
			notice(quote.uid, me, "15", me.nickname + " 回复了你的评论", m.content, quote.content,
					String.valueOf(p.id), m.createdTime);
		}
		if (p.uid != me.id && (quote == null || quote.uid != p.uid)) {
			notice(p.uid, me, "10", me.nickname + " 评论了你的帖子", m.content, p.content,
					String.valueOf(p.id), m.createdTime);
		}
		JsonObject res = msg("评论成功");
		res.addProperty("pid", String.valueOf(m.id));
		return res;
	}

	private JsonObject getPostList(Call c) {
		Store.Post p = postOf(c, "tid");
		boolean byTime = "created_time".equals(c.get("key"));
		List<Store.Comment> list = new ArrayList<Store.Comment>();
		for (Store.Comment m : db.comments.descendingMap().values()) {
			if (m.postId == p.id) {
				list.add(m);
			}
		}
		JsonArray feeds = new JsonArray();
		for (Store.Comment m : page(list, c, byTime ? "time" : "id", c.pageCount(50), "after_key", "before_key")) {
			feeds.add(comment(m, c.me, true));
		}
		JsonObject res = new JsonObject();
		res.add("feeds", feeds);
		return res;
	}

	private JsonObject delPost(Call c) {
		Store.User me = c.login();
		Integer pid = c.integer("pid");
		Store.Comment m = pid == null ? null : db.comments.get(pid);
		if (m == null) {
			throw new Fail(NOT_FOUND, "评论不存在");
		}
		if (m.uid != me.id) {
			throw new Fail(DENIED, "只能删除自己的评论");
		}
		db.comments.remove(m.id);
		Store.Post p = db.posts.get(m.postId);
		if (p != null && p.numReply > 0) {
			p.numReply--;
		}
		return msg("删除成功");
	}

	private JsonObject like(Call c, boolean on) {
		Store.User me = c.login();
		Store.Post p = postOf(c, "fromid");
		if (on && !p.likes.containsKey(me.id)) {
			Store.Like l = new Store.Like();
			l.id = ++db.lastLike;
			l.postId = p.id;
			l.uid = me.id;
			l.time = Store.now();
			p.likes.put(me.id, l);
		} else if (!on) {
			p.likes.remove(me.id);
		}
		return msg(on ? "已赞" : "已取消赞");
	}

	private JsonObject likesOfSubject(Call c) {
		Store.Post p = postOf(c, "subject_id");
		List<Store.Like> list = new ArrayList<Store.Like>(p.likes.values());
		Collections.reverse(list);
		boolean byTime = "created_time".equals(c.get("key"));
		JsonArray likes = new JsonArray();
		for (Store.Like l : page(list, c, byTime ? "time" : "id", c.pageCount(20), "after_key", "before_key")) {
			JsonObject o = new JsonObject();
			o.addProperty("id", String.valueOf(l.id));
			o.addProperty("like_time", l.time);
			o.add("user", user(db.users.get(l.uid), c.me));
			likes.add(o);
		}
		JsonObject res = new JsonObject();
		res.addProperty("count", p.likes.size());
		res.add("likes", likes);
		return res;
	}

	// ---------------------------------------------------------------- social, ranks, notices

	private JsonObject follow(Call c, boolean on) {
		Store.User me = c.login();
		Store.User to = userOf(c, "touid");
		if (to.id == me.id) {
			throw new Fail(BAD_PARAM, "不能关注自己");
		}
		String key = me.id + ">" + to.id;
		if (on && !db.follows.containsKey(key)) {
			Store.Follow f = new Store.Follow();
			f.from = me.id;
			f.to = to.id;
			f.seq = ++db.lastFollow;
			f.time = Store.now();
			db.follows.put(key, f);
			notice(to.id, me, "11", me.nickname + " 关注了你", "", null, null, f.time);
		} else if (!on) {
			db.follows.remove(key);
		}
		return msg(on ? "关注成功" : "已取消关注");
	}

	private JsonObject getUserList(Call c) {
		Store.User u = userOf(c, "uid");
		boolean fans = "fans".equals(c.get("type"));
		List<Integer> ids = new ArrayList<Integer>();
		for (Store.Follow f : db.follows.values()) {
			if (fans ? f.to == u.id : f.from == u.id) {
				ids.add(0, fans ? f.from : f.to);
			}
		}
		// The cursors are user ids: after = those listed before that user, before = those after it.
		Integer after = c.integer("after_key"), before = c.integer("before_key");
		int from = 0, to = ids.size();
		if (before != null && ids.contains(before)) {
			from = ids.indexOf(before) + 1;
		} else if (after != null && ids.contains(after)) {
			to = ids.indexOf(after);
		}
		to = Math.min(to, from + c.pageCount(20));
		JsonArray users = new JsonArray();
		for (int id : ids.subList(from, Math.max(from, to))) {
			users.add(user(db.users.get(id), c.me));
		}
		JsonObject res = new JsonObject();
		res.add("users", users);
		return res;
	}

	static String level(int startWeight) {
		int[] tops = {50000, 60000, 70000, 80000, 90000, 100000, 110000, 120000};
		for (int i = 0; i < tops.length; i++) {
			if (startWeight <= tops[i]) {
				return String.valueOf(i + 1);
			}
		}
		return "9";
	}

	/** Grams the user lost in the period (week, month, total); null without weight records. */
	private Long lost(Store.User u, String type) {
		List<long[]> w = db.weights(u);
		if (w.isEmpty()) {
			return null;
		}
		long latest = w.get(w.size() - 1)[0];
		if (!"week".equals(type) && !"month".equals(type)) {
			return (u.startWeight > 0 ? u.startWeight : w.get(0)[0]) - latest;
		}
		long start = Store.now() - ("week".equals(type) ? 7 : 30) * 86400L;
		Long base = null;
		for (long[] r : w) {
			if (r[1] <= start || base == null) {
				base = r[0];
			}
			if (r[1] > start) {
				break;
			}
		}
		return base - latest;
	}

	/** Users with weight records in the level ("0" or absent = all), most lost first: {uid, lost}. */
	private List<long[]> ranking(String type, String level) {
		List<long[]> list = new ArrayList<long[]>();
		for (Store.User u : db.users.values()) {
			Long l = lost(u, type);
			if (l != null && (level == null || "0".equals(level) || level.equals(level(u.startWeight)))) {
				list.add(new long[] {u.id, l});
			}
		}
		Collections.sort(list, (a, b) -> a[1] != b[1] ? Long.compare(b[1], a[1]) : Long.compare(a[0], b[0]));
		return list;
	}

	private static int position(List<long[]> list, Integer uid, Integer rank) {
		for (int i = 0; uid != null && i < list.size(); i++) {
			if (list.get(i)[0] == uid) {
				return i + 1;
			}
		}
		return rank == null ? -1 : rank;
	}

	private JsonObject getRankList(Call c) {
		String level = c.get("level") == null ? "0" : c.get("level");
		String type = c.get("type") == null ? "week" : c.get("type");
		List<long[]> list = ranking(type, level);
		int from = 0, to = Math.min(list.size(), RANK_PAGE);
		int after = position(list, c.integer("after_uid"), c.integer("after_rank"));
		int before = position(list, c.integer("before_uid"), c.integer("before_rank"));
		if (c.get("after_uid") != null || c.get("after_rank") != null) {
			from = Math.max(0, Math.min(after, list.size()));
			to = Math.min(list.size(), from + RANK_PAGE);
		} else if (c.get("before_uid") != null || c.get("before_rank") != null) {
			to = Math.max(0, Math.min(before - 1, list.size()));
			from = Math.max(0, to - RANK_PAGE);
		}
		JsonArray ranks = new JsonArray();
		for (int i = from; i < to; i++) {
			Store.User u = db.users.get((int) list.get(i)[0]);
			JsonObject o = new JsonObject();
			o.addProperty("id", String.valueOf(u.id));
			o.addProperty("uid", String.valueOf(u.id));
			o.add("user", user(u, c.me));
			o.addProperty("change_weight", String.valueOf(list.get(i)[1]));
			o.addProperty("rank", String.valueOf(i + 1));
			o.addProperty("level", level(u.startWeight));
			o.addProperty("isSub", false);
			ranks.add(o);
		}
		JsonObject res = new JsonObject();
		res.add("ranks", ranks);
		return res;
	}

	private JsonObject getUserRank(Call c) {
		Store.User u = userOf(c, "uid");
		JsonObject o = new JsonObject();
		o.addProperty("uid", String.valueOf(u.id));
		o.addProperty("level", level(u.startWeight));
		o.addProperty("created_time", String.valueOf(u.createdTime));
		o.addProperty("modified_time", String.valueOf(u.modifiedTime));
		for (String type : new String[] {"week", "month", "total"}) {
			Long l = lost(u, type);
			if (l != null) {
				o.addProperty(type + "_weight", String.valueOf(l));
				o.addProperty(type + "_rank_all", String.valueOf(position(ranking(type, "0"), u.id, null)));
				o.addProperty(type + "_rank_level",
						String.valueOf(position(ranking(type, level(u.startWeight)), u.id, null)));
			}
		}
		JsonObject res = new JsonObject();
		res.add("user", o);
		return res;
	}

	private void notice(int toUid, Store.User actor, String typeid, String title, String content, String quote,
			String threadId, long time) {
		Store.Notice n = new Store.Notice();
		n.id = ++db.lastNotice;
		n.toUid = toUid;
		n.actorUid = actor.id;
		n.typeid = typeid;
		n.title = title;
		n.content = content;
		n.quote = quote;
		n.threadId = threadId;
		n.createdTime = time;
		db.notices.put(n.id, n);
	}

	private JsonObject getNoticeList(Call c) {
		Store.User me = c.login();
		List<Store.Notice> list = new ArrayList<Store.Notice>();
		for (Store.Notice n : db.notices.descendingMap().values()) {
			if (n.toUid == me.id) {
				list.add(n);
			}
		}
		JsonArray notices = new JsonArray();
		for (Store.Notice n : page(list, c, "id", c.pageCount(15), "after_id", "before_id")) {
			Store.User actor = db.users.get(n.actorUid);
			JsonObject o = new JsonObject();
			o.addProperty("id", String.valueOf(n.id));
			o.addProperty("title", n.title);
			o.addProperty("typeid", n.typeid);
			o.addProperty("is_read", 0);
			o.addProperty("content", n.content);
			o.addProperty("created_time", n.createdTime);
			JsonObject ext = new JsonObject();
			ext.addProperty("tome", String.valueOf(db.tome(actor, me)));
			ext.addProperty("thread_id", n.threadId);
			ext.addProperty("quote_content", n.quote);
			ext.addProperty("ignore", n.ignored ? "1" : "");
			o.add("extend_params", ext);
			o.add("user", user(actor, me));
			notices.add(o);
		}
		JsonObject res = new JsonObject();
		res.add("notices", notices);
		return res;
	}

	private JsonObject ignoreAttentionNotice(Call c) {
		Store.User me = c.login();
		Integer id = c.integer("notice_id");
		Store.Notice n = id == null ? null : db.notices.get(id);
		if (n == null || n.toUid != me.id) {
			throw new Fail(NOT_FOUND, "消息不存在");
		}
		n.ignored = true;
		return msg("已忽略");
	}

	// ---------------------------------------------------------------- weight and diary

	private JsonObject getWeightData(Call c) {
		// Always code 0 with a list: the app casts the reply without checking it.
		Integer uid = c.get("uid") == null && c.me != null ? Integer.valueOf(c.me.id) : c.integer("uid");
		Store.User u = uid == null ? null : db.users.get(uid);
		JsonArray weights = new JsonArray();
		JsonObject who = new JsonObject();
		who.addProperty("id", u == null ? 0 : u.id);
		who.addProperty("current_weight", u == null ? 0 : u.currentWeight);
		who.addProperty("target_weight", u == null ? 0 : u.targetWeight);
		if (u != null) {
			for (long[] r : db.weights(u)) {
				JsonObject o = new JsonObject();
				o.addProperty("weight", r[0]);
				o.addProperty("recorded_time", r[1]);
				weights.add(o);
			}
		}
		JsonObject res = new JsonObject();
		res.add("weights", weights);
		res.add("user", who);
		return res;
	}

	private JsonObject getTodayDiary(Call c) {
		Store.User me = c.login();
		String today = Store.day(Store.now());
		JsonObject diary = new JsonObject();
		JsonArray exercise = new JsonArray();
		for (Store.Post p : db.posts.values()) {
			if (p.uid != me.id || !today.equals(Store.day(p.createdTime))) {
				continue;
			}
			JsonObject e = new JsonObject();
			e.addProperty("id", String.valueOf(p.id));
			e.addProperty("recorded_date", today);
			e.addProperty("recorded_time", p.createdTime);
			e.addProperty("created_userid", p.uid);
			e.addProperty("ios_images", "");
			JsonArray images = new JsonArray();
			for (String key : p.imageKeys) {
				images.add(imageHost + key);
			}
			e.add("android_images", images);
			String slot = null;
			if ("weight".equals(p.forumType)) {
				e.addProperty("start_weight", p.startWeight != null ? p.startWeight : me.startWeight);
				e.addProperty("current_weight", p.currentWeight != null ? p.currentWeight : me.currentWeight);
				e.addProperty("target_weight", p.targetWeight != null ? p.targetWeight : me.targetWeight);
				slot = "weight";
			} else if ("diet".equals(p.forumType) || "exercise".equals(p.forumType)) {
				e.addProperty("type", p.calorieType.toLowerCase(java.util.Locale.ROOT));
				e.addProperty("content", p.content);
				slot = p.calorieType.toLowerCase(java.util.Locale.ROOT);
			}
			if ("exercise".equals(slot)) {
				exercise.add(e);
			} else if (slot != null && (!diary.has(slot)
					|| diary.getAsJsonObject(slot).get("recorded_time").getAsLong() <= p.createdTime)) {
				diary.add(slot, e);
			}
		}
		diary.add("exercise", exercise);
		JsonObject res = new JsonObject();
		res.add("diary", diary);
		return res;
	}

	// ---------------------------------------------------------------- JSON of the models

	private static JsonObject msg(String text) {
		JsonObject o = new JsonObject();
		o.addProperty("msg", text);
		return o;
	}

	private JsonObject image(String url) {
		JsonObject o = new JsonObject();
		o.addProperty("url", url == null ? "" : url);
		if (url != null && url.startsWith(imageHost)) {
			o.addProperty("key", url.substring(imageHost.length()));
		}
		return o;
	}

	JsonObject user(Store.User u, Store.User me) {
		JsonObject o = new JsonObject();
		o.addProperty("id", String.valueOf(u.id));
		o.addProperty("username", u.username);
		o.addProperty("nickname", u.nickname);
		o.addProperty("avatar_url", u.avatarUrl);
		o.add("avatar_image", image(u.avatarUrl));
		o.addProperty("gender", u.gender);
		o.addProperty("bday", u.bday);
		o.addProperty("bmonth", u.bmonth);
		o.addProperty("byear", u.byear);
		o.addProperty("follows", db.countFollows(u.id, true));
		o.addProperty("fans", db.countFollows(u.id, false));
		o.addProperty("tome", db.tome(u, me));
		o.addProperty("totaldynamic", db.countPosts(u.id, false));
		o.addProperty("totaldiary", db.countPosts(u.id, true));
		o.addProperty("bbs_sign", u.bbsSign);
		o.addProperty("start_weight", u.startWeight);
		o.addProperty("current_weight", u.currentWeight);
		o.addProperty("target_weight", u.targetWeight);
		for (int i = 0; i < Store.SIZES.length; i++) {
			o.addProperty("start_" + Store.SIZES[i], u.startSize[i]);
			o.addProperty("current_" + Store.SIZES[i], u.currentSize[i]);
		}
		if (me != null && me.id == u.id) {
			o.add("alarms", u.alarms.deepCopy());
		}
		return o;
	}

	JsonObject post(Store.Post p, Store.User me) {
		JsonObject o = new JsonObject();
		o.addProperty("id", String.valueOf(p.id));
		o.add("user", user(db.users.get(p.uid), me));
		o.addProperty("forum_type", p.forumType);
		o.addProperty("mCalorieType", p.calorieType);
		o.addProperty("content", p.content);
		JsonArray images = new JsonArray();
		for (String key : p.imageKeys) {
			images.add(image(imageHost + key));
		}
		o.add("images", images);
		o.addProperty("isLike", me != null && p.likes.containsKey(me.id));
		o.addProperty("num_like", p.likes.size());
		o.addProperty("num_reply", p.numReply);
		o.addProperty("created_time", p.createdTime);
		o.addProperty("mStartWeight", p.startWeight);
		o.addProperty("mCurrentWeight", p.currentWeight);
		o.addProperty("mTargetWeight", p.targetWeight);
		JsonArray liked = new JsonArray();
		List<Integer> likers = new ArrayList<Integer>(p.likes.keySet());
		Collections.reverse(likers);
		for (int uid : likers) {
			liked.add(user(db.users.get(uid), me));
		}
		o.add("likedUsers", liked);
		JsonArray replies = new JsonArray();
		for (Iterator<Store.Comment> it = db.comments.descendingMap().values().iterator(); it.hasNext()
				&& replies.size() < 10;) {
			Store.Comment m = it.next();
			if (m.postId == p.id) {
				replies.add(comment(m, me, true));
			}
		}
		o.add("replies", replies);
		for (int i = 0; i < Store.SIZES.length; i++) {
			o.addProperty("current_" + Store.SIZES[i], p.size[i]);
		}
		return o;
	}

	private JsonObject comment(Store.Comment m, Store.User me, boolean withQuote) {
		JsonObject o = new JsonObject();
		o.addProperty("id", String.valueOf(m.id));
		o.add("user", user(db.users.get(m.uid), me));
		Store.Comment quote = db.comments.get(m.quoteId);
		if (withQuote && quote != null) {
			o.add("quote", comment(quote, me, false));
		}
		o.addProperty("created_time", m.createdTime);
		o.addProperty("content", m.content);
		return o;
	}
}
