/*
 * Declares the calls a contest director makes back to its host: redraw windows, views and the
 * flight list, show alerts, prompt for speech data, switch the on-field display, continue
 * start-up, report a flight for a task, and supply an Android Context.
 */
package com.nordedor.android.app;

import android.content.Context;

import com.nordedor.f3k.Flight;
import com.nordedor.f3k.Task;

/**
 *	For getting information back from the contest director.
 */
public interface ContestDirectorCallback {
	public void windowUpdate();
	public void alertMessage(Object title, Object message, boolean showatstartup);
	public void refreshViews(boolean tossit, boolean checksection);
	public void refreshFlightList(boolean tossit, boolean checksection);
	public void alertInstallTTSData();
	public void setOnField(boolean checktasks, boolean forceswitch);
	public void continueWithStartup();
	public Context getContext();
	public void flightUpdate(Flight f, Task task);
}
