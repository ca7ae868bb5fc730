package com.nordedor.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.valretro.java.network.NetworkServerCallback;
import com.valretro.java.network.TCPThreadedServer;
import com.valretro.java.network.UDPListener;
import com.nordedor.android.app.ContestDirector;
import com.nordedor.android.app.InterfaceManager;
import com.nordedor.audio.Speech;
import com.nordedor.common.PushPullList;
import com.nordedor.common.TimeFunctions;
import com.nordedor.common.Utils;
import com.nordedor.common.XMLHandler;
import com.nordedor.library.R;

import java.net.InetAddress;
import java.util.ArrayList;

public class NetworkServerServices extends Service implements NetworkServerCallback {
	// This service is the listener service.... This runs the TCPThreadedServer & UDPListener (for broadcast discovery)
	// So together they broadcast to their clients

	private static final String TAG = "NetworkServerServices";
	private static final boolean LOG = false;
	private static final boolean LOG_CLIENT = false;

	private TCPThreadedServer tcpserver = null;
	private UDPListener discoveryserver = null;
	private ArrayList<NordeDorServerClient> serverclients = null;
	private boolean mIsListening = false;

	// Variables for the notifier
	private NotifyFlasher notifyer = null;
	private int notifyid = 2;
	private NotifyFlasher.NotifyType defaultnotify = NotifyFlasher.NotifyType.UNKNOWN;
	private String notifytitle = null;

	@Override
	public void onCreate() {
		super.onCreate();
		notifytitle = getString(R.string.app_name) + " Contest Director";
		notifyer = new NotifyFlasher(ContestDirector.class, notifyid, this);
		serverclients = new ArrayList<NordeDorServerClient>();
	}

	@Override
	public void onDestroy() {
		_shutdownServer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return new INetworkServerServices.Stub() {
			public void addListener(INetworkServerServicesCallback newListener) throws RemoteException {
			}

			public void startServer(boolean startListening, int tcpport, int discoveryport) throws RemoteException {
				_startServer(startListening, tcpport, discoveryport);
			}

			public void shutdownServer() throws RemoteException {
				_shutdownServer();
			}

			public boolean isListening() throws RemoteException {
				return _isListening();
			}

			public void sendToAll(String data) throws RemoteException {
				_sendToAll(data);
			}

			public String[] getClients() throws RemoteException {
				return _getClients();
			}
		};
	}

	private void _startServer(boolean newState, int tcpport, int discoveryport) {
		if (newState == false) {
			// we need to shutdown, since we are not listening
			_shutdownServer();
		} else {// we need to create a server to listen to the clients
			// Display a notification about us starting. Each shutdown removes the notifier for
			// good, so every start makes a new one.
			notifyer = new NotifyFlasher(ContestDirector.class, notifyid, this);
			notifyer.show(defaultnotify, defaultnotify, notifytitle, getString(R.string.listening_), 0,
					NetworkServerServices.this);

			TimeFunctions.resetGPSCorrection();
			// Reset Server offset as we may have been running this before
			TimeFunctions.setServerOffsetNew(0);

			// Acquire a multicast lock so broadcast discovery packets are received
			wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
			lock = wifi.createMulticastLock("Main");
			lock.acquire();
			// always start the server if we are not already listening
			doStartServer(tcpport, discoveryport);
		}
	}

	private void doStartServer(int tcpport, int discoveryport) {
		if (_isListening() == false) {
			TimeFunctions.setServerOffsetNew(0);
			tcpserver = new TCPThreadedServer(tcpport, this);
			discoveryserver = new UDPListener(discoveryport);
			if (tcpserver != null) {
				tcpserver.startThread();
			}
			if (discoveryserver != null) {
				discoveryserver.startThread();
			}
			setIsListening(true);
		}
	}

	private void _shutdownServer() {
		if (tcpserver != null) {
			tcpserver.stopThread();
		}
		if (discoveryserver != null) {
			discoveryserver.stopThread();
		}
		tcpserver = null;
		discoveryserver = null;
		setIsListening(false);
		if (lock != null && lock.isHeld()) {
			lock.release();
		}
		if (notifyer != null)
			notifyer.remove();
	}

	private boolean _isListening() {
		return mIsListening;
	}

	private void setIsListening(boolean bool) {
		mIsListening = bool;
	}

	private void _sendToAll(String data) {
		new sendCommandToAllHelper(data).start();
	}

	private class sendCommandToAllHelper extends Thread {
		private String mData = null;

		public sendCommandToAllHelper(String data) {
			mData = data;
		}

		public void run() {
			if (tcpserver != null) {
				tcpserver.sendCommandToAll(mData, null);
			}
		}
	}

	public synchronized Object getServerClient(InetAddress RemoteAddress, String ClientId) {
		Object thisclient = null;
		int foundlocation = -1;
		if (ClientId != null) {
			if (serverclients != null) {
				int index = -1;
				for (NordeDorServerClient sc : serverclients) {
					index++;
					if (ClientId.equals(sc.clientId)) {
						// found existing client -- update their address if needed
						sc.setRemoteIP(RemoteAddress);
						foundlocation = index;
					}
				}
				if (foundlocation == -1) {
					// We haven't found a client, so add them to the list
					serverclients.add(new NordeDorServerClient(RemoteAddress, ClientId));
					index++;
					foundlocation = index;
				}
				thisclient = serverclients.get(foundlocation);
			}
		}
		return thisclient;
	}

