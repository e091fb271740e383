package com.skt.gamecenter.log;

/**
 * Logging of the game center library, handed on to android.util.Log.
 */
public class Log {

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
