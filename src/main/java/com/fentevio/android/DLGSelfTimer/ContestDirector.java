/*
 * Activity that takes all its behaviour, including the expiry check, from Launcher.
 */
package com.fentevio.android.DLGSelfTimer;

import com.nordedor.android.app.Launcher;

public class ContestDirector extends Launcher {
}
