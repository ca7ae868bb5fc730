/*
 * Each test starts a fresh device with Task A added, picks the last server spinner entry to host a
 * local contest, and waits until the server listens. It then connects a Peer over TCP and checks
 * that a clock probe is echoed with the host's time appended. The tests push contest XML or
 * command lines through the peer, then pump the main looper with Peer.pumpUntil until the contest,
 * results, views or spoken text show the effect. The peer is closed after each test, and the next
 * test's Devices.reset shuts down the host.
 */
package com.nordedor.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.fentevio.android.DLGSelfTimer.R;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.results.ResultItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

/**
 * This device hosts a local contest; another device is played by a plain TCP/UDP peer on this
 * machine.
 */
@RunWith(RobolectricTestRunner.class)
public class HostTest {
	private Screen screen;
	private Contest contest;
	private Peer peer;

	@Before
	public void host() throws Exception {
		screen = new Screen(Devices.startContestDirector().get());
		contest = InterfaceManager.getContest();
		screen.tab(1);
		screen.addTask(1);
		screen.tab(4);
		Spinner mode = (Spinner) screen.cd.getLocalActivityManager().getActivity("TAB_CUP").findViewById(R.id.selectserver_spinner);
		mode.setSelection(mode.getCount() - 1); // host a local contest
		// Choosing host only starts the server, and the connect below needs its socket to be
		// listening first.
		Peer.pumpUntil(InterfaceManager::isServerListening);
		peer = new Peer(new Socket("127.0.0.1", InterfaceManager.TCPServerPort));
		// The probe is an id, the marker and the peer's time. The reply must echo it unchanged,
		// followed by "@@" and the host's clock.
		peer.send("peer-1@@SERVEROFFSET@@1000");
		String reply = peer.next("SERVEROFFSET");
		assertTrue(reply.startsWith("peer-1@@SERVEROFFSET@@1000@@"));
	}

	@After
	public void close() throws Exception {
		peer.close();
	}

	/** The peer's contest XML: its pilot's result in the host's contest. */
	private String peerContest(String pilot, int seconds) {
		// The result row names the host's first task by its UUID. The flight time in seconds goes
		// into td, sd and vf.
		return "<F3KContest Name=\"" + contest.TheContestSettings.getName() + "\" replicated=\"true\" isCD=\"true\">\n"
				+ "<ContestSettings TimerName=\"" + pilot + "\" PilotName=\"" + pilot + "\" Version=\"1.0\" />\n"
				+ "<TaskResults count=\"1\">\n"
				+ "<R pn=\"" + pilot + "\" tu=\"" + contest.TheTaskList.getItem(0).getUUID() + "\" tos=\"1000\" tn=\"Task A\" tdes=\"d\""
				+ " fc=\"1\" ufc=\"0\" td=\"" + seconds + "\" ud=\"0\" sd=\"" + seconds + "\" fg=\"0\" mtt=\"300\" ns=\"0\" ti=\"0\" vf=\"" + seconds + "\" />\n"
				+ "</TaskResults>\n</F3KContest>";
	}

	private void sendXml(String xml) {
		// The peer sends one line per call, so the XML is split at its newlines.
		for (String line : xml.split("\n"))
			peer.send(line);
	}

	@Test
	public void hostAnswersDiscoveryAndShowsItIsListening() throws Exception {
		// Hello is broadcast on the loopback broadcast address to the discovery port, and the host
		// must answer the sender with Welcome.
		try (DatagramSocket udp = new DatagramSocket()) {
			udp.setSoTimeout(5000);
			udp.setBroadcast(true);
			udp.send(new DatagramPacket("Hello".getBytes(), 5, InetAddress.getByName("127.255.255.255"), InterfaceManager.UDPDiscoveryPort));
			DatagramPacket reply = new DatagramPacket(new byte[50], 50);
			udp.receive(reply);
			assertEquals("Welcome", new String(reply.getData(), 0, reply.getLength()));
		}
		NotificationManager notifications = (NotificationManager) screen.cd.getSystemService(Context.NOTIFICATION_SERVICE);
		boolean listening = false;
		// Any notification whose text is the listening string counts.
		for (Notification n : shadowOf(notifications).getAllNotifications())
			listening |= screen.cd.getString(R.string.listening_).equals(shadowOf(n).getContentText().toString());
		assertTrue(listening);
	}

