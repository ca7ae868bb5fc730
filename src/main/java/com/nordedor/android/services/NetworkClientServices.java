package com.nordedor.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.valretro.java.network.NetworkClientCallback;
import com.valretro.java.network.TCPClient;
import com.valretro.java.network.UDPDiscovery;
import com.nordedor.android.app.ContestDirector;
import com.nordedor.android.app.InterfaceManager;
import com.nordedor.common.TimeFunctions;
import com.nordedor.common.Utils;
import com.nordedor.library.R;
import com.nordedor.network.NetworkUtilities;

import java.net.InetAddress;

public class NetworkClientServices extends Service implements NetworkClientCallback {
	private static final String TAG = "NetworkClientServices";
	private static final boolean LOG = false;
	private static final boolean LOG_CLIENT = false;

	private INetworkClientServicesCallback callback = null;
	private String mServer = null;
	private boolean bManualServer = false;
	private TCPClient tcpclient = null;
	private UDPDiscovery discoveryclient = null;

	// Variables for the notifier
	private NotifyFlasher notifyer = null;
	private int notifyid = 1;
	private NotifyFlasher.NotifyType defaultnotify = NotifyFlasher.NotifyType.UNKNOWN;
	private String notifytitle = null;

	// Variables for the timer for server handling
	private Handler mHandler = new Handler();
	private int currentoffsetcycle = 0;
	private Runnable mServiceTimer = new Runnable() {
		public void run() {
			if (InterfaceManager.isNetworkEnabled() == false) {
				// The timer ends here; enabling the client starts it again.
				isTimerRunning = false;
				defaultnotify = NotifyFlasher.NotifyType.DISABLED;
				if (notifyer != null) {
					notifyer.show(defaultnotify, NotifyFlasher.NotifyType.RED, notifytitle, getString(R.string.network_disabled),
							1000, NetworkClientServices.this);
				}
			} else {// looks like we are enabled
				if (tcpclient == null) {
					defaultnotify = NotifyFlasher.NotifyType.SEARCHING;
					// start server discovery service
					if (!_isManualServer()) {
						new startDiscovery(NetworkUtilities.getBroadcastAddress(InterfaceManager.getContext()),
								InterfaceManager.UDPDiscoveryPort).start();
					}
					// if we have a server, connect to it
					if (mServer != null) {
						new startClient().start();
					}
					// reset timer
					mHandler.postDelayed(this, 3000);
				} else if (tcpclient != null && tcpclient.isConnected() == true) {
					// stop discovery service, since we are connected to a server,
					// and now polling
					message = getString(R.string.connected_to) + " " + mServer + " ("
							+ TimeFunctions.getServerOffsetRTT() + getString(R.string.ms) + ")";
					defaultnotify = NotifyFlasher.NotifyType.CONNECTED;
					if (notifyer != null) {
						notifyer.show(defaultnotify, NotifyFlasher.NotifyType.CONNECTED, notifytitle, message, 0,
								NetworkClientServices.this);
					}
					stopDiscovery();
					if (++currentoffsetcycle % 6 == 0) {
						// sync time every 6 cycles
						TimeFunctions.DiscoverServerOffset();
					}
					// reset timer
					mHandler.postDelayed(this, 10000);
				} else if (tcpclient != null && tcpclient.isConnected() == false) {
					// We were connected, however now we are not .. restart the whole thing
					defaultnotify = NotifyFlasher.NotifyType.SEARCHING;
					currentoffsetcycle = 0;
					_shutdownClient();
					if (mServer != null) {
						new startClient().start();
					}
					if (!_isManualServer()) {
						new startDiscovery(NetworkUtilities.getBroadcastAddress(InterfaceManager.getContext()),
								InterfaceManager.UDPDiscoveryPort).start();
					}
					// update timer....
					mHandler.postDelayed(this, 3000);
				} else {
					if (notifyer != null) {
						notifyer.show(defaultnotify, NotifyFlasher.NotifyType.YELLOW, notifytitle, message, 500,
								NetworkClientServices.this);
					}
					// reset timer
					mHandler.postDelayed(this, 10000);
				}
			}
		};
	};

