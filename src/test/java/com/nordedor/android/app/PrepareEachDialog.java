package com.nordedor.android.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity shows a managed dialog without creating its content first and
 * prepares it only the first time; this shadow of the main screen's ActivityGroup (named in
 * robolectric.properties) lets Android's own showDialog do both, as on a device.
 */
@Implements(ActivityGroup.class)
public class PrepareEachDialog extends ShadowActivityGroup {
	@RealObject
	private Activity activity;

	@ForType(Activity.class)
	interface ActivityShowDialog {
		@Direct
		boolean showDialog(int id, Bundle args);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityShowDialog.class, activity).showDialog(id, args);
	}
}
