/*
 * Replacement for the app's servers (not the real ones): the PHP endpoints of the placeholder
 * hosts, routed on the last two segments of the path (e.g. "main/login.php"), which are the same
 * on every host the app writes for them. Fields and reply keys are those the app sends and reads.
 */
package replacement;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import replacement.ReplacementServer.Call;
import replacement.ReplacementServer.Reply;
import replacement.Store.Day;
import replacement.Store.Lesson;
import replacement.Store.Notice;
import replacement.Store.Post;
import replacement.Store.Talk;
import replacement.Store.User;

class AppEndpoints {
	private final Store store;

	AppEndpoints(Store store) {
		this.store = store;
	}

	Reply handle(String route, Call call) throws JSONException {
		Map<String, String> p = call.params;
		Object reply;
		switch (route) {
		case "main/login.php":
			reply = login(p.get("id"), p.get("id1"), number(p.get("type")));
			break;
		case "main/time.php":
			reply = time(number(p.get("id")), p.get("date"), number(p.get("study_run")));
			break;
		case "new/nation.php":
			reply = nation(p.get("facebookId"), p.get("nation"), p.get("gender"));
			break;
		case "new/online.php":
			reply = online(number(p.get("user_id")), "1".equals(p.get("online")));
			break;
		case "study/practice.php":
			reply = practice(number(p.get("id")), p.get("date"));
			break;
		case "study/record.php":
			reply = record(number(p.get("id")), p.get("date"), number(p.get("type")), number(p.get("num")),
					number(p.get("study")));
			break;
		case "study/replay.php":
			reply = replay(number(p.get("id")), number(p.get("count")));
			break;
		case "study/uploadfile.php":
			reply = upload(number(p.get("id")), p.get("date"), number(p.get("type")), number(p.get("best")), call.file);
			break;
		case "manage/mystudy.php":
			reply = myStudy(number(p.get("id")), p.get("calendar_date"), p.get("date"));
			break;
		case "new/updatelevel.php":
			reply = updateLevel(number(p.get("myId")), number(p.get("level")), p.get("category"));
			break;
		case "new/update.php":
			// the post just published is registered as the user's, as write.php type 1 option 0 does
			reply = write(number(p.get("myid")), p.get("contentsid"), null, 1, 0);
			break;
		case "new/profile.php":
			reply = profile(number(p.get("id")), p.get("id1"));
			break;
		case "new/follow.php":
			reply = follow(number(p.get("myid")), number(p.get("friendid")));
			break;
		case "new/friendlist.php":
			reply = friendList(number(p.get("myId")), number(p.get("thisUserId")));
			break;
		case "new/recommend.php":
			reply = recommend(number(p.get("myId")));
			break;
		case "new/talking.php":
			reply = talking(number(p.get("myId")), p.get("friendId"), p.get("contents"));
			break;
		case "new/noticeList.php":
			reply = noticeList(number(p.get("myid")));
			break;
		case "new/notice_delete.php":
			reply = noticeDelete(number(p.get("notice_id")));
			break;
		case "new/commentnotice.php":
			reply = commentNotice(number(p.get("myid")), p.get("contents_id"));
			break;
		case "community/likes.php":
			reply = likes(p.get("write_id"));
			break;
		case "community/write.php":
			reply = write(number(p.get("id")), p.get("write_id"), p.get("link_write_id"), number(p.get("type")),
					number(p.get("option")));
			break;
		case "community/check.php":
			reply = check(number(p.get("id")));
			break;
		default:
			return Reply.json(404, fail());
		}
		return Reply.json(200, reply);
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("result", "success");
	}

	private static JSONObject fail() throws JSONException {
		return new JSONObject().put("result", "fail");
	}

	/** Type 2: a Google e-mail; 1: a Facebook id; 3: a Facebook id (id) linked to an e-mail (id1). */
	private JSONObject login(String id, String id1, int type) throws JSONException {
		if (id == null || id.length() == 0)
			return fail().put("state", "no_id");
		User user;
		if (type == 2) {
			user = store.userByEmail(id);
			if (user == null) {
				user = store.addUser(id.contains("@") ? id.substring(0, id.indexOf('@')) : id);
				user.email = id;
			}
		} else {
			user = store.userByFacebookId(id);
			User mailUser = type == 3 ? store.userByEmail(id1) : null;
			if (user != null && mailUser != null && user != mailUser)
				return fail().put("state", "exist_facebook_id").put("name", user.name);
			if (user == null)
				user = mailUser;
			if (user == null)
				user = store.addUser("Facebook user " + id);
			user.facebookId = id;
			if (type == 3 && user.email.length() == 0)
				user.email = id1;
		}
		return ok().put("user", new JSONObject().put("notice_num", store.noticeCount(user.id))
				.put("id", user.id).put("likepage", user.likepage).put("name", user.name));
	}

