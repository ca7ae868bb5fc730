/*
 * Checks spoken calls, beeps, the audio dialog, recorded phrases and the media button. The test
 * acts for the TextToSpeech engine: setup reports it ready, and run broadcasts that its queue is
 * done after each simulated second, so the app keeps handing it phrases. Most tests start Task A
 * from the task list and read the spoken text or played tones. The phrase test also writes the
 * files the engine and microphone would produce and checks how recordings replace phrases.
 */
package com.nordedor.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.fentevio.android.DLGSelfTimer.R;
import com.nordedor.f3k.Contest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/**
 * Speech, beeps, the audio dialog, recorded sounds and the media button. Robolectric's
 * TextToSpeech stands in for the engine; the test plays the engine's part of reporting itself ready
 * and its queue done.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
	private Screen screen;
	private Contest contest;
	private TextToSpeech tts;

	@Before
	public void start() {
		screen = new Screen(Devices.startContestDirector().get());
		contest = InterfaceManager.getContest();
		// The app creates its engine while the activity starts, so the last instance is the app's
		// own.
		tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		// Reports the engine ready, which the app waits for before speaking.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	/** Lets the clock run, the engine finishing what it was given each second. */
	private void run(int seconds) {
		for (int i = 0; i < seconds; i++) {
			Screen.idle(1);
			// Tells the app the engine has finished everything queued in this second.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED));
		}
	}

	private List<String> spoken() {
		return shadowOf(tts).getSpokenTextList();
	}

	private void startTaskA() {
		screen.tab(1);
		screen.addTask(1); // Task A: last flight, target 5:00, 7 minute window
		screen.tap("START");
	}

	@Test
	public void windowAndFlightCallsAreSpoken() {
		startTaskA();
		// Two hundred seconds runs through the time before the window into the window. The launch
		// then comes inside it.
		run(200);
		screen.timerTap();
		// A 310-second flight passes the 5:00 target and lands at 5:10, as the calls below expect.
		run(310);
		screen.timerTap();
		run(2);
		List<String> said = spoken();
		assertTrue(said.contains("Before a 7 Minute Window"));
		assertTrue(said.contains("last flight scores"));
		assertTrue(said.contains("10 Seconds to window"));
		assertTrue(said.contains("7 Minute Window"));
		assertTrue(said.contains("Launch"));
		assertTrue(said.contains("2 Minutes")); // flight time call
		assertTrue(said.contains("Target reached"));
		assertTrue(said.contains("Landed at 5 Minutes 10"));
	}

	private AlertDialog audioDialog() {
		screen.menu(R.id.MenuManageAudio);
		return Screen.dialog();
	}

	@Test
	public void audioDialogEditsTheCallTimesAndVoicesAndKeepsThem() {
		AlertDialog audio = audioDialog();
		EditText window = (EditText) audio.findViewById(R.id.contest_WindowCommentate_edit);
		window.setText("abc");
		// Text that is not a list of times is refused and the default stays.
		assertEquals(screen.cd.getString(R.string.WindowCommentate), window.getText().toString());
		window.setText("60,3x0");
		Screen.idle(1);
		// Characters other than digits and commas are dropped after the field settles.
		assertEquals("60,30", window.getText().toString());
		((CheckBox) audio.findViewById(R.id.contest_PrepCommentate_check_edit)).performClick();
		((Spinner) audio.findViewById(R.id.flight_voice_speed_spinner)).setSelection(0);
		Screen.idle(1);
		// The first speed entry sets the flight voice speed to 0.8.
		assertEquals(0.8f, InterfaceManager.speech.FLIGHT_SPEED, 0.001);

		// Reading the preferences again shows that the dialog saved its changes rather than only
		// setting fields.
		InterfaceManager.speech.setPrefs(screen.cd);
		assertEquals("60,30", InterfaceManager.speech.mWindowCommentate);
		assertFalse(InterfaceManager.speech.bAnnouncePrep);
		assertEquals(0.8f, InterfaceManager.speech.FLIGHT_SPEED, 0.001);

		startTaskA();
		// Runs through the time before the window and the 7-minute window, so every window call
		// due is spoken.
		run(200 + 400);
		assertTrue(spoken().contains("1 Minute Window"));
		assertTrue(spoken().contains("30 Second Window"));
		// No 2-minute call, since the list is now only 60 and 30.
		assertFalse(spoken().contains("2 Minute Window"));

		// on a new screen the call that is off shows off, with its field disabled
		screen = new Screen(Devices.restart().get());
		// The restarted screen reads the saved preferences afresh.
		audio = audioDialog();
		assertFalse(((CheckBox) audio.findViewById(R.id.contest_PrepCommentate_check_edit)).isChecked());
		assertFalse(audio.findViewById(R.id.contest_PrepCommentate_edit).isEnabled());
	}

	@Test
	public void phrasesAreKeptAsFilesThatCanBePlayedRecordedAndDeleted() throws Exception {
		AlertDialog audio = audioDialog();
		((CheckBox) audio.findViewById(R.id.manage_audio_enable)).performClick();
		startTaskA();
		run(1);
		// the engine renders the first call into the file it was given and reports it done
		String phrase = shadowOf(tts).getLastSynthesizeToFileText();
		File rendered = shadowOf(tts).getLastSynthesizeToFile();
		// Stands in for the rendered audio: the file only needs to exist, and to start with RIFF.
		Files.write(rendered.toPath(), new byte[] { 'R', 'I', 'F', 'F' });
		// The utterance id is the phrase's folder and text, spaces turned to underscores. The app
		// names the stored file after it.
		String id = "tts/window_voice/" + phrase.replace(" ", "_");
		shadowOf(tts).getUtteranceProgressListener().onDone(id);
		String root = Environment.getExternalStorageDirectory() + "/" + screen.cd.getString(R.string.app_root) + "/";
		// The phrase is stored once the engine reports it done.
		assertTrue(new File(root + id + ".wav").exists());

		audio = audioDialog();
		Screen.idle(1);
		Spinner files = (Spinner) audio.findViewById(R.id.selectaudio_spinner);
		// The new phrase is the selected file in the dialog.
		assertEquals(id, files.getSelectedItem());
		audio.findViewById(R.id.play_icon).performClick();
		// the microphone delivers its samples in real time: 4096 bytes every 93 ms at 22050 Hz
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				// 44100 bytes a second is 22050 samples of two bytes. A 4096-byte read sleeps 4096
				// × 1000 / 44100 = 92 ms, rounded down.
				try {
					Thread.sleep(sizeInBytes * 1000L / 44100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// Every read fills the whole buffer, so the recording keeps growing while it runs.
				return sizeInBytes;
			}
		});
		ImageButton record = (ImageButton) audio.findViewById(R.id.record_icon);
		record.performClick();
		// While recording, the button shows the stop icon. After the second click it shows the
		// record icon again.
		assertEquals(R.drawable.stopicon, shadowOf(record.getDrawable()).getCreatedFromResId());
		// One second of real time lets the recording thread collect samples.
		Thread.sleep(1000);
		record.performClick();
		assertEquals(R.drawable.recordicon, shadowOf(record.getDrawable()).getCreatedFromResId());
		// The recording goes into a recorded folder beside the phrase's own.
		File recorded = new File(root + id.replace("voice/", "voice/recorded/") + ".wav");
		File original = new File(root + id + ".wav");
		// the recording is copied into place, then the phrase's own file is deleted
		for (int i = 0; i < 300 && original.exists(); i++)
			Thread.sleep(50);
		assertFalse(original.exists());
		assertTrue(recorded.exists());
		// A WAV file has a 44-byte header, and bytes 40 to 43 hold the data length in
		// little-endian order.
		byte[] wav = Files.readAllBytes(recorded.toPath());
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		assertEquals(wav.length - 44, ByteBuffer.wrap(wav, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());

		// the recording is played in place of the phrase the next time it is called
		contest.TheContestControls.StopContest("", false, false, contest);
		// Stopping lets the contest be started again from START, so the first call is made anew.
		run(1);
		screen.tap("START");
		run(1);
		// Robolectric's TextToSpeech lists a played sound file by its id in brackets, so this
		// shows the recording played instead of speech.
		assertTrue(spoken().contains("[" + id + "]"));

		audio = audioDialog();
		Screen.idle(1);
		// Deleting the selected phrase removes the recording.
		audio.findViewById(R.id.delete_icon).performClick();
		assertFalse(recorded.exists());
	}

	@Test
	public void beepsAtTheWindowEndAndDuringAFlight() {
		startTaskA();
		// Two hundred seconds reaches the window. The launch then starts a flight, which should
		// add tones within 5 seconds.
		run(200);
		int before = ShadowToneGenerator.getPlayedTones().size();
		screen.timerTap();
		run(5);
		assertTrue(ShadowToneGenerator.getPlayedTones().size() > before);
	}

	@Test
	public void aMediaButtonStartsAndStopsAFlight() {
		screen.tab(0);
		screen.cd.findViewById(R.id.show_advanced_options).performClick();
		((CheckBox) screen.cd.findViewById(R.id.enablebuttons)).setChecked(true);
		startTaskA();
		// The launch comes inside the window.
		run(190);
		// A headset hook key press, sent as the system sends media buttons.
		Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		// Addressed to the app's package, so its receiver gets the broadcast.
		press.setPackage(screen.cd.getPackageName());
		RuntimeEnvironment.getApplication().sendBroadcast(press);
		Screen.idle(1);
		assertNotNull(contest.TheFlightList.getCurrentFlight());
		run(30);
		// The same press lands the flight after 30 seconds in the air.
		RuntimeEnvironment.getApplication().sendBroadcast(press);
		Screen.idle(1);
		assertEquals(1, contest.TheFlightList.getSize());
		assertEquals(null, contest.TheFlightList.getCurrentFlight());
	}
}
