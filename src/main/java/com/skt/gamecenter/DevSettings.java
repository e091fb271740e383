package com.skt.gamecenter;

/**
 * Development settings of the library, read through DevSettings.instance().
 */
public class DevSettings {

	private static final DevSettings instance = new DevSettings();

	// 개발시 테스트용: sent to Unity in place of the generated XML when it starts with "<"
	public String testResultXmlStr = "";

	public static DevSettings instance() {
		return instance;
	}
}
