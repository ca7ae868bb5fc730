/*
 * Stores and reads typed values in the app's default SharedPreferences, choosing the typed put or
 * get from the runtime class of the value or default. The preferences object and a single editor
 * are cached in static fields on first use, so the context passed to later calls is ignored.
 * getValue queues removal of keys whose stored type does not match on that shared editor, and
 * those removals are only written by the commit in a later setValue.
 */
package com.nordedor.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferenceManager {
	static final String TAG="SharedPreferenceManager";
	private static SharedPreferences mySharedPreferences;
	private static SharedPreferences.Editor sharedprefeditor;
	
	public static void setValue(String Name,Object Value,Context context)
	{
		if (null==mySharedPreferences)
			mySharedPreferences=PreferenceManager.getDefaultSharedPreferences(context);
		    
		if (null==sharedprefeditor)
			sharedprefeditor=mySharedPreferences.edit();
		
		if (Value instanceof Integer)
			sharedprefeditor.putInt(Name,(Integer)Value);
		else if (Value instanceof Long)
			sharedprefeditor.putLong(Name,(Long)Value);
		else if (Value instanceof Float)
			sharedprefeditor.putFloat(Name,(Float)Value);
		else if (Value instanceof String)
			sharedprefeditor.putString(Name,(String)Value);
		else if (Value instanceof Boolean)
			sharedprefeditor.putBoolean(Name,(Boolean)Value);
		else
			Utils.Loge(TAG, "setValue UNKNOWN TYPE " + Name + " (" + Value + ")");  

		// Commits synchronously on every call, including the unknown-type case, which then writes
		// only edits already pending on the shared editor, such as removals queued by getValue.
		sharedprefeditor.commit();
	}
			
	public static Object getValue(String Name,Object defaultValue,Context context)
	{
		Object returnValue;
		
		if (null==mySharedPreferences)
			mySharedPreferences=PreferenceManager.getDefaultSharedPreferences(context);
		    
		if (null==sharedprefeditor)
			sharedprefeditor=mySharedPreferences.edit();
		  
        // The default's class picks the getter, so a null default falls through to the
        // unknown-type branch and returns null.
        if (defaultValue instanceof Integer)
        {
        	try 
        	{
        		returnValue=mySharedPreferences.getInt(Name,(Integer)defaultValue);
			} catch (Exception e) {
				// A stored value of another type makes the typed getter throw ClassCastException;
				// the key is marked for removal on the shared editor without a commit, and the
				// default is returned.
				sharedprefeditor.remove(Name); 
				Utils.Loge(TAG,e.getMessage() + ", " + Name + " assigned Integer defaultValue '" + defaultValue  + "'");			
				returnValue=defaultValue;
			}
        }
        else if (defaultValue instanceof Long) 
		{
			try {
				returnValue= mySharedPreferences.getLong(Name, (Long)defaultValue);
				
			} catch (Exception e) {
				sharedprefeditor.remove(Name);
				Utils.Loge(TAG,e.getMessage() + ", " + Name + " assigned Long defaultValue '" + defaultValue  + "'");
				returnValue=defaultValue;
			}
		}
		else if (defaultValue instanceof Float)
		{
			try {
				returnValue=mySharedPreferences.getFloat(Name,(Float)defaultValue); 
			} catch (Exception e) {
				sharedprefeditor.remove(Name);
				Utils.Loge(TAG,e.getMessage() + ", " + Name + " assigned Float defaultValue '" + defaultValue  + "'");
				returnValue=defaultValue;
			}
		}
		else if (defaultValue instanceof String) 
		{
			try {
				returnValue= mySharedPreferences.getString(Name,(String)defaultValue);
	        } catch (Exception e) { 
				sharedprefeditor.remove(Name);
				Utils.Loge(TAG,e.getMessage() + ", " + Name + " assigned String defaultValue '" + defaultValue  + "'");
				returnValue=defaultValue;
			}
	
		} 
		else if (defaultValue instanceof Boolean) 
				
		{
			try {
				returnValue= mySharedPreferences.getBoolean(Name,(Boolean)defaultValue);
	        } catch (Exception e) {
				sharedprefeditor.remove(Name); 
				Utils.Loge(TAG,e.getMessage() + ", " + Name + " assigned Boolean defaultValue '" + defaultValue  + "'");
				returnValue=defaultValue;
			}
		}	
		else
		{
			Utils.Loge(TAG, "getValue UNKNOWN TYPE " + Name);
			returnValue=null;
		}
		
		return returnValue;

	}

}
