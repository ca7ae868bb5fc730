/*
 * Sends each dialog id to a matching dialog class: onCreateDialog builds the dialog for that id,
 * and onPrepareDialog refreshes the same dialog before it is shown. Both methods do nothing when
 * contest is null, and onCreateDialog then returns null. Only some dialogs use the contest; btoa
 * reaches only the BTOA settings dialog.
 */
package com.nordedor.android.app.dialogs;

import android.app.Activity;
import android.app.Dialog;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.android.app.MenuInterface;
import com.nordedor.f3k.Contest;
import com.nordedor.network.BTOA;

public class Dialogs {
	/**
	 * Returns null for a null contest or for an id missing from the switch, so callers must allow
	 * for a null dialog.
	 */
	public static Dialog onCreateDialog(int id, final Activity activity, Contest contest) {
		Dialog dialog = null;
		if (contest != null) {
			switch (id) {
			case MenuInterface.TASK_DIALOG:
				dialog = TaskDialog.onCreate(activity, contest);
				break;
			case MenuInterface.FLIGHT_DIALOG:
				dialog = FlightDialog.onCreate(activity, contest);
				break;
			case MenuInterface.ADD_TASK_DIALOG:
				dialog = AddTaskDialog.onCreate(activity, contest);
				break;
			case MenuInterface.BLUETOOTH_DIALOG:
				dialog = BluetoothDialog.onCreate(activity);
				break;
			case MenuInterface.TALK_DIALOG:
				dialog = TalkDialog.onCreate(activity);
				break;
			case MenuInterface.SETTINGS_DIALOG:
				dialog = SettingsDialog.onCreate(activity, contest);
				break;
			case MenuInterface.AUDIO_DIALOG:
				dialog = AudioDialog.onCreate(activity, InterfaceManager.speech, InterfaceManager.audio);
				break;
			case MenuInterface.BTOA_SETTINGS_DIALOG:
				dialog = BTOASettingsDialog.onCreate(activity);
				break;
			case MenuInterface.TASK_UTILS_DIALOG:
				dialog = TaskUtils.onCreate(activity);
				break;
			case MenuInterface.TICKET_PRINTER_DIALOG:
				dialog = TicketPrinter.onCreate(activity);
				break;
			default:
				break;
			}
		}

		return dialog;
	}

	/**
	 * The dialog passed in should be the one onCreateDialog built for the same id, since each
	 * prepare method works on widgets its own onCreate stored.
	 */
	public static void onPrepareDialog(int id, Dialog dialog, final Activity activity, Contest contest, BTOA btoa) {
		if (contest != null) {
			switch (id) {
			case MenuInterface.TASK_DIALOG:
				TaskDialog.onPrepareDialog(activity, dialog, contest);
				break;
			case MenuInterface.FLIGHT_DIALOG:
				FlightDialog.onPrepareDialog(activity, dialog, contest);
				break;
			case MenuInterface.ADD_TASK_DIALOG:
				AddTaskDialog.onPrepareDialog(activity, dialog);
				break;
			case MenuInterface.BLUETOOTH_DIALOG:
				// BluetoothDialog registers its broadcast receiver again here if closing the
				// dialog unregistered it.
				BluetoothDialog.onPrepareDialog(activity, dialog);
				break;
			case MenuInterface.TALK_DIALOG:
				// The talk dialog gets only the current timer's name from the contest settings,
				// not the contest itself.
				TalkDialog.onPrepareDialog(activity, dialog, contest.TheContestSettings.getCurrentTimerName());
				break;
			case MenuInterface.SETTINGS_DIALOG:
				SettingsDialog.onPrepareDialog(activity, dialog, contest);
				break;
			case MenuInterface.AUDIO_DIALOG:
				AudioDialog.onPrepareDialog(activity, dialog, InterfaceManager.speech);
				break;
			case MenuInterface.BTOA_SETTINGS_DIALOG:
				BTOASettingsDialog.onPrepareDialog(activity, dialog, btoa);
				break;
			case MenuInterface.TASK_UTILS_DIALOG:
				TaskUtils.onPrepareDialog(activity, dialog);
				break;
			case MenuInterface.TICKET_PRINTER_DIALOG:
				TicketPrinter.onPrepareDialog(activity, dialog);
			default:
				break;
			}
		}
	}
}