	@Test
	public void aClientsResultReachesTheHostAndTheHostsTasksReachTheClient() {
		sendXml(peerContest("Cid", 120));
		// The host answers a contest with its own, whose Task lines carry Task A.
		String reply = peer.next("<Task ");
		assertTrue(reply.contains("Task A"));
		// The peer's result is merged on the host asynchronously, so the looper is pumped until
		// Cid appears in the result list.
		Peer.pumpUntil(() -> {
			for (Object item : contest.TheResultList.getItems())
				if ("Cid".equals(((ResultItem) item).PilotName))
					return true;
			return false;
		});

		// the CD tab lists the connected client
		screen.tab(5);
		Peer.pumpUntil(() -> {
			LinearLayout stats = (LinearLayout) screen.cd.getLocalActivityManager().getActivity("TAB_CD").findViewById(R.id.server_manager_layout);
			// The stats table must hold more than one row before the connected client counts as
			// listed.
			return stats.getChildCount() > 0 && ((TableLayout) stats.getChildAt(0)).getChildCount() > 1;
		});
	}

	@Test
	public void aClientThatIsCdStartsPausesResumesAndStopsTheContest() {
		sendXml(peerContest("Cid", 0));
		// Waiting for the host's reply means the host has read the peer's contest before START
		// arrives.
		peer.next("</F3KContest>");
		// Times are taken on the corrected clock so that they match the host's time.
		long now = com.nordedor.common.TimeFunctions.getCorrectedSystemTime();
		peer.send("START@Cid@" + now + "@" + now + "@" + now + "@0@0@0@60@0@0@0");
		Peer.pumpUntil(() -> contest.TheContestState.isRunning());
		peer.send("PAUSE");
		Peer.pumpUntil(() -> contest.TheContestState.isPaused());
		peer.send("RESUME");
		Peer.pumpUntil(() -> !contest.TheContestState.isPaused() && contest.TheContestState.isRunning());
		peer.send("STOP");
		Peer.pumpUntil(() -> !contest.TheContestState.isRunning());
	}

	@Test
	public void hostingWhileAnotherProgramHoldsThePortStopsCleanly() throws Exception {
		// Hosting is switched off first, so the port can be taken by another socket before hosting
		// is tried again.
		Spinner mode = (Spinner) screen.cd.getLocalActivityManager().getActivity("TAB_CUP").findViewById(R.id.selectserver_spinner);
		mode.setSelection(0);
		Screen.idle(2);
		try (ServerSocket other = new ServerSocket(InterfaceManager.TCPServerPort)) {
			mode.setSelection(mode.getCount() - 1);
			Screen.idle(2);
			mode.setSelection(0);
			Screen.idle(2);
			// When the bind fails, switching back to mode 0 must leave the server not listening.
			assertFalse(InterfaceManager.isServerListening());
		}
	}

	@Test
	public void talkIsRelayedAndSpoken() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		// onInit is called here with SUCCESS, so the app treats speech as ready before any talk
		// arrives.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		sendXml(peerContest("Cid", 0));
		peer.next("</F3KContest>");

		peer.send("Cid said:SAID:hello from the field");
		// A relayed "name said:SAID:text" line is spoken as "name said text".
		Peer.pumpUntil(() -> shadowOf(tts).getSpokenTextList().contains("Cid said hello from the field"));

		screen.menu(R.id.MenuTalk);
		AlertDialog talk = Screen.dialog();
		((EditText) talk.findViewById(R.id.talk_edit)).setText("pilots to the line");
		talk.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Text typed in the talk dialog reaches the peer with " said:SAID:" between the sender's
		// name and the text.
		assertTrue(peer.next("pilots to the line").endsWith(" said:SAID:pilots to the line"));
	}
}
