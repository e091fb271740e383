package com.skt.gamecenter.io;

import com.skt.gamecenter.net.DownloadReceiver;
import com.skt.gamecenter.net.Packet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * File downloads of the game center library.
 */
public class FileManager {

	/**
	 * Downloads fileUrl off the UI thread and hands its bytes to receiver, or
	 * Packet.RESULT_NETWORK_ERROR and an empty array when it cannot be fetched.
	 */
	public void getDownLoadFile(final DownloadReceiver receiver, final String fileUrl) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] data;
				try {
					data = read(new URL(fileUrl).openStream());
				} catch (IOException e) {
					receiver.onDownloadFinish(new byte[0], Packet.RESULT_NETWORK_ERROR, e.toString());
					return;
				}
				receiver.onDownloadFinish(data, Packet.RESULT_SUCCESS, "success");
			}
		}).start();
	}

	// reads the stream to its end and closes it
	public static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