	private JSONObject time(int id, String date, int seconds) throws JSONException {
		User user = store.user(id);
		if (user == null || date == null)
			return fail();
		store.day(id, date).run += seconds;
		user.run += seconds;
		return ok();
	}

	private JSONObject nation(String facebookId, String nation, String gender) throws JSONException {
		User user = store.userByFacebookId(facebookId);
		if (user == null)
			return fail();
		user.nation = nation;
		user.gender = gender;
		return ok();
	}

	private JSONObject online(int id, boolean online) throws JSONException {
		User user = store.user(id);
		if (user == null)
			return fail();
		user.online = online;
		return ok();
	}

	private Day findDay(int user, String date) {
		for (Day d : store.days)
			if (d.user == user && d.date.equals(date))
				return d;
		return new Day();
	}

	/** The lesson of the date, else the nearest seeded one, re-dated to the asked date. */
	private JSONObject practice(int id, String date) throws JSONException {
		LocalDate asked = LocalDate.parse(date);
		Lesson lesson = store.lessons.get(0);
		for (Lesson l : store.lessons)
			if (Math.abs(LocalDate.parse(l.date).toEpochDay() - asked.toEpochDay()) < Math
					.abs(LocalDate.parse(lesson.date).toEpochDay() - asked.toEpochDay()))
				lesson = l;
		StringBuilder images = new StringBuilder();
		for (String image : lesson.images)
			images.append(images.length() > 0 ? "," : "").append(store.url(image));
		Day day = findDay(id, date);
		JSONArray uploads = new JSONArray();
		for (Day d : store.days)
			if (d.user == id && d.file.length() > 0)
				uploads.put(d.date);
		return ok().put("notice", notice(date, day))
				.put("contents", new JSONObject().put("date", date).put("speaking", store.url(lesson.speaking))
						.put("speaking_type", lesson.speakingType).put("image", images.toString()))
				.put("user", new JSONObject().put("best", day.best).put("date", date).put("upload", uploads)
						.put("record", records(id)));
	}

	/** The day's counters: takes, their seconds, and how many users recorded that day. */
	private JSONObject notice(String date, Day day) throws JSONException {
		int users = 0;
		for (Day d : store.days)
			if (d.date.equals(date) && d.record > 0)
				users++;
		return new JSONObject().put("record", day.record).put("study", day.study).put("user", users);
	}

	private int records(int user) {
		int count = 0;
		for (Day d : store.days)
			if (d.user == user)
				count += d.record;
		return count;
	}

	/** Type 0 is a practice take (counted on its day); type 1 a community voice post. */
	private JSONObject record(int id, String date, int type, int num, int seconds) throws JSONException {
		if (store.user(id) == null || date == null)
			return fail();
		if (type == 0) {
			Day day = store.day(id, date);
			day.record += num;
			day.study += seconds;
		}
		return ok().put("user", new JSONObject().put("record", records(id))).put("notice", notice(date, findDay(id, date)));
	}

	private JSONObject replay(int id, int count) throws JSONException {
		User user = store.user(id);
		if (user == null)
			return fail();
		user.replays += count;
		return ok();
	}

	/** Type 0: a practice take (best > 0 marks it the best of its day); 1: a voice post; 3: the intro. */
	private JSONObject upload(int id, String date, int type, int best, byte[] file) throws JSONException {
		User user = store.user(id);
		if (user == null || file == null || file.length == 0)
			return fail().put("state", "not_upload");
		String name = "upload_" + id + "_" + type + "_" + (store.uploads.size() + 1) + ".m4a";
		store.uploads.put(name, file);
		if (type == 0 && date != null) {
			Day day = store.day(id, date);
			if (best > 0)
				day.best = best;
			if (best > 0 || day.file.length() == 0)
				day.file = name;
		} else if (type == 3) {
			user.intro = name;
		}
		return ok().put("datas", new JSONObject().put("path", store.url(name)));
	}

