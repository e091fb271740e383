/*
 * Turns each API call into a Packet for one index of Packet.IF_METHOD_NAME. Each public method
 * pairs parameter names with the caller's values and passes them to request, which checks them,
 * fills the packet and sends it. A bitmap or save-file bytes are first encoded as single-line
 * Base64, so every parameter travels as text. All checks run before send, so a thrown
 * IllegalArgumentException means nothing went out and the receiver is not called for that request.
 */
package com.skt.gamecenter.api;

import android.graphics.Bitmap;
import android.util.Base64;

import com.skt.gamecenter.exception.IllegalArgumentException;
import com.skt.gamecenter.net.ClientReceiver;
import com.skt.gamecenter.net.Packet;

import java.io.ByteArrayOutputStream;

/**
 * The game center API. Each method checks its arguments and sends its request off the UI thread;
 * the reply reaches receiver.onResponseData under the method's index in Packet.IF_METHOD_NAME.
 */
public class GCAPIManager {

	// 0
	public void authTstore(ClientReceiver receiver) throws IllegalArgumentException {
		request(receiver, 0);
	}

	// 1
	public void getUserInfo(ClientReceiver receiver) throws IllegalArgumentException {
		request(receiver, 1);
	}

	// 2
	public void setUserInfo(ClientReceiver receiver, String name, String nickname) throws IllegalArgumentException {
		request(receiver, 2, "name", name, "nickname", nickname);
	}

	// 3
	public void setCommonProfileImage(ClientReceiver receiver, String imageType, String imageId) throws IllegalArgumentException {
		request(receiver, 3, "imageType", imageType, "imageId", imageId);
	}

	// 4, sent as Base64 PNG
	public void setGalleryProfileImage(ClientReceiver receiver, Bitmap galleryImage) throws IllegalArgumentException {
		// Checked here because compress on a null bitmap would throw a NullPointerException
		// instead of the library's own exception.
		if (galleryImage == null) {
			throw new IllegalArgumentException("galleryImage is null");
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect. The stream is in memory, so every
		// byte is written before toByteArray reads them.
		galleryImage.compress(Bitmap.CompressFormat.PNG, 100, png);
		// NO_WRAP keeps the Base64 on one line, without line breaks.
		request(receiver, 4, "image", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
	}

	// 5
	public void getCommonImageList(ClientReceiver receiver) throws IllegalArgumentException {
		request(receiver, 5);
	}

	// 7
	public void enableReceiveGameMessage(ClientReceiver receiver, String gcId) throws IllegalArgumentException {
		request(receiver, 7, "gcId", gcId);
	}

	// 8
	public void disableReceiveGameMessage(ClientReceiver receiver, String gcId) throws IllegalArgumentException {
		request(receiver, 8, "gcId", gcId);
	}

	// 11
	public void enableGameCenterConnection(ClientReceiver receiver, String gcId) throws IllegalArgumentException {
		request(receiver, 11, "gcId", gcId);
	}

	// 12
	public void disableGameCenterConnection(ClientReceiver receiver, String gcId) throws IllegalArgumentException {
		request(receiver, 12, "gcId", gcId);
	}

	// 13
	public void getPhonebookFriendRankList(ClientReceiver receiver, String gcId) throws IllegalArgumentException {
		request(receiver, 13, "gcId", gcId);
	}

	// 14
	public void getPhonebookFriendInviteList(ClientReceiver receiver, String gcId) throws IllegalArgumentException {
		request(receiver, 14, "gcId", gcId);
	}

	// 16
	public void sendGameMessageToPbFriend(ClientReceiver receiver, String gcId, String friendId, String message, String friendMDN, String linkYN) throws IllegalArgumentException {
		request(receiver, 16, "gcId", gcId, "friendId", friendId, "message", message, "friendMDN", friendMDN, "linkYN", linkYN);
	}

	// 17
	public void sendInviteMessageToPbFriend(ClientReceiver receiver, String gcId, String friendId, String friendMDN) throws IllegalArgumentException {
		request(receiver, 17, "gcId", gcId, "friendId", friendId, "friendMDN", friendMDN);
	}

	// 22
	public void getAchievementList(ClientReceiver receiver, String gcId) throws IllegalArgumentException {
		request(receiver, 22, "gcId", gcId);
	}

	// 23, for the game of GameCenter.initialize
	public void setAchievement(ClientReceiver receiver, String achievementId, String achievementPoint) throws IllegalArgumentException {
		// No gcId is passed here, so the packet keeps the id that the Packet constructor takes
		// from GameCenter.initialize.
		request(receiver, 23, "achievementId", achievementId, "achievementPoint", achievementPoint);
	}

	// 24
	public void getRankList(ClientReceiver receiver, String gcId) throws IllegalArgumentException {
		request(receiver, 24, "gcId", gcId);
	}

	// 25
	public void setPoint(ClientReceiver receiver, String gcId, String leaderboardId, String point, String displayPoint) throws IllegalArgumentException {
		request(receiver, 25, "gcId", gcId, "leaderboardId", leaderboardId, "point", point, "displayPoint", displayPoint);
	}

	// 25
	public void setPoint(ClientReceiver receiver, String gcId, String leaderboardId, String point, String displayPoint, String mode) throws IllegalArgumentException {
		// Sends the same index, 25, as the overload above, and adds one more entry, mode, to the
		// packet.
		request(receiver, 25, "gcId", gcId, "leaderboardId", leaderboardId, "point", point, "displayPoint", displayPoint, "mode", mode);
	}

	// 26, sent as Base64
	public void uploadSavefile(ClientReceiver receiver, String gcId, byte[] data) throws IllegalArgumentException {
		// A null array is passed on as null, and an empty array encodes to an empty string. Either
		// way, request rejects it with the message savefile is empty.
		request(receiver, 26, "gcId", gcId, "savefile", (data == null) ? null : Base64.encodeToString(data, Base64.NO_WRAP));
	}

	// 27
	public void downloadSavefile(ClientReceiver receiver, String gcId) throws IllegalArgumentException {
		request(receiver, 27, "gcId", gcId);
	}

	/**
	 * Sends the API at index with params given as name, value, name, value... Every value is
	 * needed, so a null or empty one throws before anything is sent.
	 */
	private void request(ClientReceiver receiver, int index, String... params) throws IllegalArgumentException {
		// A null receiver fails here, before any packet is built.
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}
		Packet packet = new Packet(index);
		// Params are read in pairs, so their count must be even; an odd count throws
		// ArrayIndexOutOfBoundsException. For example, setUserInfo passes name, Hong, nickname,
		// hong99, which gives two puts.
		for (int i = 0; i < params.length; i += 2) {
			// The first null or empty value throws with its name; for example, an empty gcId gives
			// the message gcId is empty. Pairs already put are lost with the unsent packet.
			if (params[i + 1] == null || params[i + 1].length() == 0) {
				throw new IllegalArgumentException(params[i] + " is empty");
			}
			// When a call passes its own gcId, this put replaces the gcId that the constructor
			// took from GameCenter, so the argument wins.
			packet.put(params[i], params[i + 1]);
		}
		// send returns at once, and the reply arrives later on the packet's executor thread.
		packet.send(receiver);
	}
}
