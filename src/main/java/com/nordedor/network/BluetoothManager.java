/*
 * Keeps one shared Bluetooth link to a device, held in static state, and routes everything the
 * service reports back. setBluetoothEnabled switches the adapter on or off, and ConnectDevice
 * connects by address, either directly or after a discovery that mReceiver watches for the bonded
 * device. Incoming bytes go to mBluetoothHandler. They either fill a fixed-length buffer started
 * by readFixedLengthBytesWithTimeout and handed to a BTOACallback, or they build up as text in the
 * service's ReceiveBuffer, where markers trigger timer clicks, clock or alti mode, or BTOA setup.
 * setupBluetoothChat must run first, because connect, send and start each do nothing while
 * mBluetoothService is null.
 */
package com.nordedor.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.android.app.TimerInterface;
import com.nordedor.common.SharedPreferenceManager;
import com.nordedor.common.TimeFunctions;
import com.nordedor.common.Utils;
import com.nordedor.library.R;

public class BluetoothManager {
	// Name of the connected device
	private static String mConnectedDeviceName = null;
	/**
	 * Set by ConnectDevice. mReceiver compares discovered addresses against it, and
	 * setConnectedDeviceName passes it on for manual connections.
	 */
	private static String mConnectedDeviceAddress = null;
	/**
	 * When true, setConnectedDeviceName passes the device name, address and clock flag to
	 * InterfaceManager.
	 */
	private static boolean bManualConnect = false;

	/**
	 * Set on STATE_CONNECTED and never cleared in this class, so wasConnected reports whether any
	 * connection has happened.
	 */
	private static boolean bWasConnected = false;

	// Member object for the chat services
	private static BluetoothService mBluetoothService = null;

	/**
	 * Receives the filled buffer from the MESSAGE_READ branch once readlength bytes have been
	 * collected.
	 */
	private static BTOACallback mBTOACallback = null;

	// Debugging
	private static final String TAG = "BluetoothManager";
	private static final boolean L = false;

	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// Key names received from the BluetoothService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Intent request codes
	public static final int REQUEST_ENABLE_BT = 2;

	/**
	 * The requested state, not the adapter's. It becomes true even while enable() is still pending
	 * or the dialog is still open.
	 */
	private static boolean bEnableBluetooth = false;
	public static BTOA mBTOA;

	public static boolean isBluetoothEnabled() {
		return bEnableBluetooth;
	}

	/**
	 * With enabled false, the service is stopped. Otherwise an adapter that is off is switched on,
	 * by asking through a dialog when ask is true or directly when it is not. An adapter that is
	 * already on gets a service, created if needed and then started.
	 */
	public static void setBluetoothEnabled(boolean enabled,
			final Activity context, boolean ask) {

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			bEnableBluetooth = false;
			// Device does not support Bluetooth
			InterfaceManager.showToast("Bluetooth is not available",
					Toast.LENGTH_LONG);
		} else if (!enabled) {
			if (mBluetoothService != null)
				mBluetoothService.stop();
			bEnableBluetooth = false;
		} else {

			try {
				if (!mBluetoothAdapter.isEnabled()) {
					// With no activity to host the dialog, this returns before the flag is set, so
					// bEnableBluetooth keeps its previous value.
					if (context == null)
						return;
					if (ask) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setMessage(
								R.string._turn_on_bluetooth_);
						builder.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										// No service is created or started on this path; onStart
										// and a later call once the adapter is on do that.
										mBluetoothAdapter.enable();
									}
								});

