/*
 * Carries out start, pause, resume and stop commands for a contest, and reconciles a received
 * timer state with the local one. Each command method checks permission for user clicks. A
 * networked client that is not the server then only forwards the command as a text message and
 * waits for it to come back. Servers, offline devices and non-click calls apply the command at
 * once. setState parses the TimerState string, compares it with the local ContestState, and either
 * issues one of these commands or refreshes a few fields.
 */
package com.nordedor.f3k;

import android.widget.Toast;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.audio.Speech;
import com.nordedor.common.Strings;
import com.nordedor.common.TimeFunctions;
import com.nordedor.common.Utils;
import com.nordedor.library.R;
import com.nordedor.network.CommManager;

public class ContestControls {

	private static final String TAG = "ContestControls";
	
	/**
	 * Gates the log calls in this class; it starts false.
	 */
	private static boolean L = false;
	
	public boolean mIsStopping = false;
	
	/**
	 * Reused buffer for the START message.
	 */
	private StringBuilder sStartCommand = new StringBuilder();
	
	/**
	 * Refuses control, with an alert, when networking is on and the settings say this device is
	 * not CD; in every other case control is allowed.
	 */
	private boolean checkPermission(Contest contest) {
		if (InterfaceManager.isNetworkEnabled() && !contest.TheContestSettings.isCD()) {
			InterfaceManager.alertMessage(R.string._multi_player_mode, R.string._contest_control_not_allowed, true);
			return false;
		}
		
		return true;
	}
	
	// STARTCONTEST
	public void StartContest(String CDName, long currentstarttime, long originalstarttime, long windowstart, long pausedtime, long pausedduration, int resttime, int introtime, int whichgroup, int taskindex, int windowindex, boolean bcast, boolean fromreplication, boolean fromclick, Contest contest) {
		
		// Only user clicks are permission-checked; calls from setState arrive with fromclick false
		// and skip both this check and the forwarding below.
		if (fromclick) {
			if (!checkPermission(contest)) return;
		}
		
		if (L) Utils.Logd(TAG, ">>>>>>>>>>>>>>>> StartContest: group: " + whichgroup + " taskindex: " + taskindex + " windowindex: " + windowindex);
		
		// A connected client that is not listening as server forwards the command instead of
		// acting; the start takes local effect only when the server's state comes back through
		// setState.
		if (InterfaceManager.isNetworkEnabled() && !InterfaceManager.isServerListening() && fromclick) {
			if (!InterfaceManager.isAllowedToSend()) {
				InterfaceManager.alertMessage(R.string._multi_player_mode, R.string._contest_control_failed, true);
			
			// SEND START TO MASTER, BUT IT HAS TO COME BACK FOR US TO EXECUTE IT.
			} else {
				
				// Timestamps are converted to server time before sending, but a paused time of 0
				// stays 0 because 0 means not paused. The paused duration, rest and intro values
				// are sent unconverted.
				long serverPausedTime = pausedtime;
				
				if (serverPausedTime != 0) {
					serverPausedTime = TimeFunctions.toContestServerTime(pausedtime);
				}
					
				sStartCommand.setLength(0);
				
				// Fields are joined in this order: START@CDName@current@original@window
				// start@paused@paused duration@rest@intro@group@task@window.
				sStartCommand.append("START")
					.append("@").append(CDName)
					.append("@").append(TimeFunctions.toContestServerTime(currentstarttime))
					.append("@").append(TimeFunctions.toContestServerTime(originalstarttime))
					.append("@").append(TimeFunctions.toContestServerTime(windowstart))
					.append("@").append(serverPausedTime)
					.append("@").append(pausedduration)
					.append("@").append(resttime)
					.append("@").append(introtime)
					.append("@").append(whichgroup)
					.append("@").append(taskindex)
					.append("@").append(windowindex);
				
				InterfaceManager.sendDataNew(sStartCommand.toString());
				InterfaceManager.showToast(R.string._start_command_sent_to_server, Toast.LENGTH_LONG);
			} 
			
		} else {
			
			// A task index of -1 means stop: the contest is set to not running with zero times,
			// and the GPS time correction is reset.
			if (taskindex == -1) {	
				
				//================================================================
				// STOP
				//================================================================
				
				contest.setRunning(false, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0);
				TimeFunctions.resetGPSCorrection();
				
			} else {

				//================================================================
				// START 
				//================================================================
				
				//=======================================================
				// SET RUNNING AND RESTTIME IF FREETRAINING
				//=======================================================								
				
				if (InterfaceManager.isFree() && fromclick) {
					// In free mode, a user-started run gets no rest time; starts received through
					// setState keep theirs.
					resttime = 0;
				}
				
				// Runs before the comm port message and the interface refresh, so both receive the
				// contest after its new run state is set.
				contest.setRunning(true, taskindex, whichgroup, windowindex, currentstarttime, originalstarttime, windowstart, pausedtime, pausedduration, resttime, introtime);
				
				//=================================
				// NEED TO START SYNC COMM
				//=================================
				
				CommManager.sendCommPortTimeMessage(contest.TheContestSettings.getIntroTime(), InterfaceManager.getLightPercent(), Strings.getWindowStateTextColorArray(contest), contest, InterfaceManager.getContext());
							
				//======================
				// NOTIFY INTERFACE
				//======================
				
				InterfaceManager.NotifyChanged(false, true, false);
				
				if (L) Utils.Logd(TAG, "RefreshTaskList (from StartContest)");
			}
			
		}
	}
	
