package com.nordedor.common;

import android.util.Xml;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.network.GPSManager;

import java.io.StringWriter;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class TimeFunctions
{
	private static final String TAG = "TimeFunctions";
	private static final boolean L = true;

	// Server Variablen
	private static long serveroffsetcount=0;
	private static long serveroffsetrttminvalue=0;
	private static long serveroffsetrttmin=0;
	private static long lastserveroffsetrttmin = 0;

	/* Die Differenz zwischen der vom Server erhaltenen Zeit
	 * und der lokalen SystemTime. Positive Werte bedeuten,
	 * dass die Serverzeit der lokalen Zeit voraus ist.
	 * Negative Werte bedeuten, dass die Serverzeit hinter der lokalen Zeit liegt.
	 */
	private static long mServerOffset = 0;

	private static long mServerOffsetMin = 0;
	private static long mServerOffsetMax = 0;


	// Berechnete Abweichung zwischen lokaler Zeit und GPS-Zeit
	private static float mGPSAccuracy = 0; // Genauigkeit des letzen Update Ereignisses.
	private static long mGPSLastLocalTime = 0; // Lokale Zeit des letzten GPS-Update Ereignisses
	private static long mGPSLastGPSTime = 0; // GPS-Zeit des letzten GPS-Update Ereignisses
	private static long mGPSFirstUpdateLocalTime = 0; // Erste lokale Zeit
	private static long mGPSFirstUpdateGPSTime = 0; //Erste GPS Zeit

	// Aktualisierte Korrektur zur aktuellen lokalen Zeit um die GPS-Zeit zu erhalten
	private static long mCurrentCorrection = 0;
	// Korrektur zum letzten GPS-Update Ereignis
	private static long mPreviousCorrection = 0;

	public static long getServerOffsetMaxDeviation()
	{
		// The spread of accepted server offsets since the last reset.
		return mServerOffsetMax - mServerOffsetMin;
	}


	public static long getServerOffsetMax()
	{
		return mServerOffsetMax;
	}

	public static long getServerOffsetMin()
	{
		return mServerOffsetMin;
	}

	/**
	 * Liefert die vom GPS-Signal korrigierte lokale Systemzeit
	 * @return Systemzeit mit GPS korrigierte Zeit
	 */
	public static long getCorrectedSystemTime()
	{
		return getSystemTime() + getCorrection();
	}

	/**
	 * Liefert die vom GPS-Signal korrigierte angegebene Systemzeit
	 * @param SystemTime Die lokale Systemzeit
	 * @return Systemzeit mit GPS korrigierte Zeit
	 */
	public static long getCorrectedTime(long SystemTime)
	{
		return getCorrection() + SystemTime;
	}

	/**
	 * Rechnet eine Contest Serverzeit in die lokale Zeitbasis um
	 * @param time Die Serverzeit
	 * @return Lokal korrigierte Zeit
	 */
	public static long toLocalFromServerTime(long time)
	{
		return time - getServerOffset();
	}

	/**
	 *
	 * @param localcorrectedtime Die um die chipsatzeigene Ungenauigkeit korrigierte Zeit
	 * @return Time on ContestServer
	 */
	public static long toContestServerTime(long localcorrectedtime)
	{
		return localcorrectedtime + getServerOffset();
	}

	public static long getServerOffset()
	{
		// While this device is the server, its own clock is the reference.
		if ( InterfaceManager.isServerListening() )
		{
			// Wenn wir derzeit selbst der Server sind, liefern wir 0 zurück.
			return 0;
		}
		else
			return mServerOffset;
	}

	public static void setServerOffsetNew(long offset)
	{
		// An offset of 0 counts as unset, so the first nonzero offset is always taken. After that,
		// changes of 50 ms or less are dropped.
		if ( (Math.abs(mServerOffset  - offset) <= 50) && (mServerOffset != 0)  )
		{
			Utils.Logw(TAG, "setServerOffset: ignored since the change is less than 50ms");
		}
		else
		{

			Utils.Logi(TAG, "setServerOffset: " + offset);
			mServerOffset = offset;

			// A maximum or minimum of 0 counts as unset and is always replaced.
			if ((mServerOffsetMax < offset) || (mServerOffsetMax == 0))
				mServerOffsetMax = offset;

			if ((mServerOffsetMin > offset) || (mServerOffsetMin == 0) )
				mServerOffsetMin = offset;

			// The GPS correction was built against the old offset, so it starts again from the
			// next GPS update.
			if (offset != 0)
			{
				// mServerOffset fixed from Server... gps correction reset.
				resetGPSCorrection();
			}
		}
	}

	public static void reset()
	{
		Utils.Logw(TAG, "reset()");
		mServerOffset = 0;
		mServerOffsetMin = 0;
		mServerOffsetMax = 0;
		resetGPSCorrection();
	}


	public static void resetGPSCorrection()
	{
		Utils.Logw(TAG, "resetGPSCorrection()");
		mGPSAccuracy  = 0;
		mGPSLastLocalTime =  0;
		mGPSLastGPSTime = 0;
		mGPSFirstUpdateLocalTime = 0;
		mGPSFirstUpdateGPSTime = 0;
		mCurrentCorrection = 0;
		mPreviousCorrection= 0;
	}

	/***
	 * Liefert die aktuelle Korrektur in Millisekunden vom  aktuellen Zeitwert
	 * aus um die GPS-Zeit zu berechnen.
	 * @return Anzahl an Millisekunden
	 */
	public static long getCorrection()
	{
		// The stored correction is kept while GPS is off and is used again once GPS is enabled.
		if (!GPSManager.isGPSEnabled())
			return 0; // Ohne GPS gibt es keine Korrektur.
		else
			return mCurrentCorrection;
	}

	/**
	 * Die Genauigkeit is wie immer in Metern
	 * @return Genauigkeit in Meter
	 */
	public static float getGPSAccuracy()
	{
		return mGPSAccuracy;
	}

	/***
	 * Liefert die aktuelle Korrektur in Millisekunden vom  aktuellen Zeitwert
	 * aus um die GPS-Zeit zu berechnen.
	 * @return Anzahl an Millisekunden
	 */
	public static long getCurrentCorrection()
	{
		return mCurrentCorrection;
	}

	/**
	 * Systemzeitfunktion.
	 * @return Systemzeit
	 */
	public static long getSystemTime()
	{
		return System.currentTimeMillis();
	}

	// Rechnet alle lokalen Zeiten auf die GPS-Zeit um.
	public static void setGPSTimeCorrection(long gpstime, float gpsaccuracy, long localtime, boolean isNMEA)
	{
		mGPSLastLocalTime = localtime;
		mGPSLastGPSTime = gpstime;
		mGPSAccuracy = gpsaccuracy;

		// A first local time of 0 means no anchor yet, so the first update after a reset anchors
		// the drift measurement.
		if (mGPSFirstUpdateLocalTime == 0)
		{
			mGPSFirstUpdateLocalTime = localtime;
			mGPSFirstUpdateGPSTime = gpstime;
		}
		float delta = 0;

		mPreviousCorrection = mCurrentCorrection;

		// Measures how far the GPS clock has drifted from the local clock since the first update.
		// If local time advanced 10000 ms and GPS time advanced 10020 ms, this is 20.
		long measuredcorrection = (mGPSFirstUpdateLocalTime - mGPSLastLocalTime) - (mGPSFirstUpdateGPSTime - mGPSLastGPSTime);

		// Glaettet die gemessene Korrektur mit der bisherigen Korrektur
		delta = (measuredcorrection - mPreviousCorrection);
		// Equals 0.1 * measured + 0.9 * previous. With previous 0 and measured 20, the new
		// correction is 2.
		mCurrentCorrection = (long) (measuredcorrection - (delta * 0.9f)) ;

		// Bei ploetzlichen GPS Schwankungen
		// wird die Korrektur hier nur um 50ms pro Update veraendert.
		if ( (mPreviousCorrection - mCurrentCorrection) > 50L )
			mCurrentCorrection = mPreviousCorrection - 50L;
		else if ( (mPreviousCorrection - mCurrentCorrection) < -50L )
			mCurrentCorrection = mPreviousCorrection + 50L;

		Utils.Logd(TAG, "setGPSTimeCorrection: mGPSAccuracy: " + mGPSAccuracy + " mCurrentCorrection: " + mCurrentCorrection +
			" delta: " + delta + " measuredcorrection: " + measuredcorrection);
	}

	public static void DiscoverServerOffset()
	{

		Utils.Logi(TAG, "Attempt to DiscoverServerOffset()");
		// The reply must carry this request time as the third "@@" field and the server time as
		// the fourth.
		String request = InterfaceManager.getUUID() + "@@SERVEROFFSET@@" + TimeFunctions.getCorrectedSystemTime();

		// Direkt ohne Pruefungen senden.
		InterfaceManager.sendDataWithoutChecks(request);
	}

	private static long serveroffsetrtt=0;
	public static long getServerOffsetRTT() { return serveroffsetrtt; }


	// Berechnet den kuerzesten RTT vom Server zwischen den Antworten
	public static Boolean setServerRTTNew(long receivedtime, String data)
	{
		boolean calculatedrtt =false;
		// Extrahiere die Zeit und vergleiche...

		String[] fields = data.split("@@");
		if (fields.length < 4) return false;
		if (!Utils.isNumeric(fields[2])) return false;

		if (!Utils.isNumeric(fields[3])) return false;

		long ReqTime = Long.parseLong(fields[2]);
		long servertime = Long.parseLong(fields[3]);

		// receivedtime must come from the same clock as the request time sent in
		// DiscoverServerOffset, or rtt and the offset are shifted.
		long rtt = receivedtime - ReqTime;

		Utils.Logd(TAG, "setServerRTT: " + serveroffsetcount + " rtt: " + rtt + " lastserveroffsetrttmin: " + lastserveroffsetrttmin);
		
		
		// The count runs 0 to 4 in the else branch, so this branch runs on every sixth reply. The
		// offset is taken from the reply with the smallest positive rtt in that window.
		if (serveroffsetcount>4)
		{
			if ((rtt>0) && ((rtt<serveroffsetrttmin) || (serveroffsetrttmin<=0)))
			{
				serveroffsetrttmin = rtt;
				// Assumes the request and the reply took equally long. With a request at 1000,
				// server time 1300 and a reply at 1200, rtt is 200 and the offset is 1300 - 1000 -
				// 100 = 200.
				serveroffsetrttminvalue = servertime - ReqTime - (rtt/2);
			}

			serveroffsetrtt = serveroffsetrttmin;
			
			// Accepts the estimate only if rtt is under 4000 ms and is under five times the last
			// accepted rtt. If nothing has been accepted yet, or no offset is set, the second
			// limit does not apply.
			if ( (serveroffsetrtt < 4000) && ( (serveroffsetrtt < lastserveroffsetrttmin * 5) || (lastserveroffsetrttmin == 0) || (getServerOffset() == 0)) )
			{
				setServerOffsetNew(serveroffsetrttminvalue);
				Utils.Logi(TAG, "serveroffset: " + serveroffsetrttminvalue + " rtt: " +  serveroffsetrtt + " MaxDeviation: " + getServerOffsetMaxDeviation());
				lastserveroffsetrttmin = serveroffsetrtt;
			}
			else
			{
				Utils.Logw(TAG, "Ignore: serveroffsetvalue: " + serveroffsetrttminvalue + " rtt: " +  serveroffsetrtt + " lastserveroffsetrttmin: " + lastserveroffsetrttmin);
			}
			calculatedrtt = true;
			// The window is reset whether or not the estimate was accepted.
			serveroffsetcount=0;
			serveroffsetrttmin=0;
			serveroffsetrttminvalue=0;
		}
		else
		{
			if ((rtt>0) && ((rtt<serveroffsetrttmin) || (serveroffsetrttmin<=0)))
			{
				serveroffsetrttmin = rtt;
				serveroffsetrttminvalue = servertime - ReqTime - (rtt/2);
			}
			serveroffsetcount++;
		}

		return calculatedrtt;
	}


	
	// Xml functions
	 private static XmlSerializer serializer = null;
	 private static StringWriter writer = null;

	 public static String writeXMLNew()
	 {		 
		  serializer = Xml.newSerializer();
		  writer = new StringWriter();
		  try {
		      serializer.setOutput(writer);
		      serializer.startTag("", "TimeState");
		      
		      serializer.attribute("", "GPSFirstUpdateLocalTime", String.valueOf(getGPSFirstUpdateLocalTime()));
		      serializer.attribute("", "GPSFirstUpdateGPSTime",  String.valueOf(mGPSFirstUpdateGPSTime));
		      serializer.attribute("", "CurrentCorrection",  String.valueOf(mCurrentCorrection));
		      serializer.attribute("", "PreviousCorrection",  String.valueOf(mPreviousCorrection));
		      serializer.attribute("", "ServerOffset",  String.valueOf(mServerOffset));

		      serializer.endTag("", "TimeState");
		      serializer.endDocument();
		      return writer.toString();

		 } catch (Exception e) {
		      throw new RuntimeException(e);
		  }		 
	}


	/**
	 * Restores only the fields written by writeXMLNew. Last GPS times, accuracy and offset limits
	 * keep their current values. A missing attribute makes Long.parseLong throw.
	 */
	public static void setFromAttributes(Attributes att)
	{
		setGPSFirstUpdateLocalTime(Long.parseLong(att.getValue("GPSFirstUpdateLocalTime")));
		mGPSFirstUpdateGPSTime = Long.parseLong(att.getValue("GPSFirstUpdateGPSTime"));
		mCurrentCorrection = Long.parseLong(att.getValue("CurrentCorrection"));
		mPreviousCorrection = Long.parseLong(att.getValue("PreviousCorrection"));
		mServerOffset = Long.parseLong(att.getValue("ServerOffset"));
	}

	public static long getGPSFirstUpdateLocalTime() {
		return mGPSFirstUpdateLocalTime;
	}

	public static void setGPSFirstUpdateLocalTime(long gPSFirstUpdateLocalTime) {
		mGPSFirstUpdateLocalTime = gPSFirstUpdateLocalTime;
	}
	
	

	
	public static String getDurationShort(long value, int precision)
	{
		String neg = "";
		
		if (value<0)
		{
			neg = "-";
			value=0-value;
		}
		// Minutes are not wrapped at 60. For example, 125432 ms at precision 10 gives "2:05.43".
		int minutes = (int) ((value / (1000*60)) );
		int seconds = (int) (  (value / 1000) % 60  );
		
		// Precisions other than 1, 10 and 100 print no fraction.
		if (precision == 1) {
			int millisecond = (int) (value % 1000);
			return String.format(neg + "%d:%02d.%03d", minutes, seconds, millisecond);
		}
		else if (precision == 10) {
			int millisecond = (int) ((value / 10) % 100);
			return String.format(neg + "%d:%02d.%02d", minutes, seconds, millisecond);
		}
		else if (precision == 100) {
			int millisecond = (int) ((value / 100) % 10);
			return String.format(neg + "%d:%02d.%d", minutes, seconds, millisecond);
		}
		else return String.format(neg + "%d:%02d", minutes, seconds);
	}


	public static String getSecondsShort(long value, int precision)
	{
		String neg = "";

		if (value<0)
		{
			neg = "-";
			value=0-value;
		}


		// Whole minutes are dropped. 65000 ms gives "5" and not "65".
		int seconds = (int) (  (value / 1000) % 60  );


		if (precision == 1)
		{
			int millisecond = (int) (value % 1000);
			return String.format(neg + "%d.%03d", seconds, millisecond);
		}
		else if (precision == 10)
		{
			int millisecond = (int) ((value / 10) % 100);
			return String.format(neg + "%d.%02d", seconds, millisecond);
		}
		else if (precision == 100)
		{
			int millisecond = (int) ((value / 100) % 10);
			return String.format(neg + "%d.%d", seconds, millisecond);
		}
		else
		{

			return String.format(neg + "%d", seconds);
		}
	}	
}
