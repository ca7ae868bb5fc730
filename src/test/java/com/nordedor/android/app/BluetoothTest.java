/*
 * Drives the app's Bluetooth features end to end under Robolectric. Each test pairs a shadow
 * device, turns the adapter on and connects through the app's own dialog. It then acts as the
 * device by feeding bytes into the shadow socket's input and reading what the app wrote from the
 * socket's output sink. Each step waits with Peer.pumpUntil for the effect of the step before it,
 * and device replies are sent only after the app's request has shown up.
 */
package com.nordedor.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.fentevio.android.DLGSelfTimer.R;
import com.nordedor.common.SharedPreferenceManager;
import com.nordedor.f3k.Contest;
import com.nordedor.network.BluetoothManager;
import com.nordedor.network.BluetoothService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openaltimeter.settings.Settings;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

/**
 * Bluetooth devices: Robolectric's adapter, device and socket stand in for the radio, and the test
 * plays the altimeter or clock through the socket's streams.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	private ActivityController<ContestDirector> controller;
	private Screen screen;
	private Contest contest;
	private BluetoothAdapter adapter;
	/**
	 * Grows across deviceGets calls until reset, so text matched once keeps matching until then.
	 */
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	@Before
	public void start() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Starting with the radio off makes connect go through the app's enable question.
		shadowOf(adapter).setEnabled(false);
		controller = Devices.startContestDirector();
		screen = new Screen(controller.get());
		contest = InterfaceManager.getContest();
	}

	private BluetoothDevice pair(String name, String address) {
		BluetoothDevice device = adapter.getRemoteDevice(address); // the one the app gets for the address
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		// The app sees exactly this device as paired.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}

	/** Turns Bluetooth on in the Bluetooth dialog and taps the paired device. */
	private BluetoothSocket connect(BluetoothDevice device) throws IOException {
		screen.menu(R.id.MenuBluetooth);
		AlertDialog bluetooth = Screen.dialog();
		((CheckBox) bluetooth.findViewById(R.id.bluetoothenable)).performClick();
		// Enabling Bluetooth from the checkbox opens a second dialog; confirming it turns the
		// adapter on.
		AlertDialog question = Screen.dialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle(1);
		assertTrue(adapter.isEnabled());
		((CheckBox) bluetooth.findViewById(R.id.bluetoothenable_launch)).setChecked(true);
		((CheckBox) bluetooth.findViewById(R.id.bluetoothenable_landing)).setChecked(true);
		ListView devices = (ListView) bluetooth.findViewById(R.id.paired_devices);
		// The list entry ends with the address, which is what the assertion matches.
		assertTrue(devices.getAdapter().getItem(0).toString().endsWith(device.getAddress()));
		Screen.pick(devices, 0);
		Peer.pumpUntil(BluetoothManager::isConnected);
		// the same socket object that the app connected through
		return device.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
	}

	private static void deviceSends(BluetoothSocket socket, String text) throws IOException {
		// ISO-8859-1 maps each char to one byte, so binary settings can be sent as a String.
		shadowOf(socket).getInputStreamFeeder().write(text.getBytes(StandardCharsets.ISO_8859_1));
		shadowOf(socket).getInputStreamFeeder().flush();
	}

	/** Waits until the device has been sent the text. */
	private String deviceGets(BluetoothSocket socket, String text) {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		Peer.pumpUntil(() -> {
			try {
				// Reads only what is available now, so a pass never blocks when the app has sent
				// nothing new.
				byte[] b = new byte[sink.available()];
				received.write(b, 0, sink.read(b));
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			// Matches against everything collected since the last reset, because the text may
			// arrive in pieces over several passes.
			return new String(received.toByteArray(), StandardCharsets.ISO_8859_1).contains(text);
		});
		return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void altimeterSummaryIsAskedForSpokenAndShown() throws Exception {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		// Finishing text-to-speech setup by hand lets the app speak the summary.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		BluetoothSocket altimeter = connect(pair("BTOA-7", "00:11:22:33:AA:BB"));
		Peer.pumpUntil(() -> ShadowToast.showedToast(screen.cd.getString(R.string.title_connected_to) + "BTOA-7"));
		// After connecting, the app sends "m", after which the device counts as an altimeter.
		deviceGets(altimeter, "m");
		assertTrue(BluetoothManager.isAlti());
		deviceSends(altimeter, "x;123;0;5;1000;672;95;118;120;BTOA*70");
		// Waits until the summary line has been parsed into the app's stored settings version.
		Peer.pumpUntil(() -> BluetoothManager.mBTOA != null && "V7".equals(BluetoothManager.mBTOA.settingsVersion));
		Peer.pumpUntil(() -> !shadowOf(tts).getSpokenTextList().isEmpty());

		Menu menu = new RoboMenu(screen.cd);
		screen.cd.onCreateOptionsMenu(menu);
		screen.cd.onPrepareOptionsMenu(menu);
		assertEquals(screen.cd.getString(R.string.altimeter), menu.findItem(R.id.MenuAltimeter).getTitle().toString());
		assertTrue(menu.findItem(R.id.MenuAltimeterSettings).isVisible());
		// Cleared so the next wait needs a new "m" and not the one already seen.
		received.reset();
		screen.menu(R.id.MenuAltimeter);
		deviceGets(altimeter, "m");

		// later the saved device is connected again from the same menu: the app searches for it
		BluetoothManager.disconnect();
		Peer.pumpUntil(() -> !BluetoothManager.isConnected());
		ShadowBluetoothDevice.reset(); // a new link gets a new socket
		screen.menu(R.id.MenuAltimeter);
		// The saved address is no longer connected, so the menu starts discovery; the ACTION_FOUND
		// broadcast plays the scan result that makes the app connect.
		assertTrue(adapter.isDiscovering());
		BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:AA:BB");
		screen.cd.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		Peer.pumpUntil(BluetoothManager::isConnected);
	}

	@Test
	public void altimeterSettingsAreReadEditedAndWrittenBack() throws Exception {
		BluetoothSocket altimeter = connect(pair("BTOA-7", "00:11:22:33:AA:BB"));
		deviceGets(altimeter, "m");
		screen.menu(R.id.MenuAltimeterSettings); // before the altimeter's first summary
		// Only cancelled here; the settings exchange is checked after the summary.
		Screen.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		deviceSends(altimeter, "x;123;0;5;1000;672;95;118;120;BTOA*70");
		Peer.pumpUntil(() -> BluetoothManager.mBTOA != null && "V7".equals(BluetoothManager.mBTOA.settingsVersion));
		received.reset();
		screen.menu(R.id.MenuAltimeterSettings);
		// "rr" is the app's request for the settings block, which the device answers with raw
		// bytes below.
		deviceGets(altimeter, "rr");
		Settings stored = new Settings(new byte[Settings.SETTINGS_SIZE_V7], "V7");
		stored.logIntervalMS = 100;
		stored.heightUnits = 3.25f;
		stored.batteryType = 2;
		stored.sinkAlarm = -3;
		deviceSends(altimeter, new String(stored.toByteArray("V7"), StandardCharsets.ISO_8859_1));
		AlertDialog settings = Screen.dialog();
		EditText interval = (EditText) settings.findViewById(R.id.logginginterval_edit);
		// The dialog fills in once those bytes are parsed.
		Peer.pumpUntil(() -> "100".equals(interval.getText().toString()));
		assertEquals("3.25", ((EditText) settings.findViewById(R.id.heightunits_edit)).getText().toString());
		interval.setText("250");
		received.reset();
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle(1);
		stored.logIntervalMS = 250;
		// OK sends "ss", the edited settings block, then "gg"; the check compares the tail of
		// everything received since the reset.
		byte[] bytes = deviceGets(altimeter, "gg").getBytes("ISO-8859-1");
		byte[] expected = ("ss" + new String(stored.toByteArray("V7"), "ISO-8859-1") + "gg").getBytes("ISO-8859-1");
		assertArrayEquals(expected, java.util.Arrays.copyOfRange(bytes, bytes.length - expected.length, bytes.length));

		received.reset();
		screen.menu(R.id.MenuAltimeterSettings);
		deviceGets(altimeter, "rr");
		Screen.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screen.idle(1);
		// Cancelling the dialog also sends "gg".
		deviceGets(altimeter, "gg");
	}

	@Test
	public void theAltimeterLaunchesAndLandsAFlight() throws Exception {
		BluetoothDevice device = pair("BTOA-7", "00:11:22:33:AA:BB");
		BluetoothSocket altimeter = connect(device);
		deviceGets(altimeter, "m");
		// "#" from the altimeter starts a flight.
		deviceSends(altimeter, "#");
		Peer.pumpUntil(() -> contest.TheFlightList.getCurrentFlight() != null);
		// The wait before landing; the landed flight's rounded duration is asserted as 30000
		// below.
		Screen.idle(30);

		// after a launch the app drops the link; the altimeter connecting again is the landing
		Peer.pumpUntil(() -> !BluetoothManager.isConnected());
		ShadowBluetoothDevice.reset(); // a new link gets a new socket
		// Connecting again while a flight is open lands it.
		BluetoothManager.ConnectDevice(device.getAddress(), false, false, screen.cd);
		Peer.pumpUntil(() -> contest.TheFlightList.getCurrentFlight() == null);
		assertEquals(30000, contest.TheFlightList.getLastFlight().getDurationRounded());
		// The socket of the new link, for the messages that follow.
		altimeter = device.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);

		screen.timerTap();
		assertNotNull(contest.TheFlightList.getCurrentFlight());
		Screen.idle(20);
		// "&1234*" from the altimeter lands the flight that the tap started, leaving two flights.
		deviceSends(altimeter, "&1234*");
		Peer.pumpUntil(() -> contest.TheFlightList.getCurrentFlight() == null);
		assertEquals(2, contest.TheFlightList.getSize());
	}

	/** The receivers that listen for the Bluetooth dialog's own action. */
	private static int dialogReceivers() {
		return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)).size();
	}

	@Test
	public void theDialogListensOnlyWhileOpenAndKeepsTheDevicesAScanFinds() throws Exception {
		connect(pair("BTOA-7", "00:11:22:33:AA:BB")); // picking the device closes the dialog
		// Zero once the dialog is closed, one while it is open.
		assertEquals(0, dialogReceivers());
		screen.menu(R.id.MenuBluetooth);
		AlertDialog bluetooth = Screen.dialog();
		assertEquals(1, dialogReceivers());
		View scan = bluetooth.findViewById(R.id.button_scan);
		scan.performClick();
		assertTrue(adapter.isDiscovering());
		BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:EE:FF");
		shadowOf(found).setName("BTOA-9");
		screen.cd.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		screen.cd.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		Screen.idle(1);
		ListView devices = (ListView) bluetooth.findViewById(R.id.paired_devices);
		// The paired device plus the scanned one.
		assertEquals(2, devices.getAdapter().getCount());
		assertTrue(devices.getAdapter().getItem(1).toString().endsWith(found.getAddress()));
		// The scan button is usable again after ACTION_DISCOVERY_FINISHED.
		assertTrue(scan.isEnabled());
	}

	@Test
	public void bluetoothTurnedOnAtTheStartIsReadyWhenTheScreenComesBack() throws Exception {
		BluetoothDevice device = pair("BTOA-7", "00:11:22:33:AA:BB");
		// With this preference set, the restarted screen asks to turn Bluetooth on.
		SharedPreferenceManager.setValue("bEnableBluetooth", true, screen.cd);
		controller.pause().stop().destroy();
		controller = Devices.restart();
		Screen.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // turn Bluetooth on
		Screen.idle(1);
		assertTrue(adapter.isEnabled());
		// The screen goes through stop and restart before connecting, the case the test name
		// describes.
		controller.pause().stop().restart().resume();
		BluetoothManager.ConnectDevice(device.getAddress(), true, false, controller.get());
		Peer.pumpUntil(BluetoothManager::isConnected);
	}

	@Test
	public void aClockGetsTheWindowTimeEachSecond() throws Exception {
		BluetoothSocket clock = connect(pair("CLOCK-1", "00:11:22:33:CC:DD"));
		// A fresh link is first sent "\n*\n"; the device answering "CLOCK*" marks it as a clock.
		deviceGets(clock, "\n*\n");
		deviceSends(clock, "CLOCK*");
		Peer.pumpUntil(BluetoothManager::isClock);
		screen.tab(1);
		screen.addTask(1);
		screen.tap("START");
		Screen.idle(3);
		String sent = deviceGets(clock, "*\n");
		// Each line matches CommManager's "T<seconds>;red;green;blue;light*\n" format.
		assertTrue(sent.matches("(?s).*T\\d+;\\d+;\\d+;\\d+;\\d+\\*\n.*"));
	}
}
