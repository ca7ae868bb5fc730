/*
 * Static helpers for an Android app: file access under the external storage root, logging
 * wrappers, date and time formatting with a cached friendly form, CRC32 checksums, parsing comma
 * lists into ints, EditText checks and filters, recursive walks over view trees and a reflection
 * dump. Each *Abs method prepends the absolute external storage path and delegates to its
 * path-based twin. The copy, move, read, append, save and delete methods are static synchronized,
 * so they share the class lock, and FileMove can call FileCopy while holding it. Every log call
 * goes through Logi, Logd, Logw or Loge, which all go silent when MASTERLOGGING is false. The two
 * friendlyDates lists form one process-wide cache that every getFriendlyDate call shares.
 */
package com.nordedor.common;

import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class Utils {

	/**
	 * A regex character class matching any single character other than a comma, a caret or a
	 * digit. It is meant as the match argument of getNonEmptyREGEXTextWatcher, which deletes every
	 * character it matches.
	 */
	public static final String MATCH_NUMBER_COMMA_ONLY = "[^,^0-9]";
	private static final String TAG = "Utils";
	/**
	 * Master switch read by every Log* wrapper; when false, nothing is logged even where LL is
	 * true.
	 */
	private static boolean MASTERLOGGING=true;
	/**
	 * Gates the debug logging at individual call sites. Because it is tested before the message is
	 * built, no string is concatenated when it is false.
	 */
	private static boolean LL=true;
	
	/**
	 * Parallel cache lists: the string at index i in friendlyDates is the result for the timestamp
	 * at index i in friendlyDatesLong. Entries are only appended, never removed.
	 */
	private static ArrayList<String> friendlyDates = new ArrayList<String>();
	private static ArrayList<Long> friendlyDatesLong = new ArrayList<Long>();
	
	public static boolean checkForNull(String s) {
		// The match is case-sensitive with only two spellings, so "Null" returns false.
		return (s==null || "null".equals(s) || "NULL".equals(s));
	}
	
	public static boolean IsAprox(long compare,long to,int tollerance) {
		boolean bret = true;
		
		// The subtraction runs on doubles, so extreme long values cannot wrap around. For example,
		// compare 1005, to 1000 and tollerance 5 give dif 5.0, which is not greater than 5, so the
		// method returns true.
		double dif=Math.abs((double) compare - to);
		if (LL)Loge(TAG,"Difference is " + dif + " which is more than " + tollerance);
		if(dif>tollerance){
			bret = false;
		}else{
			if (LL)Logd(TAG,"Difference is " + dif + " tollerance was " + tollerance);
		}
				
		return bret;
	}
	
	public static boolean createDirIfNotExists(String dir) {
	    boolean ret = true;

	    // The dir argument is resolved against the external storage root, and mkdirs also creates
	    // any missing parent folders. A folder that already exists counts as success.
	    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), dir);
	    if (!file.exists()) {
	        if (!file.mkdirs()) {
	            if (LL) Loge(TAG, "Problem creating folder: " + dir);
	            ret = false;
	        }
	    }
	    return ret;
	}

	
	public static ArrayList<String> getFileListAbs(String sdirectory,String match,String prefix)
	{	if(LL) Logd(TAG, "getFileList directory=" + sdirectory + " match=" + match);
		
		 ArrayList<String> ret = new ArrayList<String>();
		 // Each returned entry is prefix plus the file name with every occurrence of match
		 // removed, sorted as strings. For example, match ".csv" with prefix "" turns "log.csv"
		 // into "log". Names that do not contain match are skipped.
		 File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + sdirectory);
		 File[] files = root.listFiles();
		 // listFiles() returns null when the directory is missing or unreadable
		 if (files == null) return ret;
		 for ( File file : files ) {
			 String n = file.getName();
			 if(n.contains(match)&&n.replace(match, "").length()>=0){
				 ret.add(prefix + n.replace(match, ""));	 
			 }
		 }	 
		 Collections.sort(ret);
		 return ret;
	}
	
	public static boolean FileExistsAbs(String dir,String filename){
		return FileExists(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dir,filename);
	}
	
	public static boolean FileExists(String dir,String filename){
	
		File file = new File(dir,filename);
		boolean ret = file.exists();
		if(LL)Logd(TAG,"FileExists(" + ret + ") path=" + dir + " name=" + filename);
		return ret;
	}
	
	public static boolean FileExistsAbs(String filename){
		return FileExists(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filename);
	}
	
	public static boolean FileExists(String filename){
		
		File file = new File(filename);
		boolean ret = file.exists();
		if(LL)Logd(TAG,"FileExists(" + ret + ") name=" + filename);
		return ret;
	}
	
	public synchronized static boolean DeleteFile(String dir,String filename){
		
		// Returns false both when the file is missing and when the delete fails; the log line
		// shows which outcome occurred.
		File file = new File(dir,filename);
		boolean ret = false;
		if(file.exists()){
			ret = file.delete();
		}
		if(LL)Logd(TAG,"DeleteFile(" + ret + ") path=" + dir + " name=" + filename);
		return ret;
	}
	
	public synchronized static boolean DeleteFile(String filename){
		File f = new File(filename);
		return f.delete();
	}
	
	public synchronized static boolean FileCopy(String source,String dest) {
		boolean ret=false;
	    try {
	    	File sourceFile = new File(source); 
	    	File destFile = new File(dest);         
	        // The destination is overwritten. Static synchronized methods lock on Utils, so file
	        // operations in this process run one at a time. Both streams close also on a failure.
	        try (InputStream in = new FileInputStream(sourceFile);
	        		OutputStream out = new FileOutputStream(destFile)) {
	        	byte[] buf = new byte[1024];
	        	int len;
	        	while ((len = in.read(buf)) > 0){
	        		out.write(buf, 0, len);
	        	}
	        }
	        if(LL) Logi(TAG,"File copied: " + source + " > " + dest);
	        ret = true;
	    } catch (IOException e) {
	       e.printStackTrace();
	    } 		    
	    return ret;
	}

	public synchronized static boolean FileMove(String source,String dest) {
		boolean ret = false;
		
		// The copy must succeed before the source is deleted. If the delete then fails, both files
		// remain and the result is false.
		if(FileCopy(source, dest)){
			File f = new File(source);
			ret = f.delete();
		}
		return ret;
	}
	
	/**
	 * The path is read relative to the external storage root. The result is null when GetFile
	 * cannot produce the contents.
	 */
	public synchronized static String GetFileAbs(String filename){
		return GetFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filename);
	}
	
	public synchronized static String GetFile(String filename){
		String s = null;
		Logd(TAG,"GetFile name=" + filename );

		File f = new File(filename);
		
		// The result is null if the file is missing or unreadable, if an exception occurs, or if
		// fewer bytes arrive than available() reported. Otherwise the bytes are decoded as UTF-8.
		if (f.exists() && f.canRead() ) {
			try {
				FileInputStream is = new FileInputStream(f);
				int size = is.available();
				byte[] contents = new byte[size];
				int got = is.read(contents);
				is.close();
				
				if (got != size) {
					Loge("File", f.getName() + ": expected " + size	+ ", got " + got + " bytes.");
				} else {
					s = new String(contents, "UTF-8");
				}
			} catch (Exception e) {
				Loge("FileOpen", e.toString());
			}
		}
		return s;
	}
	
	public synchronized static boolean AppendFileAbs(String filename,String output){
		return AppendFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filename , output);
	}
	
	public synchronized static boolean AppendFile(String filename,String output){
		boolean result=true;
		
		    try{
		        // The true flag opens the file in append mode. The text is written exactly as
		        // given, with no newline added, and the file is created if it is absent.
		        FileWriter fappend = new FileWriter (filename, true);
		        PrintWriter pwappend = new PrintWriter (fappend);
		        pwappend.append(output);
		        
		        pwappend.flush();
		        pwappend.close();

		    }catch (IOException e){ 
		        e.printStackTrace();
		        result=false;
		    }
		    return result;
	}
	
	public synchronized static boolean SaveFileAbs(String filename,String output){
		return SaveFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filename , output);
	}
	
	public synchronized static boolean SaveFile(String filename,String output){
		boolean result=false;

		    if(LL) Logd(TAG,"SaveFile name=" + filename );
		    try	{
		        // The false flag truncates any existing file. A failure is logged as a warning and
		        // returns false.
		        FileWriter fSaveFile = new FileWriter (filename, false);
		        PrintWriter pwSaveFile = new PrintWriter (fSaveFile);
		        pwSaveFile.write(output );
		        
		        pwSaveFile.flush();
		        pwSaveFile.close();
		        result=true;
		    } catch (IOException e){
		    	Logw(TAG,e.getMessage());
		    }
		    return result;
	}
	
	public static String Shorten(String name)
	{
		if(LL) Logd(TAG,"Shorten name=" + name);
		String ret=name;
	
		if (name == null ) return null;
		
		// The name is trimmed, then cut to the first word plus the first character after the
		// space. For example, "John Smith" becomes "John S". A name with no inner space is
		// returned trimmed.
		ret = name.trim();
		if (ret.indexOf(" ")>0){
			ret=ret.substring(0 ,ret.indexOf(" ")+2);
		}
		
		return ret;
	}
	 
	 public long CalculateCRC32ForByteArray(byte[] bytes) {
		if(LL) Logd(TAG,"CalculateCRC32ForByteArray");
	    Checksum checksum = new CRC32();
	    // Covers the whole array. A null array throws NullPointerException.
	    checksum.update(bytes, 0, bytes.length);
	    return checksum.getValue();
	 }
	 
	 public static int[] convertStringArraytoIntArray(String[] sarray) throws Exception {
		if(LL) Logd(TAG,"convertStringArraytoIntArray");
		int intarray[]=null;
		// A null input returns null. Any element that is not a valid int makes parseInt throw
		// NumberFormatException, which propagates to the caller.
		if (sarray!=null){
			intarray = new int[sarray.length];
			int i=0;
			for (String s : sarray) {
				intarray[i]=Integer.parseInt(s);
				i++;
			}
		}
		return intarray;
	}
	
	 public static void Logi(String tag,String msg){
		 if (MASTERLOGGING) Log.i(tag,msg);

	 }
	 
	 public static void Logd(String tag,String msg){
		 if (MASTERLOGGING) Log.d(tag,msg);
	 }
	 
	 public static void Logw(String tag,String msg){
		 if (MASTERLOGGING) Log.w(tag,msg);
	 }
	 
	 public static void Loge(String tag,String msg){
		 if (MASTERLOGGING) Log.e(tag,msg);
	 }
	 
	 public static void Loge(String tag,String msg,Throwable tr){
		 if (MASTERLOGGING) Log.e(tag,msg,tr);
	 }
	 
	 public static String getDateFromLong(long l)
	 {
		// The formatters use the device's default locale and time zone, so the same long prints
		// differently on different devices.
		DateFormat dateFormat = DateFormat.getDateInstance();
		return dateFormat.format(l);
	 }
	 
	 public static String getDateTimeFromLong(long l)
	 {
		DateFormat datetimeFormat = DateFormat.getDateTimeInstance();
		return datetimeFormat.format(l);
	 }
	 
	 public static String getTimeFromLong(long l)
	 {
		DateFormat timeFormat = DateFormat.getTimeInstance();
		return timeFormat.format(l);
	 }
	 
	 public static String getFriendlyDate(long l,String t)
	 {
		 String ret = null;
		 // The cache is keyed only by l. A repeat call for the same timestamp returns the string
		 // built on the first call, including that call's separator t and its Today or Yesterday
		 // wording.
		 int index = friendlyDatesLong.indexOf(l);
		 
		 if(index>-1){
			 ret = friendlyDates.get(index);
		 }else{
			 Calendar rightNow = Calendar.getInstance();
			 Calendar eventTime = Calendar.getInstance();
			 eventTime.setTimeInMillis(l);
			 
			 int yearnow = rightNow.get(Calendar.YEAR);
			 int year = eventTime.get(Calendar.YEAR);
			 int daynow = rightNow.get(Calendar.DAY_OF_YEAR);
			 int day = eventTime.get(Calendar.DAY_OF_YEAR);
			 
			 // Only timestamps in the current calendar year get the Today or Yesterday wording. On
			 // January 1, an event from December 31 falls through to the full date format.
			 if(yearnow==year && day>=daynow-1)
			 {
				if(daynow==day){
					ret = "Today" + t + getTimeFromLong(l);
				}else{
					ret = "Yesterday" + t + getTimeFromLong(l);
				}
			 }else{
				ret = getDateFromLong(l) + t + getTimeFromLong(l);
			 }
			 Logd(TAG,"SAVING TO CACHE: " + ret);
			 friendlyDatesLong.add(l);
			 friendlyDates.add(ret);
		 }
		 
	  	 return ret;
	 }
	 
	 /**
	  * Inserts a fractional-second part before the first space in the locale time string. For
	  * example, with l ending in 1234 ms and precision 10, msvalue is 234/10 = 23, padded to two
	  * digits, so "10:15:30 AM" becomes "10:15:30.23 AM".
	  */
	 public static String getTimeFromLong(long l,int precision)
	 {
		 String s = null ;
		 long msvalue=0;
		 DecimalFormat df = new DecimalFormat( );
		 
		 if(LL)Logd(TAG,"getTimeFromLong time=" + l + " precision=" + precision);
		 
		 DateFormat timeFormat = DateFormat.getTimeInstance();
		 if(precision==1)
		 {
			msvalue = l % 1000;
			df.setMinimumIntegerDigits(3);
		 }else if(precision==10){
			msvalue = (l % 1000)/10;
			df.setMinimumIntegerDigits(2);
		 }else if(precision==100){
			msvalue = (l % 1000)/100;
			df.setMinimumIntegerDigits(1);
		 }else if(precision==1000){
			df.setMinimumIntegerDigits(0);
			msvalue = 0;
		 }else{
			df.setMinimumIntegerDigits(0);
			msvalue = 0;
		 }
		 
		 // A precision of 1000 or more returns the plain time. The replace call acts on every
		 // space in the formatted time and inserts nothing if the string contains no space.
		 if(precision>=1000){
			 s = timeFormat.format(l);
		 }else{
			 s = timeFormat.format(l).replace(" ","."+ df.format(msvalue) + " " );
		 }
		 
		return s ;
	 }
	 
	 public static int findIntArrayItemIndex(int match,int[] values)
	 {
		if(LL)Logd(TAG,"findIntArrayItemIndex match=" + match);
		// The loop does not stop at a hit, so the result is the index of the last match. It is 0
		// when nothing matches, the same value as a match at index 0.
		int ret=0;
		int index=0;
		for (int value : values) {
		    if(value==match)ret=index;
		    index++;
		}
		return ret;
	 }

	 public static String appendStringToCRC(String s)
	 {
		 if (s!=null){
			 // The CRC is computed over the trimmed text, but the original untrimmed text follows
			 // the header line. For example, "abc" becomes "<CRC>n</CRC>\nabc", where n is
			 // getCRCFromString("abc").
			 s = "<CRC>" + getCRCFromString(s.trim()) + "</CRC>\n" + s;
		 }
		return s;
	 }
	 
	 public static long getCRCFromString(String s)
	 {
		long ret=0;
		if(s==null)return 0;
		CRC32 mCRC = new CRC32();
		// getBytes() uses the platform default charset, so the checksum of non-ASCII text depends
		// on that charset. A null string returns 0.
		mCRC.update(s.trim().getBytes());
		ret = mCRC.getValue();

		return ret;
	}
	 
    public static String removePadding(byte[] b)
    {
       	if(LL)Logd(TAG,"removePadding");
       	String rs = null;
		try {
			// The bytes are only decoded as US-ASCII here; the result is null if that charset
			// cannot be used.
			rs = new String(b, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return rs;
    }
    
    public static boolean isNumeric(String str)
    {
    	if(LL)Logd(TAG,"isNumeric str=" + str);
    	boolean result = false;
    	
    	try {
    		// Double.parseDouble accepts forms such as "1e5", "NaN" and values with surrounding
    		// whitespace, so those count as numeric. A null argument throws NullPointerException,
    		// which the catch does not handle.
    		Double.parseDouble(str);
    		result=true;
    	}catch(NumberFormatException nfe) {
    	    //NOT Numeric
    		result=false;
    	}
    	return result;
    }
    
    
	public static TextWatcher getNonEmptyREGEXTextWatcher(final EditText edttxt,final String match,final String sdefault) {
		// Sets the keyboard type for numbers only; it does not restrict what can be pasted in,
		// which the watcher handles.
		edttxt.setRawInputType(InputType.TYPE_CLASS_NUMBER);
	    
		return new TextWatcher() {

	    	@Override
	    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {     
	    	}

	    	@Override
	    	public void onTextChanged(CharSequence s, int start, int before, int count) {
	    		String filtered_str = edttxt.getText().toString();
	    		// The match argument is used as a regex, not a literal. Any text containing a
	    		// matching character is cleared and replaced by the remainder, or by sdefault if
	    		// nothing remains. The setText call fires this callback again, and that second
	    		// pass finds no match, so it stops.
	    		if (filtered_str.matches(".*"+match+".*")) {
	    			filtered_str = filtered_str.replaceAll(match,"").trim();
	    			edttxt.getText().clear();
	    			if(filtered_str.length()>0){
	    				edttxt.setText(filtered_str);
	    			}else{
	    				edttxt.setText(sdefault);
	    			}
	    		}
	    	}
	    	
	    	@Override
	    	public void afterTextChanged(Editable editable) {
	    	}
	    };
    }
    
    public static boolean CheckForZeroLengthString(EditText txtedt)
    {
    	if(LL)Logd(TAG,"CheckForZeroLengthString");
    	boolean result=true;
    	
    	// Returns true when the field is null or holds only whitespace.
    	if(txtedt != null && txtedt.getText().toString().trim().length()>0 ){
    			result=false;
    	}
    	return result;
    }
    
    public static boolean CheckForZeroLengthAndNumber(EditText txtedt)
    {
    	if(LL)Logd(TAG,"CheckForZeroLengthAndNumber");
    	boolean result=true;
    	
    	// Returns false only when the trimmed text is non-empty and parses as a double. A null,
    	// blank or non-numeric field returns true.
    	if(txtedt != null && txtedt.getText().toString().trim().length()>0 )
    	{
    		if(isNumeric(txtedt.getText().toString().trim())){
    			result=false;
    		}
    	}
    	return result;
    }
    
    public static int[] ConvertStringToIntArray(String listofitems){
    	
    	if(LL)Logd(TAG,"ConvertStringToIntArray");
    	String[] items = listofitems.split(",");
        int numItems = items.length;
        // The array has one slot more than there are items, so its last entry stays 0. For
        // example, "3,7" yields [3, 7, 0]. Tokens are not trimmed, so " 7" makes parseInt throw
        // NumberFormatException.
        int[] myints = new int[numItems+1];

        StringTokenizer tokens = new StringTokenizer(listofitems, ",");
    	int i=0;
        while (tokens.hasMoreTokens()) {
       	 myints[i++]=(Integer.parseInt(tokens.nextToken()));
       }
       return myints;
    }
    
    public static boolean Match(String sList,int iValue){
    
	boolean isFoundMatch = false;
        StringTokenizer tokensMatch = new StringTokenizer(sList, ",");

	while (tokensMatch.hasMoreTokens()) {
              // Tokens are trimmed before parsing, so "1, 2" works. Any non-integer token throws
              // NumberFormatException before later tokens are checked.
              int iTokenVal = Integer.parseInt(tokensMatch.nextToken().trim());
              if (iTokenVal == iValue) { 
             	isFoundMatch = true;    
             	break;
              }
        }
	
	return isFoundMatch;
    }
    
    public static void enableDisableViewGroup(View view, boolean enabled) {
      // The root is changed before its children, and every descendant gets the same enabled state.
      view.setEnabled(enabled);

      if ( view instanceof ViewGroup ) {
          ViewGroup group = (ViewGroup)view;

          for ( int idx = 0 ; idx < group.getChildCount() ; idx++ ) {
              enableDisableViewGroup(group.getChildAt(idx), enabled);
          }
      }
    }

    public static void changeTextColorForViewGroup(View view, int color) {

      // Only descendants are recoloured, not the root view itself. Because TextView subclasses
      // such as buttons and edit fields are also TextViews, they are recoloured as well.
      if ( view instanceof ViewGroup ) {
          ViewGroup group = (ViewGroup)view;

          for ( int idx = 0 ; idx < group.getChildCount() ; idx++ ) {
        	  if(group.getChildAt(idx) instanceof ViewGroup){
        		  changeTextColorForViewGroup(group.getChildAt(idx), color);
        	  }else if(group.getChildAt(idx) instanceof TextView){
        		  ((TextView) group.getChildAt(idx)).setTextColor(color);
        	  }
          }
      }
    }
    
    public static void addClickListenersToViewGroup(View view,View.OnClickListener l , View.OnLongClickListener ll) {
        // The same listener instances are attached to the root and to every descendant.
        view.setOnClickListener(l);
        view.setOnLongClickListener(ll);
        if ( view instanceof ViewGroup ) {
            ViewGroup group = (ViewGroup)view;

            for ( int idx = 0 ; idx < group.getChildCount() ; idx++ ) {
                addClickListenersToViewGroup(group.getChildAt(idx), l,ll);
            }
        }
      }
    
    
    
    public static String dump(Object o, int callCount) {
    	// Nesting depth sets the indentation: a top-level call with callCount 0 indents by one
    	// tab, and each recursive call adds one more.
    	callCount++;

    	StringBuffer tabs = new StringBuffer();
    	for (int k = 0; k < callCount; k++) {
    	tabs.append("\t");
    	}

    	StringBuffer buffer = new StringBuffer();
    	Class<? extends Object> oClass = o.getClass();
    	if (oClass.isArray()) {
    		buffer.append("\n");
    		buffer.append(tabs.toString());
    		buffer.append("[");
    		for (int i = 0; i < Array.getLength(o); i++) {
    			if (i > 0) buffer.append(",");
    				Object value = Array.get(o, i);
    				// Null elements, numbers, characters, strings and booleans are appended as
    				// text. Any other element is dumped recursively one level deeper.
    				if (value == null || value.getClass().isPrimitive() ||
    						value instanceof Number || value instanceof Character ||
    						value.getClass() == Long.class ||
    						value.getClass() == String.class ||
    						value.getClass() == Integer.class||
    						value.getClass() == Boolean.class) {
    					buffer.append(value);
    				} else {
    					buffer.append(dump(value, callCount));
    				}
    			}
    			buffer.append(tabs.toString());
    			buffer.append("]\n");
    		} else {
    			buffer.append("\n");
    			buffer.append(tabs.toString());
    			buffer.append("{\n");
    			// Walks up the class hierarchy, so inherited fields are listed after the object's
    			// own fields, including those declared on Object's ancestors.
    			while (oClass != null) {
    				Field[] fields = oClass.getDeclaredFields();
    				for (int i = 0; i < fields.length; i++) {
    					buffer.append(tabs.toString());
    					// Makes private fields readable. A field that still cannot be read shows
    					// the exception message in place of its value.
    					fields[i].setAccessible(true);
    					buffer.append(fields[i].getName());
    					buffer.append("=");
    					try {
    						Object value = fields[i].get(o);
    						// A null field prints its name and an equals sign with nothing after
    						// it.
    						if (value != null) {
    							// Strings, numbers, characters and booleans print directly; other
    							// objects are dumped field by field.
    							if (value.getClass().isPrimitive() ||
    									value instanceof Number || value instanceof Character ||
    									value.getClass() == Long.class ||
    									value.getClass() == String.class ||
    									value.getClass() == Integer.class ||
    									value.getClass() == Boolean.class) {
    									buffer.append(value);
    							} else {
    								buffer.append(dump(value, callCount));
    							}
    						}
    					}catch (IllegalAccessException e) {
    					buffer.append(e.getMessage());
    				}
    				buffer.append("\n");
    			}
    			oClass = oClass.getSuperclass();
    		}
    		buffer.append(tabs.toString());
    		buffer.append("}\n");
    	}
    	return buffer.toString();
    }
    
}