	private synchronized String[] _getClients() {
		int replicate = 1;// number of times to replicate data if it is long be multiply entries displayed
		if (serverclients == null) {
			return null;
		}
		String[] data = new String[serverclients.size() * replicate];
		int cnt = 0;
		do {
			for (NordeDorServerClient sc : serverclients) {
				if (sc != null) {
					data[cnt] = sc.getString();
				}
				cnt++;
			}
			replicate--;
		} while (replicate > 0);
		return data;
	}

	// Implementation of the NetworkCallback interface
	public String actionServerResponse(String Data, long rcvtime, Object CallBack) {
		// Are we a client returning this data??
		if (Data.indexOf(":SAID:") > -1) {
			// We have an announcement, we need to broadcast to all, then say it
			tcpserver.sendCommandToAll(Data, null);
			// Speak the appropriate information
			String[] sayThis = Data.split(":SAID:");
			if (sayThis.length > 1) {
				InterfaceManager.speech.speakAnnouncement(sayThis[0], sayThis[1], Speech.WINDOW_VOICE, InterfaceManager.getContext());
			}
			((NordeDorServerClient) CallBack).updateReceiveStats(Data.length(), System.currentTimeMillis());
		} else if (Data.contains("STOP")) {
			InterfaceManager.getContest().TheContestControls.StopContest(getString(R.string.stopped), true, false,
					InterfaceManager.getContest());
			((NordeDorServerClient) CallBack).updateReceiveStats(Data.length(), System.currentTimeMillis());
		} else if (Data.contains("START@")) {
			String[] stData = Data.split("@");
			try {
				if (stData.length == 12) {
					InterfaceManager.getContest().TheContestControls.StartContest(stData[1], Long.parseLong(stData[2]),
							Long.parseLong(stData[3]), Long.parseLong(stData[4]), Long.parseLong(stData[5]),
							Long.parseLong(stData[6]), Integer.parseInt(stData[7]), Integer.parseInt(stData[8]),
							Integer.parseInt(stData[9]), Integer.parseInt(stData[10]), Integer.parseInt(stData[11]), true, false, true,
							InterfaceManager.getContest());
				}
			} catch (Exception e) {
				Utils.Loge(TAG, "START not understood: " + e);
			}
			((NordeDorServerClient) CallBack).updateReceiveStats(Data.length(), System.currentTimeMillis());
		} else if (Data.contains("PAUSE")) {
			InterfaceManager.getContest().TheContestControls.PauseContest(getString(R.string.paused), true,
					TimeFunctions.getCorrectedSystemTime() , false, InterfaceManager.getContest());
			((NordeDorServerClient) CallBack).updateReceiveStats(Data.length(), System.currentTimeMillis());
		} else if (Data.contains("RESUME")) {
			InterfaceManager.getContest().TheContestControls.RestartContest(getString(R.string.resumed), true, 0, false,
					InterfaceManager.getContest());
			((NordeDorServerClient) CallBack).updateReceiveStats(Data.length(), System.currentTimeMillis());
		} else if (((NordeDorServerClient) CallBack).mXMLHandler.feedInXML(Data, (NordeDorServerClient) CallBack)) {
			// if we have data from your remote client, then action
			((NordeDorServerClient) CallBack).updateReceiveStats(((NordeDorServerClient) CallBack).mXMLHandler.LastXMLLength,
					System.currentTimeMillis());
			return getServerResponse(((NordeDorServerClient) CallBack).mXMLHandler);
		}
		return null;
	}

	private StringBuilder sXML = new StringBuilder();

	public synchronized String getServerResponse(XMLHandler mXMLHandler) {
		String returndata = null;
		// We need to return the XML of what the client needs
		sXML.setLength(0);

		try {
			// start the xml
			sXML.append("<F3KContest ");
			sXML.append(InterfaceManager.getContest().getContestCDStateAttributes(true));
			sXML.append(" >\n");

			// write out the settings to xml
			sXML.append(InterfaceManager.getContest().TheContestSettings.writeXML(true));
			sXML.append(InterfaceManager.getContest().TheContestSettings.getContestPilotMatrixXML(true,
					PushPullList.Direction.PULL_FROM_SERVER, true));

			// write out the tasks to xml
			sXML.append(InterfaceManager.getContest().TheTaskList.getSAXXML(mXMLHandler.getCompatability(), true,
					mXMLHandler.tasksClientCRClist));

			// write contest data to xml
			sXML.append(InterfaceManager.getContest().TheResultList.getSAXXML(mXMLHandler.getCompatability(), true, true,
					PushPullList.Direction.PULL_FROM_SERVER, mXMLHandler.contestresultsClientCRClist));

			// write out the client data to the xml
			sXML.append(mXMLHandler.getClientResultList().getSAXXML(mXMLHandler.getCompatability(), true, true,
					PushPullList.Direction.PUSH_TO_SERVER, mXMLHandler.resultsClientCRClist));

			// finish the xml
			sXML.append("</F3KContest>");

			// Append specially formatted data telling client that there is a newer software version
			if (mXMLHandler.getClientVersion() == null || "".equals(mXMLHandler.getClientVersion())) {
				sXML.append("\n" + InterfaceManager.getContext().getString(R.string.f3k_server_message) + "::SAID:"
						+ InterfaceManager.getContext().getString(R.string.please_update_f3k_master));
			}
			returndata = sXML.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returndata;
	}

	public long getCorrectedSystemTime() {
		return TimeFunctions.getCorrectedSystemTime();
	}

	WifiManager wifi;
	WifiManager.MulticastLock lock;
}
