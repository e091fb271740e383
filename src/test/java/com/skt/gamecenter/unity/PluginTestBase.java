package com.skt.gamecenter.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import stub.GameCenterServer;

/**
 * Starts the plug-in as Unity does, against the game center server stand-in, and reads what it
 * sends to Unity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {

	private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
	protected Activity activity;
	protected TSGC_UnityPlugin plugin;

	@Before
	public void startPlugin() throws Exception {
		if (System.getProperty("tsgc.server.0") == null) {
			GameCenterServer.start(0);
		}
		System.setOut(new PrintStream(unity, true, "UTF-8"));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		plugin = TSGC_UnityPlugin.instance();
		plugin.initialize("GameObject", "game", 0);
	}

	/**
	 * Waits for a message to Unity that starts with start, such as "onResponseData): 1\r\n0000",
	 * and returns it; what was sent before it is dropped.
	 */
	protected String sent(String start) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (String message : unity.toString("UTF-8").split("UnitySendMessage\\(GameObject, ")) {
				if (message.startsWith(start)) {
					unity.reset();
					return message;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("not sent to Unity: " + start);
	}
}
