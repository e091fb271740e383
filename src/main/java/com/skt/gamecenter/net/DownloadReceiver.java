package com.skt.gamecenter.net;

/**
 * Receives the bytes of a FileManager download, or an error code and an empty array.
 */
public interface DownloadReceiver {

	void onDownloadFinish(byte[] downloadData, String resultCode, String resultMsg);
}
