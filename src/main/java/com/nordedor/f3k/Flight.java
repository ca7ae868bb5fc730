/*
 * Records one timed flight: pilot and timer names, start and stop times, window states, task
 * settings copied from a Task, penalties and flags, and mirrors them as attributes of a single XML
 * element. Start copies the task data, Update recomputes the running duration and target remaining
 * on each tick, and StopFlight runs FinaliseFlight on the task before Stop fixes the stop time,
 * qualifying duration and stop window state. Most setters rebuild the cached XML through setXML,
 * so writeXML returns the state as of the last such call; Update changes fields without rebuilding
 * it. The attribute constructor reads the same attribute names back.
 */
package com.nordedor.f3k;

import android.util.Xml;

import com.nordedor.common.Utils;
import com.nordedor.network.GPSManager;

import java.io.StringWriter;
import java.util.UUID;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class Flight {

	private final static String TAG = "Flight";
	/**
	 * Only gates the log line at the top of Start.
	 */
	private static boolean 		debug = false;

	/**
	 * Element name used for both the start and end tag in setXML.
	 */
	private String  XMLtag = "Flight";
	private long    mTurnaroundTime = 0;
	private long	mStartTime = 0;
	private long	mStopTime = 0;
	private long	mCurrentTaskStartTime = 0;
	private long	mOriginalTaskStartTime = 0;
	/**
	 * Duration in ms rounded down to 10 ms by setDuration; getDurationAbs and getDurationRounded
	 * read only this cached value.
	 */
	private long	mFlightDuration = 0; 
	/**
	 * Unrounded difference from the last setDuration call.
	 */
	private long	dur = 0;

	/**
	 * -1 until Start; 2 is the only start state IsValid accepts, and Update computes target
	 * remaining only for 2.
	 */
	public int		StartWindowState     = -1;
	/**
	 * Stays -1 while the flight runs, which is what InProgress tests; StopFlight passes -2 when
	 * there is no task.
	 */
	public int		StopWindowState      = -1;
	public String	StartLocation        = "";
	public String	StopLocation         = "";
	/**
	 * Set by QualifyingStop, or by Stop when still -1.
	 */
	public int		QualifyingStopWindowState = -1;
	public boolean	ExceededWindow		 = false;

	private String	mPilotName			= "";
	private String	mTimerName			= "";

	
	private UUID 	mTaskUUID			= null;
	public boolean	mMustMakeTarget 	= false;
	/**
	 * -1 whenever the start window state is not 2; a positive value on a must-make-target task
	 * makes didMissTarget true.
	 */
	private long	mTargetRemaining	= -1;
	private int		mTotalTargetTime	= 0;
	
	private boolean mWasPausedOrStopped = false;
	public boolean  mDisregard			= false;
	private boolean mMissedLaunchWindow = false;
	
	private int		mTaskIndex			= -1 ;
	private int		mGroupIndex			= 0;
	private int		mWindowIndex		= 0;
	
	private boolean mLandedOut			= false;
	private int		mPenaltyReason;
	private int		mPenalty			= 0;
	private int     mManualDuration 	= 0;
	
	public int		mMaxFlights  		= 0;
	public int		mScoreMode 			= 0;
	public int 		mScoreFlights 		= 0;
	public int		mWindowMultiplier	= 0;
	
	public String	mTaskName			= "";
	public String	mTaskDescription	= "";
	public int		mTaskFlightGroups	= 0 ;
	public String	mTaskTargetString	= "";
	public boolean	mDynamicTarget      = false;
	
	/**
	 * Milliseconds from start to the qualifying stop; Stop fills it with the full flight length
	 * when still zero.
	 */
	private long 	mQDuration			= 0;
	
	/**
	 * Both the serializer and the writer are replaced on every setXML call.
	 */
	private XmlSerializer serializer	= null;
	private StringWriter writer 		= null;
	
	/**
	 * Raw tu attribute text, kept after parsing.
	 */
	private	String	sUUID				= null;

	
	/**
	 * Creates an unstarted flight with all times zero and builds the XML at once, so writeXML
	 * works before any other call.
	 */
	public Flight(String pilot, String timer) {
		super();
		mPilotName = pilot;
		mTimerName = timer;
		setXML(); 
    }

	/**
	 * Rebuilds a flight from the attributes written by setXML. When a crc attribute is present
	 * nothing is loaded, so the fields keep their defaults and the cached XML shows them.
	 */
	public Flight(Attributes att, boolean isfromreplication) {
		super();
		
		boolean isvalid = true;
		
		if (!Utils.checkForNull(att.getValue("crc"))){	
			Utils.Logw(TAG, "setFromAttributes: There is a crc of '" + att.getValue("crc") + "'");
			Utils.Logw(TAG, "setFromAttributes: DOING NOTHING WITH IT");
			isvalid = false;
			setXML();
		}
		
		if (isvalid) {
			mPilotName 		= att.getValue("pn");
			mTimerName 		= att.getValue("tmrn");
			mTaskName 		= att.getValue("tn");
			mTaskDescription= att.getValue("td");
			// Long.parseLong and Integer.parseInt throw on a missing or non-numeric attribute, so
			// every numeric attribute read here except ttt must be present.
			mTargetRemaining= Long.parseLong(att.getValue("tr"));
			mStartTime 		= Long.parseLong(att.getValue("st"));
			StartWindowState= Integer.parseInt(att.getValue("sws"));
			StopWindowState = Integer.parseInt(att.getValue("stws"));
			StartLocation	= att.getValue("sl");
			StopLocation	= att.getValue("stl");
			QualifyingStopWindowState = Integer.parseInt(att.getValue("qsws"));
	
			// Without a d attribute the absolute stop time is used, which setXML writes; a d value
			// is added to the start only once a stop window state is set, e.g. st=1000 and d=65000
			// give a stop of 66000.
			if (Utils.checkForNull(att.getValue("d"))) {
				if (!Utils.checkForNull(att.getValue("stop"))) {
					mStopTime       = Long.parseLong(att.getValue("stop"));
				}
			} else {				
				if (StopWindowState > -1)
					mStopTime      	= mStartTime + Long.parseLong(att.getValue("d"));
			}
			// Calculate and cache duration
			if (mStopTime > 0) {
				setDuration(0);
			}
			
			mTaskIndex 			= Integer.parseInt(att.getValue("ti"));
			mGroupIndex			= Integer.parseInt(att.getValue("gi"));
			mWindowIndex		= Integer.parseInt(att.getValue("wi"));
			mPenalty			= Integer.parseInt(att.getValue("p"));
			mPenaltyReason		= Integer.parseInt(att.getValue("pr"));
			mManualDuration		= Integer.parseInt(att.getValue("md"));
			mQDuration			= Long.parseLong(att.getValue("qd"));
			mMaxFlights			= Integer.parseInt(att.getValue("mf"));
			mScoreMode			= Integer.parseInt(att.getValue("sm"));
			mScoreFlights		= Integer.parseInt(att.getValue("sf"));
			mTurnaroundTime		= Long.parseLong(att.getValue("tt"));
			mMustMakeTarget		= Boolean.parseBoolean(att.getValue("mmt"));
			ExceededWindow		= Boolean.parseBoolean(att.getValue("ew"));
			mWasPausedOrStopped = Boolean.parseBoolean(att.getValue("wps"));
			mDisregard			= Boolean.parseBoolean(att.getValue("dis"));
			mMissedLaunchWindow = Boolean.parseBoolean(att.getValue("mlw"));
			mLandedOut			= Boolean.parseBoolean(att.getValue("lo"));
			mWindowMultiplier	= Integer.parseInt(att.getValue("wm"));
			mCurrentTaskStartTime=Long.parseLong(att.getValue("ctst"));
			mOriginalTaskStartTime=Long.parseLong(att.getValue("otst"));
			mTaskFlightGroups	= Integer.parseInt(att.getValue("tfg"));
			mTaskTargetString	= att.getValue("tts");
			mDynamicTarget		= Boolean.parseBoolean(att.getValue("dt"));
			// Optional, so attribute sets without ttt keep a total target time of 0.
			if (att.getValue("ttt") != null)
				mTotalTargetTime	= Integer.parseInt(att.getValue("ttt"));

			
			// setXML writes String.valueOf of a null UUID as the text null; UUID.fromString
			// rejects it and the catch below leaves mTaskUUID null.
			sUUID				= att.getValue("tu");
			if (sUUID != null && sUUID.length() > 0) {
				try {
					mTaskUUID    = UUID.fromString(sUUID);
				} catch (Exception e) {			
					// Unparseable task UUID is left as null
				}
			}
			// Rebuilds the cache so writeXML reflects the loaded values rather than the defaults.
			setXML(); 
		}
	}
	
	public long getStopTime() {
		return mStopTime;
	}
	
	public long getStartTime() {
		return mStartTime;
	}
	
	public void setStartTime(long time) {
		mStartTime = time;
		
		setXML();		
	}
	/**
	 * Uses the stop time once set; otherwise measures up to currenttime, with 0 meaning no time
	 * yet. Example: start 1000 and current 13457 give 12457 ms, cached as 12450.
	 */
	private void setDuration(long currenttime) {
		if (mStopTime > 0) {
			dur = mStopTime - mStartTime;
		} else {
			if (currenttime == 0) {
				dur = 0;
			} else {
				dur = currenttime - mStartTime;
			}
		}
		
		// Round DOWN to 10ms
		mFlightDuration = (int)(dur/ 10L * 10);
	}
	
	// This is the absolute flight time (yes, to 10ms)
	public long getDurationAbs() {
		return mFlightDuration;
	}
	
	
	/**
	 * Example: 12450 ms becomes 12000.
	 */
	public long getDurationRounded() {
		// Return it rounded down to whole seconds
		return mFlightDuration/1000L * 1000L;
	}
	
	public UUID	getTaskUUID() {
		return mTaskUUID;
	}
	
	public long getTargetRemaining() {
		return mTargetRemaining;
	}
	
	public int getTotalTargetTime() {
		return mTotalTargetTime;
	}
	
	/**
	 * A -1 from a non-2 start window never counts as missed, nor does any remaining time on tasks
	 * without must-make-target.
	 */
	public boolean didMissTarget() {
		return mMustMakeTarget && (mTargetRemaining > 0);
	}
	
	public void setWasPausedOrStopped(boolean stopped) {
		mWasPausedOrStopped = stopped;
		setXML();
	}
	
	public boolean getWasPausedOrStopped() {
		return mWasPausedOrStopped;
	}
	
	public void setMissedLaunchWindow(boolean value) {
		mMissedLaunchWindow = value;
		setXML();
	}
	
	public boolean getMissedLaunchWindow() {
		return mMissedLaunchWindow;
	}
	public int getTaskIndex() {
		return mTaskIndex;
	}
	
	public void setTaskIndex(int index) {
		mTaskIndex = index;
		setXML();
	}
	
	public int getGroupIndex() {
		return mGroupIndex;
	}
	
	public void setGroupIndex(int index) {
		mGroupIndex = index;
		setXML();
	}
	
	public int getWindowIndex() {
		return mWindowIndex;
	}
	
	public void setWindowIndex(int index) {
		mWindowIndex = index;
		setXML();
	}

	public void setQDuration(long duration) {
		mQDuration = duration;
		setXML();
	}
	
	public long getAutoQDuration() {
		return mQDuration;
	}
	
	/**
	 * Priority is manual seconds, then the qualifying duration, then the rounded flight time; e.g.
	 * md=45 gives 45000 whatever the timings.
	 */
	public long getManualQDuration() {
		if (mManualDuration == 0) { // Use mq duration or flight duration
			if (mQDuration == 0) {
				// Return rounded flight time
				return getDurationRounded();
			} else {
				// Return q duration
				return mQDuration;
			}
		} else { // Use manual duration
			return mManualDuration * 1000;
		}
	}	
	

	/**
	 * True between Start with a nonzero time and the Stop that sets a stop window state.
	 */
	public boolean InProgress() {
		return mStartTime != 0 && StopWindowState == -1;
	}

	/**
	 * Task fields and both task start times are copied only when a task is given; otherwise values
	 * from before stay as they were.
	 */
	public void Start(String location, long starttime, 
			          int windowstate, int taskindex,
			          int groupindex, int windowindex,
			          Task task, long currenttaskstarttime, long originaltaskstarttime,
			          int flightgroups) {

		if (debug) {
			Utils.Logd(TAG, "Flight.Start: " + 
		                "currenttaskstarttime=" + currenttaskstarttime + " " + 
		                "originaltaskstarttime=" + originaltaskstarttime);
		}

		mStartTime 					= starttime;
		StartWindowState			= windowstate;
		StartLocation 				= location;
		
		mTaskIndex 					= taskindex;
		mGroupIndex					= groupindex;
		mWindowIndex				= windowindex;
		
		mTaskFlightGroups			= flightgroups;
		
		if (task != null) {
			mTaskUUID					= task.getUUID();
			mTaskName 					= task.getName();
			mTaskDescription 			= task.getDescription();
			mMustMakeTarget  			= task.isMustMakeTarget();
			mMaxFlights 		        = task.getMaxFlights();
			mScoreMode	 		        = task.getScoreMode();
			mScoreFlights 		        = task.getScoreFlights();
			mWindowMultiplier			= task.getWindowMultiplier();
			mCurrentTaskStartTime 		= currenttaskstarttime;
			mOriginalTaskStartTime 		= originaltaskstarttime;
			mTaskTargetString           = task.getTargetString();
			mDynamicTarget				= task.isDynamicTarget();
			mTotalTargetTime			= task.getTotalTargetTime();
		}
		
		setXML();
	}
	
	/**
	 * Called on each tick while the flight runs.
	 */
	public void Update(long currenttime, Task task, long originaltaskstarttime) {
		
		// Update the duration
		setDuration(currenttime);
		
		if (StartWindowState == 2) {
			// Task must make target logic (don't really need to do this every interval)
			// Update its mTargetRemaining
			if (task!= null) {
				mTargetRemaining = task.getCurrentTargetRemaining(getDurationRounded(),
						                                          "flight.update",
						                                          StartWindowState);
				Utils.Loge(TAG, "-------------> Flight.Update: " + "mFlightDuration=" + mFlightDuration + " mTargetRemaining=" + mTargetRemaining);
			}
		} else {
			mTargetRemaining = -1;
		}
			
		// Did we exceed our current task launch clock?
		// (with 10 seconds of tolerance)
		if ( Math.abs(mOriginalTaskStartTime - originaltaskstarttime) > 10000) {
			ExceededWindow = true;
		}
	}

	/**
	 * Example: start 1000 and qualifying stop 46000 give a qualifying duration of 45000 ms.
	 */
	public void QualifyingStop(long stoptime, int windowstate) {
		mQDuration = stoptime - mStartTime;
		QualifyingStopWindowState = windowstate;
		setXML();
	}
	public void Stop(String location, long stoptime, int windowstate, long originaltaskstarttime) {
		// This will be called from StopFlight
		mStopTime = stoptime;
		setDuration(0);
		StopWindowState = windowstate;
		StopLocation    = location;
		
		// Catch fault where QDuration is zero but it's been a 
		// q-flight
		if (QualifyingStopWindowState == -1) {
			QualifyingStopWindowState = windowstate;
		}
		if (mQDuration == 0) {
			// Default it to the total flight duration (with stop)
			mQDuration = mStopTime - mStartTime;
		}
		
		// Same 10 s launch-clock check as in Update, applied once more at the stop time.
		if (Math.abs(mOriginalTaskStartTime - originaltaskstarttime) > 10000) { // 10 secs
			ExceededWindow = true;
		}
		
		setXML();
	}
	
    /**
     * Two routes: a timed flight needs stop state 2, 3 or -2 (or still running), start state 2,
     * none of the failure flags and zero penalty; a manual duration needs a nonzero value, no
     * land-out, no disregard and a penalty of zero or less.
     */
    public boolean IsValid() {
        return (((StopWindowState == 2) ||
    		     InProgress() ||
    		    (StopWindowState == 3) ||
 		        (StopWindowState == -2))
        		&&
        	   (StartWindowState == 2) &&
               !ExceededWindow &&
               !mLandedOut &&
               !didMissTarget() && 
               !mWasPausedOrStopped &&
               !mMissedLaunchWindow &&
                (mPenalty == 0)
               ) ||
              ((mManualDuration != 0) &&
               !mLandedOut && 
               !mDisregard &&
                (mPenalty <= 0));
    }

    /**
     * Example: ("a", "b", ",") gives "a,b", while an empty list gives just "b" with no separator.
     */
    public String AddToDeliminatedList(String list, String add, String deliminate) {
		if (list.length() > 0) {
			return list + deliminate + add;
		} else {
			return add;
		}
    }

    public long getCurrentTaskStartTime() {
    	return mCurrentTaskStartTime;
    }
    
    public void setCurrentTaskStartTime(long time) {
    	mCurrentTaskStartTime = time;
    	setXML();
    }

    public long getOriginalTaskStartTime() {
    	return mOriginalTaskStartTime;
    }
    
    public void setOriginalTaskStartTime(long time) {
    	mOriginalTaskStartTime = time;
    	setXML();
    }
    	
	/**
	 * Both constructors call setXML on every path, so the writer is never null here.
	 */
	public String writeXML() {
		return writer.toString();
	}

	/**
	 * Any serializer exception is printed and rethrown as a RuntimeException, so callers of every
	 * setter that rebuilds may see it.
	 */
	public void setXML() {
		serializer = Xml.newSerializer();
		writer = new StringWriter();
		try {
			serializer.setOutput(writer);

			serializer.startTag("", XMLtag);
			serializer.attribute("", "pn", mPilotName);
			serializer.attribute("", "tmrn", mTimerName);
			serializer.attribute("", "tn", mTaskName);
			serializer.attribute("", "td", mTaskDescription);
			serializer.attribute("", "tts", mTaskTargetString);
			serializer.attribute("", "tu", String.valueOf(mTaskUUID));
			serializer.attribute("", "tr", String.valueOf(mTargetRemaining));
			serializer.attribute("", "st", String.valueOf(mStartTime));
			serializer.attribute("", "stop", String.valueOf(mStopTime));
			serializer.attribute("", "sws", String.valueOf(StartWindowState));
			serializer.attribute("", "stws", String.valueOf(StopWindowState));
			// Concatenating with an empty string writes a null location as the text null instead
			// of passing null to the serializer.
			serializer.attribute("", "sl", "" + StartLocation);
			serializer.attribute("", "stl", "" + StopLocation);
			serializer.attribute("", "qsws", String.valueOf(QualifyingStopWindowState));
			
			serializer.attribute("", "ti", String.valueOf(mTaskIndex));
			serializer.attribute("", "gi", String.valueOf(mGroupIndex));
			serializer.attribute("", "wi", String.valueOf(mWindowIndex));

			serializer.attribute("", "p", String.valueOf(mPenalty));
			serializer.attribute("", "pr", String.valueOf(mPenaltyReason));
			serializer.attribute("", "md", String.valueOf(mManualDuration));
			serializer.attribute("", "qd", String.valueOf(mQDuration));
			serializer.attribute("", "mf", String.valueOf(mMaxFlights));
			serializer.attribute("", "sm", String.valueOf(mScoreMode));
			serializer.attribute("", "sf", String.valueOf(mScoreFlights));
			serializer.attribute("", "mmt", String.valueOf(mMustMakeTarget));
			serializer.attribute("", "tt", String.valueOf(mTurnaroundTime));
			serializer.attribute("", "wm", String.valueOf(mWindowMultiplier));
			serializer.attribute("", "ctst", String.valueOf(mCurrentTaskStartTime));
			serializer.attribute("", "otst", String.valueOf(mOriginalTaskStartTime));
			serializer.attribute("", "tfg", String.valueOf(mTaskFlightGroups));
			serializer.attribute("", "ew", String.valueOf(ExceededWindow));
			serializer.attribute("", "wps", String.valueOf(mWasPausedOrStopped));
			serializer.attribute("", "dis", String.valueOf(mDisregard));
			serializer.attribute("", "mlw", String.valueOf(mMissedLaunchWindow));
			serializer.attribute("", "lo", String.valueOf(mLandedOut));
			serializer.attribute("", "dt", String.valueOf(mDynamicTarget));
			serializer.attribute("", "ttt",String.valueOf(mTotalTargetTime));

			serializer.endTag("", XMLtag);

			// A newline after the element, then endDocument flushes the output into the writer.
			serializer.text("\n");

			serializer.endDocument();

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

    
	public String getPilotName() {
		return mPilotName;
	}
	
	public String getPilotShortName() {
		return Utils.Shorten(mPilotName);
	}
	
    /**
     * Any name that Utils.checkForNull flags is stored as an empty string.
     */
    public void setPilotName(String name) {
    	 mPilotName = Utils.checkForNull(name)?"":name;
    	 setXML();
    }

	public String getTimerName() {
		return mTimerName;
	}
	
	public String getTimerShortName() {
		return Utils.Shorten(mTimerName);
	}

	public void setTimerName(String name) {
		mTimerName = Utils.checkForNull(name)?"":name;
		setXML();
	}
	public long getTurnaroundTime() {
		return mTurnaroundTime;
	}

	public void setTurnaroundTime(long mTurnaroundTime) {
		this.mTurnaroundTime = mTurnaroundTime;
	}
	

	/**
	 * FinaliseFlight runs before Stop, so the validity and duration checks inside it still see the
	 * flight as in progress with the duration from the last Update. A paused stop skips it,
	 * leaving the task's target index unchanged.
	 */
	public void StopFlight(long currenttime,
			               Task currentTask,
			               int windowstate,
			               boolean ispaused,
	            		   long originaltaskstarttime) {

        if (currentTask != null && !ispaused) {
			FinaliseFlight(currenttime, currentTask);
		}

		if (currentTask == null) {
			// No task: stop with a no-finish window state
			Stop(GPSManager.getGPSLastPositionData(),
				 currenttime, -2, originaltaskstarttime);
		} else {
			// Add the window state of the contest
			Stop(GPSManager.getGPSLastPositionData(), 
				 currenttime, windowstate, originaltaskstarttime);
		}
	}

	/**
	 * Dynamic targets reset to the first target; sequential targets advance on every stop; other
	 * target lists advance only after a valid flight that reached the current target. The index
	 * never passes the last element, e.g. with three targets index 2 stays 2.
	 */
	private void FinaliseFlight(long stoptime,
			                   Task currentTask) {
		if (currentTask != null) {
			if (currentTask.isDynamicTarget()) {
				// Move back to first Target
				currentTask.setCurrentTargetIndex(0);
			} else {
				if (currentTask.getTargetsArray() != null) {
					if (currentTask.isTargetSequential()) {
						// Move to the next target
						// Unless we've run out of targets
						if (currentTask.getCurrentTargetIndex() < currentTask.getTargetsArray().length-1) {
							currentTask.setCurrentTargetIndex(currentTask.getCurrentTargetIndex()+1);
						}
					} else {
						// Advance only when a valid flight reached the current target
						if (IsValid()                       &&
							(getDurationRounded()/1000 > 0) && // Must have a non-zero duration
							(getDurationRounded() >= (currentTask.getCurrentTarget()*1000L))) {
							if (currentTask.getCurrentTargetIndex() < currentTask.getTargetsArray().length-1) {
								currentTask.setCurrentTargetIndex(currentTask.getCurrentTargetIndex()+1);
							}
						}
					}
				}			
			}
		}
	}

	
	public int getManualDuration() {
		return mManualDuration;
	}

	public void setManualDuration(int manualDuration) {
		mManualDuration = manualDuration;
		setXML();
	}
	
	public int getPenaltyReason() {
		return mPenaltyReason;
	}
	
	public void setPenaltyReason(int reason) {
		mPenaltyReason = reason;
		setXML();
	}

	public int getPenalty() {
		return mPenalty;
	}
	
	public void setPenalty(int penalty) {
		mPenalty = penalty;
		setXML();
	}
	
	public boolean getDisregard() {
		return mDisregard;
	}
	
	public void setDisregard(boolean disregard) {
		mDisregard = disregard;
		setXML();
	}

	public boolean getLandedOut() {
		return mLandedOut;
	}
	
	public void setLandedOut(boolean landedout) {
		mLandedOut = landedout;
		setXML();
	}
}
