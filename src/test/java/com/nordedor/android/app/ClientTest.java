package com.nordedor.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import com.fentevio.android.DLGSelfTimer.R;
import com.nordedor.common.PushPullList;
import com.nordedor.common.TimeFunctions;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This device joins a contest hosted by another device, played by a plain TCP/UDP peer on this
 * machine that answers discovery and clock probes with its own clock.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {
	private ActivityController<ContestDirector> controller;
	private Screen screen;
	private Contest contest;
	private ServerSocket tcp;
	private DatagramSocket udp;
	private volatile PrintStream host;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

	@Before
	public void start() throws Exception {
		controller = Devices.startContestDirector();
		screen = new Screen(controller.get());
		contest = InterfaceManager.getContest();
		screen.tab(0);
		((EditText) screen.cd.findViewById(R.id.pilotname_edit)).setText("Cid");
		tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(InterfaceManager.TCPServerPort));
		tcp.setSoTimeout(20000);
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(InterfaceManager.UDPDiscoveryPort));
		Thread welcome = new Thread(() -> {
			try {
				while (true) {
					DatagramPacket hello = new DatagramPacket(new byte[50], 50);
					udp.receive(hello);
					if ("Hello".equals(new String(hello.getData(), 0, hello.getLength())))
						udp.send(new DatagramPacket("Welcome".getBytes(), 7, hello.getSocketAddress()));
				}
			} catch (Exception e) {
				// closed
			}
		});
		welcome.setDaemon(true);
		welcome.start();
	}

	@After
	public void close() throws Exception {
		tcp.close();
		udp.close();
	}

	private Spinner mode() {
		screen.tab(4);
		return (Spinner) screen.cd.getLocalActivityManager().getActivity("TAB_CUP").findViewById(R.id.selectserver_spinner);
	}

	/**
	 * Accepts this device's connections, answers its clock probes at once with the host's clock,
	 * and keeps its other lines; replies go to the connection it used last.
	 */
	private void accept() {
		Thread accepting = new Thread(() -> {
			try {
				while (true) {
					Socket socket = tcp.accept();
					PrintStream out = new PrintStream(socket.getOutputStream(), true);
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					Thread reader = new Thread(() -> {
						try {
							for (String line = in.readLine(); line != null; line = in.readLine()) {
								if (line.contains("@@SERVEROFFSET@@")) {
									Thread.sleep(40); // the network's delay
									out.println(line + "@@" + System.currentTimeMillis());
								} else
									lines.add(line);
								host = out;
							}
						} catch (IOException | InterruptedException e) {
							// closed
						}
					});
					reader.setDaemon(true);
					reader.start();
				}
			} catch (IOException e) {
				// closed
			}
		});
		accepting.setDaemon(true);
		accepting.start();
		Peer.pumpUntil(InterfaceManager::isAllowedToSend);
	}

	/** The host's contest: one task, with this device's timer as the CD, and its clock state. */
	private void sendHostContest(String timerState) {
		sendHostContest(timerState, "0");
	}

	private void sendHostContest(String timerState, String targets) {
		Task hosted = new Task();
		hosted.setName("Hosted");
		hosted.setDescription("from the host");
		hosted.setWindowTime(600);
		hosted.setWindowMultiplier(1);
		hosted.setTargetString(targets);
		host.println("<F3KContest Name=\"" + contest.TheContestSettings.getName() + "\" CDName=\"Cid\" Running=\""
				+ !timerState.startsWith("-1") + "\" Paused=\"false\" TimerState=\"" + timerState + "\" replicated=\"true\">");
		host.println("<Tasks count=\"1\">");
		host.println(hosted.writeXML(false, true, 0, "Task", PushPullList.Direction.PULL_FROM_SERVER, true).trim());
		host.println("</Tasks>");
		host.println("</F3KContest>");
	}

	@Test
	public void joinsALocalContestFoundByBroadcastAndExchangesContests() throws Exception {
		Spinner mode = mode();
		mode.setSelection(1); // join a local contest
		accept();
		assertTrue(TimeFunctions.getServerOffset() != 0);
		Peer.next("</F3KContest>", lines);
		sendHostContest("-1@0@0@0@0@0@0");
		// the CD name comes after the tasks, when the whole contest is parsed
		Peer.pumpUntil(() -> contest.TheTaskList.getSize() == 1 && "Hosted".equals(contest.TheTaskList.getItem(0).getName())
				&& "Cid".equals(contest.TheContestSettings.getCDName()));

		// the CD's start goes to the host, which starts the contest and sends its clock
		screen.tab(1);
		screen.tap("START");
		assertTrue(Peer.next("START@", lines).startsWith("START@Cid@"));
		host.println("Ann said:SAID:"); // a talk message without text
		long now = System.currentTimeMillis();
		sendHostContest("0@0@0@0@10@" + now + "@0@0@" + now);
		// running is set before the clock state is applied to the window
		Peer.pumpUntil(() -> contest.TheContestState.isRunning() && contest.TheContestState.mstate >= 0);

		// this device's flight in the window reaches the host
		Screen.idle(11);
		screen.tab(2);
		screen.timerTap();
		Screen.idle(10);
		screen.timerTap();
		assertTrue(Peer.next("pn=\"Cid\"", lines).contains("<R "));
	}

	@Test
	public void aFlightInAWindowRunningBeforeTheJoinStopsAtItsTarget() {
		mode().setSelection(1);
		accept();
		Peer.next("</F3KContest>", lines);
		long started = System.currentTimeMillis() - 30000; // 10 s intro, then 20 s of the window
		sendHostContest("0@0@0@0@10@" + started + "@0@0@" + started, "30");
		Peer.pumpUntil(() -> contest.TheContestState.isRunning() && contest.TheContestState.mstate == 2);
		screen.tab(2);
		screen.timerTap();
		Screen.idle(40);
		screen.timerTap();
		assertEquals(30000, contest.TheFlightList.getLastFlight().getManualQDuration());
	}

	@Test
	public void joinsAManualAddressAndKeepsTheChoice() throws Exception {
		Spinner mode = mode();
		((EditText) screen.cd.getLocalActivityManager().getActivity("TAB_CUP").findViewById(R.id.selectservermanual_edit)).setText("127.0.0.1");
		mode.setSelection(mode.getCount() - 2);
		accept();
		assertEquals("127.0.0.1", InterfaceManager.getServer());
	}

	@Test
	public void joinsTheFixedContestServerAndKeepsTheChoice() throws Exception {
		Spinner mode = mode();
		mode.setSelection(2);
		accept();
		assertEquals("contest.scoring-host.example", InterfaceManager.getServer());

		controller.pause().stop().destroy();
		screen = new Screen(Devices.restart().get());
		assertEquals(2, mode().getSelectedItemPosition());
	}

	@Test
	public void theClockOffsetComesFromTheProbeWithTheShortestRoundTrip() {
		long[][] probes = { { 1000, 1400, 6400 }, { 2000, 2100, 7060 }, { 3000, 3300, 8200 }, { 4000, 4200, 9150 },
				{ 5000, 5600, 10400 }, { 6000, 6500, 11300 } }; // request, reply received, server time
		boolean done = false;
		for (long[] p : probes)
			done = TimeFunctions.setServerRTTNew(p[1], "id@@SERVEROFFSET@@" + p[0] + "@@" + p[2]);
		assertTrue(done);
		assertEquals(100, TimeFunctions.getServerOffsetRTT());
		assertEquals(7060 - 2000 - 50, TimeFunctions.getServerOffset());
	}
}