	// PAUSECONTEST
	public void PauseContest(String message, boolean bcast, long time, boolean fromclick, Contest contest) {
		
		// Uses the same gating as StartContest, and a forwarding client sends the plain word
		// "PAUSE". Locally, the pause is recorded at the given time, announced by speech, and kept
		// as the CD message.
		if (fromclick) {
			if (!checkPermission(contest)) return;
		}
		
		if (InterfaceManager.isNetworkEnabled() && !InterfaceManager.isServerListening() && fromclick) {
			
			if (!InterfaceManager.isAllowedToSend()) {
				InterfaceManager.alertMessage(R.string._multi_player_mode, R.string._contest_control_failed, true);
			} else {
				InterfaceManager.sendDataNew("PAUSE");
				InterfaceManager.showToast(R.string._pause_command_sent_to_server, Toast.LENGTH_LONG);
			}
		} else {
			
			// setState passes the corrected clock minus the received paused duration as this time.
			contest.TheContestState.setPaused(true, time, contest.TheFlightList.getCurrentFlight());
			
			if (L) Utils.Logd(TAG, "PauseContest bcast: " + bcast);
			
			InterfaceManager.speech.speakAnnouncement("", message, Speech.WINDOW_VOICE, InterfaceManager.getContext());
			
			contest.setCDMessage(message);
		}
	}
	
	// RESTARTCONTEST
	public void RestartContest(String message, boolean bcast, long time, boolean fromclick, Contest contest) {
		
		// Mirrors PauseContest, sending "RESUME" when forwarding.
		if (fromclick) {
			if (!checkPermission(contest)) return;
		}
		
		
		if (InterfaceManager.isNetworkEnabled() && !InterfaceManager.isServerListening() && fromclick) {
			
			if (!InterfaceManager.isAllowedToSend()) {
				InterfaceManager.alertMessage(R.string._multi_player_mode, R.string._contest_control_failed, true);
			} else {
				InterfaceManager.sendDataNew("RESUME");
				InterfaceManager.showToast(R.string._restart_command_sent_to_server, Toast.LENGTH_LONG);
			}
		} else {
			contest.TheContestState.setPaused(false, time, contest.TheFlightList.getCurrentFlight());
			
			// Update runs before the comm port message, so the mDerivedSegmentSeconds sent next
			// come from the resumed state rather than the paused one.
			contest.Update(TimeFunctions.getCorrectedSystemTime(), contest.TheTaskList.getCurrentTask());
			
			CommManager.sendCommPortTimeMessage(contest.TheContestState.mDerivedSegmentSeconds, InterfaceManager.getLightPercent(), Strings.getWindowStateTextColorArray(contest), contest, InterfaceManager.getContext());
			
			InterfaceManager.speech.speakAnnouncement("", message, Speech.WINDOW_VOICE, InterfaceManager.getContext());
			
			contest.setCDMessage(message);
		}
	}
	
	// STOPCONTEST
	public void StopContest(String message, boolean bcast, boolean fromclick, Contest contest) {
		
		// Uses the same gating as the other commands, and a forwarding client sends the plain word
		// "STOP".
		if (fromclick) {
			if (!checkPermission(contest)) return;
		}
		
		if (InterfaceManager.isNetworkEnabled() && !InterfaceManager.isServerListening() && fromclick) {
			if (!InterfaceManager.isAllowedToSend()) {
				InterfaceManager.alertMessage(R.string._multi_player_mode, R.string._contest_control_failed, true);
			} else {
				InterfaceManager.sendDataNew("STOP");
				InterfaceManager.showToast(R.string._stop_command_sent_to_server, Toast.LENGTH_LONG);	
			}
		
		} else {
			
			// A stop on a contest that is not running does nothing locally, so repeated stops have
			// no effect.
			if (!contest.TheContestState.isRunning()) return;
			
			contest.setRunning(false, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0);
			
			//======================
			// NOTIFY INTERFACE
			//======================
			
			CommManager.sendCommPortTimeMessage(0, 0, Strings.getWindowStateTextColorArray(contest), contest, InterfaceManager.getContext());
			
			InterfaceManager.NotifyChanged(false, false, false);
			
			InterfaceManager.speech.speakAnnouncement("", message, Speech.WINDOW_VOICE, InterfaceManager.getContext());
			
	    	if (L) Utils.Logd(TAG, "RefreshTaskList (from StopContest)");
	    	
	    	// After the run has ended, the GPS correction is reset and a new server offset
	    	// discovery is started.
	    	TimeFunctions.resetGPSCorrection();
	    	TimeFunctions.DiscoverServerOffset();
			
		}
	}	
	
