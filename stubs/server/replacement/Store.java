/*
 * Replacement for the app's servers (not the real ones): the state of the replacement server.
 * It is loaded from stubs/server/data.json at start and then changed by what the app sends; it is
 * kept in memory only. Tests may read it (and change it) while holding the lock on this object.
 */
package replacement;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {
	public static class User {
		public int id, level, likepage, run, replays;
		public String name, email, facebookId, picture, gender, locale, nation, category, intro, joined;
		public boolean online;
	}

	/** One user's study on one day: takes recorded, their seconds, app time, best take, its file. */
	public static class Day {
		public int user, record, study, run, best;
		public String date, file = "";
	}

	public static class Lesson {
		public String date, speaking;
		public int speakingType;
		public List<String> images = new ArrayList<String>();
	}

	public static class Notice {
		public int id, user, from, type;
		public String contentsId, date;
	}

	/** A talk message; type 0 text, 1 voice (contents = media file), 2 image (a talkimg file). */
	public static class Talk {
		public int from, to, type, duration;
		public String date, contents;
	}

	/** A Graph object posted on a page or timeline ("to"), by a Facebook id ("from"). */
	public static class Post {
		public String id, to, from, createdTime, type, message, name, description, link, source, fullPicture;
		public List<Comment> comments = new ArrayList<Comment>();
		public List<String> likes = new ArrayList<String>();
	}

	public static class Comment {
		public String id, from, message, createdTime;
	}

	public final String mediaBase;
	public final String pageId, pageName, pagePicture;
	public final Map<String, String> tokens = new LinkedHashMap<String, String>();
	public final List<User> users = new ArrayList<User>();
	/** "follower>followed" pairs of server user ids. */
	public final Set<String> follows = new LinkedHashSet<String>();
	public final List<Lesson> lessons = new ArrayList<Lesson>();
	public final List<Day> days = new ArrayList<Day>();
	public final List<Notice> notices = new ArrayList<Notice>();
	public final List<Talk> talks = new ArrayList<Talk>();
	public final Map<String, Post> posts = new LinkedHashMap<String, Post>();
	/** Script marks: "userId|postId". */
	public final Set<String> scripts = new LinkedHashSet<String>();
	/** The posts users registered as theirs (update.php, write.php type 1): "userId|postId", oldest first. */
	public final Set<String> writes = new LinkedHashSet<String>();
	/** Share marks: "userId|postId" to the id of the share post. */
	public final Map<String, String> shares = new LinkedHashMap<String, String>();
	/** Files the app uploaded, by the name they are served under (mediaBase + name). */
	public final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
	/** The next notice id. */
	public int nextId = 1;

	Store(JSONObject data) throws JSONException {
		mediaBase = data.getString("mediaBase");
		JSONObject page = data.getJSONObject("page");
		pageId = page.getString("id");
		pageName = page.getString("name");
		pagePicture = page.getString("picture");
		JSONObject t = data.getJSONObject("tokens");
		for (java.util.Iterator<String> it = t.keys(); it.hasNext();) {
			String key = it.next();
			tokens.put(key, t.getString(key));
		}
		JSONArray a = data.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			User u = new User();
			u.id = o.getInt("id");
			u.name = o.getString("name");
			u.email = o.optString("email", "");
			u.facebookId = o.optString("facebookId", "");
			u.picture = o.optString("picture", "");
			u.gender = o.optString("gender", "");
			u.locale = o.optString("locale", "");
			u.nation = o.optString("nation", "");
			u.level = o.optInt("level", 0);
			u.category = o.optString("category", "");
			u.likepage = o.optInt("likepage", 0);
			u.online = o.optBoolean("online", false);
			u.intro = o.optString("intro", "");
			u.joined = o.optString("joined", now());
			users.add(u);
		}
		a = data.getJSONArray("follows");
		for (int i = 0; i < a.length(); i++)
			follows.add(a.getJSONArray(i).getInt(0) + ">" + a.getJSONArray(i).getInt(1));
		a = data.getJSONArray("lessons");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Lesson l = new Lesson();
			l.date = o.getString("date");
			if (l.date.startsWith("today-"))
				l.date = LocalDate.now().minusDays(Integer.parseInt(l.date.substring(6))).toString();
			l.speaking = o.getString("speaking");
			l.speakingType = o.getInt("speaking_type");
			JSONArray images = o.optJSONArray("image");
			for (int j = 0; images != null && j < images.length(); j++)
				l.images.add(images.getString(j));
			lessons.add(l);
		}
		a = data.getJSONArray("study");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			String date = o.getString("date");
			if (date.startsWith("today-"))
				date = LocalDate.now().minusDays(Integer.parseInt(date.substring(6))).toString();
			Day d = day(o.getInt("user"), date);
			d.record = o.optInt("record");
			d.study = o.optInt("study");
			d.run = o.optInt("run");
			d.best = o.optInt("best");
			d.file = o.optString("file", "");
			user(d.user).run += d.run;
		}
		a = data.getJSONArray("notices");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Notice n = new Notice();
			n.id = o.getInt("id");
			n.user = o.getInt("user");
			n.from = o.getInt("from");
			n.type = o.getInt("type");
			n.contentsId = o.getString("contents_id");
			n.date = o.getString("date");
			notices.add(n);
			nextId = Math.max(nextId, n.id + 1);
		}
		a = data.getJSONArray("talks");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Talk m = new Talk();
			m.from = o.getInt("from");
			m.to = o.getInt("to");
			m.type = o.getInt("type");
			m.duration = o.optInt("duration");
			m.date = o.getString("date");
			m.contents = o.getString("contents");
			talks.add(m);
		}
		a = data.getJSONArray("posts");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Post p = new Post();
			p.id = o.getString("id");
			p.to = o.getString("to");
			p.from = o.getString("from");
			p.createdTime = o.getString("created_time");
			p.type = o.getString("type");
			p.message = o.optString("message", null);
			p.name = o.optString("name", null);
			p.description = o.optString("description", null);
			p.link = o.optString("link", null);
			p.source = o.optString("source", null);
			p.fullPicture = o.optString("full_picture", null);
			JSONArray c = o.getJSONArray("comments");
			for (int j = 0; j < c.length(); j++) {
				Comment m = new Comment();
				m.id = c.getJSONObject(j).getString("id");
				m.from = c.getJSONObject(j).getString("from");
				m.message = c.getJSONObject(j).getString("message");
				m.createdTime = c.getJSONObject(j).getString("created_time");
				p.comments.add(m);
			}
			JSONArray l = o.getJSONArray("likes");
			for (int j = 0; j < l.length(); j++)
				p.likes.add(l.getString(j));
			posts.put(p.id, p);
		}
		a = data.getJSONArray("scripts");
		for (int i = 0; i < a.length(); i++)
			scripts.add(a.getJSONObject(i).getInt("user") + "|" + a.getJSONObject(i).getString("post"));
		a = data.getJSONArray("writes");
		for (int i = 0; i < a.length(); i++)
			writes.add(a.getJSONObject(i).getInt("user") + "|" + a.getJSONObject(i).getString("post"));
		a = data.getJSONArray("shares");
		for (int i = 0; i < a.length(); i++)
			shares.put(a.getJSONObject(i).getInt("user") + "|" + a.getJSONObject(i).getString("post"),
					a.getJSONObject(i).getString("link"));
	}

	public User user(int id) {
		for (User u : users)
			if (u.id == id)
				return u;
		return null;
	}

	/** By server id, or by Facebook id (profile.php is asked for post authors by Facebook id). */
	public User user(String id) {
		for (User u : users)
			if (id != null && (id.equals("" + u.id) || id.equals(u.facebookId)))
				return u;
		return null;
	}

	public User userByEmail(String email) {
		for (User u : users)
			if (email != null && email.length() > 0 && email.equals(u.email))
				return u;
		return null;
	}

	public User userByFacebookId(String facebookId) {
		for (User u : users)
			if (facebookId != null && facebookId.length() > 0 && facebookId.equals(u.facebookId))
				return u;
		return null;
	}

	public User addUser(String name) {
		User u = new User();
		for (User other : users)
			u.id = Math.max(u.id, other.id);
		u.id++;
		u.name = name;
		u.email = u.facebookId = u.picture = u.gender = u.locale = u.nation = u.category = u.intro = "";
		u.joined = now();
		users.add(u);
		return u;
	}

	public boolean follows(int follower, int followed) {
		return follows.contains(follower + ">" + followed);
	}

	/** The day record of a user, created empty when missing. */
	public Day day(int user, String date) {
		for (Day d : days)
			if (d.user == user && d.date.equals(date))
				return d;
		Day d = new Day();
		d.user = user;
		d.date = date;
		days.add(d);
		return d;
	}

	public void addNotice(int user, int from, int type, String contentsId) {
		Notice n = new Notice();
		n.id = nextId++;
		n.user = user;
		n.from = from;
		n.type = type;
		n.contentsId = contentsId;
		n.date = now();
		notices.add(n);
	}

	public int noticeCount(int user) {
		int count = 0;
		for (Notice n : notices)
			if (n.user == user)
				count++;
		return count;
	}

	/** A media file name (seeded or uploaded) as the absolute URL the app is given. */
	public String url(String file) {
		return file == null || file.length() == 0 || file.startsWith("http") ? file : mediaBase + file;
	}

	/** "yyyy-MM-dd HH:mm:ss", the form of dates in notices, talks and profiles. */
	public static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}
}
