/*
 * Callbacks that clients use to report events, debug text and found servers, and read a corrected
 * clock.
 */
package com.valretro.java.network;

public interface NetworkClientCallback {
	
	public void debug(String message);
	public void networkEvent(String event, String protocol, long time, String message);
	public void serverDiscovered(String server);
	public long getCorrectedSystemTime();
	
}