	/**
	 * Returns true when a start, change, stop, pause or resume path was taken, and false for a
	 * plain field update or any failure. TimerState has the form
	 * task@group@window@rest@intro@start@pausedDuration, optionally followed by the paused time
	 * and the original start.
	 */
	public boolean setState(String CDName, boolean isCDRunning, boolean isCDPaused, String TimerState, Boolean fromreplication, Contest contest) {
		
		boolean isupdatingtimer = true;

		if (L) Utils.Logd(TAG, "setState CDName=" + CDName +
		" isCDRunning=" + isCDRunning + " isCDPaused=" + isCDPaused + " TimerState=" + TimerState + " fromreplication=" + fromreplication);

		long CDCurrentStart = 0;
		long CDPausedDuration = 0;
		long CDPausedTime = 0;
		long CDOriginalStart = 0;
		
		int theTaskIndex = -1;
		int theFlightGroupIndex = -1;
		int theWindowIndex = -1;

		int theWindowRestTime = -1;
		int theWindowIntroTime = -1;

		// A null TimerState leaves everything unchanged, including the CD name.
		if (TimerState == null) {
			if (L) Utils.Loge(TAG, "TimerState == null, not continuing");
			return false;
		}

		// ****************************************
		// SET THE CDNAME INDEPENDENT OF EVERYTHING
		// ****************************************
		
		if (L) Utils.Logd(TAG, "CDName set to *" + CDName + "*");
		// Set before parsing, so the CD name changes even when the TimerState then fails to parse.
		contest.TheContestSettings.setCDName(CDName);
		
		//=======================================
		// PARSE THE TIMERSTATE
		//=======================================

		try {

			String[] fields = null;
			
			// Example: "2@0@1@30@10@1000@0" yields task 2, group 0, window 1, rest 30, intro 10,
			// start 1000 and paused duration 0, with paused time and original start left at 0.
			// Fewer than seven fields, or any non-numeric field, throws and is caught below,
			// returning false.
			fields = TimerState.split("@");
			theTaskIndex = Integer.parseInt(fields[0]);
			theFlightGroupIndex = Integer.parseInt(fields[1]);
			theWindowIndex = Integer.parseInt(fields[2]);
			
			theWindowRestTime = Integer.parseInt(fields[3]);
			theWindowIntroTime = Integer.parseInt(fields[4]);
			
			// Replicated timestamps are converted from server to local time. The paused duration
			// is sent unconverted and stays as is, and a paused time of 0 stays 0 so it still
			// means not paused.
			if (fromreplication) {
				// CONVERT TO LOCAL FROM SERVER TIME
				CDCurrentStart = TimeFunctions.toLocalFromServerTime(Long.parseLong(fields[5]));
				CDPausedDuration = Long.parseLong(fields[6]);
				long pausedServerTime = 0;
				if (fields.length >= 8) pausedServerTime = Long.parseLong(fields[7]);
				if (pausedServerTime > 0) {
					CDPausedTime = TimeFunctions.toLocalFromServerTime(pausedServerTime);
				} else {
					CDPausedTime = 0;
				}
				// ORIGINAL START TIME
				if (fields.length >= 9) CDOriginalStart = TimeFunctions.toLocalFromServerTime(Long.parseLong(fields[8]));
			} else {
				CDCurrentStart = Long.parseLong(fields[5]);
				CDPausedDuration = Long.parseLong(fields[6]);
				if (fields.length >= 8) CDPausedTime = Long.parseLong(fields[7]);
				if (fields.length >= 9) CDOriginalStart = Long.parseLong(fields[8]);
			}

		} catch (Exception e) {
			if (L) Utils.Loge(TAG, "> .setStateXML exception");
			e.printStackTrace();
			return false;
		}
		
		// ERROR
		if (contest.TheTaskList == null) {
			if (L) Utils.Loge(TAG, "contest.TheTaskList is NULL, RETURNING");
			return false;
		} 

		// ERROR
		if (contest.TheTaskList.getTasks() == null) {
			if (isCDRunning) {
				if (L) Utils.Logw(TAG, "contest.TheTaskList.TaskManagers is NULL and isCDRunning=true, RETURNING");
				return false;
			}
		} else if (theTaskIndex >= 0 && contest.TheTaskList.getItem(theTaskIndex) == null && isCDRunning) {
			if (L) Utils.Logw(TAG, "contest.TheTaskList.TaskManagers.get(theTaskIndex) is NULL and isCDRunning=true, RETURNING");
			return false;
		}

		//=====================================================================================================================
		// HANDLE THE PAUSE/RESUME/START/STOP STATE
		//=====================================================================================================================

		// RESTART ALL TIMERS
		if (isCDRunning && !contest.TheContestState.isRunning()) {
			
			
			// Branches are checked in order and only the first match runs. When the remote side
			// runs while the local contest is idle, the contest is started with fromclick false,
			// so it applies locally without forwarding; the current start also serves as the
			// window start.
			if (L) Utils.Logd(TAG, ".setStateXML STARTING");
			StartContest(CDName, CDCurrentStart, CDOriginalStart, CDCurrentStart, CDPausedTime, CDPausedDuration, theWindowRestTime,
			theWindowIntroTime, theFlightGroupIndex, theTaskIndex, theWindowIndex, false, fromreplication, false, contest);

		//===========================
		// CONTEST CHANGING TASK, GROUP, WINDOW OR RESTTIME WHILE RUNNING
		//===========================
		} else if (isCDRunning && contest.TheContestState.isRunning() && (theTaskIndex != contest.TheTaskList.getCurrentPlayListIndex() ||
			theFlightGroupIndex != contest.TheContestState.mCurrentFlightGroupIndex ||
			theWindowIndex != contest.TheContestState.mCurrentFlightWindowIndex ||
			theWindowRestTime != contest.TheContestState.mCurrentRestTime)) {

			// Any difference in task, group, window or rest time while both sides run restarts the
			// timer through StartContest with the new values, for example remote window 2 against
			// local window 1.
			if (L) Utils.Logd(TAG, ".setStateXML CHANGING");
			StartContest(CDName, CDCurrentStart, CDOriginalStart, CDCurrentStart, CDPausedTime, CDPausedDuration, theWindowRestTime,
			theWindowIntroTime, theFlightGroupIndex, theTaskIndex, theWindowIndex, false, fromreplication, false, contest);

		// STOPPING ALL TIMERS
		} else if (!isCDRunning && contest.TheContestState.isRunning()) {
			// The remote side has stopped while the local contest still runs.
			if (L) Utils.Logw(TAG, "STOPPING");
			StopContest("Stopped", false, false, contest);

		// PAUSE
		} else  if (isCDPaused && contest.TheContestState.isRunning() && !contest.TheContestState.isPaused()) {
			if (L) Utils.Logw(TAG, "PAUSING");

			// The pause moment is placed CDPausedDuration before the corrected current time.
			PauseContest("Pausing", false, TimeFunctions.getCorrectedSystemTime() - CDPausedDuration, false, contest);

		// RESUME
		} else if (!isCDPaused && contest.TheContestState.isRunning() && contest.TheContestState.isPaused()) {
			if (L) Utils.Logw(TAG, "RESUMING");

			// The remote paused duration is passed as the resume time value.
			RestartContest("Resuming", false, CDPausedDuration, false, contest);

		//==============================
		// OTHERWISE JUST UPDATE 
		//==============================
		} else {

			//=====================================================================================================
			// UPDATE THE CONTEST CURRENT START, PAUSED DURATION, ORIGINAL START AND CDNAME
			//=====================================================================================================

			if (L) Utils.Logw(TAG, "UPDATING");
			
			// With matching state, only the start time, paused duration, original start and CD
			// name are refreshed, and only when a task manager with a current flight group exists.
			// isupdatingtimer is then set to false, so the caller learns that no timer command
			// ran.
			if (contest.TheTaskList.getTaskManager() != null &&
				contest.TheTaskList.getTaskManager().getCurrentFlightGroup(contest.TheContestState) != null) {

				contest.TheContestState.mCurrentStartTime = CDCurrentStart;
				contest.TheContestState.mPausedDuration = CDPausedDuration;
				contest.TheContestState.setOriginalStartTime(CDOriginalStart);
				contest.TheContestSettings.setCDName(CDName);
			}

			isupdatingtimer = false;
		}

		//======================================
		// GOT HERE OK
		//======================================
		
		if (L) Utils.Logd(TAG, "ContestControls.setStateXML done: returning: " + isupdatingtimer);
		return isupdatingtimer;
	}
}
