/*
 * Line-based TCP client that runs on its own thread. startThread stores the host, port and
 * callback and starts run. run connects, reads lines until end of stream or an error, reports each
 * one as a callback event, then closes everything. send writes one line from any thread, but only
 * after run has set the running and connected flags. stopThread closes the socket, which ends the
 * read loop. The last send and receive times are kept for polling.
 */
package com.valretro.java.network;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class TCPClient extends Thread {

	private long last_sent = 0;
	private long last_received = 0;

	private Socket socket = null;
	private int tcpport = 0;
	private String tcpserver = null;
	private PrintWriter out = null;
	private BufferedReader is = null;
	private boolean mIsConnected = false;
	private boolean mIsRunning = false;
	private volatile boolean mIsStopped = false;
	private NetworkClientCallback callback = null;
	private String responseLine = null;

	/**
	 * The fields are set before super.start() so run sees them. A Thread starts only once, so a
	 * second call throws IllegalThreadStateException.
	 */
	public synchronized void startThread(String server, int port, NetworkClientCallback clientcallback) {
		tcpport = port;
		tcpserver = server;
		callback = clientcallback;
		mIsRunning = false;
		super.start();

	}

	public boolean isConnected() {
		return this.mIsConnected;
	}

	public long lastReceived() {
		return this.last_received;
	}

	public long lastSent() {
		return this.last_sent;
	}

	/**
	 * Closing the socket makes a blocked readLine throw, so run leaves its loop through the
	 * IOException branch and reports an Error event.
	 */
	public synchronized void stopThread() {
		mIsRunning = false;
		mIsStopped = true;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void run() {
		mIsConnected = false;
		try {
			socket = new Socket(tcpserver, tcpport);
			if (socket != null) {
				// Autoflush makes each println send its line at once.
				out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()), 4096), true);
				is = new BufferedReader(new InputStreamReader(socket.getInputStream()), 4096);
				mIsConnected = true;
				mIsRunning = !mIsStopped;
				callback.networkEvent("Connected", "TCP", System.currentTimeMillis(), tcpserver);
			} else {
				callback.networkEvent("Error", "TCP", System.currentTimeMillis(), "TCP cannot connect to " + tcpserver);
			}
		} catch (UnknownHostException e) {
			callback.networkEvent("Error", "TCP", System.currentTimeMillis(), "Unknown host " + tcpserver);
			return;
		} catch (IOException e) {
			callback.networkEvent("Error", "TCP", System.currentTimeMillis(), "Couldn't get I/O for " + tcpserver);
			return;
		} catch (Exception e) {
			// Unlike the two branches above, this one does not return. If the reader was never
			// made, the loop below finds it null and reports Disconnect.
			callback.networkEvent("Error", "TCP", System.currentTimeMillis(), "Unknown exception " + tcpserver);
			e.printStackTrace();
		}

		// a stop asked for while connecting ends the thread here
		mIsRunning = !mIsStopped;
		responseLine = null;
		last_received = 0;
		while (mIsRunning) {
			if (is != null) {
				try {
					responseLine = is.readLine();
					if (responseLine != null) {
						// Data lines are stamped with the callback's corrected clock, while
						// disconnect and error events use the raw system clock.
						last_received = callback.getCorrectedSystemTime();
						callback.networkEvent("Data", "TCP", last_received, responseLine);
					} else {
						// readLine returns null once the server closes its end.
						last_received = System.currentTimeMillis();
						callback.networkEvent("Disconnect", "TCP", last_received, null);
						break;
					}
				}
				// Exception in receiving TCP data
				catch (IOException e) {
					last_received = System.currentTimeMillis();
					callback.networkEvent("Error", "TCP", last_received, e.getMessage());
					break;
				} catch (Exception e) {
					last_received = System.currentTimeMillis();
					callback.networkEvent("Error", "TCP", last_received, e.getMessage());
					e.printStackTrace();
					break;
				}
			} else {
				last_received = System.currentTimeMillis();
				callback.networkEvent("Disconnect", "TCP", last_received, null);
				break;
			}
		}
		// This cleanup runs after every exit from the loop. The fields are nulled so a later send
		// reports "Socket is null".
		mIsConnected = false;

		try {
			if(out != null)out.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		socket = null;
		out = null;
		is = null;
		mIsRunning=false;
	}

	/**
	 * last_sent is stamped even when nothing goes out. Nothing is queued: a line sent before run
	 * connects is dropped, with an Error event naming the first unmet condition.
	 */
	public final void send(String data) {
		last_sent = System.currentTimeMillis();
		if (socket != null && mIsRunning && mIsConnected && out != null) {
			try {
				out.println(data);
			} catch (Exception e) {
				e.printStackTrace();
				callback.networkEvent("Error", "TCP", last_sent, e.getMessage());
			} finally {
				if (out == null) {
					callback.networkEvent("Error", "TCP", last_sent, "Send failed");
				} else if (out.checkError()) {
					callback.networkEvent("Error", "TCP", last_sent, "Send failed");
				}
			}
		} else {
			if (socket == null) {
				callback.networkEvent("Error", "TCP", last_sent, "Socket is null");
			} else if (out == null) {
				callback.networkEvent("Error", "TCP", last_sent, "out is null");
			} else if (!mIsRunning) {
				callback.networkEvent("Error", "TCP", last_sent, "Not ready");
			} else if (!mIsConnected) {
				callback.networkEvent("Error", "TCP", last_sent, "Not connected");
			} else {
				callback.networkEvent("Error", "TCP", last_sent, "unknown");
			}
		}
	}
}
