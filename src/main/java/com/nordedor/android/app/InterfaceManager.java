/*
 * Static hub that ties the app's UI to four bound background services (timer, hardware sensors,
 * network client and network server) and to the one shared Contest. setCallback must run first. It
 * stores the activity as the callback, creates the storage folders, speech and audio, binds the
 * services and settles the device UUID; once the hardware service is bound, its connection calls
 * continueWithStartup. Timer ticks arrive in TimerServiceConnection, which advances the contest
 * and the current flight, drives beeps and speech, and pushes updates to the callback.
 * NotifyChanged is the common exit after a change: it refreshes the views, schedules a throttled
 * network broadcast of the contest XML and schedules a merged, delayed save to an XML file named
 * after the contest. The service wrappers that return a value fall back to a fixed value (false,
 * 0, 50 or null) when the service is not bound or the remote call throws.
 */
package com.nordedor.android.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.widget.Toast;

import com.nordedor.android.services.HardwareServices;
import com.nordedor.android.services.IHardwareServices;
import com.nordedor.android.services.IHardwareServicesCallback;
import com.nordedor.android.services.INetworkClientServices;
import com.nordedor.android.services.INetworkClientServicesCallback;
import com.nordedor.android.services.INetworkServerServices;
import com.nordedor.android.services.INetworkServerServicesCallback;
import com.nordedor.android.services.ITimerService;
import com.nordedor.android.services.ITimerServiceCallback;
import com.nordedor.android.services.NetworkClientServices;
import com.nordedor.android.services.NetworkServerServices;
import com.nordedor.android.services.NotifyFlasher;
import com.nordedor.android.services.TimerService;
import com.nordedor.audio.AudioManager;
import com.nordedor.audio.Speech;
import com.nordedor.common.SharedPreferenceManager;
import com.nordedor.common.Strings;
import com.nordedor.common.TimeFunctions;
import com.nordedor.common.Utils;
import com.nordedor.common.XMLHandler;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.Flight;
import com.nordedor.f3k.Task;
import com.nordedor.library.R;
import com.nordedor.network.BluetoothManager;
import com.nordedor.network.CommManager;

import java.lang.reflect.Field;
import java.util.UUID;

public class InterfaceManager  {

	/**
	 * Network roles applied by setNetworkMode. SERVER_RUNNING is never restored from preferences:
	 * setPrefs turns it into SEARCH_FOR_SERVER. DISABLED has no branch of its own, so with the
	 * network enabled that mode is only stored and notified.
	 */
	public static enum ClientModes { SEARCH_FOR_SERVER, F3K_MASTERS, MANUAL_ADDRESS, SERVER_RUNNING, DISABLED }
	
	private static final boolean DEBUG = false;
	
	private static final String TAG = "InterfaceManager";
	
	/**
	 * The single contest that every connection, timer tick and helper reads and changes; it is
	 * assigned only here and never replaced.
	 */
	private static Contest MyContest = new Contest();
	
	/**
	 * Created when the class loads, so it posts to the looper of the loading thread; beeps,
	 * delayed saves and broadcasts all run through it.
	 */
	private static Handler mHandler = new Handler();
	
	/**
	 * Replaced by each loadFromFile call, which feeds the file content into the contest it was
	 * built for.
	 */
	private static XMLHandler xmlfilehandler;
	
	/**
	 * The activity passed to setCallback, which is also used as the Context. releaseServices
	 * clears it, and after that most methods skip their UI work.
	 */
	private static ContestDirectorCallback callback;
	
	public static AudioManager audio = new AudioManager();
	
	/**
	 * Ports handed to the server service when it starts listening.
	 */
	public static int TCPServerPort = 4451;
	public static int UDPDiscoveryPort = 9886;
	
	/**
	 * Gates sendDataNew and picks the branch of setNetworkMode; restored from the "bEnableNetwork"
	 * preference.
	 */
	private static boolean bNetworkEnabled = false;
	/**
	 * Becomes true only after a server round-trip of good quality (see networkEvent) and false
	 * again after a poor one; while false, a client sends nothing through sendDataNew.
	 */
	private static boolean mAllowedToSend = false;
	
	public static String Version;
	
	public static Speech speech;
	
	private static boolean isOnFieldDisplay = false;
	
	/**
	 * Device identity persisted under the "UUID" preference; it stays null until setCallback
	 * parses a valid stored value.
	 */
	private static UUID mUUID;
	
	/**
	 * Last file content read by loadFromFile; null if the read failed.
	 */
	private static String xml = null;
	
	private static Flight lastFlight = null;
	
	/**
	 * Valid only after setCallback has stored a parseable UUID, because mUUID is null before that.
	 */
	public static String getUUID() {
    	return mUUID.toString();
    }
	
	/**
	 * The order matters. The callback must be set before checkDirectories, which reads the app
	 * root through getContext. The context must implement ContestDirectorCallback, otherwise the
	 * cast throws ClassCastException.
	 */
	public static void setCallback(Context context, String version) {
		
		Version = version;
		
		callback = (ContestDirectorCallback) context;
		
		// Create main directories if not exists
		checkDirectories();
		
		speech = new Speech(context); 
		
		// Binding is asynchronous: the service fields stay null until each connection's
		// onServiceConnected runs.
		initServices(context);
		
		audio.Init(context);
		
		// Setup audio pref's
		audio.setPrefs(context);
		
		// Setup UUID
		String sUUID = (String) SharedPreferenceManager.getValue("UUID", java.util.UUID.randomUUID().toString(), context);
		// The random UUID is only a default for when nothing is stored. A malformed stored string
		// is caught and leaves mUUID unchanged.
		if (!Utils.checkForNull(sUUID)) {
			if (sUUID.length() > 0) {
				try {
					mUUID = java.util.UUID.fromString(sUUID);
				} catch (Exception e) {			
				}
			}
		}
		// Writing the value back keeps the UUID drawn on the first run, so it stays the same on
		// every later start.
		SharedPreferenceManager.setValue("UUID", sUUID, context);
	}
	
	/**
	 * Wrapper method for toast.
	 * @param resid
	 * @param toast_sec
	 */
	public static void showToast(int resid /* Resource ID */, int toast_sec) {
		// With no callback there is no Context to resolve the string, so the resource id is only
		// logged.
		if (getContext() == null) {
			Utils.Loge(TAG, "CONTEXT IS NULL, NOT SHOWING TOAST: " + resid);
			return;
		}
		InterfaceManager.showToast(getContext().getString(resid), toast_sec);
	}