	/** The calendar month of calendar_date, one entry per day up to today; the study time graph. */
	private JSONObject myStudy(int id, String calendarDate, String today) throws JSONException {
		LocalDate first = LocalDate.parse(calendarDate).withDayOfMonth(1);
		LocalDate last = LocalDate.parse(today);
		JSONArray days = new JSONArray();
		for (LocalDate d = first; d.getMonth() == first.getMonth() && !d.isAfter(last); d = d.plusDays(1)) {
			Day day = findDay(id, d.toString());
			days.put(new JSONObject().put("date", d.toString()).put("record", day.record)
					.put("file", day.file == null || day.file.length() == 0 ? "" : store.url(day.file)));
		}
		List<Day> runs = new ArrayList<Day>();
		for (Day d : store.days)
			if (d.user == id && d.run > 0)
				runs.add(d);
		Collections.sort(runs, (a, b) -> a.date.compareTo(b.date));
		JSONArray graph = new JSONArray();
		for (Day d : runs)
			graph.put(new JSONObject().put("date", d.date).put("run", d.run));
		return ok().put("user", new JSONObject().put("day", days).put("graph", new JSONObject().put("day", graph)));
	}

	private JSONObject updateLevel(int id, int level, String category) throws JSONException {
		User user = store.user(id);
		if (user == null)
			return fail();
		user.level = level;
		user.category = category;
		return ok();
	}

	/** owner is a server id or a Facebook id; the feed is the posts the owner registered, newest first. */
	private JSONObject profile(int viewer, String owner) throws JSONException {
		User user = store.user(owner);
		if (user == null)
			return fail();
		int likes = 0;
		List<String> mine = new ArrayList<String>();
		for (String key : store.writes)
			if (key.startsWith(user.id + "|")) {
				mine.add(0, key.substring(key.indexOf('|') + 1));
				Post p = store.posts.get(mine.get(0));
				likes += p == null ? 0 : p.likes.size();
			}
		JSONArray feed = new JSONArray();
		for (String id : mine) {
			String share = store.shares.get(viewer + "|" + id);
			feed.put(new JSONObject().put("write_id", id).put("isScript", store.scripts.contains(viewer + "|" + id))
					.put("shareLink", share == null ? "" : share));
		}
		User firstFriend = null;
		int friends = 0;
		for (User u : store.users)
			if (store.follows(user.id, u.id)) {
				friends++;
				if (firstFriend == null)
					firstFriend = u;
			}
		return ok()
				.put("user", new JSONObject().put("likes", "" + likes).put("record", "" + records(user.id))
						.put("upload", "" + mine.size()).put("run", user.run).put("name", user.name)
						.put("notice_num", store.noticeCount(user.id)).put("type", user.id == viewer ? 0 : 2)
						.put("date", user.joined).put("picture", store.url(user.picture)).put("id", "" + user.id))
				.put("friend", new JSONObject().put("count", "" + friends)
						.put("friend_img", firstFriend == null ? "" : store.url(firstFriend.picture)))
				.put("intro", new JSONObject().put("file", store.url(user.intro)))
				.put("feed", feed);
	}

	/** Follow and unfollow are the same request: it toggles. */
	private JSONObject follow(int me, int friend) throws JSONException {
		if (store.user(me) == null || store.user(friend) == null || me == friend)
			return fail();
		String pair = me + ">" + friend;
		if (!store.follows.remove(pair)) {
			store.follows.add(pair);
			store.addNotice(friend, me, 1, "0");
		}
		return ok();
	}

	private JSONObject row(User u, int me) throws JSONException {
		return new JSONObject().put("rowid", "" + u.id).put("id", "" + u.id).put("name", u.name)
				.put("picture", u.picture.length() == 0 ? "null" : store.url(u.picture)).put("gender", u.gender)
				.put("nation", u.nation).put("isFollow", "" + store.follows(me, u.id)).put("intro", store.url(u.intro))
				.put("isOnline", u.online).put("level", u.level);
	}

	/** The users thisUserId follows. */
	private JSONArray friendList(int me, int owner) throws JSONException {
		JSONArray rows = new JSONArray();
		for (User u : store.users)
			if (store.follows(owner, u.id))
				rows.put(row(u, me));
		return rows;
	}

	private JSONArray recommend(int me) throws JSONException {
		JSONArray rows = new JSONArray();
		for (User u : store.users)
			if (u.id != me)
				rows.put(row(u, me));
		return rows;
	}

