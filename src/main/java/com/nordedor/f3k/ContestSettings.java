package com.nordedor.f3k;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.Toast;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.common.ArrayComparator;
import com.nordedor.common.PushPullList;
import com.nordedor.common.SharedPreferenceManager;
import com.nordedor.common.Strings;
import com.nordedor.common.Utils;
import com.nordedor.network.BluetoothManager;

import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds the contest settings, reads and writes them as XML attributes, and parses the pilot matrix
 * CSV into a name-sorted array. Names set through the setters are never null, except the contest
 * name and the manual Bluetooth fields.
 */
public class ContestSettings {

	private static final String TAG = "ContestSettings";
	private static final boolean DEBUG = false;

	private String 		csvdelim				= ",";
	private int 		mTargetCountFor			= 30;
	private boolean		mTargetCountUp			= true;
	private boolean		mDisableLockScreen		= true;
	private String 		mName 					= "My Contest";
	private String 		mTicketPrinter			= "";
	private String 		mCurrentPilotName		= "";
	private String 		mCurrentTimerName		= "";
	private String 		mCurrentPilotManualName	= "";
	private String 		mCurrentTimerManualName	= "";
	private String 		mCDName					= "";
	private String 		mManualBluetoothDeviceName		= "";
	private String 		mManualBluetoothDeviceAddress	= "";
	private boolean 	mAutoAdvance			= true;
	private boolean 	mRepeatTasks			= false;
	private boolean 	mAddRandomTasks			= false;
	private boolean 	mPerfectScoreMode		= false;
	private int 		mIntroTime				= 180;			// seconds
	private int 		mTimeBetweenTasks		= 180;			// seconds
	private int 		mFlightGroups			= 1;
	private int 		mFlightGroupSetting		= 0;
	private String 		PILOTMATRIX 			= null;
	private long 		CRC 					= 0;
	public long 		matrixCRC 				= 0;
	public int			iNameCol				= 0;
	public int			iStartAtRow				= 0;
	public String[][] 	mPilotMatrixArray 		= null;
	private int 		mMatrixGroupCount 		= 1;
	
	private StringWriter 	writer 		= null;
	private XmlSerializer 	serializer 	= null;
	private String 			matrixtag	= "PilotMatrix";
	private int 			flightGroups 			= 1;
	private boolean			haschanged 	= false;
	private String[][] 		newPilotMatrixArray	= null;
	
	private boolean			retisCD = false;
	private String[] 		cdNames = null;
	
	
	
	
	ContestSettings() {
	}
	
	
	
	
	
