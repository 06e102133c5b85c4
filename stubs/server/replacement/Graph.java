/*
 * Replacement for the Facebook Graph API (not the real one), as the app calls it through the
 * Facebook SDK stand-in (stubs/sdk/com/facebook/Request) and directly (net/OnlineClient): /me,
 * a page's or user's /posts and /feed, posts with their comments and likes (the "fields" param
 * is followed for them), likes, comments, new posts, photos and videos, deletes, and pictures.
 * The caller is the user whose access token data.json names; other tokens get a Graph error.
 */
package replacement;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import replacement.ReplacementServer.Call;
import replacement.ReplacementServer.Reply;
import replacement.Store.Comment;
import replacement.Store.Post;
import replacement.Store.User;

class Graph {
	/** The fields the app asks for a post (CommunityFragment.loadContents), used by likes.php. */
	static final String POST_FIELDS = "name,message,description,link,type,source,from.fields(name,picture.type(normal)),"
			+ "full_picture,comments.limit(5000).summary(true),likes.limit(5000).summary(true)";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");

	private final Store store;
	private final ReplacementServer server;
	private int nextId = 5000;

	Graph(Store store, ReplacementServer server) {
		this.store = store;
		this.server = server;
	}

	Reply handle(Call call) throws Exception {
		Map<String, String> p = call.params;
		String[] path = call.path.replaceAll("^/+", "").replaceAll("^v\\d+\\.\\d+/", "").split("/");
		if (path.length == 2 && path[1].equals("picture") && call.method.equals("GET")) {
			User owner = store.userByFacebookId(path[0]);
			String picture = owner != null ? owner.picture : path[0].equals(store.pageId) ? store.pagePicture : "";
			// Serves the image itself; Graph's picture edge answers with a redirect to the image
			// unless redirect=false is given.
			return picture.isEmpty() ? error(100, "Unsupported get request.") : server.media(picture);
		}
		String me = store.tokens.get(p.get("access_token"));
		if (me == null)
			return error(190, "Invalid OAuth access token.");
		String id = path[0].equals("me") ? me : path[0];
		String edge = path.length > 1 ? path[1] : "";
		String method = call.method;
		if (method.equals("GET") && edge.isEmpty()) {
			Post post = store.posts.get(id);
			if (post != null)
				return Reply.json(200, postJson(store, post, p.get("fields")));
			User user = store.userByFacebookId(id);
			if (user != null)
				return Reply.json(200, new JSONObject().put("id", id).put("name", user.name)
						.put("locale", user.locale).put("gender", user.gender));
			if (id.equals(store.pageId))
				return Reply.json(200, new JSONObject().put("id", id).put("name", store.pageName));
		} else if (method.equals("GET") && (edge.equals("posts") || edge.equals("feed"))) {
			return Reply.json(200, feed(id, edge, p));
		} else if (edge.equals("likes") && store.posts.containsKey(id) && !method.equals("GET")) {
			List<String> likes = store.posts.get(id).likes;
			likes.remove(me);
			if (method.equals("POST"))
				likes.add(me);
			return Reply.json(200, new JSONObject().put("success", true));
		} else if (method.equals("POST") && edge.equals("comments") && store.posts.containsKey(id)) {
			Post post = store.posts.get(id);
			Comment comment = new Comment();
			comment.id = id.substring(id.lastIndexOf('_') + 1) + "_" + nextId++;
			comment.from = me;
			comment.message = p.get("message");
			comment.createdTime = OffsetDateTime.now(ZoneOffset.UTC).format(TIME);
			post.comments.add(comment);
			User author = store.userByFacebookId(post.from), writer = store.userByFacebookId(me);
			if (author != null && writer != null && author != writer)
				store.addNotice(author.id, writer.id, 2, post.id);
			return Reply.json(200, new JSONObject().put("id", comment.id));
		} else if (method.equals("POST") && (edge.equals("feed") || edge.equals("photos") || edge.equals("videos"))) {
			Post post = new Post();
			post.id = id + "_" + nextId++;
			post.to = id;
			post.from = me;
			post.createdTime = OffsetDateTime.now(ZoneOffset.UTC).format(TIME);
			post.message = p.get("message");
			post.description = p.get("description");
			post.link = p.get("link") == null || p.get("link").isEmpty() ? null : p.get("link");
			post.type = post.link != null ? "link" : "status";
			if (call.file != null && !edge.equals("feed")) {
				String name = "graph_" + post.id + "_" + call.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
				store.uploads.put(name, call.file);
				post.type = edge.equals("photos") ? "photo" : "video";
				if (edge.equals("photos"))
					post.fullPicture = name;
				else
					post.source = name;
			}
			store.posts.put(post.id, post);
			JSONObject reply = new JSONObject().put("id", post.id);
			if (edge.equals("photos"))
				reply.put("post_id", post.id);
			return Reply.json(200, reply);
		} else if (method.equals("DELETE") && edge.isEmpty() && store.posts.remove(id) != null) {
			return Reply.json(200, new JSONObject().put("success", true));
		}
		return error(100, "Unsupported " + method.toLowerCase() + " request.");
	}

	static Reply error(int code, String message) throws JSONException {
		return Reply.json(400, new JSONObject().put("error", new JSONObject().put("message", message)
				.put("type", code == 190 ? "OAuthException" : "GraphMethodException").put("code", code)));
	}

