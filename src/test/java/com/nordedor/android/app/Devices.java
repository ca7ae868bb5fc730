package com.nordedor.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.nordedor.android.services.HardwareServices;
import com.nordedor.android.services.NetworkClientServices;
import com.nordedor.android.services.NetworkServerServices;
import com.nordedor.android.services.TimerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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

	public static ActivityController<ContestDirector> startContestDirector() {
		bindServices();
		ActivityController<ContestDirector> controller = Robolectric.buildActivity(ContestDirector.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}
}