						builder.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										// Declining or cancelling re-enters with enabled false,
										// which stops any service and clears the flag.
										setBluetoothEnabled(false, context,
												false);
									}
								});

						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								setBluetoothEnabled(false, context, false);
							}
						});

						builder.show();
					} else {
						mBluetoothAdapter.enable();
					}
				} else {
					// Initialize the Bluetooth chat session
					if (mBluetoothService == null)
						setupBluetoothChat(context);

					if (mBluetoothService != null)
						mBluetoothService.start();

				}

				bEnableBluetooth = true;
			} catch (Exception ex) {
				Utils.Logw(TAG, ex.getMessage());
			}
		}
	}

	static long now = 0;
	static int readlength = 0;

	/**
	 * Resets the buffer and index, sends the command, then sets bufferedread so later MESSAGE_READ
	 * chunks fill the buffer. Example with length 4: the chunks "ab." and "cde" give a, b, then
	 * '.' is skipped, then c, d reach 4 and the callback gets "abcd"; 'e' is dropped.
	 */
	public static void readFixedLengthBytesWithTimeout(String command,
			int length, int msTimeout, BTOACallback callback, Context context) {
		mBTOACallback = callback;
		readlength = length;
		Utils.Logd(TAG, "readFixedLengthBytesWithTimeout, length=" + length
				+ ", timeout=" + msTimeout);

		buffer = new byte[length];
		currentindex = 0;
		now = System.currentTimeMillis();
		BluetoothManager.sendBluetoothMessage(command, context);
		bufferedread = true;
	}

	/**
	 * The Handler that gets information back from the BluetoothService
	 */
	private static final Handler mBluetoothHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Each msg.what comes from BluetoothService through this handler; MESSAGE_WRITE is
			// received but needs no action.
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				// These arg1 values are the BluetoothService states that getState() returns.
				case BluetoothService.STATE_CONNECTED:
					bWasConnected = true;
					InterfaceManager.notifyBluetoothConnected();
					InterfaceManager
							.showToast(InterfaceManager.getContext().getString(R.string.title_connected_to)
									+ getConnectedDeviceName(),
									Toast.LENGTH_SHORT);
					break;
				case BluetoothService.STATE_CONNECTING:
					InterfaceManager.showToast(R.string.title_connecting,
							Toast.LENGTH_SHORT);
					break;
				}
				break;
			case MESSAGE_WRITE:

				break;
			case MESSAGE_READ:
				// msg.arg1 is the count of valid bytes, so only that prefix of readBuf is read.
				readBuf = (byte[]) msg.obj;
				buffereddataavailable = msg.arg1;

				if (bufferedread) {
					for (int i = 0; i < buffereddataavailable; i++) {
						// In fixed-length mode '.' bytes are dropped and do not count toward
						// readlength.
						if (readBuf[i] == '.')
							continue;

						buffer[currentindex] = readBuf[i];
						currentindex++;

						if (currentindex >= readlength)
							break;
					}

					// A chunk that leaves the buffer short keeps bufferedread set, so the next
					// chunk continues at currentindex.
					if (currentindex >= readlength) {
						mBTOACallback.dataReady(buffer);
						bufferedread = false;
					}

				} else {

					// Decoded with the platform default charset and appended, so markers split
					// across chunks are still found.
					final String readMessage = new String(readBuf, 0,
							buffereddataavailable);
					Utils.Logi("BluetoothManager", ">>>>>>>>> " + readMessage);
					if (mBluetoothService != null) {
						mBluetoothService.ReceiveBuffer += readMessage;

						// We are not expecting a ".", so we'll flush this
						// buffer
						if (mBluetoothService.ReceiveBuffer.contains("..."))
							mBluetoothService.ReceiveBuffer = "";

						// Continue with the current buffer
						String bufferedMessage = mBluetoothService.ReceiveBuffer;
						// In alti mode, '#' triggers a launch click only when not flying and then
						// disconnects. '&' together with '*' triggers a landing click only when
						// flying. The buffer is cleared whether or not a click happens.
						if (mBluetoothService.isAlti()) {
							if (bufferedMessage.contains("#")) {
								mBluetoothService.ReceiveBuffer = "";
								if (InterfaceManager.isEnableBluetoothLaunch()) {
									if (!InterfaceManager.isFlying()) {
										TimerInterface.doClick(TimeFunctions
												.getCorrectedSystemTime(),
												InterfaceManager.getContest(),
												InterfaceManager.getContext());
										// Runs on its own thread, so the handler returns without
										// waiting for the service to disconnect.
										disconnect();
									}
								}
							}

							if (bufferedMessage.contains("&")
									&& bufferedMessage.contains("*")) {
								mBluetoothService.ReceiveBuffer = "";
								if (InterfaceManager.isEnableBluetoothLanding()) {
									if (InterfaceManager.isFlying()) {
										TimerInterface.doClick(TimeFunctions
												.getCorrectedSystemTime(),
												InterfaceManager.getContest(),
												InterfaceManager.getContext());
									}
								}
							}
						}

						// bufferedMessage is the copy taken before the clears above, so these
						// markers are still checked after ReceiveBuffer has been emptied.
						if (bufferedMessage.contains("CLOCK*")) {
							mBluetoothService.setClock(true);
						} else if (bufferedMessage.contains("BTOA*")) {
							mBluetoothService.setAlti(true);
							if (mBTOA == null) {
								mBTOA = new BTOA();
							}
							// Example: a frame of ten ";"-separated fields whose last field
							// contains "BTOA*" gives length 10 > 9, so setup runs and the buffer
							// is cleared. A shorter, partial frame stays in the buffer until more
							// arrives.
							String[] btoa = bufferedMessage.split(";");
							Utils.Logd(TAG, "Length: " + btoa.length);
							if (btoa.length > 9
									&& btoa[btoa.length - 1].contains("BTOA*")) {
								mBluetoothService.ReceiveBuffer = "";
								mBTOA.setup(btoa);
							}
						}
					}
				}
				break;
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				setConnectedDeviceName(msg.getData().getString(DEVICE_NAME));
				// A name containing "BTOA" selects alti mode and is sent "m"; other devices get
				// "\n*\n". Both go through sendBluetoothMessage, so they are only written while
				// STATE_CONNECTED.
				if (getConnectedDeviceName().contains("BTOA")) {
					mBluetoothService.setAlti(true);
					sendBluetoothMessage("m", InterfaceManager.getContext());
				} else {
					sendBluetoothMessage("\n*\n",
							InterfaceManager.getContext());
				}
				break;
			case MESSAGE_TOAST:
				InterfaceManager.showToast(
						msg.getData().getString(TOAST), Toast.LENGTH_SHORT);
				break;
			}
		}
	};

	/**
	 * Switches MESSAGE_READ between filling the fixed-length buffer and building up text.
	 */
	static boolean bufferedread = false;
	static int buffereddataavailable = 0;

	static int currentindex = 0;

	public static BluetoothAdapter mBluetoothAdapter = null;

	static byte[] buffer;
	static byte[] readBuf;

	/**
	 * The new service reports through mBluetoothHandler, which is how its messages reach the
	 * switch above.
	 */
	public static void setupBluetoothChat(final Context context) {
		mBluetoothService = new BluetoothService(context, mBluetoothHandler);
	}

	/**
	 * Unlike sendBluetoothMessage, this skips the connection-state check and shows no toast.
	 */
	public static void writebytes(byte[] bytes) {
		if (mBluetoothService != null)
			mBluetoothService.write(bytes);
	}

	public static void sendBluetoothMessage(String _message,
			final Context context) {
		// Nothing is sent for a null or empty message or when there is no service. Otherwise the
		// bytes go out only when connected, and any other state shows a not-connected toast.
		if (mBluetoothService == null || _message == null
				|| _message.length() == 0)
			return;

		// Check that we're actually connected before trying anything
		if (mBluetoothService == null) {
			Toast.makeText(context, R.string.bt_not_enabled, Toast.LENGTH_SHORT)
					.show();
		} else if (mBluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
			Toast.makeText(context, R.string.not_connected,
					Toast.LENGTH_SHORT).show();
		} else {
			// Get the message bytes and tell the BluetoothService to write
			byte[] bytesMessage = _message.getBytes();

			mBluetoothService.write(bytesMessage);
		}
	}

	/**
	 * Stops discovery and unregisters mReceiver before stopping the service.
	 */
	public static void Cleanup(final Context context) {
		stopDiscoveryAndUnregister(context);

		if (mBluetoothService != null)
			mBluetoothService.stop();
	}

	public static Boolean wasConnected() {
		return bWasConnected;
	}

	/**
	 * False both when there is no service and when the service is in any other state.
	 */
	public static Boolean isConnected() {
		if (mBluetoothService != null)
			if (mBluetoothService.getState() == BluetoothService.STATE_CONNECTED)
				return true;

		return false;
	}

	public static Boolean isConnecting() {
		if (mBluetoothService != null)
			if (mBluetoothService.getState() == BluetoothService.STATE_CONNECTING)
				return true;

		return false;
	}

	/**
	 * The alti and clock flags live in the service, so getters return false and setters do nothing
	 * until setupBluetoothChat has run.
	 */
	public static boolean isAlti() {
		if (mBluetoothService != null) {
			return mBluetoothService.isAlti();
		} else {
			return false;
		}
	}

	public static void setAlti(boolean bAlti) {
		if (mBluetoothService != null)
			mBluetoothService.setAlti(bAlti);
	}

	public static boolean isClock() {
		if (mBluetoothService != null) {
			return mBluetoothService.isClock();
		} else {
			return false;
		}
	}

	public static void setClock(boolean bClock) {
		if (mBluetoothService != null)
			mBluetoothService.setClock(bClock);
	}

	/**
	 * STATE_NONE stands for no service, the same value onResume treats as stopped.
	 */
	public static int getState() {
		if (mBluetoothService != null) {
			return mBluetoothService.getState();
		} else {
			return BluetoothService.STATE_NONE;
		}
	}

	public static void StopService() {
		if (mBluetoothService != null)
			mBluetoothService.stop();
	}

	/**
	 * Establish connection with other device
	 */
	public static void ConnectDevice(String address, boolean manualConnect,
			boolean performDiscoveryFirst, Context context) {
		// Without adapter, service and context nothing happens and the address is not stored.
		if (mBluetoothAdapter != null && mBluetoothService != null
				&& context != null) {
			mConnectedDeviceAddress = address;
			bManualConnect = manualConnect;

			if (performDiscoveryFirst) {
				// The new address is already stored, so a receiver registered by an earlier call
				// matches discovered devices against it.
				if (mBluetoothAdapter.isDiscovering())
					return;

				// Cancels any discovery and drops an earlier registration before registering for
				// both actions.
				stopDiscoveryAndUnregister(context);

				// Register for broadcasts when a device is discovered
				IntentFilter filter = new IntentFilter(
						BluetoothDevice.ACTION_FOUND);
				context.registerReceiver(mReceiver, filter);

				// Register for broadcasts when discovery has finished
				filter = new IntentFilter(
						BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				context.registerReceiver(mReceiver, filter);

				try {
					InterfaceManager.showToast("Looking for device '"
							+ mConnectedDeviceAddress + "'",
							Toast.LENGTH_LONG);
					mBluetoothAdapter.startDiscovery();
				} catch (Exception e) {
					Utils.Loge(TAG, e.getMessage());
				}
			} else {
				try {
					BluetoothDevice device = mBluetoothAdapter
							.getRemoteDevice(mConnectedDeviceAddress);
					// getRemoteDevice rejects a malformed address with an exception, which is
					// shown in the toast.
					mBluetoothService.connect(device);
				} catch (Exception e) {
					Toast.makeText(
							context,
							context.getString(R.string.not_connected)
									+ "\n\n" + e.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	// Disconnects on a separate thread
	public static void disconnect() {
		// Lets callers return without waiting for the service's disconnect.
		class OneShotTask implements Runnable {
		    OneShotTask() { }
		    public void run() {
		    	disconnectBluetoothDevice();
		    }
		}
		Thread t = new Thread(new OneShotTask());
		t.start();
	}

	public static void disconnectBluetoothDevice() {
		if (mBluetoothService != null) {
			mBluetoothService.disconnect();
		}
	}

	/**
	 * Both steps swallow exceptions, so this can be called whether or not discovery is running or
	 * mReceiver is registered.
	 */
	private static void stopDiscoveryAndUnregister(Context context) {
		// Make sure we're not doing discovery anymore
		if (mBluetoothAdapter != null) {
			try {
				mBluetoothAdapter.cancelDiscovery();
			} catch (Exception ex) {

			}
		}

		// Unregister broadcast listeners
		try {
			context.unregisterReceiver(mReceiver);
		} catch (Exception ex) {

		}
	}

	// The BroadcastReceiver that listens for discovered devices and
	// reports when discovery is finished
	private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Connect if it is the paired device we are looking for
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					String address = device.getAddress();
					if (address.equals(mConnectedDeviceAddress)) {
						// Unregistering before connecting means this receiver no longer sees the
						// discovery-finished broadcast, so no "Cannot find" toast follows a match.
						stopDiscoveryAndUnregister(context);
						Utils.Logd(TAG, "mReceiver causing connect");
						// performDiscoveryFirst is false, so this goes straight to getRemoteDevice
						// and connect.
						ConnectDevice(mConnectedDeviceAddress,
								bManualConnect, false, context);
					}
				}
				// When discovery is finished, report that the device was not found
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				// This is reached only when discovery ended without a bonded device at the stored
				// address; the search is over.
				stopDiscoveryAndUnregister(context);
				InterfaceManager.showToast("Cannot find '"
						+ mConnectedDeviceAddress + "'. "
						+ "Ensure it's ready and try again.",
						Toast.LENGTH_LONG);
			}
		}
	};

	/**
	 * Only creates the service when both the stored flag and the adapter are on; onResume starts
	 * it.
	 */
	public static void onStart(Activity context) {
		if (mBluetoothAdapter != null)
			if (isBluetoothEnabled() && mBluetoothAdapter.isEnabled()) {
				if (mBluetoothService == null)
					setupBluetoothChat(context);

			}
	}

	public static void onResume() {
		if (mBluetoothAdapter != null && mBluetoothService != null)
			if (isBluetoothEnabled() && mBluetoothService != null) {
				// The service is restarted only from STATE_NONE, so a live or pending connection
				// is left alone.
				if (mBluetoothService != null
						&& mBluetoothService.getState() == BluetoothService.STATE_NONE)
					mBluetoothService.start();
			}
	}

	public static String getConnectedDeviceName() {
		return mConnectedDeviceName;
	}

	/**
	 * Called from the MESSAGE_DEVICE_NAME branch after a connection is made. For manual
	 * connections it also passes the service's clock flag, so mBluetoothService must exist by
	 * then.
	 */
	public static void setConnectedDeviceName(String name) {
		mConnectedDeviceName = name;
		if (bManualConnect)
			InterfaceManager.setManualBluetoothDevice(
					getConnectedDeviceName(),
					mConnectedDeviceAddress, mBluetoothService.isClock());
	}

	/**
	 * Reads the stored "bEnableBluetooth", defaulting to the current flag, and applies it with ask
	 * set to true, so an adapter that is off brings up the dialog.
	 */
	public static void setPrefs(final Activity context) {
		setBluetoothEnabled((Boolean) SharedPreferenceManager.getValue(
				"bEnableBluetooth", isBluetoothEnabled(), context),
				context, true);
	}

}