	/**
	 * Ignored while the server is listening. A replicated matrix is applied only when matrixCRC
	 * differs from the CRC of the matrix held now; a local call always applies it.
	 */
	public synchronized void completeSAX(String matrix, boolean fromreplication) {
		if (InterfaceManager.isServerListening()) return;
		
		// if it is a replication, make sure this is not a
		// uneccessary matrix re-import
		if (!fromreplication || (matrixCRC != Utils.getCRCFromString(this.getPilotMatrix()))) {
			// Passes overwrite false, so an identical matrix that is already parsed is not parsed
			// again.
			setPilotMatrix(matrix,false);
			InterfaceManager.NotifyChanged(false, false, false);
		}
	}
	
	
	public void setFromAttributes(Attributes att, boolean fromreplication) {

		// ignored while the server is listening
		if (InterfaceManager.isServerListening()) return;

		// These three attributes are required: Integer.parseInt throws on a missing or non-numeric
		// value, which aborts the rest of this method.
		setIntroTime(Integer.parseInt(att.getValue("IntroTime")));
		setTimeBetweenTasks(Integer.parseInt(att.getValue("TimeBetweenTasks")));
		setFlightGroupSetting(Integer.parseInt(att.getValue("FlightGroupSetting")));

		// Boolean.parseBoolean gives false for a missing attribute, so an absent AutoAdvance,
		// AddRandomTasks or PerfectScoreMode turns that option off.
		setAutoAdvance( Boolean.parseBoolean(att.getValue("AutoAdvance")) );
		// RepeatTasks may be absent, and then the current value is kept rather than reset to
		// false.
		if (!Utils.checkForNull(att.getValue("RepeatTasks"))) {
			setRepeatTasks(Boolean.parseBoolean(att.getValue("RepeatTasks")));
		}
		setAddRandomTasks(Boolean.parseBoolean(att.getValue("AddRandomTasks")));
		setPerfectScoreMode(Boolean.parseBoolean(att.getValue("PerfectScoreMode")));

		// The manual Bluetooth device is only taken from local XML, never from replication. The
		// setter also triggers a save.
		if (!fromreplication) {
			boolean isclock = false;
			if (!Utils.checkForNull(att.getValue("BluetoothDeviceIsClock"))) {
				isclock = Boolean.parseBoolean(att.getValue("BluetoothDeviceIsClock"));
			}
			setManualBluetoothDevice(att.getValue("ManualBluetoothDeviceName"), att.getValue("ManualBluetoothDeviceAddress"), isclock);
		}

	}
	
	
	
		
	/**
	 * Builds one ContestSettings element. Serializer errors are rethrown unchecked.
	 */
	public String writeXML(boolean forreplication) {
		
		serializer = Xml.newSerializer();
		writer = new StringWriter();
		try {
			serializer.setOutput(writer); 
			serializer.startTag("", "ContestSettings");
			serializer.attribute("", "TimerName",	this.getCurrentTimerName());
			serializer.attribute("", "PilotName",		this.getCurrentPilotName());
			serializer.attribute("","Version",			InterfaceManager.Version);
			// For replication, the settings are sent only while the server is listening. Otherwise
			// only the names and the version go out.
			if (!forreplication || InterfaceManager.isServerListening()) {
				serializer.attribute("", "IntroTime", 		String.valueOf(this.getIntroTime()));
				serializer.attribute("", "TimeBetweenTasks",String.valueOf(this.getTimeBetweenTasks()));
				serializer.attribute("", "FlightGroupSetting",String.valueOf(this.getFlightGroupSetting()));
				serializer.attribute("", "AutoAdvance", 	String.valueOf(this.isAutoAdvance()));
				serializer.attribute("", "RepeatTasks", 	String.valueOf(this.isRepeatTasks()));
				serializer.attribute("", "AddRandomTasks", 	String.valueOf(this.isAddRandomTasks()));
				serializer.attribute("", "PerfectScoreMode", String.valueOf(this.isPerfectScoreMode()));
				if (!forreplication) {
					// Empty device fields are stored as null and so are left out here.
					if (this.getManualBluetoothDeviceName() != null) {
						serializer.attribute("", "ManualBluetoothDeviceName", this.getManualBluetoothDeviceName());
					}
					if (this.getManualBluetoothDeviceAddress() != null) {
						serializer.attribute("", "ManualBluetoothDeviceAddress", this.getManualBluetoothDeviceAddress());
					}
					serializer.attribute("", "BluetoothDeviceIsClock", String.valueOf(BluetoothManager.isClock()));
				} else {
					// setName stores null for an empty name, so the attribute may be left out.
					if (this.getName() != null) {
						serializer.attribute("", "Name", this.getName());
					}
				}
			}
			serializer.endTag("", "ContestSettings");
			serializer.text("\n");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}


	/**
	 * Outside replication the form is, for example, <PilotMatrix crc="1234">rows</PilotMatrix>.
	 * This method resets matrixtag on each call.
	 */
	public String getContestPilotMatrixXML(boolean forreplication, PushPullList.Direction direction, boolean isServer) {

		matrixtag = "PilotMatrix";
		if (forreplication) {
			// return the crc or the content for replication
			return PushPullList.getCRC_or_Content_get(true, getPilotMatrixCRC(), matrixCRC, matrixtag, TextUtils.htmlEncode(getPilotMatrix()), true, direction, isServer);
		} else {
			// return the matrix wrapped in a tag carrying its crc
			return "<" + matrixtag + " crc=\"" + getPilotMatrixCRC() +"\">"+TextUtils.htmlEncode(getPilotMatrix())+"</" + matrixtag + ">";
		}
	}
	

	

	private long getPilotMatrixCRC() {
		return CRC;
	}

	
	
	
	/**
	 * Setting 0 means "use the matrix". For example, if the largest group index in the matrix is
	 * 2, the group count is 3. Any other setting overrides it.
	 */
	private void setFlightGroupNow() {
		flightGroups = 1;
		if (getFlightGroupSetting()==0) {
			flightGroups = this.getMatrixGroupCount();
		} else { // override?
			flightGroups = getFlightGroupSetting();
		}
		setFlightGroups(flightGroups);
	}
	
	
	
	
	
	/** Get the Pilot Name
	 * @return string
	 */
	public String getCurrentPilotName() {
		return mCurrentPilotName;
	}

	public String getCurrentPilotShortName() {
		return Utils.Shorten(mCurrentPilotName);
	}
	
	/** Set the Pilot Name
	 * @param name
	 */
	public void setCurrentPilotName(String name) {
		// A value Utils.checkForNull flags is stored as "", so the getter does not return null.
		mCurrentPilotName = (Utils.checkForNull(name)) ? "" : name;
	}

	
	
	
	/** Get the Timer Name
	 * @return string
	 */
	public String getCurrentTimerName() {
		return mCurrentTimerName;
	}

	public String getCurrentTimerShortName() {
		return Utils.Shorten(mCurrentTimerName);
	}
	
	/** Set the Timer Name
	 * @param name
	 */
	public void setCurrentTimerName(String name) {
		mCurrentTimerName = (Utils.checkForNull(name)) ? "" : name;
	}

	
	
	
	/** Get the Pilot Name Manual Override
	 * @return string
	 */
	public String getCurrentPilotManualName() {
		return mCurrentPilotManualName;
	}

	
	/** Set the Pilot Manual Name
	 * @param name
	 */
	public void setCurrentPilotManualName(String name) {
		mCurrentPilotManualName = (Utils.checkForNull(name)) ? "" : name;
	}

	
	
	
	/** Get the Timer Name Manual Override
	 * @return string
	 */
	public String getCurrentTimerManualName() {
		return mCurrentTimerManualName;
	}

	
	/** Set the Timer Manual Name
	 * @param name
	 */
	public void setCurrentTimerManualName(String name) {
		mCurrentTimerManualName = (Utils.checkForNull(name)) ? "" : name;
	}

		
	
	
	
	/** Get the CD Name
	 * @return string
	 */
	public String getCDName() {
		return mCDName;
	}

	
	/** Set the CD Name
	 * @param name
	 */
	public void setCDName(String name) {
		mCDName = (Utils.checkForNull(name)) ? "" : name;
	}
	
	
	
	
	/** Get the Ticket Printer
	 * @return string
	 */
	public String getTicketPrinter() {
		return mTicketPrinter;
	}

	
	/** Set the Ticket Printer
	 * @param name
	 */
	public void setTicketPrinter(String name) {
		mTicketPrinter = (Utils.checkForNull(name)) ? "" : name;
	}
	
	

	
	/** Get the Name
	 * @return String
	 */
	public String getName() {
		return mName;
	}

	/** set the Name
	 * @param Value
	 */
	public void setName(String Value) {
		// Unlike the other names, a flagged value is stored as null here.
		mName = (Utils.checkForNull(Value)) ? null : Value;
	}
	

	
	/** get The IntroTime
	 * @return integer
	 */
	public int getIntroTime() {
		return mIntroTime;
	}
	
	/** set the Intro Time
	 * @param Time
	 */
	public void setIntroTime(int Time) {
		mIntroTime = Time;
	}
	
	
	
	
	/** get AutoAdvance setting
	 * @return AutoAdvance value
	 */
	public boolean isAutoAdvance() {
		return mAutoAdvance;
	}
	
	/** set the Auto Advance value
	 * @param bool
	 */
	public void setAutoAdvance(boolean bool) {
		mAutoAdvance = bool;
	}
	
	
	
	
	
	
	/** get Time Between Tasks
	 * @return integer
	 */
	public int getTimeBetweenTasks() {
		return mTimeBetweenTasks;
	}
	
	/** set the Time Between Tasks
	 * @param Time
	 */
	public void setTimeBetweenTasks(int Time) {
		mTimeBetweenTasks = Time;
	}
	
	
	
	
	
	/** get Flight Groups
	 * @return integer
	 */
	public int getFlightGroups() {
		return mFlightGroups;
	}
	
	/** Set the Flight Groups
	 * @param FlightGroups
	 */
	public void setFlightGroups(int FlightGroups) {
		mFlightGroups = FlightGroups;
	}
	
	
	
	/** get The FlightGroupSetting
	 * @return integer
	 */
	public int getFlightGroupSetting() {
		return mFlightGroupSetting;
	}
	
	/** Set the Flight Group Setting
	 * @param FlightGroups
	 */
	public void setFlightGroupSetting(int FlightGroups) {
		mFlightGroupSetting = FlightGroups;
	}
	
	
	
	/** get The pilot matrix array
	 * @return string array
	 */
	public String[][] getPilotMatrixArray() {
		return mPilotMatrixArray;
	}

	
	
	/** get The pilot matrix in string form
	 * @return string
	 */
	public String getPilotMatrix() {
		if (PILOTMATRIX == null) return "";
		return PILOTMATRIX;
	}
	
	
	/** Set the Pilot Matrix list
	 * @param matrix
	 * @param overwrite
	 */
	public synchronized void setPilotMatrix(String matrix, boolean overwrite) {

		haschanged = false;
		
		// if null, just clear all
		if (Utils.checkForNull(matrix) || matrix.length()==0) {
			mPilotMatrixArray = null;
			mMatrixGroupCount = 1;
			PILOTMATRIX = null;
			CRC = 0;
			setFlightGroupNow();
			return;
		}
		
		// compare input with what we got
		if (!matrix.equals(PILOTMATRIX)) {
			haschanged = true;
		}
		
		// if haschanged, not yet loaded or forced
		if (!haschanged && mPilotMatrixArray != null && !overwrite) {
			return;
		}

		
		// count groups (last col)
		if (matrix.length()>0) {

			// save
			PILOTMATRIX = matrix;

			// calc crc
			CRC = Utils.getCRCFromString(PILOTMATRIX);
			
			
			// calc matrix
			mMatrixGroupCount = 1;
			try {
				// Rows are split on "\n" only. The later trim drops a trailing "\r" from CRLF data
				// rows.
				String[] pilot = matrix.split("\n");
				// The delimiter is chosen from the first line alone: ";" if it appears there, else
				// ",".
				if (pilot[0].contains(";")) {
					csvdelim = ";";
				} else {
					csvdelim = ",";
				}
				
				// get naming column
				String[] header = pilot[0].split(csvdelim);

				// find "Name" within row[0] pilot
				if (header[0].toLowerCase(Locale.getDefault()).trim().equals("name")) {
					iNameCol = 0;
					iStartAtRow = 1;
				} else if (header.length>1) {
					if (header[1].toLowerCase(Locale.getDefault()).trim().equals("name")) {
						iNameCol = 1;
						iStartAtRow = 1;
					} else {
						iNameCol = 0;
						iStartAtRow = 0;
					}
				} else {
					iNameCol = 0;
					iStartAtRow = 0;
				}

				// setup array dimensions
				int[] dimensions = {pilot.length-iStartAtRow, header.length-iNameCol};
				// Only the row count matters here. Each row is replaced below by its own split
				// result, so rows may differ in length.
				newPilotMatrixArray	= (String[][]) Array.newInstance(String.class, dimensions);

				// load the matrix
				for (int i = iStartAtRow; i < pilot.length; i++) {
					newPilotMatrixArray[i-iStartAtRow] = pilot[i].trim().split(csvdelim);
					for (int y = iNameCol + 1; y < newPilotMatrixArray[i-iStartAtRow].length; y++) {

						// store max group index
						int groupCount = Strings.getIntFromChar(newPilotMatrixArray[i-iStartAtRow][y]) + 1;
						if (groupCount > mMatrixGroupCount) {
							mMatrixGroupCount = groupCount;
						}
					}
				}


				// sort the matrix
				Arrays.sort(newPilotMatrixArray, new ArrayComparator(iNameCol, true));

				// if everything is good copy real array
				mPilotMatrixArray = newPilotMatrixArray;
				PILOTMATRIX = matrix;
				CRC = Utils.getCRCFromString(PILOTMATRIX);

			} catch (Exception e) {
				e.printStackTrace();
				mMatrixGroupCount = 1;
				PILOTMATRIX = null;
				CRC = 0;
				mPilotMatrixArray = null;
			}
		}  else {
			// not a valid matrix, abort
			mPilotMatrixArray = null;
			mMatrixGroupCount = 1;
			PILOTMATRIX = null;
			CRC = 0;
		}

		
		// set flight groups
		setFlightGroupNow();
	}
	

	
	/**
	 * True when the timer name equals the CD name exactly, or equals one trimmed entry of a
	 * comma-separated CD list. For example, "A, B" matches timer "B".
	 */
	public boolean isCD() {
		retisCD = false;
		if (getCDName()!=null && getCurrentTimerName()!=null) {
			if (getCDName().equals(getCurrentTimerName())) {
				retisCD = true;
			} else if (getCDName().contains(",")) {
				cdNames = getCDName().split(",");
				for (int x=0; x<cdNames.length; x++) {
					if (getCurrentTimerName().equals(cdNames[x].trim())) {
						retisCD = true;
					}
				}
			}
		}
		return retisCD;
	}
	
	
	public int getMatrixGroupCount() {
		return mMatrixGroupCount;
	}
	
	public void setMatrixGroupCount(int GroupCount) {
		mMatrixGroupCount = GroupCount;
	}
	
	
	
	
	/** Get the BluetoothDeviceName
	 * @return string
	 */
	public String getManualBluetoothDeviceName() {
		return mManualBluetoothDeviceName;
	}
	
	/** Get the BluetoothDeviceAddress
	 * @return string
	 */
	public String getManualBluetoothDeviceAddress() {
		return mManualBluetoothDeviceAddress;
	}
	
	

	/**
	 * Empty values are stored as null. The clock flag goes to BluetoothManager, and a save is
	 * requested at once.
	 */
	public void setManualBluetoothDevice(String name, String address, Boolean isclock) {
		name = (Utils.checkForNull(name)) ? null : name;
		address   = (Utils.checkForNull(address))   ? null : address;
		mManualBluetoothDeviceName 		= name;
		mManualBluetoothDeviceAddress 	= address;
		BluetoothManager.setClock(isclock);
		
		// better save
		InterfaceManager.saveContestWithDelay( 0 );

	}
	
	
	
	
	/** get Repeat Tasks
	 * @return boolean
	 */
	public boolean isRepeatTasks() {
		return mRepeatTasks;
	}
	
	/** set the Repeat Tasks
	 * @param bool
	 */
	public void setRepeatTasks(boolean bool) {
		mRepeatTasks = bool;
	}
	
	
	
	/** get Add Random Tasks
	 * @return boolean
	 */
	public boolean isAddRandomTasks() {
		return mAddRandomTasks;
	}
	
	/** set the Add Random Tasks
	 * @param bool
	 */
	public void setAddRandomTasks(boolean bool) {
		mAddRandomTasks = bool;
	}
	
	
	
	
	/** get Perfect Score Mode
	 * @return boolean
	 */
	public boolean isPerfectScoreMode() {
		return mPerfectScoreMode;
	}
	
	/** set Perfect Score Mode
	 * @param bool
	 */
	public void setPerfectScoreMode(boolean bool) {
		mPerfectScoreMode = bool;
	}
	
	
	
	
	
	/** Import a pilot matrix file into this contest
	 * @param name
	 * @param context
	 */
	synchronized public void importMatrixFile(String name, Context context) {
		// Must run on a thread with a Looper, since it shows Toasts. Errors are reported by Toast,
		// not thrown.
		try {
			String sFile = Utils.GetFileAbs(name);
			if (sFile == null)
				throw new java.io.FileNotFoundException(name);
			if (!sFile.equals(this.getPilotMatrix())) {
				// Forces a reparse, because the content was already found to differ.
				setPilotMatrix(sFile, true);
				InterfaceManager.NotifyChanged(false, false, true);
				Toast.makeText(context, "Imported '"+name+"' to current contest", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, "File '"+name+"' matches current pilot list", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Toast.makeText(context, "Cannot import "+name+"\n\n("+e.getMessage()+")", Toast.LENGTH_LONG).show();
		}
	}
	

	
	
	
	private boolean	bVibrate = true;
	public boolean	isVibrate() {
		return bVibrate;
	}
	public void		setVibrate(boolean vibrate) {
		bVibrate = vibrate;
	}
	
	
	private boolean bTouch = true;
	public boolean	isTouch() {
		return bTouch;
	}
	public void		setTouch(boolean enabled) {
		bTouch = enabled;
	}






	/** get mTargetCountFor
	 * @return int
	 */
	public int getTargetCountFor() {
		return mTargetCountFor;
	}
	
	public void setTargetCountFor(int count) {
		mTargetCountFor = count;
	}



	/** get mTargetCountUp
	 * @return boolean
	 */
	public boolean isTargetCountUp() {
		return mTargetCountUp;
	}

	public void setTargetCountUp(boolean bool) {
		mTargetCountUp = bool;
	}



	/** get mDisableLockScreen
	 * @return boolean
	 */
	public boolean isDisableLockScreen() {
		return mDisableLockScreen;
	}

	public void setDisableLockScreen(boolean bool) {
		mDisableLockScreen = bool;
	}






	/**
	 * Loads the stored preferences, using the current values as defaults. The casts require each
	 * key to hold the matching type.
	 */
	public void setPrefs(Context context) {
		setTouch(            (Boolean) SharedPreferenceManager.getValue("bTouch_V2",            this.isTouch(),            context));				
		setVibrate(          (Boolean) SharedPreferenceManager.getValue("bVibrate_V2",          this.isVibrate(),          context));
		setTargetCountUp(    (Boolean) SharedPreferenceManager.getValue("mContestTargetCountUp_V2", this.isTargetCountUp(), context));			
		setDisableLockScreen((Boolean) SharedPreferenceManager.getValue("mDisableLockScreen_V2",    this.isDisableLockScreen(), context));			
		setTicketPrinter(    (String)  SharedPreferenceManager.getValue("mTicketPrinter_V2",        this.getTicketPrinter(),    context));
		setName(             (String)  SharedPreferenceManager.getValue("mContestName_V2",          this.getName(),             context));
		setCurrentPilotManualName((String)SharedPreferenceManager.getValue("mPilotManualName_V2",  this.getCurrentPilotManualName(),	context));
		setCurrentTimerManualName((String)SharedPreferenceManager.getValue("mTimerManualName_V2",  this.getCurrentTimerManualName(),	context));
		setCurrentPilotName(      (String)SharedPreferenceManager.getValue("mPilotName_V2",        this.getCurrentPilotName(),    	context));
		setCurrentTimerName(      (String)SharedPreferenceManager.getValue("mTimerName_V2",        this.getCurrentTimerName(),    	context));
		// An empty manual name gets "Pilot" or "Timer" plus 0 to 98, for example "Pilot42". It is
		// stored at once, so it stays stable across restarts.
		if (this.getCurrentPilotManualName() == null || "".equals(this.getCurrentPilotManualName())) {
			Random generator = new Random();
			int random = generator.nextInt(99);
			this.setCurrentPilotManualName("Pilot"+random);
			SharedPreferenceManager.setValue("mPilotManualName_V2", this.getCurrentPilotManualName(),  context);
		} 
		if (this.getCurrentTimerManualName() == null || "".equals(this.getCurrentTimerManualName())) {
			Random generator = new Random();
			int random = generator.nextInt(99);
			this.setCurrentTimerManualName("Timer"+random);
			SharedPreferenceManager.setValue("mTimerManualName_V2", this.getCurrentTimerManualName(),  context);
		} 
		if (this.getCurrentTimerName() == null) {
			this.setCurrentTimerName( this.getCurrentTimerManualName() );
		}
		if (this.getCurrentPilotName() == null) {
			this.setCurrentPilotName( this.getCurrentTimerManualName() );
		}
		
		// An Integer must be stored under this key, or the cast throws.
		setTargetCountFor(   (Integer) SharedPreferenceManager.getValue("mTargetCountFor_V2",  this.getTargetCountFor(),   context));			

	}
	


}
