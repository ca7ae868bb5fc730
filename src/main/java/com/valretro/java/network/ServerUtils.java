/*
 * Static helpers that format epoch milliseconds as locale date-time text and decode a byte buffer
 * as US-ASCII.
 */
package com.valretro.java.network;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;

public class ServerUtils {
	
	public static String getDateFromLong(long time){
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		return dateFormat.format(time);
	}

	public static String removePadding(byte[] b){
		// Stays null if the charset cannot be used, so callers get null back.
		String rs=null;
		try {
			rs = new String(b, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return rs;
	}
		
	
}
