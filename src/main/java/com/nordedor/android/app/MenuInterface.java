/*
 * Shared option-menu logic for activities that work on a Contest. One method reacts to a chosen
 * item, and the other sets which items are enabled, visible and titled before the menu opens. Both
 * rely on static state in BluetoothManager and InterfaceManager, such as connection status and
 * remote-control mode. Dialog items only call showDialog with the ids defined here, and the delete
 * and reset items ask for confirmation first.
 */
package com.nordedor.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import com.nordedor.f3k.Contest;
import com.nordedor.library.R;
import com.nordedor.network.BluetoothManager;

public class MenuInterface {
	/**
	 * Ids passed to Activity.showDialog; the host activity's dialog creation must handle each id
	 * it receives.
	 */
	public static final int TASK_DIALOG=0;
	public static final int FLIGHT_DIALOG=1;
	public static final int ADD_TASK_DIALOG=2;
	public static final int BLUETOOTH_DIALOG=3;
	public static final int TALK_DIALOG=4;
	public static final int SETTINGS_DIALOG=5;
	public static final int AUDIO_DIALOG=8;
	public static final int SERVER_STATS_DIALOG = 9;
	public static final int BTOA_SETTINGS_DIALOG = 10;
	public static final int TASK_UTILS_DIALOG = 11;
	public static final int TICKET_PRINTER_DIALOG = 12;


///
///    Common Menu creator / executor
///

