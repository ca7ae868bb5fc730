package com.fentevio.android.DLGSelfTimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordedor.android.app.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its launcher icon does: mvn test -Dtest=LaunchApp.
 * Plays Android's part: binds the four services, starts the launcher activity from the manifest,
 * and prints the view tree of its screen and its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		System.out.println(intent);
		Devices.bindServices();
		Activity activity = Robolectric.buildActivity(ContestDirector.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
		print(root, "");
	}

	private static void print(View v, String indent) {
		String id = v.getId() != View.NO_ID ? " #" + v.getResources().getResourceName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
