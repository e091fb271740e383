package com.skt.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

/**
 * Entry of the game center library: keeps the game's activity, game id and server id, and opens
 * the Game Center and store apps.
 */
public class GameCenter {

	public static final String GAMECENTER_PACKAGE = "com.skt.gamecenter.app";
	public static final String TSTORE_PACKAGE = "com.skt.tstore";
	public static final String TSTORE_DOWNLOAD_URL = "http://m.tstore.co.kr/download";
	public static final String GAMECENTER_DOWNLOAD_URL = "http://m.tstore.co.kr/download/gamecenter";
	public static final String TSTORE_JOIN_URL = "http://m.tstore.co.kr/join";

	// codes of invokeGameCenter and checkInstalledTstorePackage
	public static final int RESULT_OK = 0;
	public static final int RESULT_NOT_INSTALLED = 1;

	private static Activity activity = null;
	private static String gcId = null;
	private static int serverId = 0;

	public static void initialize(Activity activity, String gcId, int serverId) {
		GameCenter.activity = activity;
		GameCenter.gcId = gcId;
		GameCenter.serverId = serverId;
	}

	public static String getGcId() {
		return gcId;
	}

	public static int getServerId() {
		return serverId;
	}

	// starts the Game Center app when it is installed
	public static int invokeGameCenter(Activity activity) {
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage(GAMECENTER_PACKAGE);
		if (launch == null) {
			return RESULT_NOT_INSTALLED;
		}
		activity.startActivity(launch);
		return RESULT_OK;
	}

	public static int checkInstalledTstorePackage() {
		try {
			activity.getPackageManager().getPackageInfo(TSTORE_PACKAGE, 0);
			return RESULT_OK;
		} catch (PackageManager.NameNotFoundException e) {
			return RESULT_NOT_INSTALLED;
		}
	}

	public static void invokeTstoreDownload(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TSTORE_DOWNLOAD_URL)));
	}

	public static void invokeGameCenterDownload() {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GAMECENTER_DOWNLOAD_URL)));
	}

	// null when the file is not a picture
	public static Bitmap getSelectedGalleryImage(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
