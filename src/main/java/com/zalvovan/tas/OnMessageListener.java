package com.zalvovan.tas;

/**
 * The SDK's listener that TasSdk hands to the expansion; the expansion calls it with each message
 * it has for the game.
 */
public interface OnMessageListener {
	void onMessage(int msgType, String message);
}
