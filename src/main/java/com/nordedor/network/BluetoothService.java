/*
 * Runs one RFCOMM link at a time on worker threads and reports each event as a Message to the
 * handler it was given. AcceptThread waits for incoming devices and ConnectThread dials out. Both
 * hand the socket to connected(), which cancels the other threads and starts a ConnectedThread
 * that forwards each read as MESSAGE_READ. The state and thread fields are guarded by this
 * object's monitor, which the worker threads also take before changing them. A failed connect or
 * lost link goes through connectionLost, which toasts and returns to listening unless stop() has
 * set STATE_NONE.
 */
package com.nordedor.network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.nordedor.common.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The RFCOMM (serial port profile) link under BluetoothManager: it listens for a device, connects
 * to one, reads and writes, and reports to BluetoothManager's handler.
 * States: 0 none, 1 listening, 2 connecting, 3 connected.
 */
public class BluetoothService {
	private static final String TAG = "BluetoothService";
	/** The serial port profile, which the altimeter, the clock and the ticket printer speak. */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	public String ReceiveBuffer = "";

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private int mState = STATE_NONE;
	/**
	 * Cleared for each new link; only the setters here set them to true.
	 */
	private boolean bAlti = false;
	private boolean bClock = false;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	public BluetoothService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	/**
	 * The state goes out as arg1 of MESSAGE_STATE_CHANGE, so every transition reaches the
	 * handler's thread.
	 */
	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(BluetoothManager.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	public boolean isAlti() {
		return bAlti;
	}

	public void setAlti(boolean alti) {
		bAlti = alti;
	}

	public boolean isClock() {
		return bClock;
	}

	public void setClock(boolean clock) {
		bClock = clock;
	}

	/**
	 * Leaves AcceptThread running; start() relies on that to keep listening.
	 */
	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			ConnectedThread old = mConnectedThread;
			mConnectedThread = null; // set first, so its reader does not report a lost link
			old.cancel();
		}
	}

	/**
	 * Listens for a device that connects to this phone.
	 */
	public synchronized void start() {
		cancelThreads();
		// A listener that is already running is kept, so calling start again does not open a
		// second server socket.
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * Closing the accept socket here means no second device can connect while this link is up.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		cancelThreads();
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		ReceiveBuffer = "";
		bAlti = false;
		bClock = false;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		Message msg = mHandler.obtainMessage(BluetoothManager.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothManager.DEVICE_NAME, device.getName() != null ? device.getName() : device.getAddress());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	/**
	 * Drops the current link and listens again.
	 */
	public synchronized void disconnect() {
		// start() cancels the connected thread before listening, which is all a disconnect needs.
		start();
	}

	/**
	 * STATE_NONE is what keeps connectionLost from listening again after this call.
	 */
	public synchronized void stop() {
		cancelThreads();
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		setState(STATE_NONE);
	}

	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			// The thread is taken under the lock but written to outside it, so a blocking write
			// does not stall other synchronized calls.
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void toast(String text) {
		Message msg = mHandler.obtainMessage(BluetoothManager.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothManager.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * The toast is sent in every case; the restart is skipped only after stop().
	 */
	private void connectionLost(String why) {
		toast(why);
		synchronized (this) {
			if (mState == STATE_NONE)
				return;
		}
		start();
	}

	private class AcceptThread extends Thread {
		private BluetoothServerSocket mServerSocket = null;

		AcceptThread() {
			try {
				if (mAdapter != null)
					mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(TAG, SPP_UUID);
			} catch (IOException e) {
				Utils.Loge(TAG, "listen: " + e.getMessage());
			}
		}

		public void run() {
			while (mServerSocket != null) {
				BluetoothSocket socket;
				try {
					socket = mServerSocket.accept();
				} catch (IOException e) {
					// Closing the server socket in cancel makes accept throw, which ends this
					// thread.
					break;
				}
				synchronized (BluetoothService.this) {
					// Only one link at a time: a second incoming socket is closed.
					if (mState == STATE_CONNECTED) {
						try {
							socket.close();
						} catch (IOException e) {
							// the extra socket is not wanted
						}
					} else {
						// Called with the monitor held; Java monitors are reentrant, so
						// connected's own synchronized entry does not block.
						connected(socket, socket.getRemoteDevice());
					}
				}
			}
		}

		void cancel() {
			try {
				if (mServerSocket != null)
					mServerSocket.close();
			} catch (IOException e) {
				// closing anyway
			}
			mServerSocket = null;
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private BluetoothSocket mSocket = null;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		public void run() {
			if (mAdapter != null)
				mAdapter.cancelDiscovery();
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mSocket.connect();
			} catch (IOException e) {
				cancel();
				connectionLost("Unable to connect device");
				return;
			}
			// Cleared before connected() so its cancelThreads does not close the socket just
			// opened.
			synchronized (BluetoothService.this) {
				mConnectThread = null;
			}
			connected(mSocket, mDevice);
		}

		void cancel() {
			try {
				if (mSocket != null)
					mSocket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private InputStream mIn;
		private OutputStream mOut;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
			try {
				mIn = socket.getInputStream();
				mOut = socket.getOutputStream();
			} catch (IOException e) {
				Utils.Loge(TAG, "streams: " + e.getMessage());
			}
		}

		public void run() {
			while (true) {
				// A new array on each pass because the handler message keeps a reference to it; a
				// reused array could be overwritten before the handler reads it.
				byte[] buffer = new byte[1024];
				try {
					int bytes = mIn.read(buffer);
					// read returns -1 when the remote side closes, and that is handled as a lost
					// link.
					if (bytes < 0)
						throw new IOException("end of stream");
					mHandler.obtainMessage(BluetoothManager.MESSAGE_READ, bytes, -1, buffer).sendToTarget();
				} catch (IOException e) {
					// A thread already replaced or cancelled through cancelThreads finds another
					// value here and exits without reporting.
					if (mConnectedThread == this)
						connectionLost("Device connection was lost");
					break;
				}
			}
		}

		void write(byte[] buffer) {
			try {
				mOut.write(buffer);
				mOut.flush();
				mHandler.obtainMessage(BluetoothManager.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				// Write failures are only logged; the reading thread is the one that reports a
				// lost link.
				Utils.Loge(TAG, "write: " + e.getMessage());
			}
		}

		void cancel() {
			try {
				mSocket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}
}
