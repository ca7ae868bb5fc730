package com.nordedor.android.app;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The main screen's Results and CD tabs are activities that LocalActivityManager launches itself.
 * Android asks on the way whether such an intent is for the SDK sandbox, which Robolectric's
 * package manager cannot answer; none of this app's intents is (named in robolectric.properties).
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class NoSdkSandbox {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
