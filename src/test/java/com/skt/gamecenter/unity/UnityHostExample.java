package com.skt.gamecenter.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;

import stub.GameCenterServer;

/**
 * The start: plays Unity for the plug-in under Robolectric. It builds the game's activity, starts
 * the game center server stand-in for server id 0 and, on a thread of its own, runs Unity's calls
 * read one a line from standard input, while this thread runs the UI thread and plays Android's
 * part for the activities that the plug-in starts.
 *
 * A line is a method and its arguments, split at spaces: a method of TSGC_UnityPlugin, else of the
 * object that the last call returned, with "$" standing for the value that it returned and ""
 * for an empty string. And:
 *   install PACKAGE     marks an app as installed, with a launcher activity
 *   result CODE [FILE]  answers the activity that waits for a result; FILE is the gallery's pick
 *   broadcast ACTION    sends a broadcast
 *   sleep MS            waits, such as for a reply of the server
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	private Activity activity;
	private TSGC_ActivityForwarder forwarder = null;
	private Intent waiting = null;
	private Object plugin = null;
	private Object last = null;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(UnityHostExample.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		GameCenterServer.start(0);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		Thread unity = new Thread(this::runScript);
		unity.start();
		int toasts = 0;
		while (unity.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				System.out.println("started: " + started);
				if (started.getComponent() != null && started.getComponent().getClassName().equals(TSGC_ActivityForwarder.class.getName())) {
					forwarder = Robolectric.buildActivity(TSGC_ActivityForwarder.class, started).setup().get();
					waiting = shadowOf(forwarder).getNextStartedActivity();
					System.out.println("waits for a result: " + waiting);
				}
			}
			if (ShadowToast.shownToastCount() > toasts) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
				toasts++;
			}
			Thread.sleep(10);
		}
		System.out.println("game activity finishing: " + activity.isFinishing());
	}

	private void runScript() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
			for (String line; (line = in.readLine()) != null; ) {
				String[] words = line.trim().split(" +");
				if (words[0].isEmpty()) {
					continue;
				}
				System.out.println("> " + line);
				try {
					Object returned = run(words[0], Arrays.copyOfRange(words, 1, words.length));
					if (returned != null) {
						System.out.println("returned: " + returned);
						last = returned;
					}
					if (returned instanceof TSGC_UnityPlugin) {
						plugin = returned;
					}
				} catch (Exception e) {
					System.out.println("failed: " + ((e.getCause() != null) ? e.getCause() : e));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Object run(String name, final String[] args) throws Exception {
		switch (name) {
		case "install":
			install(args[0]);
			return null;
		case "result":
			final Intent data = (args.length > 1) ? new Intent().setData(picked(args[1])) : null;
			activity.runOnUiThread(() -> shadowOf(forwarder).receiveResult(waiting, Integer.parseInt(args[0]), data));
			return null;
		case "broadcast":
			activity.sendBroadcast(new Intent(args[0]));
			return null;
		case "sleep":
			Thread.sleep(Long.parseLong(args[0]));
			return null;
		}
		for (int i = 0; i < args.length; i++) {
			args[i] = args[i].equals("$") ? String.valueOf(last) : args[i].replace("\"\"", "");
		}
		// called by name, like Unity's AndroidJavaObject
		for (Object target : new Object[] { plugin, last }) {
			Class<?> type = (target == null) ? TSGC_UnityPlugin.class : target.getClass();
			for (Method method : type.getMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					Object[] values = new Object[args.length];
					for (int i = 0; i < args.length; i++) {
						values[i] = (method.getParameterTypes()[i] == int.class) ? Integer.valueOf(args[i]) : args[i];
					}
					return method.invoke(target, values);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	// marks an app as installed, with a launcher activity
	static void install(String packageName) throws PackageManager.NameNotFoundException {
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
	}

	// the gallery's Uri of a picked picture file
	static Uri picked(String path) {
		return MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(path).build();
	}

	/**
	 * The gallery's media store under Robolectric: the last segment of a picked Uri is the
	 * picture's file path.
	 */
	public static class MediaStoreProvider extends ContentProvider {

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { uri.getLastPathSegment() });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
