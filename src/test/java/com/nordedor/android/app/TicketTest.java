/*
 * Sets up a contest whose first task is a break, followed by a three-target Ladder task, with
 * three pilots split over groups A and B, and checks ticket output. A pilot ticket is picked by
 * round, then by pilot, and is written to the bonded Bluetooth device whose name matches the
 * ticket-printer setting. When no such device exists, the dialog shows its message instead. Task
 * tickets are refused in the free build, while TicketPrinting.print, called directly, renders HTML
 * for every round and group.
 */
package com.nordedor.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fentevio.android.DLGSelfTimer.R;
import com.nordedor.f3k.Contest;
import com.nordedor.network.BluetoothService;
import com.nordedor.f3k.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Pilot tickets on a Bluetooth receipt printer (Robolectric's Bluetooth socket stands in for it)
 * and task tickets through the print framework, for a contest whose first task is a break.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {
	private Screen screen;
	private Contest contest;

	@Before
	public void start() {
		screen = new Screen(Devices.startContestDirector().get());
		contest = InterfaceManager.getContest();
		screen.tab(1);
		screen.addTask(0); // a break first
		Task ladder = new Task();
		ladder.setName("Ladder");
		ladder.setDescription("Ladder 0:30 to 2:00");
		ladder.setWindowTime(600);
		ladder.setWindowMultiplier(1);
		ladder.setTargetString("30,45,60");
		contest.TheTaskList.getTasks().add(ladder);
		contest.TheTaskList.setIndexes();
		// Ann and Cid are in A and Bob is in B, so the Ladder round splits into 1A and 1B.
		contest.TheContestSettings.setPilotMatrix("Ann,A\nBob,B\nCid,A\n", true);
		InterfaceManager.NotifyChanged(false, false, false);
		Screen.idle(1);
	}

	@Test
	public void aPilotTicketGoesToTheReceiptPrinter() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(printer).setName("POS-58");
		shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
		// The printer is looked up by this name among the bonded devices set above.
		contest.TheContestSettings.setTicketPrinter("POS-58");

		screen.menu(R.id.MenuTicketPrinter);
		AlertDialog tickets = (AlertDialog) ShadowDialog.getLatestDialog();
		LinearLayout rounds = (LinearLayout) tickets.findViewById(R.id.tasks);
		assertEquals(1, rounds.getChildCount()); // the break has no tickets
		rounds.getChildAt(0).performClick();
		TableLayout pilots = (TableLayout) tickets.findViewById(R.id.pilots);
		Button ann = null;
		// Scans every cell of the pilot table for the one whose text holds Ann.
		for (int r = 0; r < pilots.getChildCount(); r++) {
			TableRow row = (TableRow) pilots.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++)
				if (((TextView) row.getChildAt(c)).getText().toString().contains("Ann"))
					ann = (Button) row.getChildAt(c);
		}
		ann.performClick();
		// A socket to the same device and SPP UUID gives access, through its shadow, to the bytes
		// the app wrote.
		BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
		InputStream paper = shadowOf(socket).getOutputStreamSink();
		byte[] bytes = new byte[paper.available()];
		// ISO-8859-1 maps each byte to one char, so control bytes survive the conversion.
		String ticket = new String(bytes, 0, paper.read(bytes), StandardCharsets.ISO_8859_1);
		// ESC @ and GS V are the ESC/POS initialise and paper-cut commands, so the ticket has to
		// be framed as one printer job; the break's Pause must not appear on it.
		assertTrue(ticket.startsWith("\u001B@"));
		assertTrue(ticket.contains("Round 1A\n"));
		assertTrue(ticket.contains("Ann\n"));
		assertTrue(ticket.contains("Ladder"));
		assertFalse(ticket.contains("Pause"));
		assertTrue(ticket.contains("\u001dV1"));
		assertEquals(View.GONE, tickets.findViewById(R.id.message).getVisibility());
	}

	@Test
	public void aMissingPrinterIsReported() {
		contest.TheContestSettings.setTicketPrinter("POS-58");
		screen.menu(R.id.MenuTicketPrinter);
		AlertDialog tickets = (AlertDialog) ShadowDialog.getLatestDialog();
		// No bonded device was set up here, so clicking the first pilot cell makes the message
		// visible.
		TableRow row = (TableRow) ((TableLayout) tickets.findViewById(R.id.pilots)).getChildAt(0);
		row.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, tickets.findViewById(R.id.message).getVisibility());
	}

	@Test
	public void taskTicketsArePaidOnlyAndPrintTheRoundsTasks() {
		Menu menu = new RoboMenu(screen.cd);
		screen.cd.onCreateOptionsMenu(menu);
		screen.cd.onPrepareOptionsMenu(menu);
		// Once the menu is prepared, its print item is hidden.
		assertFalse(menu.findItem(R.id.MenuPrint).isVisible());
		// Row PLAY 1 is the Ladder task, because the break sits at 0.
		screen.tap("PLAY 1");
		AlertDialog run = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, run.findViewById(R.id.buttonPrint).getVisibility());
		run.findViewById(R.id.buttonTicket).performClick();
		Screen.idle(1);
		assertEquals(screen.cd.getString(R.string.please_upgrade_to_the_paid_version_for_this_feature_),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		// behind that check: all rounds and groups, six tickets a page
		TicketPrinting.print(screen.cd, 6, -1, -1, 2, contest.TheTaskList.getSize());
		// Reads the HTML last loaded into the WebView that LastWebView holds.
		String html = ((ShadowWebView) shadowOf(LastWebView.last)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<b>Ann</b>"));
		assertTrue(html.contains("Round <b>1A</b>: Ladder"));
		assertTrue(html.contains("Round <b>1B</b>: Ladder"));
		assertFalse(html.contains("Pause"));
	}
}
