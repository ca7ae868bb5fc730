/*
 * Runs a UDP listener and a TCP server on loopback and connects two clients to them. The clients'
 * callback puts each event into a queue that next reads. The server's clock is fixed at 5000, and
 * lines that are not clock probes are echoed through actionServerResponse. The finally block stops
 * both clients, the server and the listener whether or not the assertions pass.
 */
package com.valretro.java.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The network classes over loopback: a client finds the server by UDP broadcast, connects by TCP,
 * probes the server's clock and has its other lines answered and relayed.
 */
public class LoopbackTest {
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	private final NetworkClientCallback client = new NetworkClientCallback() {
		public void debug(String message) {
		}

		public void networkEvent(String event, String protocol, long time, String message) {
			events.add(event + " " + message);
		}

		public void serverDiscovered(String server) {
			events.add("Discovered " + server);
		}

		public long getCorrectedSystemTime() {
			return System.currentTimeMillis();
		}
	};

	private final NetworkServerCallback server = new NetworkServerCallback() {
		public long getCorrectedSystemTime() {
			return 5000;
		}

		public Object getServerClient(InetAddress ip, String id) {
			return new ServerClient(ip, id);
		}

		public String actionServerResponse(String data, long rcvtime, Object client) {
			return "echo " + data;
		}
	};

	/**
	 * Waits up to five seconds for each event and drops any that lack the prefix; with Connected
	 * then Data queued, next("Data") discards the first.
	 */
	private String next(String prefix) throws InterruptedException {
		for (String e = events.poll(5, TimeUnit.SECONDS); e != null; e = events.poll(5, TimeUnit.SECONDS))
			if (e.startsWith(prefix))
				return e;
		throw new AssertionError("no " + prefix);
	}

	@Test
	public void discoverConnectProbeAndTalk() throws Exception {
		UDPListener listener = new UDPListener(19886);
		listener.startThread();
		TCPThreadedServer tcp = new TCPThreadedServer(14451, server);
		tcp.startThread();
		TCPClient first = new TCPClient();
		TCPClient second = new TCPClient();
		try {
			new UDPDiscovery(19886, client, InetAddress.getByName("127.255.255.255")).Discover();
			assertEquals("Discovered 127.0.0.1", next("Discovered"));

			first.startThread("127.0.0.1", 14451, client);
			next("Connected");
			first.send("id1@@SERVEROFFSET@@1234");
			// A SERVEROFFSET probe is answered with the line, then @@ and the server time (5000
			// here), not with the echo from actionServerResponse.
			assertEquals("Data id1@@SERVEROFFSET@@1234@@5000", next("Data"));
			first.send("<hello/>");
			assertEquals("Data echo <hello/>", next("Data"));

			second.startThread("127.0.0.1", 14451, client);
			next("Connected");
			second.send("id2@@SERVEROFFSET@@1");
			next("Data");
			second.send("talk");
			next("Data echo talk");
			// CHECKIN goes to every connected client, so two Data events follow.
			tcp.sendCommandToAll("CHECKIN", null);
			assertEquals("Data CHECKIN", next("Data"));
			assertEquals("Data CHECKIN", next("Data"));
			assertTrue(tcp.getActiveClientCount() >= 2);
		} finally {
			first.stopThread();
			second.stopThread();
			tcp.stopThread();
			listener.stopThread();
		}
	}
}
