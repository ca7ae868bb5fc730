/*
 * Parses a status message from a Bluetooth altimeter, held as a field array counted from the end,
 * and announces the launch height, maximum height, climb rate, flight time, log state and voltage
 * by speech and a toast. setup also records whether the settings use the V6 or V7 layout.
 * loadSettings reads that to request a fixed-length settings block, and dataReady, as the
 * callback, turns the returned bytes into Settings for the dialog, so setup should run before
 * loadSettings.
 */
package com.nordedor.network;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.android.app.dialogs.BTOASettingsDialog;
import com.nordedor.audio.Speech;
import com.nordedor.common.TimeFunctions;

import org.openaltimeter.settings.Settings;

/**
* Handler for BT Open Altimeter.<br>
* 
*/

public class BTOA implements BTOACallback {
	
	/**
	 * Left null until setup runs, and left empty if parsing fails; any value other than "V7" makes
	 * loadSettings use the V6 size.
	 */
	public String settingsVersion;
	
	/*
	Daten (counted from the end of the item array)
	BTOA version (BTOA*NN, divided by 10)
	Max Launch Height
	Height at end of launch window
	Max Height
	Voltage 672=6,72V
	Unit 1000=meters, otherwise feet
	Max Climb rate (optional)
	Log time remaining (optional)
	Flight duration (optional)

	*/
	
	/*
	Properties / Variablen
	*/

	double BTOAVersion = 0;
	int units = 0;
	int maxLaunchHeight = 0;
	int launchWindowEndHeight = 0;
	int maxHeight = 0;
	int maxClimb = 0;
	double volts = 0.0;
	double timeremaining = -1;
	int flightduration = 0;
	

	/*
	Set up data etc.
	Parameter:
	items		all data in array
	*/
	