	// Timer variables
	private Boolean isTimerRunning = false;

	@Override
	public void onCreate() {
		super.onCreate();
		notifytitle = getString(R.string.app_name);
		notifyer = new NotifyFlasher(ContestDirector.class, notifyid, this);
		defaultnotify = NotifyFlasher.NotifyType.DISCONNECTED;
		// Display a notification about us starting.
		notifyer.show(defaultnotify, defaultnotify, notifytitle, getString(R.string.running), 1000, this);
	}

	@Override
	public void onDestroy() {
		callback = null;
		stopTimer();
		mHandler.removeCallbacksAndMessages(null);
		_shutdownClient();
		// stop the service
		notifyer.remove();
		notifyer = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return new INetworkClientServices.Stub() {
			public void addListener(INetworkClientServicesCallback newListener)
					throws RemoteException {
				callback = newListener;
			}

			public void shutdownClient() throws RemoteException {
				_shutdownClient();
			}

			public boolean isManualServer() throws RemoteException {
				return _isManualServer();
			}

			public void setManualServer(boolean newmanual) throws RemoteException {
				_setManualServer(newmanual);
			}

			public String getServer() throws RemoteException {
				return _getServer();
			}

			public void setServer(String newServer) throws RemoteException {
				_setServer(newServer);
			}

			public void enableClient(boolean newState) throws RemoteException {
				_enableClient(newState);
			}

			public boolean isConnected() throws RemoteException {
				return _isConnected();
			}

			public void sendData(String data) throws RemoteException {
				_sendData(data);
			}

			public void flashNotification(String mode, int timing) throws RemoteException {
				if (notifyer != null) {
					notifyer.flash(NotifyFlasher.NotifyType.valueOf(mode), timing, NetworkClientServices.this);
				}
			}
		};
	}

	private synchronized void _sendData(String data) {
		if (tcpclient != null && tcpclient.isConnected() == true && data != null) {
			if (notifyer != null) {
				notifyer.flash(NotifyFlasher.NotifyType.DISCONNECTED, 150, NetworkClientServices.this);
			}
			new TCPHelper(data).start();
		}
	}

	private void _shutdownClient() {
		stopDiscovery();
		if (tcpclient != null) {
			tcpclient.stopThread();
		}
		tcpclient = null;
		InterfaceManager.setAllowedToSend(false);
	}

	private void doStartClient(String newServer) {
		InterfaceManager.setAllowedToSend(false);
		if (tcpclient != null) {
			// Stop any existing client
			tcpclient.stopThread();
			tcpclient = null;
		}
		// Create a new TCPClient and start it
		tcpclient = new TCPClient();
		if (tcpclient != null) {
			tcpclient.startThread(newServer, InterfaceManager.TCPServerPort, this);
		}
	}

	private boolean _isManualServer() {
		return bManualServer;
	}

	private void _setManualServer(boolean newmanual) {
		bManualServer = newmanual;
	}

	private String _getServer() {
		return mServer;
	}

	private void _setServer(String newServer) {
		// If we receive a empty server, remove
		if (Utils.checkForNull(newServer))
			newServer = null;
		// Only handle if we are not listening to a server...
		if (InterfaceManager.isServerListening() == false) {
			// If we are a client ...
			if (newServer != null && InterfaceManager.isNetworkEnabled() == true) {
				// check if the server has changed from what we have..
				if (!newServer.equals(mServer)) {
					// If we have a connection, shut it down
					if (tcpclient != null) {
						_shutdownClient();
					}
					// Since we change servers, reset the Time offset & Round trip time
					TimeFunctions.setServerOffsetNew(0);
					mServer = newServer; // the client thread connects to mServer
					new startClient().start();
				} else {
					// Old server, check to see if we have it running
					if (tcpclient == null) {
						new startClient().start();
					}
				}
			} else {
				_shutdownClient();
			}
		} else {
			_shutdownClient();
		}
		mServer = newServer;
	}

