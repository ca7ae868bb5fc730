package com.valretro.java.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * The server half of UDPDiscovery: answers every "Hello" datagram with "Welcome", sent back to the
 * sender from the same socket so that the sender learns this host's address.
 */
public class UDPListener extends Thread {

	private DatagramSocket UDPsocket = null;
	private volatile boolean mIsRunning = false;

	public UDPListener(int port) {
		try {
			UDPsocket = new DatagramSocket(null);
			UDPsocket.setReuseAddress(true);
			UDPsocket.setBroadcast(true);
			UDPsocket.bind(new InetSocketAddress(port));
		} catch (SocketException e) {
			e.printStackTrace();
			UDPsocket = null;
		}
	}

	public synchronized void startThread() {
		mIsRunning = UDPsocket != null;
		super.start();
	}

	public synchronized void stopThread() {
		mIsRunning = false;
		// Closing the socket makes the blocked receive() throw, which ends the loop.
		if (UDPsocket != null)
			UDPsocket.close();
	}

	public void run() {
		byte[] buf = new byte[50];
		while (mIsRunning) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				UDPsocket.receive(packet);
				String message = new String(packet.getData(), 0, packet.getLength()).trim();
				if ("Hello".equals(message)) {
					byte[] reply = "Welcome".getBytes();
					UDPsocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				if (mIsRunning)
					e.printStackTrace();
			}
		}
	}
}
