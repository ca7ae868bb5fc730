package com.nordedor.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.RemoteException;

import com.nordedor.android.services.HardwareServices;
import com.nordedor.android.services.INetworkClientServices;
import com.nordedor.android.services.INetworkServerServices;
import com.nordedor.android.services.NetworkClientServices;
import com.nordedor.android.services.NetworkServerServices;
import com.nordedor.android.services.TimerService;
import com.nordedor.common.SharedPreferenceManager;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.results.ContestResults;
import com.nordedor.network.BluetoothManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Starts the main screen behind the launcher's expiry check, with its four services bound as
 * the platform would bind them.
 */
public class Devices {

	/**
	 * Robolectric creates no bound service by itself: the four services are created here and their
	 * binders handed to the app's bindService calls.
	 */
	public static void bindServices() {
		Application app = RuntimeEnvironment.getApplication();
		for (Class<? extends android.app.Service> s : new Class[] { TimerService.class, NetworkServerServices.class,
				NetworkClientServices.class, HardwareServices.class }) {
			Intent intent = new Intent(app, s);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, s),
					Robolectric.buildService(s, intent).create().get().onBind(intent));
		}
	}

	/**
	 * The app keeps its state in statics and files, which outlive one test in the same JVM: a new
	 * device starts with empty storage and a new contest, and reads its preferences again.
	 */
	public static void reset() {
		delete(Environment.getExternalStorageDirectory());
		try {
			// the previous device's host and client stop, as they do when its app is closed
			INetworkServerServices server = (INetworkServerServices) get(InterfaceManager.class, "serverservices");
			if (server != null)
				server.shutdownServer();
			INetworkClientServices client = (INetworkClientServices) get(InterfaceManager.class, "clientservices");
			if (client != null)
				client.shutdownClient();
			set(InterfaceManager.class, "MyContest", new Contest());
			BluetoothManager.StopService();
			set(BluetoothManager.class, "mBluetoothService", null);
			set(BluetoothManager.class, "bEnableBluetooth", false);
			set(BluetoothManager.class, "bufferedread", false);
			BluetoothManager.mBTOA = null;
			ContestResults.ClearAllResults();
			set(InterfaceManager.class, "isNotifying", false);
			set(InterfaceManager.class, "bNetworkEnabled", false);
			set(InterfaceManager.class, "mAllowedToSend", false);
			set(InterfaceManager.class, "contestIsSaving", false);
			set(SharedPreferenceManager.class, "mySharedPreferences", null);
			set(SharedPreferenceManager.class, "sharedprefeditor", null);
		} catch (ReflectiveOperationException | RemoteException e) {
			throw new AssertionError(e);
		}
	}

	private static void delete(File dir) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files) {
				delete(f);
				f.delete();
			}
	}

	/** A private static field of the app, read as the tests need it. */
	static Object get(Class<?> c, String field) throws ReflectiveOperationException {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void set(Class<?> c, String field, Object value) throws ReflectiveOperationException {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	public static ActivityController<ContestDirector> startContestDirector() {
		reset();
		return restart();
	}

	/** Starts the main screen again on this device, keeping its files and preferences. */
	public static ActivityController<ContestDirector> restart() {
		bindServices();
		ActivityController<ContestDirector> controller = Robolectric.buildActivity(ContestDirector.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}
}
