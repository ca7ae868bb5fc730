/*
 * Holds one contest's flights, tasks, results, settings, run state and control handler, and ties
 * them together for the timer loop, start and stop changes, and XML exchange. Update drives the
 * task manager and contest state on each tick, and may add a random task once the last window of
 * the last task is reached. setRunning builds a new task manager when a run starts and resets
 * state when it stops. Incoming XML is applied in two steps: setFromAttributes captures the root
 * attributes, then completeSAX hands them to ContestControls on clients. getXMLStringNew writes
 * the whole contest back out, reusing shared builders under the object's lock.
 */
package com.nordedor.f3k;

import android.text.TextUtils;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.common.PushPullList;
import com.nordedor.common.TimeFunctions;
import com.nordedor.common.Utils;
import com.nordedor.common.XMLHandler;
import com.nordedor.f3k.results.ContestResults;
import com.nordedor.f3k.results.ResultList;
import com.nordedor.network.GPSManager;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class Contest {
	private static final String TAG = "Contest";
	/**
	 * Gates every log call in this class; it starts false.
	 */
	private static boolean L = false;
		
	/**
	 * Filled by ContestControls with the message announced on a pause or resume.
	 */
	private String mCDMessage = null;
	private String mDebugMessage = null;
	private String mTalkMessage = null;	
	
	public FlightList TheFlightList = new FlightList(); 
	public TaskList TheTaskList = new TaskList();
	public ResultList TheResultList = new ResultList("CR", "ContestResults", PushPullList.Direction.PULL_FROM_SERVER); 
	public ContestSettings TheContestSettings = new ContestSettings(); 
	public ContestState TheContestState = new ContestState();
	public ContestControls TheContestControls = new ContestControls();
	
	/**
	 * Reused result buffer for Update; it is emptied at the start of each call and may be replaced
	 * by the builder the task manager returns.
	 */
	private StringBuilder sRetUpdate = new StringBuilder();
	/**
	 * Refreshed from the task list on every Update; null means no task manager exists, and Update
	 * then returns the emptied buffer.
	 */
	private TaskManager tm  = null; 
	/**
	 * CDName, isCDRunning, isCDPaused and timerState hold the root attributes captured by
	 * setFromAttributes until completeSAX passes them on.
	 */
	private String CDName = null;
	public boolean isCDRunning = false;
	public boolean isCDPaused = false;
	/**
	 * Last TimerState accepted by setFromAttributes; unlike timerState, it keeps its previous
	 * value when Utils.checkForNull flags the incoming one.
	 */
	public String TIMERSTATE = null;
	private String timerState = null;
	
	/**
	 * Shared output buffer for getXMLStringNew; it is reused across calls, which is why that
	 * method is synchronized.
	 */
	private StringBuilder sXML = new StringBuilder();
	
	private long xmlStartTime = 0;
	private long sectionStartTime = 0;
	
	/**
	 * Clears the pulled result list and the static contest results together, so neither keeps
	 * entries the other dropped, then asks the interface to refresh.
	 */
	public void ClearResults() {
		TheResultList.Clear();
		ContestResults.ClearAllResults();
		InterfaceManager.NotifyChanged(false, false, true);	
	}

	/**
	 * Synchronized because the result buffer is shared between calls. The task manager's timer
	 * step runs first, and its string result, such as "PREP", decides whether a random task is
	 * added.
	 */
	public synchronized StringBuilder Update(long currenttime, Task currentTask) {
		
		this.tm = this.TheTaskList.getTaskManager();
		this.sRetUpdate.setLength(0);

		if (tm != null) {			

			// TIMER 
			this.sRetUpdate = this.tm.Update(currenttime, this.TheFlightList.getCurrentFlight(), 
					currentTask, this);
			
			// UPDATE CONTESTSTATE
			this.TheContestState.Update(currenttime, this);
			
			//***************************************************************************************************************************
			// IF WE ARE IN PREP, ON THE LAST TASK, THE LAST FLIGHT GROUP AND THE LAST WINDOW, ADD A RANDOM TASK
			//***************************************************************************************************************************
			if (this.sRetUpdate.toString().equals("PREP") && 
					this.TheTaskList.getTasks() != null &&
					this.TheTaskList.getCurrentPlayListIndex() == this.TheTaskList.getTasks().size() - 1 && 
					this.TheContestState.mCurrentFlightGroupIndex == this.TheContestSettings.getFlightGroups() - 1 &&
					this.tm.getCurrentFlightGroup(this.TheContestState) != null &&
					this.tm.getCurrentFlightGroup(this.TheContestState).getWindows() != null &&
					this.TheContestState.mCurrentFlightWindowIndex == this.tm.getCurrentFlightGroup(this.TheContestState).getWindows().length - 1 &&
					 !InterfaceManager.isRemoteControl() && this.TheContestSettings.isAddRandomTasks()
						&& !InterfaceManager.isFree()) {
				// Every condition must hold: the timer reports PREP, the playlist, flight group
				// and window indices all sit at their last positions, this is not a remote-control
				// or free session, and random tasks are enabled. Example: 5 tasks at index 4, 3
				// flight groups at index 2, and a current group with 2 windows at index 1 give a
				// match.
				this.TheTaskList.addRandomTask();
			}
			
			return this.sRetUpdate;			
			
		} else {
			if (L) Utils.Loge(TAG, "TheTaskList.getCurrentTaskManager() == null");
			// The buffer was cleared at the top, so callers receive an empty result when no task
			// manager exists.
			return this.sRetUpdate;
		}

	}
	
	public String getCDMessage() {
		return this.mCDMessage;
	}
	
	public void setCDMessage(String message) {
		this.mCDMessage = message;
	}
	
	public String getDebugMessage() {
		return this.mDebugMessage;
	}
	
	public void setDebugMessage(String message) {
		this.mDebugMessage = message;
	}	
	
	public String getTalkMessage() {
		return this.mTalkMessage;
	}
	
	public void setTalkMessage(String message) {
		this.mTalkMessage = message;
	}	

	/**
	 * Leaves state untouched when there are no tasks or the task index is past the end of the
	 * list. A non-zero pausedtime marks the contest paused, and zero marks it unpaused. Stopping
	 * flags the current flight as paused or stopped, sets the task index to -1 and resets contest
	 * state. Starting selects the task and, only when the playlist index is valid, builds a fresh
	 * TaskManager from the supplied times and indices.
	 */
	public void setRunning(boolean running, int task, int group, int window, long currentstarttime, long originalstarttime, long windowstarttime, long pausedtime, long pausedduration, int resttime, int introtime) {

		
		if (L) Utils.Loge(TAG, ">>>>>>>>>>>> setRunning: " + running + " TheTaskList.getTasks().size()=" + this.TheTaskList.getTasks().size() +
		" currentstarttime=" + currentstarttime + " originalstarttime=" + originalstarttime);

		if (this.TheTaskList.getTasks() == null) {
			if (L) Utils.Loge(TAG, "setRunning returning early: TheTaskList.getTasks() == null");
			return;
		}
		
		if (task >= this.TheTaskList.getTasks().size()) {
			if (L) Utils.Loge(TAG, "setRunning returning early: task >= TheTaskList.getTasks().size");
			return;
		}
				
		this.TheContestState.setIsRunning(running);
		
		if (pausedtime == 0) {
			this.TheContestState.mIsPaused = false;
		} else {
			this.TheContestState.mIsPaused = true;
		}
		
		if (!running) {
			
			if (this.TheFlightList.getCurrentFlight() != null) {
				this.TheFlightList.getCurrentFlight().setWasPausedOrStopped(true);
			}
			
			this.TheTaskList.setCurrentTaskIndex(-1, this.TheContestState, this.TheFlightList.getCurrentFlight());

			if (L) Utils.Loge(TAG, "TheTaskList.setCurrentTaskIndex -1 and ResetState()");
			this.TheContestState.ResetState();
			
		} else { 
			
			this.TheTaskList.setCurrentTaskIndex(task, this.TheContestState, this.TheFlightList.getCurrentFlight());
			
			// Guards against setCurrentTaskIndex leaving the playlist index at -1 or past the
			// list; in that case no timer is built.
			if (this.TheTaskList.getCurrentPlayListIndex() > -1 &&
				this.TheTaskList.getSize() > this.TheTaskList.getCurrentPlayListIndex()) {
				this.TheTaskList.mTaskManager = new TaskManager(currentstarttime, originalstarttime, pausedtime, pausedduration, this.TheContestSettings.getFlightGroups(), this.TheContestSettings.getTimeBetweenTasks(), resttime, introtime, group, window, this.TheTaskList.getCurrentTask(), this.TheFlightList.getCurrentFlight(), this.TheContestState);
				
				// Runs one tick at once from the corrected clock, so state reflects the new run
				// without waiting for the next timer call.
				this.Update(TimeFunctions.getCorrectedSystemTime(), this.TheTaskList.getCurrentTask());
			}
			
		} 
	}
	
	/**
	 * Only captures values; nothing is applied until completeSAX runs. Boolean.parseBoolean yields
	 * false for a missing attribute or any value other than "true", so an absent Running or Paused
	 * reads as stopped and unpaused.
	 */
	public void setFromAttributes(Attributes att, boolean fromreplication) {	
		
		this.CDName = att.getValue("CDName");
			
		this.isCDRunning = Boolean.parseBoolean(att.getValue("Running"));
		
		this.isCDPaused = Boolean.parseBoolean(att.getValue("Paused"));
		
		this.timerState = att.getValue("TimerState");
		
		if (!Utils.checkForNull(this.timerState)) {
			this.TIMERSTATE = this.timerState;
		}
	}
	
	/**
	 * Example: with the current name "A", newname "A" and name "B", newname becomes "B" and the
	 * contest switches; with "A", "A", "A" nothing happens. On a switch, the name is set first,
	 * then flights, tasks, results and the pilot matrix are cleared before
	 * InterfaceManager.loadFromFile is called with this contest.
	 */
	public void doContestChange(String newname, String name) {
    	
    	if (this.TheContestSettings.getName().equals(newname) && !this.TheContestSettings.getName().equals(name)) {
    		newname = name;
    	}
    	
    	// HAS THE NAME CHANGED?
    	if (!this.TheContestSettings.getName().equals(newname)) {
    		
    		if (L) Utils.Logw(TAG, "DoContestChange: NEW CONTEST NAME = " + newname);
    		this.TheContestSettings.setName(newname);
    		this.TheFlightList.deleteFlights(this.TheResultList);
    		this.TheTaskList.deleteTasks();
    		ClearResults(); 
    		    
    		this.TheContestSettings.setPilotMatrix(null, true);
    		InterfaceManager.loadFromFile(this);
    		
    	}
    }
	
	/**
	 * Servers skip this step, so their own run state is never overwritten by received attributes.
	 * On clients, the control state is applied before sending is allowed and the interface is
	 * refreshed.
	 */
	public void completeSAX(boolean fromreplication, boolean isServer) {
		
		// CLIENTS NOW RECEIVE THE CONTESTCONTROL INFO FROM THE SAX XML
		if (!isServer) {
			this.TheContestControls.setState(CDName, isCDRunning, isCDPaused, TIMERSTATE, fromreplication, this);	
			
			InterfaceManager.setAllowedToSend(true);
			InterfaceManager.checkLastFlight();
			InterfaceManager.NotifyChanged(false, false, false);
		}
	}
	
	/**
	 * Writes the root attributes, settings, time and GPS data, pilot matrix, tasks, flights or
	 * results, and contest results, in that order. When xmlhandler is null, the three CRC lists
	 * stay null and are passed on as null. For replication, the pilot matrix uses the pull
	 * direction and flights are written as results; otherwise it uses the push direction and the
	 * full flight list is written.
	 */
	public synchronized String getXMLStringNew(boolean compatability, boolean forreplication, String caller, XMLHandler xmlhandler) {
		
		ArrayList<Long> TASKclientcrclist = null;
		ArrayList<Long> RESULTclientcrclist = null;
		ArrayList<Long> CONTESTRESULTclientcrclist = null;
		
		if (xmlhandler != null) {
			TASKclientcrclist = xmlhandler.tasksClientCRClist;
			RESULTclientcrclist = xmlhandler.resultsClientCRClist;
			CONTESTRESULTclientcrclist = xmlhandler.contestresultsClientCRClist;
		}
		
		// These timings feed only the gated log lines.
		this.xmlStartTime = System.currentTimeMillis();
		
		this.sXML.setLength(0);
		
		// <F3KContest> ROOT ...
		this.sXML.append("<F3KContest ").append(getContestCDStateAttributes(forreplication)).append(">\n");
		
		// CONTEST SETTINGS
		this.sXML.append(this.TheContestSettings.writeXML(forreplication));
		
		// TIMEFUNCTIONS
		this.sXML.append(TimeFunctions.writeXMLNew());
		
		// GPSMANAGER LOCATION...
		this.sXML.append(GPSManager.writeXML());
		
		// PILOT MATRIX
		if (!forreplication) {		
			this.sXML.append(this.TheContestSettings.getContestPilotMatrixXML(forreplication, PushPullList.Direction.PUSH_TO_SERVER, false));
		} else {		
			this.sXML.append(this.TheContestSettings.getContestPilotMatrixXML(forreplication, PushPullList.Direction.PULL_FROM_SERVER, InterfaceManager.isServerListening()));
		}
		
		// TASKS
		this.sXML.append(this.TheTaskList.getSAXXML(compatability, forreplication, TASKclientcrclist));
		
		// FLIGHTS
		if (!forreplication) {
			this.sectionStartTime = System.currentTimeMillis();
			this.sXML.append(this.TheFlightList.getFlightsXML());
			if (L) Utils.Logi(TAG, "TheFlightList.getFlightsXML took " + (System.currentTimeMillis() - this.sectionStartTime));
		} else {
			this.sectionStartTime = System.currentTimeMillis();
			this.sXML.append(this.TheFlightList.getResultsSAXXML(compatability, forreplication, InterfaceManager.isServerListening(), RESULTclientcrclist));
			if (L) Utils.Logi(TAG, "TheFlightList.getResultXML took " + (System.currentTimeMillis() - this.sectionStartTime));
		}
		
		// RESULTLIST (CONTESTRESULTS)
		this.sectionStartTime = System.currentTimeMillis();
		this.sXML.append(this.TheResultList.getSAXXML(compatability, forreplication, InterfaceManager.isServerListening(), PushPullList.Direction.PULL_FROM_SERVER, CONTESTRESULTclientcrclist));
		if (L) Utils.Logi(TAG, "TheResultList.getItemsXML took " + (System.currentTimeMillis() - this.sectionStartTime));
		
		// </F3KContest>
		this.sXML.append("</F3KContest>");
		
		if (L) Utils.Logi(TAG, "getContestXMLString took " + (System.currentTimeMillis() - this.xmlStartTime));
		// toString builds a new String, so later reuse of sXML does not change what the caller
		// holds.
		return this.sXML.toString();

	}	
	
	private StringBuilder sRootAttributes = new StringBuilder();
	
	/**
	 * Each attribute starts with a space, so the result can follow the element name directly. The
	 * contest Name is written only for replicated output and only when set, and names are
	 * HTML-encoded so that quotes and ampersands cannot break the attribute. TimerState carries
	 * the "@"-separated string that clients later pass to ContestControls.setState.
	 */
	public synchronized String getContestCDStateAttributes(boolean replicated) {

		//==============================================
		// WRITES THE ROOT ATTRIBUTES FOR THE XML OBJECT
		//==============================================

		this.sRootAttributes.setLength(0);
		
		if (replicated) {
			if (this.TheContestSettings.getName() != null)
			this.sRootAttributes.append(" Name=\"").append(TextUtils.htmlEncode(this.TheContestSettings.getName())).append("\"");
		}
		
		this.sRootAttributes.append(" CDName=\"").append(TextUtils.htmlEncode(this.TheContestSettings.getCDName())).append("\"");	    
	    this.sRootAttributes.append(" isCD=\"").append(this.TheContestSettings.isCD()).append("\"");
	    this.sRootAttributes.append(" Running=\"").append(this.TheContestState.isRunning()).append("\"");
	    this.sRootAttributes.append(" Paused=\"").append(this.TheContestState.isPaused()).append("\"");
	    this.sRootAttributes.append(" TimerState=\"").append(this.TheContestState.getContestTimerStateString(replicated, this.TheTaskList)).append("\"");	    
	    this.sRootAttributes.append(" timerid=\"" + InterfaceManager.getUUID() + "\"");
	    this.sRootAttributes.append(" replicated=\"" + replicated + "\"");
		return this.sRootAttributes.toString();

	}
}
