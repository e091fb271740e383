package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game center server, on this machine's loopback address. It answers the
 * library's requests (JSON posted by net.Packet) from its own in-memory state: the user, a few
 * common profile images, a few phonebook friends with their points and, per game, the message and
 * connection switches, achievements, leaderboard points, invitations and the save file. It serves
 * uploaded profile pictures at the imageUrl it gives.
 */
public class GameCenterServer {

	private final String base;
	private final JSONObject user = new JSONObject();
	private final JSONArray friends = new JSONArray();
	private final Map<String, JSONObject> games = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();

	private GameCenterServer(String base) throws JSONException {
		this.base = base;
		put(user, "id", "me", "mdn", "01000000000", "name", "Player", "nickname", "player",
				"imageType", "common", "imageId", "1", "imageUrl", base + "/common/1");
		String[] names = { "Alice", "Bob", "Carol" };
		for (int i = 0; i < names.length; i++) {
			friends.put(put(new JSONObject(), "id", "friend" + (i + 1), "mdn", "0100000000" + (i + 1), "name", names[i],
					"imageUrl", base + "/common/" + (i + 1), "messageYN", "Y", "point", String.valueOf(300 - 100 * i),
					"invitationYN", (i == 2) ? "N" : "Y"));
		}
	}

	/**
	 * Starts a server on a free port and points the library's server id at it through the system
	 * property "tsgc.server.<serverId>".
	 */
	public static void start(int serverId) throws IOException, JSONException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String base = "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
		GameCenterServer server = new GameCenterServer(base);
		http.createContext("/", server::handle);
		http.start();
		System.setProperty("tsgc.server." + serverId, base + "/api");
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		int status = 200;
		if (exchange.getRequestMethod().equals("POST")) {
			try {
				JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				body = answer(request).toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException | RuntimeException e) {
				body = ("{\"resultCode\":\"9000\",\"resultMsg\":" + JSONObject.quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8);
			}
		} else {
			body = files.get(exchange.getRequestURI().getPath());
			if (body == null) {
				status = 404;
				body = new byte[0];
			}
		}
		exchange.sendResponseHeaders(status, (body.length == 0) ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject answer(JSONObject req) throws JSONException {
		JSONObject game = games.get(req.optString("gcId"));
		if (game == null) {
			game = put(new JSONObject(), "messageYN", "Y", "connectionYN", "Y").put("achievement", new JSONObject())
					.put("point", new JSONObject()).put("invited", new JSONObject());
			games.put(req.optString("gcId"), game);
		}
		JSONObject reply = put(new JSONObject(), "resultCode", "0000", "resultMsg", "success");
		switch (req.getString("method")) {
		case "setUserInfo":
			put(user, "name", req.getString("name"), "nickname", req.getString("nickname"));
			// fall through
		case "authTstore":
		case "getUserInfo":
			return copy(user, reply);
		case "getCommonImageList":
			for (int i = 1; i <= 3; i++) {
				reply.append("image", put(new JSONObject(), "imageType", "common", "imageId", "" + i, "imageUrl", base + "/common/" + i));
			}
			return reply;
		case "setCommonProfileImage":
			String imageId = req.getString("imageId");
			if (!req.getString("imageType").equals("common") || !imageId.matches("[123]")) {
				return error("4001", "no such common image");
			}
			put(user, "imageType", "common", "imageId", imageId, "imageUrl", base + "/common/" + imageId);
			return copy(user, reply);
		case "setGalleryProfileImage":
			String path = "/gallery/" + (files.size() + 1);
			files.put(path, Base64.getDecoder().decode(req.getString("image")));
			put(user, "imageType", "gallery", "imageId", path.substring(9), "imageUrl", base + path);
			return copy(user, reply);
		case "enableReceiveGameMessage":
		case "disableReceiveGameMessage":
			game.put("messageYN", req.getString("method").startsWith("enable") ? "Y" : "N");
			return copy(game, reply, "messageYN");
		case "enableGameCenterConnection":
		case "disableGameCenterConnection":
			game.put("connectionYN", req.getString("method").startsWith("enable") ? "Y" : "N");
			return copy(game, reply, "connectionYN");
		case "getPhonebookFriendRankList":
			return reply.put("friend", ranking(game));
		case "getRankList":
			return reply.put("rank", ranking(game));
		case "getPhonebookFriendInviteList":
			for (int i = 0; i < friends.length(); i++) {
				JSONObject friend = copy(friends.getJSONObject(i), new JSONObject(), "name", "mdn", "id", "imageUrl", "invitationYN");
				reply.append("friend", friend.put("invitedYN", game.getJSONObject("invited").optString(friend.getString("id"), "N")));
			}
			return reply;
		case "sendGameMessageToPbFriend":
		case "sendInviteMessageToPbFriend":
			JSONObject friend = friend(req.getString("friendId"), req.getString("friendMDN"));
			if (friend == null) {
				return error("4004", "no such phonebook friend");
			}
			if (req.has("message")) {
				return copy(req, reply, "friendId", "message", "linkYN");
			}
			game.getJSONObject("invited").put(friend.getString("id"), "Y");
			return copy(req, reply, "friendId").put("invitedYN", "Y");
		case "getAchievementList":
			JSONObject achievements = game.getJSONObject("achievement");
			for (String id : sortedKeys(achievements)) {
				reply.append("achievement", put(new JSONObject(), "achievementId", id, "achievementPoint", achievements.getString(id)));
			}
			return reply;
		case "setAchievement":
			game.getJSONObject("achievement").put(req.getString("achievementId"), req.getString("achievementPoint"));
			return copy(req, reply, "achievementId", "achievementPoint");
		case "setPoint":
			Long.parseLong(req.getString("point"));
			game.getJSONObject("point").put(req.getString("leaderboardId"), copy(req, new JSONObject(), "point", "displayPoint", "mode"));
			return copy(req, reply, "leaderboardId", "point", "displayPoint", "mode");
		case "uploadSavefile":
			game.put("savefile", req.getString("savefile"));
			return reply;
		case "downloadSavefile":
			if (!game.has("savefile")) {
				return error("4040", "no save file");
			}
			return copy(game, reply, "savefile");
		default:
			return error("9001", "unknown method " + req.getString("method"));
		}
	}

	/**
	 * The friends and the user, best point first. The user's point is the best that setPoint gave
	 * on any of the game's leaderboards, or 0.
	 */
	private JSONArray ranking(JSONObject game) throws JSONException {
		List<JSONObject> entries = new ArrayList<>();
		for (int i = 0; i < friends.length(); i++) {
			entries.add(copy(friends.getJSONObject(i), new JSONObject(), "name", "mdn", "id", "imageUrl", "messageYN", "point").put("isMine", "N"));
		}
		long mine = 0;
		JSONObject points = game.getJSONObject("point");
		for (String id : sortedKeys(points)) {
			mine = Math.max(mine, Long.parseLong(points.getJSONObject(id).getString("point")));
		}
		entries.add(copy(user, new JSONObject(), "name", "mdn", "id", "imageUrl").put("messageYN", game.getString("messageYN"))
				.put("point", String.valueOf(mine)).put("isMine", "Y"));
		entries.sort((a, b) -> Long.compare(b.optLong("point"), a.optLong("point")));
		JSONArray ranking = new JSONArray();
		for (JSONObject entry : entries) {
			ranking.put(entry.put("ranking", String.valueOf(ranking.length() + 1)));
		}
		return ranking;
	}

	private JSONObject friend(String id, String mdn) throws JSONException {
		for (int i = 0; i < friends.length(); i++) {
			JSONObject friend = friends.getJSONObject(i);
			if (friend.getString("id").equals(id) && friend.getString("mdn").equals(mdn)) {
				return friend;
			}
		}
		return null;
	}

	private static List<String> sortedKeys(JSONObject object) {
		List<String> keys = new ArrayList<>();
		object.keys().forEachRemaining(keys::add);
		keys.sort(null);
		return keys;
	}

	private static JSONObject error(String code, String message) throws JSONException {
		return put(new JSONObject(), "resultCode", code, "resultMsg", message);
	}

	private static JSONObject put(JSONObject object, String... keyValues) throws JSONException {
		for (int i = 0; i < keyValues.length; i += 2) {
			object.put(keyValues[i], keyValues[i + 1]);
		}
		return object;
	}

	// copies the given keys of from, or all of them, that from has
	private static JSONObject copy(JSONObject from, JSONObject to, String... keys) throws JSONException {
		for (String key : (keys.length == 0) ? sortedKeys(from) : List.of(keys)) {
			if (from.has(key)) {
				to.put(key, from.get(key));
			}
		}
		return to;
	}
}