	/**
	 * Wrapper method for toast.
	 * @param toasttext
	 * @param toast_sec
	 */
	public static void showToast(String toasttext, int toast_sec) {
		if (getContext() != null) {
			Toast.makeText(getContext(), toasttext, toast_sec).show();
		}
	}
	
	/**
	 * Reads the "free" string resource and compares it with "true". It counts as free when no
	 * callback is set yet.
	 */
	public static boolean isFree() {
		if (getContext() == null) {
			return true;
		}
		return getContext().getString(R.string.free).equals("true");
	}
	
	/**
	 * Convenience method for getting current context from callback
	 * @return
	 */
	public static Context getContext() {
		// Works only because setCallback stored an object that is both the callback and a Context.
		return callback == null ? null : (Context) callback;
	}
	
	public static boolean isNetworkEnabled() {
		return bNetworkEnabled;
	}

	public static void setNetworkEnabled(Boolean b) {
		bNetworkEnabled = b;
	}
		
	public static boolean isAllowedToSend() {
		return mAllowedToSend;
	}

	public static void setAllowedToSend(Boolean bool) {
		/*
		 * If allowed to send we should be in a discovered state, and if not allowed to send we should be trying to determine the serveroffset.
		 */
		mAllowedToSend = bool;
	}
	
	private static HardwareServicesConnection hardwareconnection;
	/**
	 * Registers itself with the hardware service to receive launch and landing triggers, which it
	 * turns into timer clicks on the shared contest. Its connection to the service is what lets
	 * startup continue.
	 */
	static class HardwareServicesConnection implements ServiceConnection, IHardwareServicesCallback {

		public void onServiceConnected(ComponentName className, IBinder boundService) {
			hardwareservices = IHardwareServices.Stub.asInterface(boundService);
			try {
				hardwareservices.addListener(this);		
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Startup of the UI waits for this binding, so the hardware getters used during
			// startup see a bound service.
			if (callback != null) {
				callback.continueWithStartup(); // Continue setup of application / UI
			}
	    }
		public void onServiceDisconnected(ComponentName className) {
			hardwareservices = null;
	    }

		public IBinder asBinder() {
			return null;
		}

		/**
		 * A landing is ignored when no flight is in progress, so a stray landing trigger cannot
		 * start a flight through doClick.
		 */
		public void landTriggered(long time) throws RemoteException {
			if (callback == null || MyContest.TheFlightList.getCurrentFlight() == null) {
				return;
			}
			TimerInterface.doClick(time, MyContest, callback.getContext());
		}

		/**
		 * A launch is ignored while a flight is in progress, so a second launch trigger cannot end
		 * the running flight through doClick.
		 */
		public void launchTriggered(long time) throws RemoteException {
			if (callback == null || MyContest.TheFlightList.getCurrentFlight() != null) {
				return;
			}
			TimerInterface.doClick(time, MyContest, callback.getContext());
		}			

		/**
		 * Lets the hardware service ask whether the contest currently has a flight in progress.
		 */
		public boolean isFlying() throws RemoteException {
			return (MyContest != null && MyContest.TheFlightList != null
				    && MyContest.TheFlightList.getCurrentFlight() != null);
		}

	}
	private static IHardwareServices hardwareservices;

	private static NetworkClientServicesConnection clientconnection;
	/**
	 * Receives messages from the network client service and feeds contest XML from the server into
	 * the shared contest through its own XMLHandler.
	 */
	static class NetworkClientServicesConnection implements ServiceConnection, INetworkClientServicesCallback {

		private XMLHandler xmlhandler = new XMLHandler(MyContest, null);
				
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			clientservices = INetworkClientServices.Stub.asInterface(boundService);
			try {
				clientservices.addListener(this);		
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	    }
		public void onServiceDisconnected(ComponentName className) {
			clientservices = null;
	    }

		public IBinder asBinder() {
			return null;
		}

		public void serverDiscovered(String server) throws RemoteException {
		}

		/**
		 * Messages are told apart by substring, and the first match wins: "*** Bye", then
		 * ":SAID:", "CHECKIN", "SERVEROFFSET@@", and only then contest XML.
		 */
		public void networkEvent(String Event, String server, long eventtime, String data)  throws RemoteException {
			if (DEBUG) {
				Utils.Logd(TAG, "networkEvent: data: " + data);
			}
			if (data.indexOf("*** Bye") != -1) {
				// Disconnected, nothing to do
			} else if (data.indexOf(":SAID:") > -1) {
				// The text before ":SAID:" is passed as the first argument and the text after it
				// as the second, spoken with the window voice; a line with nothing after it is not spoken.
				String[] d = data.split(":SAID:");
				if (d.length > 1) {
					speech.speakAnnouncement(d[0], d[1], Speech.WINDOW_VOICE, getContext());
				}
			} else if (data.indexOf("CHECKIN") > -1) {
				// The server's CHECKIN asks each client for its contest; the reply is sent only
				// once time sync has allowed sending.
				if (isAllowedToSend()) {
					InterfaceManager.sendDataNew(
							MyContest.getXMLStringNew(false, true, "InterfaceManager.networkEvent", xmlhandler)
							);
				}
			} else if (data.indexOf("SERVEROFFSET@@") > -1) { /* Android device only */ 
				if (DEBUG) {
					Utils.Logd(TAG, "Client: SERVEROFFSET");
				}
				// Calculate the server offset here 
				// xtra data is passed after SERVEROFFSET@@
				if (TimeFunctions.setServerRTTNew(eventtime, data)) {
					// The RTT is good quality
					if (!isAllowedToSend()) {
						setAllowedToSend(true);
					}
					InterfaceManager.sendDataNew(
							MyContest.getXMLStringNew(false, true, "InterfaceManager.networkEvent", xmlhandler)
							);
				} else {
					// The RTT is below average quality need to retry 
					if (isAllowedToSend()) {
						setAllowedToSend(false);
					}
					TimeFunctions.DiscoverServerOffset();
				}
			} else if (TimeFunctions.getServerOffset() != 0) {
				// Contest XML is merged only once a non-zero server offset exists, so data is not
				// fed in before the clocks are synced.
				xmlhandler.feedInXML(data, null);
			}
		}
	}
	private static INetworkClientServices clientservices;
	
	private static NetworkServerServicesConnection serverconnection;
	/**
	 * Only registers itself as listener of the server service; it handles no callbacks of its own.
	 */
	static class NetworkServerServicesConnection implements ServiceConnection, INetworkServerServicesCallback {

