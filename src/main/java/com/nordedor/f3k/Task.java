/*
 * Holds one contest task's definition (window and landing times, flight limits, scoring settings,
 * target times) together with its run-time target progress, and keeps two cached XML renderings of
 * it current. Every setter stores its value and then calls setXML, which rebuilds a local
 * rendering that also carries the progress fields and a replication rendering without them, whose
 * CRC is what peers compare. The attribute constructor reads the same attribute names back, and
 * writeXML hands out either rendering. During a window, getCurrentTargetRemaining walks the
 * working target list, which setTargetsArray splits from a comma-separated string, and reports the
 * time left to the current target.
 */
package com.nordedor.f3k;

import android.util.Xml;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.common.PushPullList;
import com.nordedor.common.TimeFunctions;
import com.nordedor.common.Utils;

import java.io.StringWriter;
import java.util.UUID;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class Task {
    private static final String TAG = "Task";
    private static final String XMLtag="Task";
    private static final boolean DEBUG=false;

    private StringWriter writerLocal;
    private StringWriter writerRemote;
    /**
     * CRC of the replication XML only, so progress values kept in the local XML do not alter it;
     * stays 0 until setXML first runs.
     */
    private long CRC=0;
    private UUID mUUID;
    private String Description="";
    private String Name="";
    private boolean LaunchWithinBuzzer;
    private int WindowTime=0;
    private int LandingWindow=0;
    private int WindowToneDuration=0;
    private int WindowMultiplier=1;
    private int TimeBetweenFlights=0;
    private int MaxFlights=0;
    private boolean TargetSequential;
    private boolean MustMakeTarget;
    private boolean DynamicTarget;
    /**
     * TargetString is the task definition as entered; WorkingTargetString is the copy consumed
     * during a run, which addTargetTime edits and resetTargetNew overwrites, and only it is
     * written to the local XML under the name "TargetString".
     */
    private String TargetString="";
    private String WorkingTargetString="";
    private int ScoreFlights=0;
    private int ScoreMode=0;
    /**
     * Scratch fields that each setXML(boolean) call replaces, so writerLocal and writerRemote each
     * keep their own StringWriter instance.
     */
    private XmlSerializer serializer = null;
    private StringWriter writer = null;
    private String sUUID = null;
    /**
     * -1 means no active target; otherwise the target in seconds as last read by
     * getCurrentTargetRemaining.
     */
    private long mCurrentTarget = -1;
    private int mCurrentTargetIndex=0;
    /**
     * Split form of WorkingTargetString, rebuilt by setTargetsArray after every change to it; null
     * until the first reset.
     */
    private String[] mTargetsArray = null;
    /**
     * Sum of the numeric entries of TargetString, or WindowTime when they sum to zero.
     */
    private int mTotalTargetTime=0;
    /**
     * Round number assigned by TaskList.setIndexes, -1 for tasks whose window multiplier is zero
     * or below; it is not written to either XML form.
     */
    private int mIndex=0;

    /**
     * The UUID is assigned before setXML because setXML writes the UUID attribute.
     */
    public Task() {
        this.mUUID=UUID.randomUUID();
        setXML();
    }
    /**
     * Numeric attributes go through Integer.parseInt, so a missing or non-numeric one throws
     * NumberFormatException, while an absent boolean attribute reads as false. When the guard
     * below fails, every field keeps its default, mUUID and writerLocal stay null, and writeXML
     * with forreplication false returns an empty string.
     */
    public Task(Attributes attr, boolean isfromreplication) {

        // Only entries without a CRC but with a UUID carry the task content
        if (Utils.checkForNull(attr.getValue("crc"))) {
            if (!Utils.checkForNull(attr.getValue("UUID"))) {
                this.sUUID = attr.getValue("UUID");
                if (!Utils.checkForNull(this.sUUID)) {
                    if (this.sUUID.length() > 0) {
                        try {
                            // A malformed UUID string is swallowed, leaving mUUID unset.
                            this.mUUID=UUID.fromString(this.sUUID);
                        } catch (Exception e) {

                        }
                    }
                }

                this.Name = attr.getValue("N");
                this.Description = attr.getValue("D");
                // WindowTime is parsed before TS below, because setTargetString falls back to
                // WindowTime when the targets sum to zero.
                this.WindowTime = Integer.parseInt(attr.getValue("WT"));
                this.LandingWindow = Integer.parseInt(attr.getValue("LW"));
                this.ScoreFlights = Integer.parseInt(attr.getValue("SF"));
                this.ScoreMode = Integer.parseInt(attr.getValue("SM"));
                this.WindowToneDuration = Integer.parseInt(attr.getValue("WTD"));
                this.WindowMultiplier = Integer.parseInt(attr.getValue("WM"));
                this.TimeBetweenFlights = Integer.parseInt(attr.getValue("TBF"));
                this.MaxFlights = Integer.parseInt(attr.getValue("MF"));
                this.LaunchWithinBuzzer = Boolean.parseBoolean(attr.getValue("LWB"));
                this.TargetSequential = Boolean.parseBoolean(attr.getValue("TSEQ"));
                this.MustMakeTarget = Boolean.parseBoolean(attr.getValue("MMT"));
                this.DynamicTarget = Boolean.parseBoolean(attr.getValue("DT"));
                // setTargetString also calls setXML, so the XML built here still has the fields
                // parsed after this line at their defaults; the setXML call at the end brings it
                // up to date.
                setTargetString(attr.getValue("TS"));


                // Local loads restore saved progress, preferring a present and non-empty working
                // string and otherwise copying the definition. Replicated copies carry no
                // progress, so they restart from TargetString.
                if (!isfromreplication) {
                    if (!Utils.checkForNull(attr.getValue("CurrentTargetIndex"))) {
                        this.mCurrentTargetIndex = Integer.parseInt(attr.getValue("CurrentTargetIndex"));
                    }
                    if (!Utils.checkForNull(attr.getValue("CurrentTarget"))) {
                        // The parsed int is widened into the long field; a saved value of -1
                        // restores "no target".
                        this.mCurrentTarget = Integer.parseInt(attr.getValue("CurrentTarget"));
                    }
                    if (!Utils.checkForNull(attr.getValue("TargetString"))) {
                        this.WorkingTargetString = attr.getValue("TargetString");
                        if (this.WorkingTargetString.length()>0) {
                            this.resetTargetNew(this.WorkingTargetString);
                        }
                    }
                    // Covers both an absent and an empty saved working string.
                    if (this.WorkingTargetString==null || this.WorkingTargetString.length()==0) {
                        this.resetTargetNew(TargetString);
                    }
                } else {
                    this.resetTargetNew(TargetString);
                }
                setXML();
            }
        }
    }

    // XML ////////////////////

    public void setXML() {
        // Rebuilds both cached renderings and the CRC, so writeXML never has to serialize on
        // demand. The CRC comes from the replication form so that the progress attributes, which
        // change as targets are consumed, do not make peers see a changed task.
        writerLocal = setXML(false);
        writerRemote = setXML(true);
        CRC = Utils.getCRCFromString(writerRemote.toString());
    }

    /**
     * Writes one Task element with every definition field as an attribute; forreplication false
     * adds CurrentTargetIndex, CurrentTarget and the working string. Attribute names must match
     * those the attribute constructor reads. Serializer failures are rethrown unchecked.
     */
    private StringWriter setXML(boolean forreplication) {
        serializer = Xml.newSerializer();
        writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag("", XMLtag);
                serializer.attribute("", "UUID", getUUID().toString());

                serializer.attribute("", "N", getName());
                serializer.attribute("", "D", getDescription());
                serializer.attribute("", "TS", getTargetString());
                serializer.attribute("", "WT", String.valueOf(getWindowTime()));
                serializer.attribute("", "LW", String.valueOf(getLandingWindow()));
                serializer.attribute("", "SF", String.valueOf(getScoreFlights()));
                serializer.attribute("", "SM", String.valueOf(getScoreMode()));
                serializer.attribute("", "WTD", String.valueOf(getWindowToneDuration()));
                serializer.attribute("", "WM", String.valueOf(getWindowMultiplier()));
                serializer.attribute("", "TBF", String.valueOf(getTimeBetweenFlights()));
                serializer.attribute("", "MF", String.valueOf(getMaxFlights()));


                serializer.attribute("", "LWB", String.valueOf(isLaunchWithinBuzzer()));
                serializer.attribute("", "TSEQ", String.valueOf(isTargetSequential()));
                serializer.attribute("", "MMT", String.valueOf(isMustMakeTarget()));
                serializer.attribute("", "DT", String.valueOf(isDynamicTarget()));

                if (!forreplication) {
                    serializer.attribute("", "CurrentTargetIndex", String.valueOf(mCurrentTargetIndex));
                    serializer.attribute("", "CurrentTarget", String.valueOf(mCurrentTarget));
                    serializer.attribute("", "TargetString", WorkingTargetString);
                }


            serializer.endTag("", XMLtag);
            serializer.text("\n");
            serializer.endDocument();
            return writer;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * For replication, returns what PushPullList.getCRC_or_Content_get builds from this task's
     * CRC, the peer's CRCfrom and the replication XML; otherwise returns the cached local XML, or
     * an empty string if none was built.
     */
    public String writeXML(boolean compatability, boolean forreplication, long CRCfrom, String tag, PushPullList.Direction direction, boolean isServer) {
        return forreplication
                ? PushPullList.getCRC_or_Content_get(compatability, this.CRC, CRCfrom, tag, writerRemote.toString(),
                false, direction, isServer)
                : writerLocal!=null ? writerLocal.toString() : "";
    }

    public boolean isLaunchWithinBuzzer() {
        return LaunchWithinBuzzer;
    }

    public void setLaunchWithinBuzzer(boolean launchWithinBuzzer) {
        LaunchWithinBuzzer = launchWithinBuzzer;
        setXML();
    }

    public int getWindowToneDuration() {
        return WindowToneDuration;
    }

    public void setWindowToneDuration(int windowToneDuration) {
        WindowToneDuration = windowToneDuration;
        setXML();
    }

    public UUID getUUID() {
        return mUUID;
    }

    public void setUUID(UUID mUUID) {
        this.mUUID = mUUID;
        setXML();
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
        setXML();
    }
    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
        setXML();
    }

    public boolean isMustMakeTarget() {
        return MustMakeTarget;
    }

    public void setMustMakeTarget(boolean mustMakeTarget) {
        MustMakeTarget = mustMakeTarget;
        setXML();
    }

    public int getMaxFlights() {
        return MaxFlights;
    }

    public void setMaxFlights(int maxFlights) {
        MaxFlights = maxFlights;
        setXML();
    }

    public int getScoreMode() {
        return ScoreMode;
    }

    public void setScoreMode(int scoreMode) {
        ScoreMode = scoreMode;
        setXML();
    }

    public int getScoreFlights() {
        return ScoreFlights;
    }

    public void setScoreFlights(int scoreFlights) {
        ScoreFlights = scoreFlights;
        setXML();
    }

    public int getWindowMultiplier() {
        return WindowMultiplier;
    }

    public void setWindowMultiplier(int windowMultiplier) {
        WindowMultiplier = windowMultiplier;
        setXML();
    }

    public String getTargetString() {
        return TargetString;
    }

    /**
     * Stores the definition and recomputes mTotalTargetTime from its comma-separated entries,
     * skipping any that Utils.isNumeric rejects after trimming. Example: "30, 60,0" gives 90,
     * while "0,0" gives WindowTime, so WindowTime must already be set. WorkingTargetString and
     * mTargetsArray are left alone; resetTargetNew or defaultTarget copies the definition into
     * them.
     */
    public void setTargetString(String targetString) {
        TargetString = targetString;
        int totalTargetTime=0;
        for (String target : TargetString.split(",")) {
            if (Utils.isNumeric(target.trim())) {
                totalTargetTime=totalTargetTime+Integer.parseInt(target.trim());
            }
        }
        if (totalTargetTime==0) {
            totalTargetTime=WindowTime;
        }
        mTotalTargetTime=totalTargetTime;
        setXML();
    }

    public boolean isDynamicTarget() {
        return DynamicTarget;
    }

    public void setDynamicTarget(boolean dynamicTarget) {
        DynamicTarget = dynamicTarget;
        setXML();
    }

    public int getWindowTime() {
        return WindowTime;
    }

    public void setWindowTime(int windowTime) {
        WindowTime = windowTime;
        setXML();
    }

    public int getTimeBetweenFlights() {
        return TimeBetweenFlights;
    }

    public void setTimeBetweenFlights(int timeBetweenFlights) {
        TimeBetweenFlights = timeBetweenFlights;
        setXML();
    }

    public int getLandingWindow() {
        return LandingWindow;
    }

    public void setLandingWindow(int landingWindow) {
        LandingWindow = landingWindow;
        setXML();
    }

    public boolean isTargetSequential() {
        return TargetSequential;
    }

    public void setTargetSequential(boolean targetSequential) {
        TargetSequential = targetSequential;
        setXML();
    }

    public long getCurrentTarget() {
        return mCurrentTarget;
    }
    public int getCurrentTargetIndex() {
        return mCurrentTargetIndex;
    }

    /**
     * mCurrentTarget is not refreshed here; the next getCurrentTargetRemaining call reads the
     * entry at the new index.
     */
    public void setCurrentTargetIndex(int index) {
        mCurrentTargetIndex = index;
        setXML();
    }

    /**
     * Restarts from the first entry of the definition, with -1 meaning no target until
     * getCurrentTargetRemaining reads one.
     */
    public void defaultTarget() {
        //Default back to whatever target is set
        resetTargetNew(TargetString);
        mCurrentTargetIndex = 0;
        mCurrentTarget=-1;
    }

    /**
     * Replaces the working list, re-splits it and rebuilds the XML, but leaves the current index
     * alone, so a restart also needs the index reset that defaultTarget does.
     */
    public void resetTargetNew(String targets) {
        WorkingTargetString=targets;
        setTargetsArray("resetTargetNew");
        setXML();
    }
    /**
     * Fills the first entry that trims to "0" with the given time and copies every other entry
     * unchanged, spaces included. Example: "30,0,0" with 45 becomes "30,45,0"; with no zero entry
     * the string is rebuilt unchanged. The array and XML are refreshed afterwards.
     */
    public void addTargetTime(int target) {
        StringBuilder newTargets = new StringBuilder();
        String[] targets = WorkingTargetString.split(",");
        boolean bUpdated = false;
        for (int i = 0; i < targets.length; i++) {
            if (i > 0) {
                newTargets.append(",");
            }
            if (targets[i].trim().equals("0") && !bUpdated) {
                newTargets.append(target);
                bUpdated = true;
            } else {
                newTargets.append(targets[i]);
            }
        }

        WorkingTargetString = newTargets.toString();
        setTargetsArray("addTargetTime");
        setXML();
    }

    /**
     * Formats each working target, stored in seconds, through TimeFunctions.getDurationShort after
     * scaling to milliseconds. A comma after the first character selects the list branch, which
     * also strips spaces from WorkingTargetString itself; empty entries show as 0, and split drops
     * trailing empty entries, so "30,,60," gives three values.
     */
    public synchronized String getTargetTimeString() {
        StringBuilder sTargetTimeString = new StringBuilder();
        if (!WorkingTargetString.isEmpty() && WorkingTargetString.indexOf(",")>0) {
            //have split string and have at least one value
            WorkingTargetString= WorkingTargetString.replace(" ", "");

            String[] targets= WorkingTargetString.split(",");
            for (int i = 0; i < targets.length; i++) {
                if (i > 0) sTargetTimeString.append(", ");
                String target =  targets[i];
                if (target.length()==0) {target="0";}
                sTargetTimeString.append(TimeFunctions.getDurationShort(Integer.parseInt(target)*1000,1000));
            }
            return sTargetTimeString.toString();
        }
        else if (!WorkingTargetString.isEmpty()) {
            //single target value
            return TimeFunctions.getDurationShort(Integer.parseInt( WorkingTargetString)*1000,1000);
        }
        else {
            //no targets
            return "";
        }
    }

    public String[] getTargetsArray() {
        return mTargetsArray;
    }

    /**
     * Any comma selects splitting, after spaces are removed from the working string itself;
     * otherwise a one-element array holds the whole string, which may be empty. Example: "30, 60"
     * becomes {"30","60"} and "45" becomes {"45"}.
     */
    private void setTargetsArray(String caller) {
        //Set and split the target string into an array
        if (WorkingTargetString!="" && WorkingTargetString.indexOf(",")>=0) {
            //have split string and have at least one value
            WorkingTargetString= WorkingTargetString.replace(" ", "");
            mTargetsArray = WorkingTargetString.split(",");
        }
        else {
            //single value or empty string
            mTargetsArray = new String[1];
            mTargetsArray[0] = WorkingTargetString;
        }
    }
    /**
     * Example: a target of 45 gives 45000; with no target (-1) the result is -1000.
     */
    public long getCurrentTargetFull() {
        //Targets are stored in seconds, return milliseconds
        return mCurrentTarget*1000;
    }
    /**
     * Reads the entry at mCurrentTargetIndex and returns the milliseconds left to it, with
     * currentduration as elapsed milliseconds. Returns -1 when there is no array, the index is
     * past the end, StartWindowState is not 2, or the entry is non-numeric or negative; a zero
     * entry returns 0. Example: targets {"30","60"} at index 0 with 12000 elapsed give 30000 -
     * 12000 = 18000.
     */
    public long getCurrentTargetRemaining(long currentduration, String caller, int StartWindowState) {
        long oldCurrentTarget = mCurrentTarget;
        long ret;
        if (mTargetsArray==null) {
            mCurrentTarget=-1;
            ret = mCurrentTarget;
        }
        else {
            if (mCurrentTargetIndex >= mTargetsArray.length) {
                mCurrentTarget=-1;
                ret = mCurrentTarget;
            }
            else {
                //Check if the window is active.
                if (StartWindowState != 2) {
                    mCurrentTarget=-1;
                    ret = mCurrentTarget;
                }
                else {
                    //Window is active.
                    String target = mTargetsArray[mCurrentTargetIndex].trim();
                    if (!Utils.isNumeric(target)) {
                        mCurrentTarget=-1;
                        ret = mCurrentTarget;
                    } else {
                        mCurrentTarget=Integer.parseInt(target);
                        ret = mCurrentTarget;
                        if (mCurrentTarget > 0) {
                            // With dynamic targets, once elapsed time reaches this target the
                            // index moves to the next entry, never past the last one. This call
                            // still reports against the old target, so the result goes negative:
                            // at 31000 ms against 30 it returns -1000, and the next call reads 60.
                            // The UI is notified of the move.
                            if (this.isDynamicTarget() && currentduration > 0 && currentduration >= mCurrentTarget*1000 && mCurrentTargetIndex < mTargetsArray.length-1) {
                                // Dynamic target and has passed this target indicator and is not the last target
                                mCurrentTargetIndex=mCurrentTargetIndex+1;
                                InterfaceManager.NotifyChanged(false, false, false);
                            }
                            //Targets are stored in seconds, convert to milliseconds
                            if (StartWindowState != 2) {
                                ret = mCurrentTarget * 1000;
                            } else {
                                ret = mCurrentTarget * 1000 - currentduration;
                            }
                        } else if (mCurrentTarget == 0) {
                            //Zero target is returned unchanged
                            ret = mCurrentTarget;
                        } else {
                            mCurrentTarget=-1;
                            ret = mCurrentTarget;
                        }
                    }
                }
            }
        }
        // The XML is rebuilt only when the target value changed, so polling at a steady target
        // does not reserialize; an index advance alone does not trigger it.
        if (oldCurrentTarget!= mCurrentTarget) {
            setXML();
        }
        return ret;


    }


    public int getTotalTargetTime() {
        return mTotalTargetTime;
    }

    public void setIndex(int index) {
        mIndex=index;
        setXML();
    }
    public int getIndex() {
        return mIndex;
    }



}
