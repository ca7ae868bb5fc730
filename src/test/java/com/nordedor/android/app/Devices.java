package com.nordedor.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.nordedor.android.services.HardwareServices;
import com.nordedor.android.services.NetworkClientServices;
import com.nordedor.android.services.NetworkServerServices;
import com.nordedor.android.services.TimerService;
import com.nordedor.common.SharedPreferenceManager;
import com.nordedor.f3k.Contest;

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
			set(InterfaceManager.class, "MyContest", new Contest());
			set(InterfaceManager.class, "isNotifying", false);
			set(InterfaceManager.class, "contestIsSaving", false);
			set(SharedPreferenceManager.class, "mySharedPreferences", null);
			set(SharedPreferenceManager.class, "sharedprefeditor", null);
		} catch (ReflectiveOperationException e) {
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

	private static void set(Class<?> c, String field, Object value) throws ReflectiveOperationException {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	public static ActivityController<ContestDirector> startContestDirector() {
		reset();
		bindServices();
		ActivityController<ContestDirector> controller = Robolectric.buildActivity(ContestDirector.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}
}