		public void onServiceConnected(ComponentName className, IBinder boundService) {
			serverservices = INetworkServerServices.Stub.asInterface(boundService);
			try {
				serverservices.addListener(this);		
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	    }
		public void onServiceDisconnected(ComponentName className) {
			serverservices = null;
	    }
		public IBinder asBinder() {
			return null;
		}

	}
	private static INetworkServerServices serverservices;
	
	// Time to check timer event
	public static final int flighttimerinterval = 1000;
		
	private static TimerServiceConnection timerconnection;
	/**
	 * Receives the window and flight timer ticks. Its fields are reused from one tick to the next.
	 */
	static class TimerServiceConnection implements ServiceConnection, ITimerServiceCallback {
		
		/**
		 * Text returned by MyContest.Update and spoken by speakContest. Ticks while the contest is
		 * stopped or paused leave it unchanged, so those ticks pass on the last value again.
		 */
		StringBuilder sRetWindowCaller = null; 
		
		private Flight mCurrentFlight = null;
		private Task task = null;
		/**
		 * Reset on every flight tick and set only when this tick stops or flags the flight at its
		 * target.
		 */
		private boolean hasReachedTarget = false;

		public void onServiceConnected(ComponentName className, IBinder boundService) {
			timerservice = ITimerService.Stub.asInterface(boundService);
			try {
				timerservice.addListener(this);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			timerservice = null;
		}

		public IBinder asBinder() {
			return null;
		}
		
		/*
		 * Window Timer: called by the timer service on each window timer tick
		 */
		public void windowUpdated(long elapsed, long time) throws RemoteException {
			
			// A stop flagged through mIsStopping is carried out on the next window tick and the
			// flag is then cleared, so the stop runs once, inside the timer callback.
			if (MyContest.TheContestControls.mIsStopping) {
				MyContest.TheContestControls.StopContest(getContext().getString(R.string.stopped), true, false, MyContest);
				MyContest.TheContestControls.mIsStopping = false;
			}

			// Only update while the contest is running and not paused
			if (MyContest.TheContestState.isRunning() && !MyContest.TheContestState.isPaused()) {
				
				sRetWindowCaller = MyContest.Update(time, MyContest.TheTaskList.getCurrentTask());		

				// Beeps on each tick while fewer than 6 segment seconds remain. For example, at 5,
				// 4, 3, 2, 1 and 0 seconds left this gives six beeps, one per one-second tick.
				if (MyContest.TheContestState.mDerivedSegmentSeconds < 6 && audio.getIsBeep()) {
					Beep(0);
				}

				if (callback != null) {
					callback.windowUpdate();
				}

				// Send the window time to the comm port
				if (!BluetoothManager.isAlti()) {
					// Sends the window time, the light level (50 when the hardware service is
					// unbound) and the state colours to the comm port, except when the Bluetooth
					// device is an Alti.
					CommManager.sendCommPortTimeMessage(
							MyContest.TheContestState.mDerivedSegmentSeconds,
							getLightPercent(),
							Strings.getWindowStateTextColorArray(MyContest),
							MyContest,
							getContext());
				}

				// Update the listview if tasks were added
				if (TaskListInterface.bTaskListUpdated) {
					// The flag is consumed here, so many additions between two ticks cause a
					// single refresh.
					NotifyChanged(false, false, true);
					TaskListInterface.bTaskListUpdated = false;
				}

				if (MyContest.TheTaskList.getStartedNewTaskAndResetIt(time,
						MyContest,
						MyContest.TheFlightList.getCurrentFlight())) {
					// Update the views if a new task was started
					NotifyChanged(false, false, true);
				}
				
			}
			
			// Checked on every tick, including while paused, so a finished window still stops a
			// paused contest.
			if (MyContest.TheContestState.mFlightWindowIsComplete &&
					(MyContest.TheContestState.isRunning() || MyContest.TheContestState.isPaused())) {
				MyContest.TheContestControls.StopContest(getContext().getString(R.string.contest_complete), false, false, MyContest);
			}

			// Default the target for dynamic 
			if (MyContest.TheTaskList.getCurrentTask() != null && 
					MyContest.TheContestState.mstate != 2 && MyContest.TheContestState.mstate != 3) {
				MyContest.TheTaskList.getCurrentTask().defaultTarget();
			}
			
			// Runs on every tick, whatever the contest state is.
			speech.speakContest(
					sRetWindowCaller, 
					MyContest.TheFlightList.getCurrentFlight(), 
					MyContest.TheTaskList.getCurrentTask(), 
					MyContest,
					getContext()
					);

		}

		/*
		 * Flight Timer: called by the timer service on each flight timer tick
		 */
		public void flightUpdated(long elapsed, long time) throws RemoteException {
			
			mCurrentFlight = MyContest.TheFlightList.getCurrentFlight();
			if (mCurrentFlight != null) {

				// Update flight
				mCurrentFlight.Update(time, MyContest.TheTaskList.getCurrentTask(), MyContest.TheContestState.getOriginalStartTime());

				task = MyContest.TheTaskList.getCurrentTask();
				hasReachedTarget = false;

				// Beep during the first seconds of a flight, then check for flight timer beeps
				long duration = mCurrentFlight.getDurationRounded();
				// Short beeps during the first seconds of a flight. This check does not look at
				// the beep preference, unlike the countdown below.
				if (duration >= 1000 && duration <= 4000) {
					BeepFlight(50);
				}
				// Countdown beeps while the whole seconds left before the target are 5 down to 0.
				// The cast truncates toward zero: 5400 ms gives 5 and beeps, 6200 ms gives 6 and
				// does not, and -900 ms gives 0 and still beeps.
				if (audio.getIsBeep() && (task != null && task.getCurrentTargetFull() > 0 && (int) (mCurrentFlight.getTargetRemaining() / 1000) < 6 && (int) (mCurrentFlight.getTargetRemaining() / 1000) >= 0)) {
					BeepFlight(0);
				}

				// Stop the flight at the target unless the target is dynamic
				if ((int) (mCurrentFlight.getTargetRemaining() / 1000) <= 0 && MyContest.TheContestState.isRunning() && task != null && task.getCurrentTargetFull() > 0 && mCurrentFlight.InProgress() && mCurrentFlight.QualifyingStopWindowState == -1) {
					if (!task.isDynamicTarget()) {
						mCurrentFlight.QualifyingStop(
								mCurrentFlight.getStartTime() + 
								task.getCurrentTargetFull(), 
								MyContest.TheContestState.mstate);
					}
					hasReachedTarget = true;
				} 
				
				speech.DoFlightCommentary(mCurrentFlight, task, MyContest.TheContestSettings.getTargetCountFor(), MyContest.TheContestSettings.isTargetCountUp(), MyContest, getContext());
				// Announces a reached target when the truncated seconds left are a multiple of 5.
				// Any value from -999 to 999 ms gives 0; -5000 to -5999 ms gives -5.
				if (hasReachedTarget && ((int) (mCurrentFlight.getTargetRemaining() / 1000)) % 5 == 0) {
					speech.speakTargetReached(getContext());
				}

				//Update the views 
				if (callback != null) {
					callback.flightUpdate(mCurrentFlight, task);
				}
			}
		}
	}
	private static ITimerService timerservice;
	