	public static boolean onOptionsItemSelected(MenuItem item, Activity context, Contest contest) {
		// Each id gets its own if test, and the method returns true in every case, so the item
		// counts as handled even when no id matched.
		if (item.getItemId() == R.id.MenuManageAudio) {
			context.showDialog(MenuInterface.AUDIO_DIALOG);
		}
		if (item.getItemId() == R.id.MenuReloadContestFile) {
			InterfaceManager.loadFromFile(contest);
		}
		if (item.getItemId() == R.id.MenuBluetooth) {
			context.showDialog(MenuInterface.BLUETOOTH_DIALOG);
		}
		if (item.getItemId() == R.id.MenuOnFieldDisplay) {
			InterfaceManager.setOnField(true, true);
		}
		if (item.getItemId() == R.id.MenuAltimeter) {
			// With an altimeter connected, the item sends "m" to it. Otherwise, if the contest or
			// settings are missing or a manual address is set, an open connection is closed with
			// the altimeter and clock flags cleared, and a closed one is opened to the manual
			// address when settings exist. With an empty manual address, nothing happens.
			if (BluetoothManager.isConnected() && BluetoothManager.isAlti()) {
				BluetoothManager.sendBluetoothMessage("m", context);
			} else if (contest==null || contest.TheContestSettings==null || (contest.TheContestSettings.getManualBluetoothDeviceAddress() != null && !"".equals(contest.TheContestSettings.getManualBluetoothDeviceAddress()))) {
				if (BluetoothManager.isConnected()) {
					BluetoothManager.disconnect();
					BluetoothManager.setAlti(false);
					BluetoothManager.setClock(false);
				} else if (contest!=null && contest.TheContestSettings!=null) {
					BluetoothManager.ConnectDevice(contest.TheContestSettings.getManualBluetoothDeviceAddress(), true, true, context);
				}
			}
		}
		if (item.getItemId() == R.id.MenuPrint) {
			// Prints using the contest's flight groups and task count; onPrepareOptionsMenu
			// enables this item only when the contest has tasks.
			TicketPrinting.print(context, 6, -1, -1, contest.TheContestSettings.getFlightGroups(), contest.TheTaskList.getSize());
		}
		if (item.getItemId() == R.id.MenuAltimeterSettings) {
			context.showDialog(MenuInterface.BTOA_SETTINGS_DIALOG);
		}
		if (item.getItemId() == R.id.MenuSettings) {
			context.showDialog(MenuInterface.SETTINGS_DIALOG);
		}
		if (item.getItemId() == R.id.MenuTalk) {
			context.showDialog(MenuInterface.TALK_DIALOG);
		}
		if (item.getItemId() == R.id.MenuTicketPrinter) {
			context.showDialog(MenuInterface.TICKET_PRINTER_DIALOG);
		}
		if (item.getItemId() == R.id.MenuPrivacy) {
			// Opens the privacy page in whatever app handles ACTION_VIEW for that web address.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/app/privacy"));
			context.startActivity(browserIntent);
		}
		if (item.getItemId() == R.id.MenuClearTasks) {
			// In remote-control mode an alert refuses the clear, matching the item disabled in
			// onPrepareOptionsMenu; otherwise the user is asked before all tasks are deleted.
			if (InterfaceManager.isRemoteControl()) {
				InterfaceManager.alertMessage(R.string._multi_player_mode, R.string._contest_changes_not_allowed_from_client, true);
			} else {
				new AlertDialog.Builder(context)
				.setTitle(R.string.delete_all_tasks_)
				.setMessage(R.string.delete_all_tasks_message)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						InterfaceManager.deleteAllTasks(false);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					// Cancel and dismissing leave the tasks unchanged; the dialog just closes.
					public void onClick(DialogInterface dialog, int whichButton) {
	
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
	
					}
				})
				.show();
			}
		}
		if (item.getItemId() == R.id.MenuClearFlights) {
			// Clearing flights is confirmed the same way but is not blocked in remote-control
			// mode.
			new AlertDialog.Builder(context)
			.setTitle(R.string.delete_all_flights_)
			.setMessage(R.string.delete_all_flights_message)
			.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					InterfaceManager.deleteAllFlights();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
	
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {

				}
			})
			.show();
		}
		if (item.getItemId() == R.id.MenuResetResults) {
			new AlertDialog.Builder(context)
			.setTitle(R.string.reset_results_)
			.setMessage(R.string.reset_results_message)
			.setPositiveButton(R.string._reset, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Clears the results and then calls NotifyChanged to refresh; without a
					// contest, confirming does nothing.
					if (contest!=null) {
						contest.ClearResults();
						InterfaceManager.NotifyChanged(false, false, true);
					}
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
	
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
	
				}
			})
			.show();
		}
		return true;
	}

	public static boolean onPrepareOptionsMenu(Menu menu, Context context, Contest contest) {
		// The menu must contain these three items, because each one is used without a null check.
		MenuItem bluetoothItem = menu.findItem(R.id.MenuBluetooth);
		MenuItem altimeterItem = menu.findItem(R.id.MenuAltimeter);
		MenuItem itBTOASettings = menu.findItem(R.id.MenuAltimeterSettings);
		// The altimeter item can be used only while Bluetooth is on; its settings item starts
		// hidden and is shown only when an altimeter is connected.
		if (!BluetoothManager.isBluetoothEnabled()) {
			altimeterItem.setEnabled(false);
		} else {
			altimeterItem.setEnabled(true);
		}
		bluetoothItem.setEnabled(true);
		itBTOASettings.setVisible(false);

		// Title order: connected altimeter; another connected device, shown by its manual name; "
		// - " when no manual address is set; otherwise a connect prompt with the manual name.
		// Without contest settings or an altimeter connection, the title is left unchanged.
		if (BluetoothManager.isConnected() && BluetoothManager.isAlti()) {
			altimeterItem.setTitle(R.string.altimeter);
			itBTOASettings.setVisible(true);
		} else if (BluetoothManager.isConnected() && contest != null && contest.TheContestSettings != null) {
			altimeterItem.setTitle(contest.TheContestSettings.getManualBluetoothDeviceName());
		} else if (contest != null && contest.TheContestSettings != null && (contest.TheContestSettings.getManualBluetoothDeviceAddress() == null || "".equals(contest.TheContestSettings.getManualBluetoothDeviceAddress()))) {
			altimeterItem.setTitle(" - ");
		} else if (contest != null && contest.TheContestSettings != null) {
			altimeterItem.setTitle(context.getString(R.string.connect) + "\n" + contest.TheContestSettings.getManualBluetoothDeviceName());
		}

		// Remote-control clients cannot clear tasks or reload the contest file.
		if (InterfaceManager.isRemoteControl()) {
			menu.findItem(R.id.MenuClearTasks).setEnabled(false);
			menu.findItem(R.id.MenuReloadContestFile).setEnabled(false);
		} else {
			menu.findItem(R.id.MenuClearTasks).setEnabled(true);
			menu.findItem(R.id.MenuReloadContestFile).setEnabled(true);
		}
		
		// Print is shown on KitKat or later when InterfaceManager.isFree() is false, and enabled
		// only when the contest has at least one task; in other cases its visibility stays as the
		// menu defines it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !InterfaceManager.isFree()) {
			MenuItem print = menu.findItem(R.id.MenuPrint);
			print.setVisible(true);
			if (contest != null && contest.TheTaskList.getSize()>0) {
				print.setEnabled(true);
			} else {
				print.setEnabled(false);
			}
		}
		return true;
	}

}
