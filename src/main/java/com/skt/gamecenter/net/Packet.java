package com.skt.gamecenter.net;

import com.skt.gamecenter.GameCenter;
import com.skt.gamecenter.dataset.ResponseValueData;
import com.skt.gamecenter.io.FileManager;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A request to the game center server: a POST of the method name, the game id from
 * GameCenter.initialize and the call's parameters, as JSON. The address of server id N is the
 * system property "tsgc.server.N". The reply is JSON with resultCode ("0000" is success),
 * resultMsg, values and lists of objects.
 */
public class Packet {

	// API method names by index
	public static final String[] IF_METHOD_NAME = {
		"authTstore", "getUserInfo", "setUserInfo", "setCommonProfileImage", "setGalleryProfileImage",
		"getCommonImageList", null, "enableReceiveGameMessage", "disableReceiveGameMessage", null,
		null, "enableGameCenterConnection", "disableGameCenterConnection", "getPhonebookFriendRankList", "getPhonebookFriendInviteList",
		null, "sendGameMessageToPbFriend", "sendInviteMessageToPbFriend", null, null,
		null, null, "getAchievementList", "setAchievement", "getRankList",
		"setPoint", "uploadSavefile", "downloadSavefile" };

	public static final String RESULT_SUCCESS = "0000";
	// the server or the file could not be reached
	public static final String RESULT_NETWORK_ERROR = "9999";

	private static final int TIMEOUT = 10000;

	// requests go out one after another, off the UI thread
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	private final int index;
	private final Map<String, String> params = new HashMap<String, String>();

	public Packet(int index) {
		this.index = index;
		params.put("method", IF_METHOD_NAME[index]);
		params.put("gcId", GameCenter.getGcId());
	}

	public void put(String key, String value) {
		params.put(key, value);
	}

	/**
	 * Sends the request and hands the reply to receiver, or RESULT_NETWORK_ERROR and the failure
	 * when no reply comes.
	 */
	public void send(final ClientReceiver receiver) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String resultCode = RESULT_NETWORK_ERROR;
				String resultMsg;
				ResponseValueData data = null;
				try {
					URL server = new URL(System.getProperty("tsgc.server." + GameCenter.getServerId()));
					HttpURLConnection conn = (HttpURLConnection) server.openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(new JSONObject(params).toString().getBytes("UTF-8"));
					out.close();
					JSONObject reply = new JSONObject(new String(FileManager.read(conn.getInputStream()), "UTF-8"));
					resultCode = reply.getString("resultCode");
					resultMsg = reply.optString("resultMsg");
					data = new ResponseValueData(reply);
				} catch (Exception e) {
					resultMsg = e.toString();
				}
				receiver.onResponseData(index, resultCode, resultMsg, data);
			}
		});
	}
}
