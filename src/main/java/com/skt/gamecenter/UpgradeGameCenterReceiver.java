/*
 * Ties the game's activity to Game Center upgrade broadcasts. registerReceiver subscribes this
 * receiver on the activity, onReceive logs the game id and finishes the activity, and
 * unRegisterReceiver stops delivery. The registered flag keeps both calls idempotent: a second
 * register adds no duplicate, and a second unregister never reaches unregisterReceiver, which
 * throws for an unknown receiver.
 */
package com.skt.gamecenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.skt.gamecenter.log.Log;

/**
 * Finishes the game's activity when the Game Center app announces its upgrade, while registered.
 */
public class UpgradeGameCenterReceiver extends BroadcastReceiver {

	public static final String ACTION_UPGRADE = "com.skt.gamecenter.action.UPGRADE";

	private static final String LOG_TAG = "UpgradeGameCenterReceiver";

	private final Activity activity;
	private final String gcId;
	private boolean registered = false;

	public UpgradeGameCenterReceiver(Activity activity, String gcId) {
		this.activity = activity;
		this.gcId = gcId;
	}

	public void registerReceiver() {
		if (!registered) {
			// the broadcast comes from another app
			IntentFilter filter = new IntentFilter(ACTION_UPGRADE);
			// The overload that takes a flag exists from API 33, and RECEIVER_EXPORTED lets a
			// broadcast from another app through.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				activity.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
			} else {
				activity.registerReceiver(this, filter);
			}
			registered = true;
		}
	}

	public void unRegisterReceiver() {
		if (registered) {
			activity.unregisterReceiver(this);
			registered = false;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(LOG_TAG, "Game Center upgrade, finishing game " + gcId);
		activity.finish();
	}
}
