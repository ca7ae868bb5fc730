/*
 * Holds an ordered list of item objects, filled from parsed XML attributes and written back out as
 * XML, next to a caller-supplied list of per-item CRC values kept at the same positions. Parsing
 * runs as startSAX, then setItemSAX once per item, then completeSAX, which trims both lists to the
 * count given at the start. During replication only the receiving side changes its objects, which
 * is decided from the direction and whether this instance is the server. getSAXXML serialises each
 * item by reflectively calling its writeXML method and tags the output with the item's position.
 */
package com.nordedor.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class PushPullList {
	public enum Direction 
	{
			PULL_FROM_SERVER,
			PUSH_TO_SERVER};
	    private  String wraperTag; 
	    private  String itemTag;
		private static final String TAG="PushPullList";
	private static final boolean DEBUG=false;
	/**
	 * Item count recorded by startSAX; completeSAX trims both lists down to it.
	 */
	private int _count;
	/**
	 * Set back to null whenever a delete or completeSAX empties it; getSize and getItem treat null
	 * as an empty list.
	 */
	private ArrayList<Object> mObjects=null;
	private boolean _isserver=false;

	private boolean _fromreplication=false;
	private Direction _direction;
	  
	public PushPullList(String wrapertag,String itemtag,Direction direction)
	{
		wraperTag=wrapertag;
		itemTag=itemtag;
		_direction=direction;
		
	}
		
	
	/**
	 * Records the count and flags for the parse that follows; a CRC list longer than count loses
	 * its trailing entries, e.g. five entries with count 3 keep the first three.
	 */
	public synchronized void startSAX(int count,boolean fromreplication,boolean isserver,ArrayList<Long> clientcrclist)
	{
		_count=count;
		_isserver=isserver;
		_fromreplication=fromreplication;
		
		if (clientcrclist!= null)
		{
			while (clientcrclist.size() > _count)
			{
				Utils.Logw(TAG,wraperTag+" startSAX is removing extra CRClist items...");
				clientcrclist.remove(clientcrclist.size()-1);
			}
		}
	}

	private long theSetCRC=0;
	private StringBuilder sXML=new StringBuilder();
	
	public synchronized void setItemSAX(Attributes attributes, int index,Object newObject,ArrayList<Long>clientcrclist)
	{
		if (mObjects == null) 
			mObjects = new ArrayList<Object>();

		// A push_pull_index attribute, when present, overrides the index passed in, which is the
		// position getSAXXML wrote for that item.
		if (!Utils.checkForNull(attributes.getValue("push_pull_index")))
			index=Integer.parseInt(attributes.getValue("push_pull_index"));

		
		// True when not replicating, or when this side receives: the server on a push, the client
		// on a pull.
		boolean canedit=false;
		
		//During replication only the receiving side may change its list
		if (!_fromreplication || (_isserver && _direction==Direction.PUSH_TO_SERVER) || 
				 (!_isserver && _direction==Direction.PULL_FROM_SERVER))
			 canedit=true;
	    
		// Without a crc attribute the CRC slot is set to 0 and, if editable, the new object is
		// stored; an index at or past the end appends, so with two items and index 5 the object
		// lands at position 2.
		if (Utils.checkForNull(attributes.getValue("crc")))
		 {
			if (clientcrclist != null)
			{
				if (index < clientcrclist.size())
					clientcrclist.set(index, 0l);
				else
					clientcrclist.add(0l);
			}
			
			 if (canedit)
			 {
				 if (index < mObjects.size())
					 mObjects.set(index,newObject);
				 else
					 mObjects.add(newObject);
			 }
		     
		 }
		 else
		 {
			// With a crc attribute the new object is never stored; a nonzero CRC is recorded and,
			// if the list is too short, a null placeholder keeps later positions aligned, while a
			// CRC of 0 changes nothing.
			theSetCRC=Long.parseLong(attributes.getValue("crc"));
			if (theSetCRC!=0)
			{
				if (clientcrclist != null)
				{
					if (index < clientcrclist.size())
						clientcrclist.set(index, theSetCRC);
					else
						clientcrclist.add(theSetCRC);
				}

				if (canedit && mObjects.size() <= index) 
				{
					mObjects.add(null); //must keep a placeholder
					
				}
			}
		}
	}
	
	public synchronized void completeSAX(ArrayList<Long> clientcrclist)
	{
		// Returns when replicating on the sending side, the exact negation of the canedit test in
		// setItemSAX, so the CRC list is left untrimmed as well in that case.
		if (_fromreplication && !(_isserver && _direction==Direction.PUSH_TO_SERVER) && 
				 !(!_isserver && _direction==Direction.PULL_FROM_SERVER))
			 return;
		//Eliminate anything added after setCount
		if (mObjects!=null)
		{
			while (mObjects.size() > _count)
			{
				mObjects.remove(mObjects.size()-1);
			}
		
			if (mObjects.size()==0)
				mObjects=null;
		}
			
		if (clientcrclist != null)
		{
			while (clientcrclist.size() > _count)
			{
				clientcrclist.remove(clientcrclist.size()-1);
			}
		}
	}

	/**
	 * Shifts later items down one place; an out-of-range index throws from ArrayList, and removing
	 * the last item sets the list back to null.
	 */
	public void deleteItem(int index)
	{
		if (mObjects != null)
		{
			mObjects.remove(index);
		
			if (mObjects.size()==0)
				mObjects=null;
		}
	}

	public Object getItem(int location)
	{
		if (mObjects != null && mObjects.size() > location && location > -1)
			return mObjects.get(location);
		else
			return null;
	}
	
	public int getSize()
	{
		if (mObjects!=null)
			return mObjects.size();
		else
			return 0;
	}
	
	/**
	 * Keeps the given list reference itself, so later changes through either reference affect
	 * both.
	 */
	public void setObjects(ArrayList<Object> objects)
	{
		mObjects=objects;
	}
	
	/**
	 * Negative locations are ignored; a location past the end appends rather than padding.
	 */
	public void setItem(int location,Object object)
	{
		if (location >= 0)
		{
			if (mObjects==null)
				mObjects=new ArrayList<Object>();
			
			if (location < mObjects.size())
				mObjects.set(location, object);
			else
				mObjects.add(object);
		}
	}
	
	public void addItem(Object object)
	{
		if (mObjects==null)
			mObjects=new ArrayList<Object>();

		mObjects.add(object);
	}
	
	public ArrayList<Object> getObjects()
	{
		return mObjects;
	}
	
	/**
	 * Scratch state for one getSAXXML pass, shared between calls and guarded by that method being
	 * synchronized.
	 */
	private long theCRC=0l;
	private int index=0;
	private Object [] paramobj=null;
	private Object _instance=null;
	private Method myMethod=null;
	private Class<?>[] params=null;
	private Class<?> cls=null;
	  
	/**
	 * Each item's CRC comes from the caller's list at the same position, or 0 when that list is
	 * null or shorter; a null or empty object list yields a self-closing wrapper with count 0.
	 */
	public synchronized String getSAXXML(boolean compatability,boolean forreplication,boolean isserver,ArrayList<Long>clientcrclist)
	{
		sXML.setLength(0);
		
		if (mObjects != null && mObjects.size() > 0)
		{
			index=0;
			for (Object item : mObjects)
			{
				if (clientcrclist != null)
				{
					if (clientcrclist.size() > index)
						theCRC=clientcrclist.get(index);
					else
						theCRC=0;
				}
				else
					theCRC=0;
				
				// A null entry is the placeholder from setItemSAX and is written as an item tag
				// with CRC 0.
				if (item == null) //placeholder
					sXML.append("<" + itemTag + " crc=\"0\" />\n");
				else
				{
					try {
							paramobj=new Object[]{compatability,forreplication,theCRC,itemTag,_direction,isserver};
				            params=new Class[paramobj.length];	
				
				            int paramIndex=0;
				            // Maps each boxed argument to its primitive or declared type so the
				            // lookup matches writeXML(boolean, boolean, long, String, Direction,
				            // boolean); getDeclaredMethod only finds a method declared on the
				            // item's own class.
				            for(Object arg : paramobj){
				            	if(arg instanceof Integer)
				                	params[paramIndex]=int.class;
				            	else if(arg instanceof Long)
				                	params[paramIndex]=long.class;
				            	else if(arg instanceof String)
				                	params[paramIndex]=String.class;  
				            	else if(arg instanceof Boolean)
				                	params[paramIndex]=boolean.class;  
				            	else if(arg instanceof Direction)
				                	params[paramIndex]=Direction.class;  
				                paramIndex++;
				            }
				            cls=mObjects.get(index).getClass();
				            _instance=mObjects.get(index);
				            myMethod = cls.getDeclaredMethod("writeXML", params);
				            String xml=(String) myMethod.invoke(_instance, paramobj);
				        	
				            if (xml != null && xml.length() > 0)
							{
								// Inserts push_pull_index after each occurrence of the item tag's
								// opening, using double quotes when the returned XML already
								// contains any and single quotes otherwise, e.g. index 2 gives
								// push_pull_index="2".
								if (xml.contains("\""))
									xml=xml.replace("<" + itemTag, "<" + itemTag + " push_pull_index=\"" + index + "\"");
								else
									xml=xml.replace("<" + itemTag, "<" + itemTag + " push_pull_index='" + index + "'");
							}
				            sXML.append(xml);
						}
					catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
				// Advances even when serialising an item failed, so each written push_pull_index
				// matches the item's list position.
				index++;
			}
		  
		  return "<" + wraperTag + " count=\"" + mObjects.size() + "\">\n" + sXML.toString() + "</" + wraperTag + ">\n";
		}
		else
		{
			sXML.append("<" + wraperTag + " count=" + "\"0\" />\n");
			return sXML.toString();
		}
	}
	
	/**
	 * Matching CRCs give a self-closing CRC tag in compatability mode and an empty string
	 * otherwise, e.g. both 42 with compatability false returns "". On a mismatch the sending side
	 * (server pulling, client pushing) wraps content in the tag when tagContent is set and
	 * otherwise returns it unchanged, while the receiving side returns only its CRC tag.
	 */
	public static synchronized String getCRC_or_Content_get(boolean compatability,long contentCRC,long crcToMatch,String tag,String content,boolean tagContent,Direction direction,boolean isServer)
	  {
		if (crcToMatch==contentCRC)
		{
			//Return just crc as it matches
			if (compatability)
				content="<" + tag + " crc=\"" + contentCRC + "\" />\n";
			else
				content="";
		}
		else
		{
			//The crcs do not match
			if ((direction == Direction.PULL_FROM_SERVER && isServer) || 
					(direction == Direction.PUSH_TO_SERVER && !isServer))
			{
				//Sending side, send the full content
				if (tagContent)
					content="<" + tag + " crc=\"" + contentCRC + "\">" + content + "</" + tag + ">";
			}
			else
			{
				//Otherwise just send the crc
				content="<" + tag + " crc=\"" + contentCRC + "\" />\n";
			}

		}
		return content;
	  }

}