	public void setup(String[] items){

		String toast = "";
		
		// Every field is reset first, so a message that fails partway through keeps defaults
		// rather than values from an earlier message, because the catch below swallows the error.
		BTOAVersion = 0;
		units = 0;
		maxLaunchHeight = 0;
		launchWindowEndHeight = 0;
		maxHeight = 0;
		maxClimb = 0;
		volts = 0.0;
		timeremaining = -1;
		flightduration = 0;
		settingsVersion = "";
		
		try{
			//data
			BTOAVersion = Double.parseDouble(items[items.length - 1].replace("BTOA*","")) / 10;
			// The six required fields are the last six items, and the optional ones come before
			// them; with nine items, the flight duration is items[0].
			maxLaunchHeight = Integer.parseInt(items[items.length - 2]);
			launchWindowEndHeight = Integer.parseInt(items[items.length - 3]);
			maxHeight = Integer.parseInt(items[items.length - 4]);
			// Voltage arrives in hundredths, so 672 becomes 6.72.
			volts = (Double.parseDouble(items[items.length - 5])/100);
			units = Integer.parseInt(items[items.length - 6]);

			//optional fields
			if ((items.length - 7 ) >= 0) {
				maxClimb = Integer.parseInt(items[items.length - 7]);
			}
	
			if ((items.length - 8 ) >= 0) {
				// When this field is absent the value stays -1, so neither log check below fires.
				timeremaining = Double.parseDouble(items[items.length - 8])/100;
			}
	
			if ((items.length - 9 ) >= 0) {
				flightduration = Integer.parseInt(items[items.length-9]);
			}

			// For example, "BTOA*60" parses to 60, divided by 10 gives 6.0, which selects V7.
			if (BTOAVersion >= 6) {
				settingsVersion = "V7";
			}else {
				settingsVersion = "V6";
			}

			//handle data
			StringBuilder sSpeak = new StringBuilder();
			String sUnits = "";
			String sVarioUnits = "";
			
			if (units == 1000) {
				sUnits = "meters";
				sVarioUnits = "meters per second";
			}else {
				sUnits = "feet";
				sVarioUnits = "feet per second";
			} //if units
			
			//max launch
			if (maxLaunchHeight > 3) {
				sSpeak.append(maxLaunchHeight).append(" ").append(sUnits).append(", ");
				// The end-of-window height is spoken as a difference: launch 100 with end 95 gives
				// "100 meters, less 5,", and equal heights add nothing.
				if ((launchWindowEndHeight - maxLaunchHeight) < 0) {
					sSpeak.append("less ").append((maxLaunchHeight-launchWindowEndHeight)).append(", ");
				} else {
					if ((launchWindowEndHeight - maxLaunchHeight) > 0) {
						sSpeak.append("plus ").append((launchWindowEndHeight-maxLaunchHeight)).append(", ");
					}
				}
			}
			
			//max-height
			if ((maxHeight != maxLaunchHeight) && (maxHeight > 10)) {
				// The unit is spoken only once, so it goes with the maximum height only when the
				// launch part was skipped.
				if (sSpeak.length() == 0) {
					sSpeak.append("Max: ").append(maxHeight).append(" ").append(sUnits).append(". ");
				} else {
					sSpeak.append("Max: ").append(maxHeight).append(". ");
				}
			}

			//max-climb rate
			if (maxClimb > 1) {
				sSpeak.append(" ").append(maxClimb).append(" ").append(sVarioUnits).append(". ");
			}
			
			//send Speech
			toast += sSpeak.toString(); 
			InterfaceManager.speech.Speak(sSpeak.toString(), TextToSpeech.QUEUE_ADD, Speech.FLIGHT_VOICE, 0, null, false, InterfaceManager.getContext());
			sSpeak.setLength(0);

			//Flight Duration
			if ((flightduration / 10) > 0) {
				// Values under 10 are not announced; the value is multiplied by 100 before
				// formatting and speaking.
				toast = toast + "\nFlight time: " + TimeFunctions.getDurationShort(flightduration*100, 1000) + ". ";
				InterfaceManager.speech.speakTime("", (flightduration*100), 1000, "", true, false, TextToSpeech.QUEUE_ADD, Speech.FLIGHT_VOICE, 0, false, InterfaceManager.getContext());
			}
			
			//timeremaining
			if (timeremaining == 0.00) {
				// Log notes are added only when neither a launch height nor a climb rate was
				// announced.
				if ((maxClimb <= 1) && (maxLaunchHeight < 3)) {
					sSpeak.append("\nLog memory full.");
				}
			}
			if (timeremaining > 0) {
				if ((maxClimb <= 1) && (maxLaunchHeight < 3)) {
					sSpeak.append("\nLog time remaining: ").append(timeremaining).append(" hours. ");
				}
			}
			
			InterfaceManager.showToast("BT Open Altimeter V" + BTOAVersion + " ("+sUnits+")\n\n" + toast + "\n\n" + volts + "V", Toast.LENGTH_LONG);
			// The voltage is appended after the log notes, so it is spoken last in this second
			// utterance.
			sSpeak.append(volts).append(" Volts.");
			InterfaceManager.speech.Speak(sSpeak.toString(), TextToSpeech.QUEUE_ADD, Speech.FLIGHT_VOICE, 0, null, false, InterfaceManager.getContext());
			InterfaceManager.speech.Speak(" ", TextToSpeech.QUEUE_ADD, Speech.FLIGHT_VOICE, 0, null, false, InterfaceManager.getContext());
	
		}catch (Exception e) {
		}		

	}

	/**
	 * load settings from altimeter
	 * @param context
	 */
	public void loadSettings(Context context) {
		int length = Settings.SETTINGS_SIZE_V6;
		
		if ("V7".equals(settingsVersion)) {
			length = Settings.SETTINGS_SIZE_V7;
		}
		
		// This object is passed as the callback, so the block that is read arrives in dataReady.
		BluetoothManager.readFixedLengthBytesWithTimeout("rr", length, 2000, this, context);
	}


	/**
	 * settings received
	 * @param data
	 */
	@Override
	public void dataReady(byte[] data) {
		// settingsVersion is read when the reply arrives, so a setup that runs between the request
		// and the reply changes the layout used.
		Settings settings = new Settings(data, settingsVersion);

		BTOASettingsDialog.setSettings(settings);
	}
}
