package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayer: the game's activity, and UnitySendMessage, which prints what
 * it is sent where Unity would call a script.
 */
public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String receiver, String function, String parameter) {
		System.out.println("UnitySendMessage(" + receiver + ", " + function + "): " + parameter);
	}
}