	public static boolean isOnFieldDisplay() {
		return isOnFieldDisplay;
	}
	public static void setOnFieldDisplay(boolean bool) {
		isOnFieldDisplay = bool;
	}
	public static void setOnField(boolean reload, boolean onfield) {
		isOnFieldDisplay = onfield;
		if (callback != null) {
			callback.setOnField(reload, onfield);
		}
	}
	
	/**
	 * Does nothing while the timer service is unbound.
	 */
	public static void startWindowTimer(long started) {
		try {
			if (timerservice != null) {
				timerservice.startWindowTimer(started, flighttimerinterval);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static void stopWindowTimer() {
		try {
			if (timerservice != null) {
				timerservice.stopWindowTimer();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The flying flag, the flight list and the views are updated even when the timer service is
	 * unbound, so the UI shows the flight at once.
	 */
	public static void startFlightTimer(long started) {
		try {
			if (timerservice != null) {
				timerservice.startFlightTimer(started, flighttimerinterval);
			}
			/* Speech will be done in the timer callback */
			// Make sure view is updated immediately
			setFlying(true);
			if (callback != null) {
				callback.refreshFlightList(true, true);
			}
			NotifyChanged(true, false, true);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the flying flag and refreshes the views at once, as startFlightTimer does.
	 */
	public static void stopFlightTimer() {
		try {
			if (timerservice != null) {
				timerservice.stopFlightTimer();
			}
			/* Speech will be done in the timer callback */
			// Make sure view is updated immediately
			setFlying(false);			
			if (callback != null) {
				callback.refreshFlightList(false, true);
			}
			NotifyChanged(true, false, true);
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/////////////////////////////// START BASIC FUNCTIONS
	
	static void initServices(Context context) {
		// BIND_AUTO_CREATE starts each service if it is not running. Each connection fills its
		// service field later, in onServiceConnected.
		timerconnection = new TimerServiceConnection();		
		Intent iTimer = new Intent(context, TimerService.class);
		context.bindService(iTimer, timerconnection, Context.BIND_AUTO_CREATE);
		
		serverconnection = new NetworkServerServicesConnection();
		Intent iServer = new Intent(context, NetworkServerServices.class);
		context.bindService(iServer, serverconnection, Context.BIND_AUTO_CREATE);
		
		clientconnection = new NetworkClientServicesConnection();
		Intent iClient = new Intent(context, NetworkClientServices.class);
		context.bindService(iClient, clientconnection, Context.BIND_AUTO_CREATE);
		
		hardwareconnection = new HardwareServicesConnection();
		Intent iHardware = new Intent(context, HardwareServices.class);
		context.bindService(iHardware, hardwareconnection, Context.BIND_AUTO_CREATE);
	}
	
	static void releaseServices(Context context) {
		
		try {
			// The timer service is shut down while it is still bound; then each binding is
			// released. Each step catches its own exceptions, so one failing unbind does not skip
			// the rest.
			if (timerconnection != null && timerservice != null)
				timerservice.shutdown();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		try { if (timerconnection != null && context != null) context.unbindService(timerconnection); } catch (Exception e) { }
		timerconnection = null;

		try {
			if (hardwareconnection != null && context != null)
				context.unbindService(hardwareconnection);
		} catch (Exception e) {
		} 
		hardwareconnection = null;
		
		try {
			if (serverconnection != null && context != null)
				context.unbindService(serverconnection);
		} catch (Exception e) {
		}
		serverconnection = null;

		try {
			if (clientconnection != null && context != null)
				context.unbindService(clientconnection);
		} catch (Exception e) {
		}
		clientconnection = null;
		
		// Release handler
		try {
			// Drops pending delayed saves, broadcasts and beeps posted to mHandler.
			if (mHandler != null)
				mHandler.removeCallbacksAndMessages(null);
		} catch (Exception e) { }
		
		// Release callback interface
		callback = null;
		
		// Release audiomanager
		if (audio != null) {
			audio.Shutdown();
		}

		// Release speech system
		if (speech != null) {
			speech.ShutdownNew(context);
		}
		
	}
	
	/**
	 * Saves the contest name to the mContestName_V2 preference
	 * @param context
	 */
	public static void saveContestName(Context context) {
		// The name is stored only when it is non-null; otherwise the previous preference value
		// stays.
		if (MyContest != null && 
				MyContest.TheContestSettings != null &&
				MyContest.TheContestSettings.getName() != null) {
			SharedPreferenceManager.setValue("mContestName_V2", MyContest.TheContestSettings.getName(), context);
		}
	}

	/**
	 * Delete ALL tasks. 
	 * @param fromClick 
	 */
	public static void deleteAllTasks(boolean fromClick) {
		// A running or paused contest is stopped before its tasks are removed.
		if (MyContest != null && MyContest.TheTaskList != null) {
			if (MyContest.TheContestState.isRunning() || MyContest.TheContestState.isPaused()) {
				// stop contest if not stopped
				MyContest.TheContestControls.StopContest("", true, fromClick, MyContest);
			}

			// Remove all tasks
			MyContest.TheTaskList.deleteTasks();

			// Update view
			NotifyChanged(false, false, true);
		}
	}

	/**
	 * Delete ALL flights, stopping the flight timer if a flight is in progress.
	 */
	public static void deleteAllFlights() {
		// The flight timer is stopped first so no tick updates a flight that has been removed;
		// deleteFlights also gets the result list.
		if (MyContest != null && MyContest.TheFlightList != null) {
			Flight mCurrentFlight = MyContest.TheFlightList.getCurrentFlight();
			if (mCurrentFlight != null) {
				stopFlightTimer();
			}

			// Remove all flights
			MyContest.TheFlightList.deleteFlights(MyContest.TheResultList);

			// Update view
			if (callback != null) {
				callback.refreshFlightList(true, false);
			}
			NotifyChanged(false, false, true);
		}
	}

	/**
	 * Loads the saved XML of the current contest from external storage into the given contest.
	 * @param contest
	 */
	public static synchronized void loadFromFile(Contest contest) {
		// Loads into the given contest, but the file name comes from the shared contest's name; a
		// null name becomes "", giving "xml/.xml".
		xml = null;
		String fileRoot = getContext().getString(R.string.app_root);
		xmlfilehandler = new XMLHandler(contest, null);
		String name = MyContest.TheContestSettings.getName();
		if (Utils.checkForNull(name)) {
			name = "";
		}
		try {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileRoot + "/xml/" + name + ".xml";
			// Appending an empty string creates the file if it is missing, so GetFile returns an
			// empty string for a new contest. An empty or null result is not fed in.
			Utils.AppendFile(path, "");
			xml = Utils.GetFile(path);
		} catch (Exception e) {
			// On failure xml stays null, and the flight list and views are still refreshed.
			Toast.makeText(getContext(), R.string.no_sd_card, Toast.LENGTH_SHORT).show();
		}
		if (xml != null && xml.length() > 0) {
			xmlfilehandler.feedInXML(xml, null);
		}
		if (callback != null) {
			callback.refreshFlightList(true, true);
		}
		NotifyChanged(false, false, true);
	}

	/**
	 * Restarts the flight timer if the last flight is still in progress.
	 */
	public static void checkLastFlight() {
		// After a restart, a last flight still in progress gets its flight timer resumed from its
		// stored start time, unless the timer is already running.
		if (MyContest.TheFlightList != null) {
			lastFlight = MyContest.TheFlightList.getLastFlight();
			if (lastFlight != null && lastFlight.InProgress()) {
				try {
					if (timerservice != null && !timerservice.isFlightRunning()) {
						startFlightTimer(lastFlight.getStartTime());
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * With b true the CD name is stored, Wi-Fi is offered and the server starts only if it is not
	 * already listening. With b false the server call is always made.
	 */
	public static void startServer(boolean b, String cdname, Context context, ClientModes mode)
	{
		try {
			if (b) {
				MyContest.TheContestSettings.setCDName(cdname);
			}
			if (serverservices != null) {
				if (b)
					turnOnWiFi(context, mode);
				// If server is running then do not start
				if (!isServerListening() || !b) {
					serverservices.startServer(b, TCPServerPort, UDPDiscoveryPort);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private static void turnOnWiFi(Context context, ClientModes mode) {
		// Only these two modes prompt. The Yes handler checks again because Wi-Fi may have been
		// turned on while the dialog was open.
		if (mode == ClientModes.SEARCH_FOR_SERVER || mode == ClientModes.SERVER_RUNNING) {
			final WifiManager wfm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if (!wfm.isWifiEnabled()) {
				new AlertDialog.Builder(context)
				.setTitle(R.string.multiplayer_is_enabled)
				.setMessage(R.string.turn_wifi_on_now_)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						try {
							if (!wfm.isWifiEnabled()) {
								wfm.setWifiEnabled(true);
							}
						} catch (Exception ex) {
						}
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
					}
				})
				.show();
			}
			
		}
	}
	
	/**
	 * Gets if WiFi "Avoid poor connections" in advanced settings is enabled on the current device.<br>
	 * Returns false below API 15. If the setting has never been stored, falls back to the
	 * platform default read by reflection on API 17+, and to true on API 15 and 16.
	 */
	@SuppressLint({ "NewApi", "InlinedApi" })
	public static boolean isPoorNetworkAvoidanceEnabled(Context ctx) {
	    ContentResolver cr = ctx.getContentResolver();
	    boolean isEnabled = false;
	    int result;
	    //We can't just use Settings.Global.getInt b/c Global was only added in 17+
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        result = Settings.Global.getInt(cr,
	        "wifi_watchdog_poor_network_test_enabled", -1);
	    } else {
	        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
	            return false;
	        }
	        result = Settings.Secure.getInt(cr,
	            "wifi_watchdog_poor_network_test_enabled", -1);
	    }
	    // -1 means the setting was never stored. A stored 1 means enabled and any other stored
	    // value disabled. If the reflective lookup fails, the result stays false.
	    if(result != -1) {
	        isEnabled = (result == 1);
	    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        Field defValField;
	        try {
	            defValField = Class.forName("android.net.wifi.WifiWatchdogStateMachine").getField(
	                "DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");
	            if(!defValField.isAccessible()) {
	                defValField.setAccessible(true);
	            }
	            isEnabled = defValField.getBoolean(null);
	        } catch (IllegalAccessException e) {
	        } catch (NoSuchFieldException f) {
		    } catch (ClassNotFoundException g) {
		    } catch (IllegalArgumentException h) {
		    }
	    } else {
	        isEnabled = true;
	    }
	    return isEnabled;
	}
	
	public static void shutdownServer()
	{
		try {
			if (serverservices != null) {
				serverservices.shutdownServer();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public static String[] getClients()
	{
		try {
			if (serverservices != null) {
				return serverservices.getClients();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void shutdownClient()
	{
		try {
			if (clientservices != null) {
				clientservices.shutdownClient();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean isServerListening()
	{
		try {
			if (serverservices != null) {
				return serverservices.isListening();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static boolean isManualServer()
	{
		try {
			if (clientservices != null) {
				return clientservices.isManualServer();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static void setManualServer(boolean bool)
	{
		try {
			if (clientservices != null) {
				clientservices.setManualServer(bool);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static String getServer()
	{
		try {
			if (clientservices != null) {
				return clientservices.getServer();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null server is stored as "" in the preference but passed on to the service as null.
	 */
	public static void setServer(String server)
	{
		if (server == null) {
			SharedPreferenceManager.setValue("ServerName", "", getContext());
		} else {
			SharedPreferenceManager.setValue("ServerName", server, getContext());
		}
		try {
			if (clientservices != null) {
				clientservices.setServer(server);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static void enableClient(final boolean bool, final Context context, ClientModes mode)
	{
		try {
			if (clientservices != null)
			{
				boolean isPoorNetworkAvoidanceEnabled = InterfaceManager.isPoorNetworkAvoidanceEnabled(context);
	        	// The warning dialog does not block: the client is enabled right away, whatever
	        	// button the user picks.
	        	if (bool && isPoorNetworkAvoidanceEnabled) {
					new AlertDialog.Builder(context)
					.setTitle(R.string._avoid_poor_connections_is_enabled)
					.setMessage(R.string.avoid_poor_connections_message)
		        	.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int whichButton) {
		        		}
		        	})
		        	.setPositiveButton(R.string.show_settings, new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int whichButton) {
		        			showAdvancedWifiIfAvailable(context);	        					        			
		        		}
		        	})
		        	.show();
	        	}
				if (bool) {
					turnOnWiFi(context, mode);
				}
				clientservices.enableClient(bool);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lets callers start an activity only when one resolves, which avoids
	 * ActivityNotFoundException.
	 */
	public static boolean activityExists(Context ctx, Intent intent) {
	    final ResolveInfo info = 
	        ctx.getPackageManager().resolveActivity(
	            intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return (info != null);
	}
	public static void showAdvancedWifiIfAvailable(final Context ctx) 
	{
		Intent i = new Intent(Settings.ACTION_WIFI_IP_SETTINGS);
	    if (InterfaceManager.activityExists(ctx, i)) {
	        ctx.startActivity(i);
	    }
	}

	public static boolean isConnected()
	{
		try {
			if (clientservices != null) {
				return clientservices.isConnected();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}	
	
	public static void sendDataNew(String data) {
		if (isNetworkEnabled()) {
			// While this device is the listening server, a talk message goes out as it is; for
			// anything else "CHECKIN" is broadcast, and each client answers with its own contest
			// XML. As a client, data goes out only when it is non-null and time sync has allowed
			// sending.
			if (isServerListening()) {
				try {
					// Example: "Task 2:SAID:Launch" goes out unchanged, while contest XML is
					// replaced by "CHECKIN", so the clients answer with their own contests in
					// networkEvent.
					serverservices.sendToAll(data != null && data.contains(":SAID:") ? data : "CHECKIN");
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else if (data != null) {
				if (isAllowedToSend()) {
					try {
						if (clientservices != null) {
							clientservices.sendData(data);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Skips the network-enabled and allowed-to-send gates and always sends through the client
	 * service if it is bound.
	 */
	public static void sendDataWithoutChecks(String data) {
		try {
			if (clientservices != null) {
				clientservices.sendData(data);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public static void flashNotification(NotifyFlasher.NotifyType flashState, int flashPeriod) {
		try {
			if (clientservices != null) {
				// The service receives the enum constant's name, not the enum itself.
				clientservices.flashNotification(flashState.name(), flashPeriod);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public static void alertMessage(String Title, String Message, boolean showOK) {
		if (callback != null) {
			callback.alertMessage(Title, Message, showOK);
		}
	}

	public static void alertMessage(String Title, int Message, boolean showOK) {
		if (callback != null) {
			callback.alertMessage(Title, Message, showOK);
		}
	}
	
	public static void alertMessage(int Title, int Message, boolean showOK) {
		if (callback != null) {
			callback.alertMessage(Title, Message, showOK);
		}
	}
	
	public static void alertMessage(int Title, String Message, boolean showOK) {
		if (callback != null) {
			callback.alertMessage(Title, Message, showOK);
		}
	}

	/**
	 * True from the moment a save is scheduled until its write finishes. Both flags are read and
	 * written under the class lock.
	 */
	private static boolean contestIsSaving = false;
	private static boolean contestChangedWhileSaving = false;

	/**
	 * saveDelay is in milliseconds; 0 still waits for a save that is already pending.
	 */
	public synchronized static void saveContestWithDelay(int saveDelay) {
		if (DEBUG)
			Utils.Logd(TAG, "Saving the contest... isSaving: " + contestIsSaving);
		// Save requests are merged. While one save is pending, later requests join it, so three
		// NotifyChanged calls within 500 ms give one write; a request that comes while the file
		// is being written gives one more save after it.
		if (!contestIsSaving) {
			contestIsSaving = true;
			mHandler.postDelayed(rSaveStateToFile, saveDelay);
		} else {
			contestChangedWhileSaving = true;
		}
	}
	
	private static Runnable rSaveStateToFile = new Runnable() {
		public void run() {
			// The file write runs on a new thread so the handler's thread is not blocked.
			new saveContestStateToXMLHelper().start();
		}
	};
	
	private static class saveContestStateToXMLHelper extends Thread {
		public void run() {			
			long mNow = System.currentTimeMillis();			
			synchronized (InterfaceManager.class) {
				// Cleared before the XML is built, so only changes made after this point cause
				// another save.
				contestChangedWhileSaving = false;
			}
			String name = MyContest.TheContestSettings.getName();
			if (Utils.checkForNull(name)) {
				name = "";
			}
			try {
                    String fileRoot = getContext().getString(R.string.app_root);

					if (DEBUG)
						Utils.Logd(TAG, "Creating new file");
					// Creates the file if it is missing before it is overwritten with the full
					// contest XML.
					Utils.AppendFileAbs(fileRoot + "/xml/" + name + ".xml", "");
					
					Utils.SaveFileAbs(fileRoot + "/xml/" + name + ".xml",
							MyContest.getXMLStringNew(false, false, "InterfaceManager.saveContestStateToXMLHelper", null)
							);
					
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Flag the saving for this to be off, and save again what changed meanwhile
			synchronized (InterfaceManager.class) {
				contestIsSaving = false;
				// Calls the synchronized method while holding the same class lock, which Java
				// allows because the lock is reentrant; the follow-up save waits 500 ms.
				if (contestChangedWhileSaving)
					saveContestWithDelay(500);
			}

			saveContestName(getContext());

			if (DEBUG)
				Utils.Logd(TAG, "InterfaceManager: Took Seconds To Save: " + String.format("%.2f", (float) (System.currentTimeMillis() - mNow) / 1000));
		}
	}
	
	private static Runnable doNotify = new Runnable() {
		// Sends the contest as it is when the delay ends, then clears isNotifying so the next
		// NotifyChanged can schedule another broadcast.
		public void run() {
			if (MyContest != null) {
				if (isAllowedToSend() || isServerListening()) {
					
					sendDataNew(MyContest.getXMLStringNew(false, true, "InterfaceManager Runnable doNotify", null));
				
				}
				isNotifying = false;
			}
		}
	};
	
	/**
	 * Broadcast throttle. Example: ten NotifyChanged calls within one second give one broadcast,
	 * 1000 ms after the first call.
	 */
	private static boolean isNotifying = false;
	
	// This is main function that notifies the views
	// Called on every UI change as well as context changes like opening/closing database, opening files and loading a contest
	public static void NotifyChanged(boolean scrollLastItem, boolean scrollFirstItem, boolean bcast) {
		
		// With no callback, nothing is refreshed, broadcast or saved.
		if (callback != null) {
			// Broadcast the contest at most once per second
			if (!isNotifying && bcast) {
				isNotifying = true;
				mHandler.postDelayed(doNotify, 1000);
			}

			// Notify the views via callback
			callback.refreshViews(scrollLastItem, scrollFirstItem);

			// Save the contest state
			saveContestWithDelay(500); // 0.5 seconds
		}
	}

	/**
	 * Each setting is read with its current live value as the default and applied through its
	 * setter. Hardware settings need the bound hardware service; otherwise the getters give 0 or
	 * false and the setters do nothing. Network is set last because setNetworkMode uses the
	 * enabled flag.
	 */
	public static void setPrefs(Context context) {
		
		// Settings
		setLaunchSensitivity((Integer) SharedPreferenceManager.getValue("mMotionLaunchSensitivity_V2", getLaunchSensitivity(), context));
		setLandingSensitivity((Integer) SharedPreferenceManager.getValue("mMotionLandingSensitivity_V2", getLandingSensitivity(), context));
		setManualServer((Boolean) SharedPreferenceManager.getValue("bManualServer", isManualServer(), context));
		setEnableMotion((Boolean) SharedPreferenceManager.getValue("bEnableMotion_V2", isEnableMotion(), context));
		setUseMotionWhenScreenOff((Boolean) SharedPreferenceManager.getValue("mUseMotionWhenScreenOff_V2", isUseMotionWhenScreenOff(), context));
		setEnableSoundInBackground((Boolean) SharedPreferenceManager.getValue("mEnableSoundInBackground_V2", isEnableSoundInBackground(), context));
		
		// Audio
		speech.setPrefs(context);
		
		setServer((String) SharedPreferenceManager.getValue("ServerName", "", context));
		setNetworkEnabled((Boolean) SharedPreferenceManager.getValue("bEnableNetwork", isNetworkEnabled(), context));
		
		// Bluetooth
		setEnableBluetoothLanding((Boolean) SharedPreferenceManager.getValue("bEnableBluetoothLanding", isEnableBluetoothLanding(), context));
		setEnableBluetoothLaunch((Boolean) SharedPreferenceManager.getValue("bEnableBluetoothLaunch", isEnableBluetoothLaunch(), context));
		
		// valueOf throws IllegalArgumentException if the stored string names no mode.
		ClientMode = ClientModes.valueOf(
			(String) SharedPreferenceManager.getValue("ClientMode", ClientModes.SEARCH_FOR_SERVER.toString(), context));
		if (ClientMode == ClientModes.SERVER_RUNNING)
			ClientMode = ClientModes.SEARCH_FOR_SERVER;
		
		setNetworkMode(context, ClientMode, null);

	}

	private static boolean bEnableBluetoothLanding = false;
	private static boolean bEnableBluetoothLaunch = false; 
	
	/**
	 * True for a networked device that is not itself the listening server.
	 */
	public static boolean isRemoteControl() {
		return isNetworkEnabled() && !isServerListening();
	}
	
	/**
	 * name is used as an absolute path; errors are shown in a toast together with the exception
	 * message.
	 */
	public static void exportMatrixAsFile(String name, String matrix, Context context)
	{
		try {
		
            Utils.AppendFileAbs(name, "");
            Utils.SaveFileAbs(name, matrix);
            
            Toast.makeText(context, context.getString(R.string.exported_pilot_matrix_to) + " '" + name + "'", Toast.LENGTH_LONG).show();

		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.error_exporting_pilot_matrix_to) + " '" + name + "'" + "\n\n(" + e.getMessage() + ")", Toast.LENGTH_LONG).show();
		}
	}
	
	public static void notifyMediaButton() {
		// The media button acts as a timer click at the corrected system time, but only while
		// buttons are enabled.
		if (callback != null && audio.isEnableButtons()) {
			TimerInterface.doClick(TimeFunctions.getCorrectedSystemTime(), MyContest, callback.getContext());
		}
	}	
	
	public static void notifyBluetoothConnected() {
		// A Bluetooth connection counts as a landing click only while a flight is in progress and
		// Bluetooth landing is enabled.
		if (MyContest != null && callback != null && MyContest.TheFlightList != null && MyContest.TheFlightList.getCurrentFlight() != null && isEnableBluetoothLanding()) {
			TimerInterface.doClick(TimeFunctions.getCorrectedSystemTime(), MyContest, callback.getContext());
		}
	}	
	
	public static boolean isEnableBluetoothLanding() {
		return bEnableBluetoothLanding;
	}
	
	public static void setEnableBluetoothLanding(boolean bEnabled) {
		bEnableBluetoothLanding = bEnabled;
	}

	public static boolean isEnableBluetoothLaunch() {
		return bEnableBluetoothLaunch;
	}
	
	public static void setEnableBluetoothLaunch(boolean bEnabled) {
		bEnableBluetoothLaunch = bEnabled;
	}
	
	public static void setManualBluetoothDevice(String connectedDeviceName, String mConnectedDeviceAddress, boolean isclock) {
		MyContest.TheContestSettings.setManualBluetoothDevice(connectedDeviceName, mConnectedDeviceAddress, isclock);
		
		// Update view options if necessary
		NotifyChanged(false, false, false);
	}

	/**
	 * Returns the current Contest object.<br> 
	 * This object contains all contest data required for operating the contest.
	 * @return 
	 */
	public static Contest getContest() {
		return MyContest;
	}

	public static void addTargetTime(int sec) {
		// Only while a flight is in progress; the save is requested with no delay.
		if (MyContest.TheFlightList.getCurrentFlight() != null) {
			MyContest.TheTaskList.getCurrentTask().addTargetTime(sec);
			saveContestWithDelay(0);
		}
	}

	/**
	 * Returns true if audio redirect is enabled.
	 * @return
	 */
	public static boolean isAudioRedirect() {
		return (audio != null ? audio.isAudioRedirect() : false);
	}

	/**
	 * Enables or disables audio redirect.
	 * @param b
	 */
	public static void setEnableAudioRedirect(boolean b) {
		if (audio != null)
			audio.setEnableAudioRedirect(b);
	}

	/**
	 * Returns true if a headset is connected.
	 * @return
	 */
    public static boolean isHeadsetConnected() {
		return (audio != null ? audio.isHeadsetConnected() : false);
    }
    
    public static void BeepWindow(final int duration) {
    	if (audio != null) {
			// Posted to mHandler, so playback runs on the handler's thread whatever thread the
			// timer callback arrives on.
			mHandler.post(new Runnable() {
				public void run() {
					audio.BeepWindow(duration);
				}
			});
		}
    }

    public static void BeepFlight(final int duration) {
    	if (audio != null){
			mHandler.post(new Runnable() {
				public void run() {
					audio.BeepFlight(duration);
				}
			});
		}
    }
    
    private static void Beep(final int duration) {
    	if (audio != null) {
			mHandler.post(new Runnable() {
				public void run() {
					audio.Beep(duration);
				}
			});
		}
    }
    
    public static boolean isEnableButtons() {
		return (audio != null ? audio.isEnableButtons() : false);
    }

	public static void setEnableButtons(boolean b) {
		if (audio != null)
			audio.setEnableButtons(b);
	}

	// Settings
	public static int mSelectedTab = 0;
	
	public static boolean getIsBeep() {
		return (audio != null ? audio.getIsBeep() : false);
	}
	public static void setIsBeep(boolean b) {
		if (audio != null) {
			audio.setIsBeep(b);
		}
	}
	
	public static int getLightPercent() {
		try {
			if (hardwareservices != null) {
				return hardwareservices.getLightPercent();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Default light level used when the hardware service is not bound or the call fails.
		return 50;
	}

	public static boolean isMotionSensorRunning() {
		try {
			if (hardwareservices != null) {
				return hardwareservices.isMotionSensorRunning();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean setMotionSensorRunning(boolean bool) {
		try {
			if (hardwareservices != null) {
				return hardwareservices.setMotionSensorRunning(bool);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static int getLaunchSensitivity() {
		try {
			if (hardwareservices != null) {
				return hardwareservices.getLaunchSensitivity();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static void setLaunchSensitivity(int sensitivity) {
		try {
			if (hardwareservices != null) {
				hardwareservices.setLaunchSensitivity(sensitivity);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static int getLandingSensitivity() {
		try {
			if (hardwareservices != null) {
				return hardwareservices.getLandingSensitivity();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static void setLandingSensitivity(int sensitivity) {
		try {
			if (hardwareservices != null) {
				hardwareservices.setLandingSensitivity(sensitivity);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static boolean isEnableMotion() {
		try {
			if (hardwareservices != null) {
				return hardwareservices.isEnableMotion();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void setEnableMotion(boolean enabled) {
		try {
			if (hardwareservices != null) {
				hardwareservices.setEnableMotion(enabled);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static boolean isUseMotionWhenScreenOff() {
		try {
			if (hardwareservices != null) {
				return hardwareservices.isUseMotionWhenScreenOff();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void setUseMotionWhenScreenOff(boolean bool) {
		try {
			if (hardwareservices != null) {
				hardwareservices.setUseMotionWhenScreenOff(bool);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static String getAccellerometerStats() {
		try {
			if (hardwareservices != null) {
				return hardwareservices.getAccellerometerStats();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void setFlying(boolean flying) {
		try {
			if (hardwareservices != null) {
				hardwareservices.setFlying(flying);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean isFlying() {
		try {
			if (hardwareservices != null) {
				return hardwareservices.isFlying();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static void vibrate(long milliseconds) {
		try {
			if (hardwareservices != null) {
				hardwareservices.vibrate(milliseconds);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static void checkDirectories() {
		String fileRoot = getContext().getString(R.string.app_root);
		// Each folder gets an empty ".nomedia" file, which tells the Android media scanner to skip
		// it; getContext must be set first.
		for (String folder : new String[] { "/xml/", "/tts/", "/tts/window_voice/", "/tts/window_voice/recorded/",
				"/tts/flight_voice/", "/tts/flight_voice/recorded/", "/names/", "/names/recorded/" }) {
			String path = fileRoot + folder;
			Utils.createDirIfNotExists(path);
			path = path + ".nomedia";
			if (!Utils.FileExistsAbs(path)){
				Utils.SaveFileAbs(path, "");
			}
		}
	}

	public static void alertInstallTTSData()
	{
		if (callback != null) {
			callback.alertInstallTTSData();
		}
	}
	
	public static ClientModes ClientMode; 
	
	public static boolean isEnableSoundInBackground() {
		return bEnableSoundInBackground;
	}

	public static void setEnableSoundInBackground(boolean bool) {
		bEnableSoundInBackground = bool;
	}

	public static void setNetworkMode(Context context, InterfaceManager.ClientModes mode, String cdname) {
		// Does nothing until ClientMode has a value, which setPrefs sets before calling this. In
		// each branch the unused role is turned off before the other starts, and the chosen mode
		// is saved under "ClientMode".
		if (ClientMode != null) {
			ClientMode = mode;
			SharedPreferenceManager.setValue("ClientMode", ClientMode.toString(), getContext());
			if (isNetworkEnabled()) {
				if (ClientMode == ClientModes.SEARCH_FOR_SERVER) {
					startServer(false, null, context, mode);
					setManualServer(false);
					enableClient(true, context, mode);
				} else if (ClientMode == ClientModes.SERVER_RUNNING) {
					enableClient(false, context, mode);
					setServer(null);
					startServer(true, cdname, context, mode);
				} else if (ClientMode == ClientModes.MANUAL_ADDRESS) {
					startServer(false, null, context, mode);
					setManualServer(true);
					enableClient(true, context, mode);
				} else if (ClientMode == ClientModes.F3K_MASTERS) {
					startServer(false, null, context, mode);
					setManualServer(true);
					setServer("contest.scoring-host.example");
					enableClient(true, context, mode);
				}
			} else {
				setServer(null);
				enableClient(false, context, mode);
				startServer(false, null, context, mode);
			}
			// Refreshes and saves without broadcasting.
			NotifyChanged(false, false, false);
		}
	}

	private static boolean bEnableSoundInBackground = true;
	
	public static void onStop()
	{
		// Mutes only when background sound is off; onResume always unmutes.
		if (!bEnableSoundInBackground) {
			audio.isMuted = true;
			speech.isMuted = true;
			speech.stop();
		}
	}
	
	public static void onResume()
	{
		audio.isMuted = false;
		speech.isMuted = false;
	}
	
}
