package com.nordedor.android.app.dialogs;

import android.app.Activity;
import android.app.Dialog;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.f3k.Contest;
import com.nordedor.network.BTOA;

/**
 * Maps numeric dialog ids to the dialog classes. Ids must match between the two methods. Ids
 * without a case, such as 6, 7 and 9, get null.
 */
public class Dialogs {
	public static Dialog onCreateDialog(int id, final Activity activity, Contest contest) {
		Dialog dialog = null;
		// With no contest, every id returns null, including dialogs that never use the contest.
		if (contest != null) {
			switch (id) {
			case 0:
				dialog = TaskDialog.onCreate(activity, contest);
				break;
			case 1:
				dialog = FlightDialog.onCreate(activity, contest);
				break;
			case 2:
				dialog = AddTaskDialog.onCreate(activity, contest);
				break;
			case 3:
				dialog = BluetoothDialog.onCreate(activity);
				break;
			case 4:
				dialog = TalkDialog.onCreate(activity);
				break;
			case 5:
				dialog = SettingsDialog.onCreate(activity, contest);
				break;
			case 8:
				dialog = AudioDialog.onCreate(activity, InterfaceManager.speech, InterfaceManager.audio);
				break;
			case 10:
				dialog = BTOASettingsDialog.onCreate(activity);
				break;
			case 11:
				dialog = TaskUtils.onCreate(activity);
				break;
			case 12:
				dialog = TicketPrinter.onCreate(activity);
				break;
			default:
				break;
			}
		}

		return dialog;
	}

	public static void onPrepareDialog(int id, Dialog dialog, final Activity activity, Contest contest, BTOA btoa) {
		if (contest != null) {
			switch (id) {
			case 0:
				TaskDialog.onPrepareDialog(activity, dialog, contest);
				break;
			case 1:
				FlightDialog.onPrepareDialog(activity, dialog, contest);
				break;
			case 2:
				AddTaskDialog.onPrepareDialog(activity, dialog);
				break;
			case 3:
				BluetoothDialog.onPrepareDialog(activity, dialog);
				break;
			case 4:
				TalkDialog.onPrepareDialog(activity, dialog, contest.TheContestSettings.getCurrentTimerName());
				break;
			case 5:
				SettingsDialog.onPrepareDialog(activity, dialog, contest);
				break;
			case 8:
				AudioDialog.onPrepareDialog(activity, dialog, InterfaceManager.speech);
				break;
			case 10:
				BTOASettingsDialog.onPrepareDialog(activity, dialog, btoa);
				break;
			case 11:
				TaskUtils.onPrepareDialog(activity, dialog);
				break;
			case 12:
				// Falls through to default, which only breaks, so there is no effect.
				TicketPrinter.onPrepareDialog(activity, dialog);
			default:
				break;
			}
		}
	}
}