	/** Posts to id (feed) or by id on its own wall (posts), newest first, older than until. */
	private JSONObject feed(String id, String edge, Map<String, String> p) throws JSONException {
		List<Post> list = new ArrayList<Post>();
		long until = p.containsKey("until") ? Long.parseLong(p.get("until")) : Long.MAX_VALUE;
		for (Post post : store.posts.values())
			if (post.to.equals(id) && (edge.equals("feed") || post.from.equals(id)) && epoch(post) <= until)
				list.add(post);
		Collections.sort(list, (a, b) -> Long.compare(epoch(b), epoch(a)));
		int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : 25;
		if (list.size() > limit)
			list = list.subList(0, limit);
		JSONArray data = new JSONArray();
		for (Post post : list)
			data.put(postJson(store, post, p.get("fields")));
		JSONObject reply = new JSONObject().put("data", data);
		// Only a next link is given; Graph's paging also gives a previous one.
		if (!list.isEmpty())
			reply.put("paging", new JSONObject().put("next", "https://graph.facebook.com/" + id + "/" + edge
					+ "?limit=" + limit + "&until=" + (epoch(list.get(list.size() - 1)) - 1)));
		return reply;
	}

	private static long epoch(Post post) {
		return OffsetDateTime.parse(post.createdTime, TIME).toEpochSecond();
	}

	/** The top-level names of a fields param, each with the text after it (its modifiers). */
	private static Map<String, String> fields(String spec) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		int depth = 0, start = 0;
		for (int i = 0; i <= spec.length(); i++) {
			char c = i < spec.length() ? spec.charAt(i) : ',';
			if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			else if (c == ',' && depth == 0) {
				String item = spec.substring(start, i).trim();
				Matcher m = Pattern.compile("^[a-z_]+").matcher(item);
				if (m.find())
					fields.put(m.group(), item.substring(m.end()));
				start = i + 1;
			}
		}
		return fields;
	}

	private static String modifier(String modifiers, String name) {
		Matcher m = Pattern.compile("\\." + name + "\\(([^)]*)\\)").matcher(modifiers);
		return m.find() ? m.group(1) : null;
	}

	/** A post with the fields asked for (message when none are); id and created_time always, as Graph does. */
	static JSONObject postJson(Store store, Post post, String spec) throws JSONException {
		Map<String, String> fields = fields(spec == null ? "message" : spec);
		JSONObject json = new JSONObject().put("id", post.id).put("created_time", post.createdTime);
		for (Map.Entry<String, String> field : fields.entrySet()) {
			String name = field.getKey(), modifiers = field.getValue();
			if (name.equals("from"))
				json.put("from", author(store, post.from));
			else if (name.equals("comments") || name.equals("likes")) {
				String limit = modifier(modifiers, "limit");
				json.put(name, edge(store, post, name.equals("comments"), limit == null ? 25 : Integer.parseInt(limit),
						modifier(modifiers, "after"), modifier(modifiers, "before"), "true".equals(modifier(modifiers, "summary"))));
			} else {
				String value = name.equals("message") ? post.message : name.equals("name") ? post.name
						: name.equals("description") ? post.description : name.equals("link") ? post.link
						: name.equals("type") ? post.type : name.equals("source") ? store.url(post.source)
						: name.equals("full_picture") ? store.url(post.fullPicture) : null;
				if (value != null)
					json.put(name, value);
			}
		}
		return json;
	}

	/** A Facebook id as Graph shows an author: id, name and picture URL. */
	private static JSONObject author(Store store, String facebookId) throws JSONException {
		User user = store.userByFacebookId(facebookId);
		String name = user != null ? user.name : facebookId.equals(store.pageId) ? store.pageName : "";
		String picture = user != null ? user.picture : facebookId.equals(store.pageId) ? store.pagePicture : "";
		return new JSONObject().put("id", facebookId).put("name", name).put("picture",
				new JSONObject().put("data", new JSONObject().put("url", store.url(picture)).put("is_silhouette", false)));
	}

	/** Comments (oldest first) or likes of a post, paged by cursors (the ids at the page's ends). */
	private static JSONObject edge(Store store, Post post, boolean comments, int limit, String after, String before,
			boolean summary) throws JSONException {
		List<String> ids = new ArrayList<String>();
		if (comments)
			for (Comment c : post.comments)
				ids.add(c.id);
		else
			ids.addAll(post.likes);
		int start = after != null ? ids.indexOf(after) + 1 : 0;
		int end = Math.min(ids.size(), start + limit);
		if (before != null) {
			end = Math.max(0, ids.indexOf(before));
			start = Math.max(0, end - limit);
		}
		JSONArray data = new JSONArray();
		for (int i = start; i < end; i++) {
			if (comments) {
				Comment c = post.comments.get(i);
				data.put(new JSONObject().put("id", c.id).put("from", author(store, c.from)).put("message", c.message)
						.put("created_time", c.createdTime));
			} else {
				data.put(new JSONObject().put("id", ids.get(i)).put("name", author(store, ids.get(i)).getString("name")));
			}
		}
		JSONObject json = new JSONObject().put("data", data);
		if (start < end) {
			// Cursors here are the plain comment or like ids; Graph's cursors are opaque strings.
			JSONObject paging = new JSONObject().put("cursors",
					new JSONObject().put("before", ids.get(start)).put("after", ids.get(end - 1)));
			if (end < ids.size())
				paging.put("next", "https://graph.facebook.com/" + post.id + "/" + (comments ? "comments" : "likes")
						+ "?limit=" + limit + "&after=" + ids.get(end - 1));
			json.put("paging", paging);
		}
		if (summary)
			json.put("summary", new JSONObject().put("total_count", ids.size()));
		return json;
	}
}
