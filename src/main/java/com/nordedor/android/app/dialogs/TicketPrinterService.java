package com.nordedor.android.app.dialogs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.nordedor.common.Utils;
import com.nordedor.network.BluetoothService;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The link to a Bluetooth (SPP) receipt printer. The printer is the paired device whose name or
 * address matches the setting, case-insensitively; it is connected when this is created and again
 * on a write after a failure.
 */
public class TicketPrinterService {
	private static final String TAG = "TicketPrinterService";

	public boolean isConnected = false;
	private final String mPrinter;
	private BluetoothSocket mSocket = null;
	private OutputStream mOutputStream = null;

	public TicketPrinterService(String printer) {
		mPrinter = printer;
		connect();
	}

	private void connect() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled() || mPrinter == null || mPrinter.length() == 0)
			return;
		try {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				if (mPrinter.equalsIgnoreCase(device.getName()) || mPrinter.equalsIgnoreCase(device.getAddress())) {
					mSocket = device.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
					mSocket.connect();
					mOutputStream = mSocket.getOutputStream();
					isConnected = true;
					return;
				}
			}
		} catch (IOException e) {
			Utils.Loge(TAG, "connect: " + e.getMessage());
			isConnected = false;
		}
	}

	/**
	 * @return false when the printer is not connected or the bytes could not be sent
	 */
	public boolean write(byte[] bytes) {
		if (!isConnected)
			connect();
		if (!isConnected)
			return false;
		try {
			mOutputStream.write(bytes);
			mOutputStream.flush();
			return true;
		} catch (IOException e) {
			Utils.Loge(TAG, "write: " + e.getMessage());
			isConnected = false;
			return false;
		}
	}

	public void closeBT() throws IOException {
		isConnected = false;
		if (mSocket != null) {
			mSocket.close();
			mSocket = null;
		}
	}
}
