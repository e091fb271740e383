package com.skt.gamecenter;

/**
 * Development settings of the library, read through I.R().
 */
public class I {

	private static final I instance = new I();

	// 개발시 테스트용: sent to Unity in place of the generated XML when it starts with "<"
	public String testResultXmlStr = "";

	public static I R() {
		return instance;
	}
}
