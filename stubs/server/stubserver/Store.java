/*
 * Stands in for the app's API server, for the tests and the start: the data that server keeps,
 * held in memory (accounts, sessions, follows, posts, comments, likes, notices, weight records,
 * reports and uploaded files). Times are epoch seconds, weights grams.
 */
package stubserver;

import com.google.gson.JsonArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Store {

	/** Measurement names as the app sends them; the JSON adds start_/current_ in front. */
	static final String[] SIZES = {"bust", "waistline", "hip", "arm", "thigh", "calf"};

	static final class User {
		int id;
		String username, nickname, avatarUrl, bbsSign;
		int gender = 2, byear, bmonth, bday;
		int startWeight, currentWeight, targetWeight;
		int[] startSize = new int[6];
		int[] currentSize = {-1, -1, -1, -1, -1, -1};
		JsonArray alarms = new JsonArray();
		String pushChannel, pushUser, deviceType;
		long createdTime, modifiedTime;
		/** One weight record per day (yyyy-MM-dd), the later one of a day wins. */
		TreeMap<String, long[]> weights = new TreeMap<String, long[]>();
	}

	static final class Post {
		int id, uid, tid;
		String forumType, calorieType, content = "", actionId;
		long createdTime;
		Integer startWeight, currentWeight, targetWeight;
		int[] size = {-1, -1, -1, -1, -1, -1};
		List<String> imageKeys = new ArrayList<String>();
		/** Likes by user id, in the order they were made. */
		LinkedHashMap<Integer, Like> likes = new LinkedHashMap<Integer, Like>();
		int numReply;
	}

	static final class Comment {
		int id, postId, uid, quoteId;
		String content, actionId;
		long createdTime;
	}

	static final class Like {
		int id, postId, uid;
		long time;
	}

	static final class Follow {
		int from, to, seq;
		long time;
	}

	static final class Notice {
		int id, toUid, actorUid;
		String typeid, title, content, quote, threadId;
		long createdTime;
		boolean ignored;
	}

	static final class Report {
		int uid;
		String type, typeId;
		long time;
	}

	final TreeMap<Integer, User> users = new TreeMap<Integer, User>();
	final Map<String, Integer> accounts = new HashMap<String, Integer>();
	final Map<String, Integer> sessions = new HashMap<String, Integer>();
	final TreeMap<Integer, Post> posts = new TreeMap<Integer, Post>();
	final TreeMap<Integer, Comment> comments = new TreeMap<Integer, Comment>();
	final LinkedHashMap<String, Follow> follows = new LinkedHashMap<String, Follow>();
	final TreeMap<Integer, Notice> notices = new TreeMap<Integer, Notice>();
	final List<Report> reports = new ArrayList<Report>();
	final Map<String, byte[]> blobs = new HashMap<String, byte[]>();
	int lastUser, lastPost, lastComment, lastLike, lastNotice, lastFollow;

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String day(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
	}

	boolean follows(int from, int to) {
		return follows.containsKey(from + ">" + to);
	}

	/** The relation of user u to the caller me: 0 no caller, 2 the caller, 1/3/4/5 as the app reads them. */
	int tome(User u, User me) {
		if (me == null) {
			return 0;
		}
		if (me.id == u.id) {
			return 2;
		}
		boolean mine = follows(me.id, u.id), theirs = follows(u.id, me.id);
		return mine && theirs ? 5 : mine ? 4 : theirs ? 3 : 1;
	}

	int countFollows(int uid, boolean asFollower) {
		int n = 0;
		for (Follow f : follows.values()) {
			if ((asFollower ? f.from : f.to) == uid) {
				n++;
			}
		}
		return n;
	}

	static boolean isDiary(String forumType) {
		return "weight".equals(forumType) || "diet".equals(forumType) || "exercise".equals(forumType)
				|| "circumference".equals(forumType);
	}

	/** Posts shown in the feeds: everything but feedback and appends. */
	static boolean isDynamic(String forumType) {
		return !"user_feedback".equals(forumType) && !"append".equals(forumType);
	}

	int countPosts(int uid, boolean diary) {
		int n = 0;
		for (Post p : posts.values()) {
			if (p.uid == uid && (diary ? isDiary(p.forumType) : isDynamic(p.forumType))) {
				n++;
			}
		}
		return n;
	}

	void addWeight(User u, int grams, long time) {
		u.weights.put(day(time), new long[] {grams, time});
	}

	/** The user's weight records, oldest first. */
	List<long[]> weights(User u) {
		List<long[]> list = new ArrayList<long[]>(u.weights.values());
		java.util.Collections.sort(list, (a, b) -> Long.compare(a[1], b[1]));
		return list;
	}
}
