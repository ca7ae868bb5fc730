package com.nordedor.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;

import com.nordedor.audio.Speech;
import com.nordedor.common.Utils;
import com.nordedor.common.XMLSingleObjectHandler;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.Flight;
import com.nordedor.f3k.Task;
import com.nordedor.library.R;

/**
 * Touch sensor start and stop of flights, with a short undo window where a long click restores the
 * last cancelled or stopped flight.
 */
public class TimerInterface {

	private static final String TAG = "TimerInterface";
	private static boolean logging = false;
	public static Boolean isShowingTargetSelection = false;
	/**
	 * Created without a Looper argument, so it uses the thread that first loads this class, which
	 * must have one.
	 */
	private static Handler mHandler = new Handler();      // used to delay resetting the flight undo

	/**
	 * Stored as XML so a restart rebuilds a new Flight from the state before StopFlight changed
	 * it.
	 */
	private static String stoppedFlight = null;		// output from writeXML of a Flight
	private static Flight cancelledFlight = null;

	public static boolean hasCancelled() {
		return cancelledFlight != null;
	}

	// Allow cancelled flight to be restarted as well
	private static Runnable mResetFlightUndo = new Runnable() {
		@Override
		public void run() {
			ResetFlightUndo();
		}
	};
	//-------------
	private static void ResetFlightUndo() {
		stoppedFlight = null;
		cancelledFlight = null;
	}


//	Allow long click to restart last stopped flight, or cancelled flight
	public static boolean doLongClick(Contest F3kContest, Context context) {
		if (logging) Utils.Loge(TAG, "doLongClick<<<<<<<<<<<<<<<<<<<<<<");
		boolean longClickDone = true;	// true means we handled this as a long click
		if (!F3kContest.TheContestSettings.isTouch()) return false;
		// continue with last stopped flight
		if (F3kContest.TheFlightList.getCurrentFlight() != null || (stoppedFlight == null && cancelledFlight == null)) {
			if (logging) Utils.Logw(TAG, "doLongClick() doing nothing");
			longClickDone = false;
		} else {
			InterfaceManager.BeepFlight(60);
			if (F3kContest.TheContestSettings.isVibrate()) {
				//vibrate for 100 milliseconds
				InterfaceManager.vibrate(100);
			}

			// either cancelled flight or other stopped flight, allow to continue
			if (cancelledFlight != null) {
				if (logging) Utils.Logw(TAG, "doLongClick() the last CANCELLED flight");
				F3kContest.TheFlightList.addCancelledFlight(cancelledFlight);
			} else if (stoppedFlight != null) {
				if (logging) Utils.Logw(TAG, "doLongClick() the last STOPPED flight");
				Flight restartedFlight = (Flight) (new XMLSingleObjectHandler()).feedInXML(stoppedFlight);
				F3kContest.TheFlightList.setCurrentFlight(restartedFlight);
			}
			// The timer resumes from the flight's own start time, so the time between stop and
			// restart counts toward the flight.
			InterfaceManager.startFlightTimer(F3kContest.TheFlightList.getCurrentFlight().getStartTime());
			InterfaceManager.NotifyChanged(true, false, true);
			InterfaceManager.speech.speakAnnouncement(context.getString(R.string._flight)
					, context.getString(R.string.continued), Speech.FLIGHT_VOICE, context);
			// Both slots are cleared so a flight can be restored only once.
			stoppedFlight = null;	// reset
			cancelledFlight = null;
		}
		return longClickDone;
	}

	
	/**
	 * Synchronized so two clicks cannot both see no current flight and start two flights.
	 */
	public static synchronized void doClick(long timeMsec, Contest F3kContest, Context context) {
	    // called when using touch sensor to start/stop a flight
	    
		if (F3kContest == null) return;
		if (F3kContest.TheContestSettings == null) return;
		if (!F3kContest.TheContestSettings.isTouch()) return;
		if (logging) Utils.Loge(TAG, "doClick<<<<<<<<<<<<<<<<<<<<<<");
		Task currentTask = F3kContest.TheTaskList.getCurrentTask();
		Flight currentFlight = F3kContest.TheFlightList.getCurrentFlight();
		
		InterfaceManager.BeepFlight(60);
		
		if (F3kContest.TheContestSettings.isVibrate()) {
			//vibrate for 100 milliseconds
			InterfaceManager.vibrate(100);
		}
		if (currentFlight == null) {
			// START NEW FLIGHT
			currentFlight = F3kContest.TheFlightList.startNewFlight(timeMsec
					, F3kContest.TheContestSettings.getCurrentPilotName()
					, F3kContest.TheContestSettings.getCurrentTimerName(), currentTask, F3kContest);
			InterfaceManager.startFlightTimer(timeMsec);
			currentFlight.Update(timeMsec, currentTask, F3kContest.TheContestState.getOriginalStartTime());
			// rebuild the flight list, without result webcast
			F3kContest.TheFlightList.setFlightList(false, F3kContest.TheResultList
					, "ContestDirector.refreshFlightList");

			InterfaceManager.speech.speakLaunch(currentFlight, currentTask, F3kContest, context);
			// alert task director to set pilot's call when no target is set
			if (currentTask != null && currentTask.getCurrentTargetFull() == 0) {
				CheckTargetManualSet(F3kContest, context);
			}
		} else {
			// STOP EXISTING FLIGHT
			InterfaceManager.stopFlightTimer();

			long duration = currentFlight.getDurationRounded();
			// Anything under 4 seconds (e.g. 3999 ms gives 3) counts as a quick cancel and is
			// removed rather than scored.
			if (duration/1000 < 4) {
				// Quick cancel of this flight, it can still be continued by a long click for a few seconds
				cancelledFlight = currentFlight;
				// Deletes the last list entry, relying on the running flight being the most
				// recently added one.
				if (F3kContest.TheFlightList.Flights != null)
				F3kContest.TheFlightList.DeleteFlight(F3kContest.TheFlightList.Flights.size()-1, false
						, F3kContest.TheResultList);
				InterfaceManager.speech.speakAnnouncement(context.getString(R.string._flight)
						, context.getString(R.string.cancelled), Speech.FLIGHT_VOICE, context);
			} else {
				currentFlight.Update(timeMsec, currentTask, F3kContest.TheContestState.getOriginalStartTime());
				// Must run before StopFlight so the snapshot holds the flight as it was while
				// still running.
				stoppedFlight = currentFlight.writeXML();	// kept so a long click can restart the flight
				currentFlight.StopFlight(timeMsec, currentTask, F3kContest.TheContestState.mstate
						, F3kContest.TheContestState.isPaused(), F3kContest.TheContestState.getOriginalStartTime());
				InterfaceManager.speech.speakLanding(duration, currentFlight.getTargetRemaining()
						, F3kContest.TheContestState.mstate, context);
			}
			// After 8 seconds the handler clears both undo slots, ending the long click restore
			// window.
			mHandler.removeCallbacks(mResetFlightUndo);
			mHandler.postDelayed(mResetFlightUndo, 8000); // Allow undo for a short time period
		}

		boolean bCast = true;
		// Broadcasting is turned off while the server is listening.
		if (InterfaceManager.isServerListening()) {
			bCast = false;
		}
		if (InterfaceManager.mSelectedTab == 3) {
			InterfaceManager.NotifyChanged(true, false, bCast);
		} else {
			InterfaceManager.NotifyChanged(false, false, bCast);
		}
	}
	

	
	// Ask for the pilot's call when the contest is running
	public static void CheckTargetManualSet(Contest mContest, Context context) {
		if (mContest == null) return;
		if (mContest.TheTaskList == null) return;
		if (mContest.TheContestState.isRunning() == true
				&& mContest.TheContestState.mstate == 2) {
			setPokerTarget(context);
		}
	}
	

	
	/** Display dialog for pilotsCall */
	static void setPokerTarget(final Context context) {
		if (context != null) {
			// Static flag so only one target dialog is shown at a time; it is reset only in
			// doSetTarget.
			if (isShowingTargetSelection == false) {	// must be global
				isShowingTargetSelection = true;
				AlertDialog.Builder alert = new AlertDialog.Builder(context);

				alert.setTitle(R.string.pilot_calls_the_target);
				alert.setMessage(R.string.enter_a_time_in_the_format_mmss);

				// Create text input
				final EditText input = new EditText(context);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);	// must be a numeric target time

				alert.setView(input);

				// Both the button and a cancel (back or outside touch) save the entered value and
				// release the flag.
				alert.setNegativeButton(R.string.finished, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						doSetTarget(input);
					}

				});


				// This is where can catch a cancel to save result
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						doSetTarget(input);
					}
				});

				alert.show();
			}
		}
	}

	private static void doSetTarget(EditText input) {
		isShowingTargetSelection = false;
		int sec = 0;
		String entered = input.getText().toString().trim();
		if (logging) Utils.Logd(TAG, "---------------> alert.onCancel entered=" + entered);
		// The last two digits are seconds and the rest are minutes, e.g. "130" gives 90 and "245"
		// gives 165; the seconds digits are not limited to 59, so "199" gives 159.
		if (entered.length() > 2 && Utils.isNumeric(entered)) {
			String seconds = entered.substring(entered.length() - 2);
			String minutes = entered.substring(0, entered.length() - 2);
			sec = Integer.parseInt(seconds);
			sec += Integer.parseInt(minutes) * 60;
		} else if (entered.length() > 0 && Utils.isNumeric(entered)) {
			// Two characters or fewer, consider only seconds
			sec = Integer.parseInt(entered);
		}
		// Called even when nothing valid was entered, in which case the target is 0.
		InterfaceManager.addTargetTime(sec);
	}
}
