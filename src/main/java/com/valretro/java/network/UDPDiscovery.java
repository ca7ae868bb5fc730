/*
 * One-shot LAN discovery over UDP. The constructor binds a broadcast-enabled socket to a free
 * port. Each Discover call runs on the caller's thread: it broadcasts "Hello" to the given address
 * and port, then waits up to two seconds for one reply. A reply containing "Welcome" passes the
 * sender's address to serverDiscovered, while timeouts and errors become Error events. run is
 * empty, and stopThread closes the socket.
 */
package com.valretro.java.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class UDPDiscovery extends Thread {

	public boolean isRunning = false;
	private NetworkClientCallback callback = null;
	private DatagramSocket UDPsocket = null;
	private int DiscoveryPort = 0;
	private InetAddress BroadcastAddress = null;
	/**
	 * Replies longer than 50 bytes are truncated to fit this buffer.
	 */
	private byte[] buf = new byte[50];
	private DatagramPacket packet = new DatagramPacket(buf, buf.length);
	
	public UDPDiscovery(int port, NetworkClientCallback clientcallback, InetAddress broadcast) {
		BroadcastAddress = broadcast;
		DiscoveryPort = port;
		callback = clientcallback;
		
		//Bind the UDP Socket to allow broadcasting
		try {
			// The socket is created unbound so the reuse option can be set before bind. Port 0
			// lets the system pick a free port.
			UDPsocket = new DatagramSocket(null);
			UDPsocket.setReuseAddress(true);
			UDPsocket.bind(new InetSocketAddress(0));
			UDPsocket.setBroadcast(true); 
		} catch (SocketException e) {}
	}

	public synchronized void stopThread() {
		if (UDPsocket != null) {
			UDPsocket.close();
		}
	}

	public void Discover() {
		
		isRunning = true;
		
		try {
			
			// With no broadcast address, nothing is sent or awaited.
			if(BroadcastAddress == null){
				return;
			}
			
			String data = "Hello";
			// data.length() serves as the byte count, which matches getBytes() here because the
			// text is ASCII.
			DatagramPacket packet = new DatagramPacket(data.getBytes(), data.length(), BroadcastAddress,
					DiscoveryPort);
			
			if (UDPsocket != null) {
				UDPsocket.send(packet);
				callback.networkEvent( "Searching", "UDP", System.currentTimeMillis(), data + " to "
						+ BroadcastAddress.getHostAddress());
			}
			
		} catch (SocketException e) {
			e.printStackTrace();
			callback.networkEvent("Error", "UDP", System.currentTimeMillis(), e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			callback.networkEvent("Error", "UDP", System.currentTimeMillis(), e.getMessage());
			
		}
		
		if (UDPsocket != null) {
			try {
			
				// receive blocks at most 2000 ms, then throws SocketTimeoutException.
				UDPsocket.setSoTimeout(2000);
				UDPsocket.receive(packet);
			
				String mMessage = ""; 
				String mReceivedFrom = "";
				
				// The whole buffer is decoded. trim drops trailing zero bytes because it strips
				// every char at or below a space.
				mMessage = ServerUtils.removePadding(packet.getData()).trim();
				
				if (mMessage.contains("Welcome")) {
					mReceivedFrom = packet.getAddress() + "";
					mReceivedFrom = mReceivedFrom.replace("/", "");
					callback.serverDiscovered(mReceivedFrom);
				}
			
			} catch (SocketTimeoutException e) {
				callback.networkEvent("Error", "UDP", System.currentTimeMillis(), "Timeout");
			} catch (IOException e) {
				callback.networkEvent("Error", "UDP", System.currentTimeMillis(), e.getMessage());
			}
			
			isRunning = false;
		}
	}

	public void run() {
		//not needed
	}

}
