/*
 * Starts the app under Robolectric in two ways and checks how each opens. The expired launcher
 * shows its test-period-expired dialog and, once that is confirmed, finishes without starting
 * another activity. The main screen started through Devices comes up with six tabs and a contest
 * already held by InterfaceManager.
 */
package com.nordedor.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TabHost;

import com.fentevio.android.DLGSelfTimer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Test
	public void expiredLauncherOnlyFinishes() {
		Launcher launcher = Robolectric.buildActivity(com.fentevio.android.DLGSelfTimer.ContestDirector.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(launcher.getString(R.string.test_period_has_expired_message)));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted, so isFinishing is read after it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launcher.isFinishing());
		assertEquals(null, shadowOf(launcher).getNextStartedActivity());
	}

	@Test
	public void mainScreenStartsWithItsTabsAndServices() {
		ContestDirector cd = Devices.startContestDirector().get();
		TabHost tabs = (TabHost) cd.findViewById(R.id.tabhostMain);
		assertEquals(6, tabs.getTabWidget().getTabCount());
		assertNotNull(InterfaceManager.getContest());
	}
}
