package com.skt.gamecenter.net;

import com.skt.gamecenter.dataset.ResponseValueData;

/**
 * Receives the reply to an API request, under the API's index in Packet.IF_METHOD_NAME.
 */
public interface ClientReceiver {

	boolean onResponseData(int index, String resultCode, String resultMsg, ResponseValueData responseValueData);
}