	/**
	 * Without friendId: the conversations of myId, newest first, each with its last message.
	 * With friendId: that conversation's messages, oldest first; with contents too, a text message
	 * from myId to friendId is stored first.
	 */
	private JSONArray talking(int me, String friendId, String contents) throws JSONException {
		JSONArray rows = new JSONArray();
		if (friendId == null) {
			List<Integer> partners = new ArrayList<Integer>();
			for (int i = store.talks.size() - 1; i >= 0; i--) {
				Talk t = store.talks.get(i);
				int partner = t.from == me ? t.to : t.to == me ? t.from : -1;
				if (partner < 0 || partners.contains(partner))
					continue;
				partners.add(partner);
				User u = store.user(partner);
				rows.put(new JSONObject().put("user_id", "" + partner).put("user_name", u == null ? "" : u.name)
						.put("user_img", u == null ? "" : store.url(u.picture)).put("date", t.date)
						.put("contents", talkContents(t)).put("type", t.type));
			}
			return rows;
		}
		int friend = number(friendId);
		if (contents != null && store.user(me) != null && store.user(friend) != null) {
			Talk t = new Talk();
			t.from = me;
			t.to = friend;
			t.type = 0;
			t.contents = contents;
			t.date = Store.now();
			store.talks.add(t);
			store.addNotice(friend, me, 0, "0");
		}
		for (Talk t : store.talks)
			if ((t.from == me && t.to == friend) || (t.from == friend && t.to == me)) {
				User u = store.user(t.from);
				rows.put(new JSONObject().put("user_id", "" + t.from).put("user_name", u == null ? "" : u.name)
						.put("user_img", u == null ? "" : store.url(u.picture)).put("date", t.date)
						.put("contents", talkContents(t)).put("type", t.type).put("duration", t.duration));
			}
		return rows;
	}

	/** Voice messages carry their audio URL; image messages a file name under talkimg/. */
	private String talkContents(Talk t) {
		return t.type == 1 ? store.url(t.contents) : t.contents;
	}

	private JSONArray noticeList(int me) throws JSONException {
		JSONArray rows = new JSONArray();
		for (int i = store.notices.size() - 1; i >= 0; i--) {
			Notice n = store.notices.get(i);
			if (n.user != me)
				continue;
			User from = store.user(n.from);
			rows.put(new JSONObject().put("id", "" + n.id).put("user_id", "" + n.from)
					.put("user_name", from == null ? "" : from.name)
					.put("user_img", from == null || from.picture.length() == 0 ? "null" : store.url(from.picture))
					.put("date", n.date).put("type", n.type).put("contents_id", n.contentsId));
		}
		return rows;
	}

	private JSONObject noticeDelete(int id) throws JSONException {
		for (Iterator<Notice> it = store.notices.iterator(); it.hasNext();)
			if (it.next().id == id) {
				it.remove();
				return ok();
			}
		return fail();
	}

	/** state: how many comment notices myid has on that post. */
	private JSONObject commentNotice(int me, String contentsId) throws JSONException {
		int count = 0;
		for (Notice n : store.notices)
			if (n.user == me && n.type == 2 && n.contentsId.equals(contentsId))
				count++;
		return ok().put("state", count);
	}

	/** After a Graph like or unlike: the post as Graph has it now. */
	private JSONObject likes(String writeId) throws JSONException {
		Post post = store.posts.get(writeId);
		if (post == null)
			return fail();
		return ok().put("data", Graph.postJson(store, post, Graph.POST_FIELDS)).put("likes", post.likes.size());
	}

	/** type 0: script mark; 1: delete (option 1) or register (option 0); 2: share. Option 0 sets. */
	private JSONObject write(int id, String writeId, String linkWriteId, int type, int option) throws JSONException {
		String key = id + "|" + writeId;
		JSONObject reply = ok().put("option", option);
		if (type == 0) {
			if (option == 0)
				store.scripts.add(key);
			else
				store.scripts.remove(key);
		} else if (type == 1) {
			if (option == 1) {
				store.scripts.remove(key);
				store.shares.remove(key);
				store.writes.remove(key);
			} else
				store.writes.add(key);
		} else if (type == 2) {
			if (option == 0) {
				if (linkWriteId == null)
					return fail();
				store.shares.put(key, linkWriteId);
				reply.put("link", linkWriteId);
			} else {
				store.shares.remove(key);
			}
		}
		return reply;
	}

	private JSONObject check(int id) throws JSONException {
		JSONArray script = new JSONArray();
		for (String key : store.scripts)
			if (key.startsWith(id + "|"))
				script.put(key.substring(key.indexOf('|') + 1));
		JSONArray share = new JSONArray();
		for (Map.Entry<String, String> e : store.shares.entrySet())
			if (e.getKey().startsWith(id + "|"))
				share.put(new JSONObject().put("id", e.getKey().substring(e.getKey().indexOf('|') + 1))
						.put("link", e.getValue()));
		return ok().put("datas", new JSONObject().put("script", script).put("share", share));
	}
}
