/*
 * Drives each API entry of the Unity plug-in against the test game center server and checks both
 * the messages sent to Unity and the response data the plug-in keeps. Each test calls a plug-in
 * method, then waits with sent for a message starting with onResponseData, the index and the
 * result code. That wait both synchronises with the background request and checks its outcome.
 * getResponseData(index) is read only after the wait.
 */
package com.skt.gamecenter.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

// Against the game center server stand-in; bytes that are no picture decode to null only with
// real graphics
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TSGC_UnityPluginApiTest extends PluginTestBase {

	@Test
	public void authTstoreSendsTheResultStatus() throws Exception {
		plugin.authTstore();
		// The prefix fixes index 0, code 0000 and message success, each ending in CRLF. The XML
		// that follows carries the same method and code.
		String message = sent("onResponseData): 0\r\n0000\r\nsuccess\r\n");
		assertTrue(message.contains("<message>\n<resultStatus>\n<method>authTstore</method>\n<code>0000</code>"));
	}

	@Test
	public void userInfoGivesWhatWasSet() throws Exception {
		plugin.setUserInfo("Hong", "hong99");
		sent("onResponseData): 2\r\n0000");
		// getUserInfo goes out only after the set reply has arrived, because sent blocks until
		// then.
		plugin.getUserInfo();
		sent("onResponseData): 1\r\n0000");
		assertEquals("Hong", plugin.getResponseData(1).getResponseValue("name"));
		assertEquals("hong99", plugin.getResponseData(1).getResponseValue("nickname"));
	}

	@Test
	public void profileImageIsChosenOrUploadedAndDownloaded() throws Exception {
		plugin.setCommonProfileImage("common", "2");
		sent("onResponseData): 3\r\n0000");
		plugin.getUserInfo();
		sent("onResponseData): 1\r\n0000");
		// The imageId 2 chosen from the common images comes back in the user info under index 1.
		assertEquals("2", plugin.getResponseData(1).getResponseValue("imageId"));

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 4 by 3 PNG is passed as Base64 with DEFAULT line breaks. The reply under index 4
		// holds an imageUrl, which getDownLoadFile then fetches.
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		plugin.setGalleryProfileImage(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
		sent("onResponseData): 4\r\n0000");
		plugin.getDownLoadFile(plugin.getResponseData(4).getResponseValue("imageUrl"));
		// Field 2 of the download message, after the code and the message, is the Base64 file. A
		// decoded width of 4 shows that the uploaded picture came back.
		byte[] picture = Base64.decode(sent("onDownloadFinish): 0000\r\n").split("\r\n")[2], Base64.DEFAULT);
		assertEquals(4, BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());
	}

	@Test
	public void downloadOfAMissingFileGivesAnErrorCodeAndNoData() throws Exception {
		plugin.getDownLoadFile(System.getProperty("tsgc.server.0") + "/missing");
		// The fetch fails, so the code is 9999 and the data field is empty apart from a trailing
		// line end.
		assertTrue(sent("onDownloadFinish): 9999\r\n").endsWith("\r\n\n"));
	}

	/**
	 * Waits for the reply at index, checks that its XML names method, then reads key from the
	 * stored data. The pairs below use indexes that differ by one, such as 8 then 7.
	 */
	private void assertSwitched(int index, String method, String key, String value) throws Exception {
		assertTrue(sent("onResponseData): " + index + "\r\n0000").contains("<method>" + method + "</method>"));
		assertEquals(value, plugin.getResponseData(index).getResponseValue(key));
	}

	@Test
	public void gameMessagesSwitchOffAndOn() throws Exception {
		plugin.disableReceiveGameMessage("game11");
		assertSwitched(8, "disableReceiveGameMessage", "messageYN", "N");
		plugin.enableReceiveGameMessage("game11");
		assertSwitched(7, "enableReceiveGameMessage", "messageYN", "Y");
	}

	@Test
	public void gameCenterConnectionSwitchesOffAndOn() throws Exception {
		plugin.disableGameCenterConnection("game12");
		assertSwitched(12, "disableGameCenterConnection", "connectionYN", "N");
		plugin.enableGameCenterConnection("game12");
		assertSwitched(11, "enableGameCenterConnection", "connectionYN", "Y");
	}

	@Test
	public void friendRankListFollowsThePoints() throws Exception {
		// The & and < in the names test XML escaping, as the &amp; assertion below shows.
		plugin.setUserInfo("Tom & Jerry", "tom<1>");
		sent("onResponseData): 2\r\n0000");
		plugin.setPoint("game13", "board", "250", "250 points");
		sent("onResponseData): 25\r\n0000");
		plugin.getPhonebookFriendRankList("game13");
		String xml = sent("onResponseData): 13\r\n0000");
		// The count is 4 and Alice is listed first. The user's 250 ranks second and a friend's 200
		// ranks third; only the user's own row has isMine Y.
		assertTrue(xml.contains("<count>4</count>\n<friend><name>Alice</name>"));
		assertTrue(xml.contains("<name>Tom &amp; Jerry</name>"));
		assertTrue(xml.contains("<messageYN>Y</messageYN>\n<point>250</point>\n<ranking>2</ranking>\n<isMine>Y</isMine>"));
		assertTrue(xml.contains("<point>200</point>\n<ranking>3</ranking>\n<isMine>N</isMine>"));
	}

	@Test
	public void invitationsAndMessagesReachKnownFriendsOnly() throws Exception {
		plugin.sendInviteMessageToPbFriend("game14", "friend2", "01000000002");
		sent("onResponseData): 17\r\n0000");
		plugin.getPhonebookFriendInviteList("game14");
		String xml = sent("onResponseData): 14\r\n0000");
		assertTrue(xml.contains("<count>3</count>"));
		// (?s) lets .* span the XML's newlines, and [^<]* accepts any imageUrl, even an empty one.
		assertTrue(xml.matches("(?s).*<id>friend2</id>\n<imageUrl>[^<]*</imageUrl>\n<invitationYN>Y</invitationYN>\n<invitedYN>Y</invitedYN>.*"));
		assertTrue(xml.matches("(?s).*<id>friend1</id>\n<imageUrl>[^<]*</imageUrl>\n<invitationYN>Y</invitationYN>\n<invitedYN>N</invitedYN>.*"));
		plugin.sendGameMessageToPbFriend("game14", "friend1", "hello", "01000000001", "N");
		sent("onResponseData): 16\r\n0000");
		// friend9 is not in the three-friend list, so the message gets 4004. Inviting friend1 at
		// friend9's number also gets 4004.
		plugin.sendGameMessageToPbFriend("game14", "friend9", "hello", "01000000009", "N");
		sent("onResponseData): 16\r\n4004");
		plugin.sendInviteMessageToPbFriend("game14", "friend1", "01000000009");
		sent("onResponseData): 17\r\n4004");
	}

	@Test
	public void achievementSetIsListed() throws Exception {
		plugin.setAchievement("first", "10");
		sent("onResponseData): 23\r\n0000");
		plugin.getAchievementList("game");
		String xml = sent("onResponseData): 22\r\n0000");
		// The one achievement that was set is listed with its id and point.
		assertTrue(xml.contains("<count>1</count>\n<achievement><achievementId>first</achievementId>\n<achievementPoint>10</achievementPoint>\n</achievement>"));
	}

	@Test
	public void rankListHasThePointsOfBothSetPoints() throws Exception {
		plugin.setPoint("game16", "board1", "350", "350 points");
		sent("onResponseData): 25\r\n0000");
		plugin.getRankList("game16");
		assertTrue(sent("onResponseData): 24\r\n0000").contains("<point>350</point>\n<ranking>1</ranking>\n<isMine>Y</isMine>"));
		// This is the six-argument setPoint on a second board, with mode 1. Afterwards, the user's
		// ranked point reads 500.
		plugin.setPoint("game16", "board2", "500", "500 points", "1");
		sent("onResponseData): 25\r\n0000");
		plugin.getRankList("game16");
		assertTrue(sent("onResponseData): 24\r\n0000").contains("<point>500</point>\n<ranking>1</ranking>\n<isMine>Y</isMine>"));
	}

	@Test
	public void downloadedSavefileIsTheUploadedOne() throws Exception {
		plugin.uploadSavefile("game17", Base64.encodeToString("level 3".getBytes("UTF-8"), Base64.DEFAULT));
		sent("onResponseData): 26\r\n0000");
		plugin.downloadSavefile("game17");
		sent("onResponseData): 27\r\n0000");
		// The save file goes up as Base64 and comes back in the savefile value as Base64 that
		// decodes to the same text.
		byte[] savefile = Base64.decode(plugin.getResponseData(27).getResponseValue("savefile"), Base64.DEFAULT);
		assertEquals("level 3", new String(savefile, "UTF-8"));
	}

	@Test
	public void responseDataIsTheLastStoredAndNullForLists() throws Exception {
		plugin.getCommonImageList();
		assertTrue(sent("onResponseData): 5\r\n0000").matches("(?s).*<count>3</count>\n<image><imageType>common</imageType>\n<imageId>1</imageId>\n<imageUrl>[^<]+</imageUrl>\n</image>.*"));
		// The list reaches Unity as XML with count 3, yet no response data is kept for index 5.
		assertNull(plugin.getResponseData(5));
		plugin.setUserInfo("Kim", "kim1");
		sent("onResponseData): 2\r\n0000");
		plugin.setUserInfo("Lee", "lee1");
		sent("onResponseData): 2\r\n0000");
		// The second set replaces the first under index 2, so Lee is read.
		assertEquals("Lee", plugin.getResponseData(2).getResponseValue("name"));
	}

	@Test
	public void argumentErrorsReachUnityAsJavaExceptions() throws Exception {
		// An empty gcId throws in GCAPIManager.request before anything is sent. Unity gets
		// onJavaException with index 11, the exception class and the message.
		plugin.enableGameCenterConnection("");
		sent("onJavaException): 11\r\nclass com.skt.gamecenter.exception.IllegalArgumentException\r\ngcId is empty\r\n");
		// Bytes that are not a picture decode to a null bitmap, which setGalleryProfileImage
		// rejects with the same exception class under index 4.
		plugin.setGalleryProfileImage(Base64.encodeToString("not a picture".getBytes("UTF-8"), Base64.DEFAULT));
		sent("onJavaException): 4\r\nclass com.skt.gamecenter.exception.IllegalArgumentException\r\n");
	}

	@Test
	public void unreachableServerGivesAnErrorCode() throws Exception {
		// Server id 9 makes Packet.send read the property tsgc.server.9. With no reachable address
		// there, the catch reports 9999.
		plugin.initialize("GameObject", "game", 9);
		plugin.authTstore();
		sent("onResponseData): 0\r\n9999\r\n");
	}
}
