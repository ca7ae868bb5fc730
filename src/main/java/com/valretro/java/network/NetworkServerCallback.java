/*
 * Callbacks a server uses to read corrected time, look up a per-client object and build each
 * reply.
 */
package com.valretro.java.network;

import java.net.InetAddress;

public interface NetworkServerCallback {
	
	public long getCorrectedSystemTime();
	public Object getServerClient(InetAddress ip, String client);
	public String actionServerResponse(String data, long rcvtime, Object client);
	
}
