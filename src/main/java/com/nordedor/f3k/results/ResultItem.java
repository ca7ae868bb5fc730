/*
 * Holds one pilot's result for one task and flight group, filled either by feeding it flights
 * window by window or by reading the attributes of an R element. After every change, setXML
 * serializes the public result fields into one R element and stores its CRC. writeXML hands out
 * that cached text or, for replication, passes it with the CRC to PushPullList. Per-window scoring
 * happens in ResultWindow objects created on demand with the settings given to the constructor.
 */
package com.nordedor.f3k.results;

import android.util.Xml;

import com.nordedor.common.PushPullList;
import com.nordedor.common.TimeFunctions;
import com.nordedor.common.Utils;
import com.nordedor.f3k.Flight;

import java.io.StringWriter;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class ResultItem {
	private static final String XMLtag = "R";
	private String TAG = "ResultItem";
	
	private int mMaxFlights = 0;
	private int mScoreMode = -1;
	private int mScoreFlights = 0;
	private String mTargetString = "";
	private boolean mDynamicTarget = false;
	
	public String PilotName = "";
	public String TaskUUID = "";
	public long TaskOriginalStartTime = 0;
	public String TaskName = "";
	public String TaskDescription = "";
	public int TaskIndex = 0;
	
	public int FlightGroup = 0;
	public int FlightCount = 0;
	public int UnscoredFlightCount = 0;
	public int TotalDuration = 0;
	public int UnscoredDuration = 0;
	public int ScoredDuration = 0;
	public int MaxTargetTime = 0;
	public String ValidFlights = "";
	public int NormalizedScore = 0;
	
	long CRC = 0;
	
	private ResultWindow[] mResultWindows = null;
	
	private int total = 0;	
	private int maxtargettime = 0;
	private int scored = 0;
	private String validflights = "";
	
    private XmlSerializer serializer = null;
    private StringWriter writer = null;	
    
    /**
     * The window count fixes the size of the window array, and the other settings go to every
     * ResultWindow this item creates. setXML runs here so the cached XML exists from the start.
     */
    public ResultItem(int windows, int MaxFlights, int ScoreMode, int ScoreFlights, boolean DynamicTarget, String TargetString){
    	
    	
    	mResultWindows = new ResultWindow[windows];
    	
    	mMaxFlights = MaxFlights;
    	mScoreMode = ScoreMode;
    	mScoreFlights = ScoreFlights;
    	mTargetString = TargetString;
    	mDynamicTarget = DynamicTarget;
    	
    	setXML();
    	
    }
    
    public ResultItem(Attributes att, boolean fromreplication){
		String crcstr = att.getValue("crc");
		// only items without a crc attribute carry content
		if (Utils.checkForNull(crcstr)){
		    // An element without a pilot name is logged and left at its defaults, and setXML is
		    // not called for it.
		    if (Utils.checkForNull(att.getValue("pn"))){
		    	Utils.Logw(TAG, "setFromAttributes: Pilot Name is null");
				Utils.Logw(TAG, "setFromAttributes: DOING NOTHING WITH IT");
		    }
			else{
			    PilotName = att.getValue("pn");
			    TaskUUID = att.getValue("tu");
			    // Required numeric attributes are parsed directly, so a missing or non-numeric one
			    // throws NumberFormatException; mtt, ti and vf are optional.
			    TaskOriginalStartTime = Long.parseLong(att.getValue("tos"));
			    TaskName = att.getValue("tn");
			    TaskDescription = att.getValue("tdes");
			    FlightCount = Integer.parseInt(att.getValue("fc"));
			    UnscoredFlightCount = Integer.parseInt(att.getValue("ufc"));
			    TotalDuration = Integer.parseInt(att.getValue("td"));
			    UnscoredDuration = Integer.parseInt(att.getValue("ud"));
			    this.ScoredDuration = Integer.parseInt(att.getValue("sd"));
			    FlightGroup = Integer.parseInt(att.getValue("fg"));
			    if (!Utils.checkForNull(att.getValue("mtt"))){
			    	MaxTargetTime = Integer.parseInt(att.getValue("mtt"));
			    }
				NormalizedScore = Integer.parseInt(att.getValue("ns"));
				if (!Utils.checkForNull(att.getValue("ti")))
					TaskIndex = Integer.parseInt(att.getValue("ti"));
			    if (!Utils.checkForNull(att.getValue("vf"))){
			    	ValidFlights = att.getValue("vf");
			    }
				else{
			    	ValidFlights = "";
			    }
		    	// Scored duration is capped by a positive max target time, so sd 200 with mtt 180
		    	// becomes 180.
		    	if (ScoredDuration > MaxTargetTime && MaxTargetTime > 0){
		    		ScoredDuration = MaxTargetTime;
		    	}
			    setXML();
			}
		}
	}
	
	public synchronized void AddFlight(Flight flight, int windowindex){
		if (flight!=null){
			// Task and pilot identity is copied from every flight passed in, whatever its window
			// or state.
			TaskUUID = "" + flight.getTaskUUID();
			TaskName = flight.mTaskName;
			TaskDescription = flight.mTaskDescription;
			TaskOriginalStartTime = TimeFunctions.toContestServerTime(flight.getOriginalTaskStartTime());
			FlightGroup = flight.getGroupIndex();
			TaskIndex = flight.getTaskIndex();
			PilotName = flight.getPilotName();
		    // An index at or past the window count changes only the identity fields and skips the
		    // XML refresh. A negative index passes this test and is counted as unscored below.
		    if (windowindex < mResultWindows.length){
		    	if (windowindex > -1){
					if (mResultWindows[windowindex] == null){
						mResultWindows[windowindex] = new ResultWindow(mMaxFlights, mScoreMode, mScoreFlights, mDynamicTarget, mTargetString);
					}
		    	}
				// Only flights with StartWindowState 2 are scored. All windows are then re-rated
				// and the totals rebuilt from scratch rather than incremented, with valid-flight
				// strings joined by commas.
				if (flight.StartWindowState == 2 && windowindex > -1){
					mResultWindows[windowindex].AddFlight(flight);
					total = 0;
					maxtargettime = 0;
					scored = 0;
					validflights = "";
					for (int x = 0; x < mResultWindows.length; x++){
						if (mResultWindows[x] != null){
							mResultWindows[x].RateFlights();
							scored += mResultWindows[x].ScoredDuration();
							total += mResultWindows[x].TotalDuration();
							maxtargettime += mResultWindows[x].getMaxTargetTime();
							if (validflights.length() == 0){ validflights = mResultWindows[x].getValidFlightsString(); }
							else { validflights += ", " + mResultWindows[x].getValidFlightsString(); }
						}
					}
					ValidFlights = validflights;
					ScoredDuration = scored;
					TotalDuration = total;
					MaxTargetTime = maxtargettime;
			    	if (ScoredDuration > MaxTargetTime && MaxTargetTime > 0){
			    		ScoredDuration = MaxTargetTime;
			    	}
					FlightCount++;
				}
				else{//not completed
					UnscoredFlightCount++;
					// The rounded duration arrives in milliseconds and is added in whole seconds,
					// truncated, so 95400 becomes 95.
					UnscoredDuration += (int)(flight.getDurationRounded()/1000L);
				}

			    setXML();
		    }
		}
	}
  	
	/**
	 * Without replication this returns the cached XML unchanged. With replication, the text, this
	 * item's CRC and the caller's CRC go to PushPullList, which builds the returned string.
	 */
	public String writeXML(boolean compatability, boolean forreplication, long CRCfrom, String tag, PushPullList.Direction direction, boolean isServer){
		if (forreplication){
			return PushPullList.getCRC_or_Content_get(compatability, CRC, CRCfrom, tag, writer.toString(), false, direction, isServer);
		}
		else{
			return writer.toString();
		}

	}
	
	private void setXML() {

  	  	// A new serializer and writer are made on each call, so the cached text always holds one R
  	  	// element for the current field values.
  	  	this.serializer = Xml.newSerializer();
		writer = new StringWriter();
		
		try {

  	  		serializer.setOutput(writer);
  	  		
  	  		serializer.startTag("", XMLtag);
  	  		
  	  		serializer.attribute("", "pn", PilotName);
  	  		serializer.attribute("", "tu", TaskUUID);
  	  		serializer.attribute("", "tos", String.valueOf(TaskOriginalStartTime));
  	  		serializer.attribute("", "tn", TaskName);
  	  		serializer.attribute("", "tdes", TaskDescription);
  	  		serializer.attribute("", "fc", String.valueOf(FlightCount));
  	  		serializer.attribute("", "ufc", String.valueOf(UnscoredFlightCount));
  	  		serializer.attribute("", "td", String.valueOf(TotalDuration));
  	  		serializer.attribute("", "ud", String.valueOf(UnscoredDuration));
  	  		serializer.attribute("", "sd", String.valueOf(ScoredDuration));
  	  		serializer.attribute("", "fg", String.valueOf(FlightGroup));
  	  		serializer.attribute("", "mtt", String.valueOf(MaxTargetTime));
			serializer.attribute("", "ns", String.valueOf(NormalizedScore));
  	  		serializer.attribute("", "vf", ValidFlights);
			serializer.attribute("", "ti", String.valueOf(TaskIndex));
  	  		
  	  		serializer.endTag("", XMLtag);
  	  		serializer.text("\n");
  	  		serializer.endDocument();

			// The CRC is taken from the finished text, so it reflects field changes only after
			// setXML runs again.
			CRC = Utils.getCRCFromString(writer.toString());

		}
		catch (Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}
	
}
