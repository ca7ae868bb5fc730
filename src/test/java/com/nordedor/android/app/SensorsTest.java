/*
 * Checks the app's use of phone sensors through Robolectric's sensor, vibrator and location
 * managers. The tests feed accelerometer readings to launch and land flights by motion, check that
 * motion sensing follows the screen-off setting across pause and resume, turn a light reading into
 * a percentage, check flight vibration, and play GPS fixes. The fixes correct the clock, stamp
 * flights with a position, are saved with the contest and restored on reload.
 */
package com.nordedor.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fentevio.android.DLGSelfTimer.R;
import com.nordedor.common.TimeFunctions;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.Flight;
import com.nordedor.network.GPSManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/**
 * Motion sensing, light level, vibration and GPS time correction. Robolectric's sensor, vibrator
 * and location managers stand in for the phone's; the test plays the sensors and the GPS fixes.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
	private ActivityController<ContestDirector> controller;
	private Screen screen;
	private Contest contest;
	private SensorManager sensors;
	private Sensor accelerometer;
	private Sensor light;

	@Before
	public void start() {
		// The sensors are added to the manager before the activity starts, so the app finds them
		// when it looks them up.
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		// A 1000 maximum range makes a reading of 250 exactly 25 percent.
		shadowOf(light).setMaximumRange(1000f);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(light);
		controller = Devices.startContestDirector();
		screen = new Screen(controller.get());
		contest = InterfaceManager.getContest();
	}

	/** The phone is moved with this acceleration (m/s²) for the given time, read every 20 ms. */
	private void move(float acceleration, int milliseconds) {
		// One reading every 20 ms: 1000 ms sends 50 readings. After each one the posted work runs
		// and the clock advances 20 ms, so the app sees the readings spread over time.
		for (int t = 0; t < milliseconds; t += 20) {
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, acceleration }).build(), accelerometer);
			Screen.idle(0);
			org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
	}

	private void motionOn() {
		screen.tab(0);
		CheckBox motion = (CheckBox) screen.cd.findViewById(R.id.enablemotion);
		// performClick toggles the box, so it is clicked only when off, which leaves motion on
		// either way.
		if (!motion.isChecked())
			motion.performClick();
		((SeekBar) screen.cd.findViewById(R.id.MotionLaunchSensitivity)).setProgress(50);
		((SeekBar) screen.cd.findViewById(R.id.MotionLandingSensitivity)).setProgress(50);
		assertTrue(InterfaceManager.isMotionSensorRunning());
	}

	@Test
	public void aThrowLaunchesAndAJoltLandsAFlight() {
		motionOn();
		// A second at rest under gravity alone starts no flight.
		move(SensorManager.GRAVITY_EARTH, 1000);
		assertEquals(null, contest.TheFlightList.getCurrentFlight());
		move(40, 1000); // the throw
		assertNotNull(contest.TheFlightList.getCurrentFlight());
		// Twenty seconds back at rest keep the flight in the air.
		move(SensorManager.GRAVITY_EARTH, 20000); // gliding
		assertNotNull(contest.TheFlightList.getCurrentFlight());
		move(40, 500); // the catch
		// The jolt of the catch ends the flight, and the flight list then holds that single
		// flight.
		assertEquals(null, contest.TheFlightList.getCurrentFlight());
		assertEquals(1, contest.TheFlightList.getSize());
	}

	@Test
	public void motionKeepsRunningWithTheScreenOffOnlyWhenAllowed() {
		motionOn();
		// The screen-off option lives in the advanced options, which must be shown before its box
		// is changed.
		screen.cd.findViewById(R.id.show_advanced_options).performClick();
		((CheckBox) screen.cd.findViewById(R.id.usemotionwhenscreenoff_edit)).setChecked(false);
		// With the option off, pausing the activity stops motion sensing and resuming starts it
		// again.
		controller.pause();
		assertFalse(InterfaceManager.isMotionSensorRunning());
		controller.resume();
		assertTrue(InterfaceManager.isMotionSensorRunning());
		((CheckBox) screen.cd.findViewById(R.id.usemotionwhenscreenoff_edit)).setChecked(true);
		// With the option on, motion sensing survives the pause.
		controller.pause();
		assertTrue(InterfaceManager.isMotionSensorRunning());
	}

	@Test
	public void lightLevelIsAPercentageOfTheSensorsRange() {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { 250f }).build(), light);
		// 250 of the 1000 range gives 25 percent.
		assertEquals(25, InterfaceManager.getLightPercent());
	}

	@Test
	public void flightsVibrateWhenVibrationIsOn() {
		Vibrator vibrator = (Vibrator) screen.cd.getSystemService(Context.VIBRATOR_SERVICE);
		screen.tab(0);
		// The vibration box is among the advanced options, so they are shown first.
		screen.cd.findViewById(R.id.show_advanced_options).performClick();
		((CheckBox) screen.cd.findViewById(R.id.enablevibration)).setChecked(false);
		// With vibration off, this launch must not vibrate.
		screen.timerTap();
		assertFalse(shadowOf(vibrator).isVibrating());
		((CheckBox) screen.cd.findViewById(R.id.enablevibration)).setChecked(true);
		// Ten seconds after the launch, the next tap lands the flight with vibration on, which
		// vibrates for 100 ms.
		Screen.idle(10);
		screen.timerTap();
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
	}

	private Location fix(long gpsTime, double altitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(47.5);
		location.setLongitude(8.25);
		location.setAltitude(altitude);
		location.setAccuracy(5);
		location.setTime(gpsTime);
		// Stamped with the current elapsed time, so the fix counts as fresh.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	@Test
	public void gpsCorrectsTheClockAndPlacesFlights() throws Exception {
		// Granting location access as at install means the app asks for no permission when GPS is
		// switched on.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // at install
		LocationManager gps = (LocationManager) screen.cd.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		screen.tab(4);
		// The GPS box sits in the results tab's activity.
		CheckBox box = (CheckBox) screen.cd.getLocalActivityManager().getActivity("TAB_CUP").findViewById(R.id.gpsenable);
		box.performClick();
		assertTrue(GPSManager.isGPSEnabled());

		// the GPS clock runs 50 ms a second ahead of the phone's
		long start = System.currentTimeMillis();
		// Twenty fixes, one per second of the phone's clock, whose GPS times step 1050 ms apart.
		for (int s = 0; s < 20; s++) {
			shadowOf(gps).simulateLocation(fix(start + s * 1050L, 430));
			Screen.idle(1);
		}
		assertTrue(TimeFunctions.getCorrection() > 0);

		// A 5-second flight, which the app should stamp with the last fix's position.
		screen.timerTap();
		Screen.idle(5);
		screen.timerTap();
		Flight flight = contest.TheFlightList.getLastFlight();
		assertTrue(flight.writeXML().contains("47.5,8.25,430.0"));

		screen.menu(R.id.MenuSettings);
		AlertDialog settings = Screen.dialog();
		// Lets the settings dialog fill its debug text.
		Screen.idle(2);
		assertTrue(((TextView) settings.findViewById(R.id.contest_debug_view)).getText().toString().contains("GPS Altitude: 430.0"));
		settings.dismiss();

		// Waits for a save that holds the GPS state, then checks that the last position was
		// written.
		String saved = new String(java.nio.file.Files.readAllBytes(screen.saved(contest.TheContestSettings.getName(), "<GPSState lat").toPath()));
		assertTrue(saved.contains("<GPSState lat=\"47.5\" lon=\"8.25\" alt=\"430.0\"/>"));
		// A later fix moves the altitude to 500. Reloading the contest file restores the saved
		// 430.
		shadowOf(gps).simulateLocation(fix(start + 30000, 500));
		Screen.idle(1);
		assertEquals(500, GPSManager.getAlt(), 0.01);
		screen.menu(R.id.MenuReloadContestFile);
		assertEquals(430, GPSManager.getAlt(), 0.01);

		// Switching GPS off clears the clock correction and removes the location request.
		box.performClick();
		assertFalse(GPSManager.isGPSEnabled());
		assertEquals(0, TimeFunctions.getCorrection());
		assertTrue(shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}
}