	private void _enableClient(boolean newState) {
		if (newState == true) {
			// Start timer
			startTimer();
		} else {
			message = getString(R.string.network_client_not_running);
			// show timer message
			if (notifyer != null) {
				notifyer.show(defaultnotify, defaultnotify, notifytitle, message, 0, NetworkClientServices.this);
			}
			// Stop timer, and shut down client
			stopTimer();
			_shutdownClient();
		}
	}

	private void doStartDiscovery(InetAddress broadcast, int port) {
		if (broadcast != null) {
			// Create a new discovery worker
			if (discoveryclient == null) {
				discoveryclient = new UDPDiscovery(port, this, broadcast);
			}
			// start server discovery service
			if (discoveryclient != null) {
				try {
					discoveryclient.Discover();
					InterfaceManager.setAllowedToSend(false);
				} catch (Exception e) {
				}
			}
		}
	}

	private class startClient extends Thread {
		public void run() {
			doStartClient(mServer);
		}
	}

	private class startDiscovery extends Thread {
		private InetAddress mbroadcast;
		private int mport;

		public startDiscovery(InetAddress broadcast, int port) {
			mbroadcast = broadcast;
			mport = port;
		}

		public void run() {
			doStartDiscovery(mbroadcast, mport);
		}
	}

	private void stopDiscovery() {
		if (discoveryclient != null) {
			discoveryclient.stopThread();
			discoveryclient = null;
		}
	}

	private boolean _isConnected() {
		return (tcpclient == null) ? false : tcpclient.isConnected();
	}

	private void startTimer() {
		if (isTimerRunning == false) {
			isTimerRunning = true;
			mHandler.postDelayed(mServiceTimer, 1000);
		}
	}

	private void stopTimer() {
		if (isTimerRunning == true) {
			isTimerRunning = false;
			mHandler.removeCallbacks(mServiceTimer);
		}
	}

	private class TCPHelper extends Thread {
		private String mData = null;

		public TCPHelper(String data) {
			mData = data;
		}

		public void run() {
			if (tcpclient != null) {
				tcpclient.send(mData);
			}
		}
	}

	// Implementation of the NetworkClientCallback interface
	public void networkEvent(String Event, String from, long time, String data) {
		// Event - name of the event either [Data - received data from server, Searching - client is trying to find server, Error - there is an error]
		// time - actual time from generation
		// data - any additional data necessary for event

		if ("Data".equals(Event)) {
			// We have data from our server, typical xml
			if (notifyer != null) {
				notifyer.flash(NotifyFlasher.NotifyType.DISCONNECTED, 150, NetworkClientServices.this);
			}

			try {
				if (callback != null)
					callback.networkEvent(Event, from, time, data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else if ("Searching".equals(Event)) {
			if (mServer == null) {
				// Server is not defined (should not occur)
				message = getString(R.string.searching_);
			} else {
				// We are looking for our server
				message = getString(R.string.searching) + " (" + mServer + ")";
			}
			message = message + " " + data;

			// show timer message
			if (notifyer != null) {
				notifyer.show(defaultnotify, NotifyFlasher.NotifyType.YELLOW, notifytitle, message, 150,
						NetworkClientServices.this);
			}
		} else if ("Error".equals(Event)) {
			// Flash red to signal the error
			if (notifyer != null) {
				notifyer.flash(NotifyFlasher.NotifyType.RED, 150, NetworkClientServices.this);
			}
		} else if ("Connected".equals(Event)) {
			// sync time with the newly connected server
			TimeFunctions.DiscoverServerOffset();
		}

	}

	String message = null;

	// This is a call from the Discovery utility when it has found a server, so that we connect to it
	public void serverDiscovered(String Server) {
		// set the server, which should in turn connect to it
		_setServer(Server);
	}

	public long getCorrectedSystemTime() {
		return TimeFunctions.getCorrectedSystemTime();
	}

	public void debug(String Message) {
		Log.d(TAG, Message);
	}
}
