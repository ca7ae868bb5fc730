package com.nordedor.android.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.android.services.NotifyFlasher;
import com.nordedor.common.SharedPreferenceManager;
import com.nordedor.common.Utils;
import com.nordedor.library.R;
import com.nordedor.network.BluetoothManager;

import java.util.Set;

/**
 * Builds the Bluetooth settings dialog. All state is static, so each onCreate call replaces the
 * views, the adapter and the dialog used by the listeners and mReceiver below.
 */
public class BluetoothDialog {

	private static final boolean DEBUG = true;
	private static final String TAG = "BluetoothDialog";

	private static ArrayAdapter<String> mDevicesArrayAdapter;
	private static Button scanButton;
	static CheckBox BluetoothEnabled;
	private static CheckBox BluetoothLanding;
	private static CheckBox BluetoothLaunch;
	private static ListView devicesListView;

	private static Dialog dialog = null;
	private static boolean isReceiverRegistered = false;

	/**
	 * mReceiver is registered for four actions here, unregistered in onDestroy, which runs from
	 * the cancel listener, and registered again in onPrepareDialog.
	 */
	public static Dialog onCreate(final Activity context) {
		LayoutInflater t_factory = LayoutInflater.from(context);
		ViewGroup parent = (ViewGroup) context.findViewById(R.id.bluetooth_layout);
		View t_textEntryView = t_factory.inflate(R.layout.dialog_bluetooth, parent);

		scanButton = (Button) t_textEntryView.findViewById(R.id.button_scan);
		devicesListView = (ListView) t_textEntryView.findViewById(R.id.paired_devices);

		BluetoothLanding = (CheckBox) t_textEntryView.findViewById(R.id.bluetoothenable_landing);
		BluetoothLanding.setChecked(InterfaceManager.isEnableBluetoothLanding());
		BluetoothLanding.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
				InterfaceManager.setEnableBluetoothLanding(isChecked);
				SharedPreferenceManager.setValue("bEnableBluetoothLanding", InterfaceManager.isEnableBluetoothLanding(), context);
	    }
		});

		BluetoothLaunch = (CheckBox) t_textEntryView.findViewById(R.id.bluetoothenable_launch);
		BluetoothLaunch.setChecked(InterfaceManager.isEnableBluetoothLaunch());
		BluetoothLaunch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
				InterfaceManager.setEnableBluetoothLaunch(isChecked);
				SharedPreferenceManager.setValue("bEnableBluetoothLaunch", InterfaceManager.isEnableBluetoothLaunch(), context);
	    }
		});

		BluetoothEnabled = (CheckBox) t_textEntryView.findViewById(R.id.bluetoothenable);
		// The box is checked before its listener is attached, so this initial value writes nothing
		// back to preferences.
		BluetoothEnabled.setChecked(BluetoothManager.isBluetoothEnabled());
		enableControls(BluetoothEnabled.isChecked());
		BluetoothEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
				// Only an off-to-on change with the adapter still off asks the user. "No" or
				// cancel unchecks the box, which re-enters this listener through the else branch
				// and stores false.
				if (isChecked && !BluetoothManager.mBluetoothAdapter.isEnabled()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(R.string._turn_on_bluetooth_);
					builder.setPositiveButton(R.string.yes, new AlertDialog.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
							// enable() returns before the adapter is on; the later
							// ACTION_STATE_CHANGED broadcast updates the title and the controls
							// again.
							BluetoothManager.mBluetoothAdapter.enable();
							BluetoothManager.setBluetoothEnabled(true, context, false);
							enableControls(true);
							SharedPreferenceManager.setValue("bEnableBluetooth", true, context);
							populateLists(context);
				    }
					});
					builder.setNegativeButton(R.string.no, new AlertDialog.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
							BluetoothEnabled.setChecked(false);
				    }
					});
					builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
				    @Override
				    public void onCancel(DialogInterface arg0) {
							BluetoothEnabled.setChecked(false);
				    }
					});
					builder.show();
				} else {
					BluetoothManager.setBluetoothEnabled(isChecked, context, false);
					enableControls(BluetoothEnabled.isChecked());
					SharedPreferenceManager.setValue("bEnableBluetooth", BluetoothManager.isBluetoothEnabled(), context);
					populateLists(context);
				}
	    }
		});

		// Initialize the button to perform device discovery
		scanButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
				// Re-enabled when ACTION_DISCOVERY_FINISHED arrives in mReceiver, or at once by
				// doDiscovery when the scan does not start.
				v.setEnabled(false);
				doDiscovery(context);
	    }
		});

		// Initialize the array adapter for paired and discovered devices
		mDevicesArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);

		// Find and set up the ListView for paired devices
		devicesListView.setAdapter(mDevicesArrayAdapter);
		devicesListView.setOnItemClickListener(mDeviceClickListener);

		registerReceiver(context);

		// Get a set of currently paired devices
		populateLists(context);

		dialog = new AlertDialog.Builder(context)
		.setTitle(R.string.bluetooth)
		.setView(t_textEntryView)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    @Override
	    public void onCancel(DialogInterface arg0) {
				onDestroy(context);
	    }
		})
		.create();

		return dialog;
	}

	/**
	 * State is read in onCreate and then kept current by the listeners and mReceiver. A dialog
	 * shown again after it was closed listens again, and a scan that closing cut short no longer
	 * shows.
	 */
	public static void onPrepareDialog(final Context context, Dialog dialog) {
		if (!isReceiverRegistered) {
			registerReceiver(context);
			dialog.setTitle(R.string.bluetooth);
			enableControls(BluetoothEnabled.isChecked());
		}
	}

	/**
	 * mReceiver listens for found devices, the end of discovery and the adapter's state until
	 * onDestroy unregisters it.
	 */
	private static void registerReceiver(final Context context) {
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(mReceiver, filter);
		isReceiverRegistered = true;
	}

	static void enableControls(boolean enable) {
		BluetoothLanding.setEnabled(enable);
		BluetoothLaunch.setEnabled(enable);
		scanButton.setEnabled(enable);
		devicesListView.setEnabled(enable);
	}

	/**
	 * Rebuilds the list from bonded devices only. Each entry ends in "\n" plus the address, which
	 * the click handler relies on. If Bluetooth is off, the list stays empty.
	 */
	static void populateLists(final Context context) {
		// Get a set of currently paired devices
		mDevicesArrayAdapter.clear();
		mDevicesArrayAdapter.notifyDataSetChanged();
		if (BluetoothManager.isBluetoothEnabled()) {
			try {
				Set<BluetoothDevice> pairedDevices = BluetoothManager.mBluetoothAdapter.getBondedDevices();

				// If there are paired devices, add each one to the ArrayAdapter
				if (pairedDevices.size() > 0) {
					// The list is made visible here and never hidden in this class.
					devicesListView.setVisibility(View.VISIBLE);
					for (BluetoothDevice device : pairedDevices) {
						mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
					}
				} else {
					String noDevices = context.getResources().getText(R.string.none_paired).toString();
					// This placeholder goes through the same click handler, which only checks the
					// text length.
					mDevicesArrayAdapter.add(noDevices);
				}
				mDevicesArrayAdapter.notifyDataSetChanged();
			} catch(Exception e) {
				// On failure the list keeps whatever entries were added before the exception.
				Utils.Logw(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Both steps swallow exceptions. unregisterReceiver throws if the receiver is not registered,
	 * for example after a second cancel.
	 */
	private static void onDestroy(final Context context) {
		// Make sure we're not doing discovery anymore
		if (BluetoothManager.mBluetoothAdapter != null) {
			try {
				BluetoothManager.mBluetoothAdapter.cancelDiscovery();
			} catch(Exception e) {
				Utils.Logw(TAG, e.getMessage());
			}
		}

		// Unregister broadcast listeners
		try {
			context.unregisterReceiver(mReceiver);
		} catch(Exception e) {
			Utils.Logw(TAG, e.getMessage());
		}
		isReceiverRegistered = false;
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private static void doDiscovery(final Context context) {
		if (DEBUG) Log.d(TAG, "doDiscovery()");

		// Get a set of currently paired devices
		populateLists(context);
		
		dialog.setTitle(R.string.scanning);

		// If we're already discovering, stop it
		try {
			// A running discovery is cancelled first, so each press starts a fresh scan.
			if (BluetoothManager.mBluetoothAdapter.isDiscovering()) {
				BluetoothManager.mBluetoothAdapter.cancelDiscovery();
			}

			// Request discover from BluetoothAdapter
			if (!BluetoothManager.mBluetoothAdapter.startDiscovery()) {
				dialog.setTitle(R.string.bluetooth_on);
				scanButton.setEnabled(true);
			}
		} catch(Exception e) {
			Utils.Logw(TAG, e.getMessage());
		}
	}

	// The on-click listener for all devices in the ListViews
	private static AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		// Assumes mBluetoothAdapter is non-null. onDestroy checks for null, but this handler does
		// not.
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			// Cancel discovery because it's costly and we're about to connect
			BluetoothManager.mBluetoothAdapter.cancelDiscovery();

			// Get the device MAC address, which is the last 17 chars in the View
			String info = ((TextView) v).getText().toString();
			// A MAC address such as 00:11:22:33:44:55 is 17 characters. Shorter entries are
			// ignored.
			if (info.length() > 16) {
				String address = info.substring(info.length() - 17);
				InterfaceManager.flashNotification(NotifyFlasher.NotifyType.BLUE, 1000);
				BluetoothManager.ConnectDevice(address, true, false, dialog.getContext());
				// cancel() fires the cancel listener, so onDestroy runs on this path too.
				dialog.cancel();
			}
		}
	};

	// The BroadcastReceiver that listens for discovered devices and changes the title when discovery is finished
	private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			Utils.Loge(TAG, "action=" + action);

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are already listed by populateLists; skipping them avoids
				// duplicates.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mDevicesArrayAdapter.add(device.getName() + " " + context.getString(R.string._unpaired_) + "\n" + device.getAddress());
					mDevicesArrayAdapter.notifyDataSetChanged();
				}

			} else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action) || BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// If EXTRA_STATE is missing, MIN_VALUE matches no case, and only the list is
				// rebuilt.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
				Utils.Loge(TAG, "state=" + state);
				switch(state) {
				case BluetoothAdapter.STATE_OFF:
					dialog.setTitle(R.string.bluetooth_off);
					// Unchecking fires the BluetoothEnabled listener, which stores false. The
					// guard avoids a call when the box is already unchecked.
					if (BluetoothEnabled.isChecked()) BluetoothEnabled.setChecked(false);
					enableControls(false);
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					if (BluetoothEnabled.isChecked()) BluetoothEnabled.setChecked(false);
					dialog.setTitle(R.string.turning_bluetooth_off_);
					enableControls(false);
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					dialog.setTitle(R.string.turning_bluetooth_on_);
					break;
				case BluetoothAdapter.STATE_ON:
					dialog.setTitle(R.string.bluetooth_on);
					enableControls(true);
					break;
				}
				populateLists(context);

				// When discovery is finished, change the dialog title
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Ends the "scanning" title set in doDiscovery; the list keeps the devices found.
				dialog.setTitle(R.string.bluetooth_on);
				scanButton.setEnabled(true);
				mDevicesArrayAdapter.notifyDataSetChanged();
			}
		}
	};
}
