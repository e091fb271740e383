/*
 * Checks the plug-in's device-side calls under Robolectric: initialisation from a non-UI thread,
 * app and store checks, download and join pages, the gallery round trip, the upgrade receiver and
 * toasts. Activities that the plug-in starts are read back with
 * shadowOf(activity).getNextStartedActivity. Results of forwarded activities are fed in with
 * receiveResult, and the messages that reach Unity are then read with sent.
 */
package com.skt.gamecenter.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.skt.gamecenter.GameCenter;
import com.skt.gamecenter.UpgradeGameCenterReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class TSGC_UnityPluginDeviceTest extends PluginTestBase {

	@Test
	public void initializeWaitsForTheUiThreadAndKeepsTheIds() throws Exception {
		// initialize is called from a separate thread, as Unity does. The loop keeps idling the
		// main looper until that thread ends, which lets any work posted to the UI thread run.
		Thread unityThread = new Thread(() -> plugin.initialize("GameObject", "game1", 2));
		unityThread.start();
		while (unityThread.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("game1", GameCenter.getGcId());
		assertEquals(2, GameCenter.getServerId());
	}

	@Test
	public void invokeGameCenterStartsTheAppOnlyWhenInstalled() throws Exception {
		assertEquals(GameCenter.RESULT_NOT_INSTALLED, plugin.invokeGameCenter());
		// Nothing is installed at first. After UnityHostExample.install, the started intent's
		// package is Game Center's.
		UnityHostExample.install(GameCenter.GAMECENTER_PACKAGE);
		assertEquals(GameCenter.RESULT_OK, plugin.invokeGameCenter());
		assertEquals(GameCenter.GAMECENTER_PACKAGE, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void checkInstalledTstorePackageTellsWhetherItIsInstalled() throws Exception {
		assertEquals(GameCenter.RESULT_NOT_INSTALLED, plugin.checkInstalledTstorePackage());
		UnityHostExample.install(GameCenter.TSTORE_PACKAGE);
		assertEquals(GameCenter.RESULT_OK, plugin.checkInstalledTstorePackage());
	}

	@Test
	public void downloadPagesAreViewed() {
		plugin.invokeTstoreDownload();
		assertEquals(Uri.parse(GameCenter.TSTORE_DOWNLOAD_URL), shadowOf(activity).getNextStartedActivity().getData());
		plugin.invokeGameCenterDownload();
		assertEquals(Uri.parse(GameCenter.GAMECENTER_DOWNLOAD_URL), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void joinPageResultReachesUnity() throws Exception {
		plugin.invokeTstoreJoinPage();
		// The plug-in starts TSGC_ActivityForwarder, and building it from that intent runs
		// onCreate, which opens the join page for a result.
		TSGC_ActivityForwarder forwarder = Robolectric.buildActivity(TSGC_ActivityForwarder.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		Intent join = shadowOf(forwarder).getNextStartedActivity();
		assertEquals(Uri.parse(GameCenter.TSTORE_JOIN_URL), join.getData());
		shadowOf(forwarder).receiveResult(join, Activity.RESULT_OK, null);
		// Request code 1 and RESULT_OK, which is -1, are passed on. With null data, the last field
		// reads null.
		sent("onActivityResult): invokeTstoreJoinPage\r\n1\r\n-1\r\nnull\n");
		assertTrue(forwarder.isFinishing());
	}

	@Test
	public void galleryPickReachesUnityAsAPathAndComesBackAsPng() throws Exception {
		Robolectric.setupContentProvider(UnityHostExample.MediaStoreProvider.class, MediaStore.AUTHORITY);
		File file = File.createTempFile("picked", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The pick is canceled first, then accepted. Only OK queries the media store and forwards
		// the file path; for the cancel, the last field reads null.
		for (int resultCode : new int[] { Activity.RESULT_CANCELED, Activity.RESULT_OK }) {
			plugin.invokeGallery();
			TSGC_ActivityForwarder forwarder = Robolectric.buildActivity(TSGC_ActivityForwarder.class, shadowOf(activity).getNextStartedActivity()).setup().get();
			Intent pick = shadowOf(forwarder).getNextStartedActivity();
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			shadowOf(forwarder).receiveResult(pick, resultCode, new Intent().setData(UnityHostExample.picked(file.getPath())));
			String path = (resultCode == Activity.RESULT_OK) ? file.getPath() : "null";
			sent("onActivityResult): invokeGallery\r\n2\r\n" + resultCode + "\r\n" + path + "\n");
		}
		// getSelectedGalleryImage gives the file as Base64 PNG, and the 5 by 7 size confirms the
		// round trip.
		byte[] png = Base64.decode(plugin.getSelectedGalleryImage(file.getPath()), Base64.DEFAULT);
		Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(5, picture.getWidth());
		assertEquals(7, picture.getHeight());
	}

	@Test
	public void upgradeBroadcastFinishesTheActivityOnlyWhileRegistered() {
		plugin.registerBroadcastReceiver("game");
		plugin.unRegisterBroadcastReceiver();
		// A second unregister must do nothing, and the broadcast after it must not finish the
		// activity.
		plugin.unRegisterBroadcastReceiver();
		activity.sendBroadcast(new Intent(UpgradeGameCenterReceiver.ACTION_UPGRADE));
		// Idling the main looper delivers the broadcast before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		plugin.registerBroadcastReceiver("game");
		activity.sendBroadcast(new Intent(UpgradeGameCenterReceiver.ACTION_UPGRADE));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void showToastShowsItsText() {
		plugin.showToast("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}
}
