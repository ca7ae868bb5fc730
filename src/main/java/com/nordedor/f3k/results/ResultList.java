/*
 * Keeps a PushPullList of ResultItem objects under the given wrapper tag, with R as the item tag,
 * and forwards XML writing and SAX reading to it. addResultListItem upserts an item: a match on
 * task, start time, pilot, group, name and description replaces the stored item, and otherwise the
 * item is appended. During SAX reading, each element becomes a new ResultItem built from its
 * attributes.
 */
package com.nordedor.f3k.results;

import com.nordedor.common.PushPullList;
import com.nordedor.common.Utils;

import java.util.ArrayList;

import org.xml.sax.Attributes;

// Creates and maintains a pushpulllist of ResultItem(s)
public class ResultList {
	
	private static final String TAG = "ResultList";
	@SuppressWarnings("unused")
	private static final boolean l = false;
	
	private ArrayList<Object> newObjects = null;
	
	public PushPullList pushpulllist = null;
	
	private String wraperTag;
	private boolean bFound = false;

	private boolean ret = false;

	public  ResultList (String debugtag, String wrappertag, PushPullList.Direction direction){
		 
		wraperTag = wrappertag;
		
		pushpulllist = new PushPullList(wraperTag, "R", direction);

	}
	
	
	
	public void Clear(){
		pushpulllist.setObjects(null);
	}
	
	public int getCount(){
		return pushpulllist==null?0:pushpulllist.getSize();
	}
	
	public ArrayList<Object> getItems(){
		return pushpulllist.getObjects();
	}
	
	public void deleteItem(int index){
		pushpulllist.deleteItem(index);
	}
	
	@SuppressWarnings("unchecked")
	public synchronized void addResultListItem(ResultItem item){
		
		// Items without a pilot name, or with a start time of 0 or less, are ignored.
		if (!Utils.checkForNull(item.PilotName) && item.TaskOriginalStartTime > 0){
			
			if (pushpulllist.getObjects() == null){
				pushpulllist.setObjects(new ArrayList<Object>());
			}
	
			bFound = false;
			// Changes go to a shallow copy that is then set back whole, so the list held by the
			// PushPullList is not edited in place.
			newObjects = (ArrayList<Object>) pushpulllist.getObjects().clone();
			for(Object ri : newObjects){
				
				// Every matching entry is replaced, not only the first.
				if (keyMatches((ResultItem)ri, item)) {
					
					bFound = true;
					newObjects.set(newObjects.indexOf(ri), item);
					
				}
			}
			if (!bFound){
				newObjects.add(item);
			}
			pushpulllist.setObjects(newObjects);
			
		}
	}
	
	////////////
	//Used to determine if two items share the same task, start time,
	// pilot and flight group.
	////////////
	private boolean keyMatches(ResultItem item1, ResultItem item2){
		ret = false;
		if (item1 != null && item2 != null){
			// Start times count as equal when Utils.IsAprox accepts them with a tolerance of 5000;
			// every other field must match exactly.
			if 	(	item1.TaskUUID.equals(item2.TaskUUID) &&
					Utils.IsAprox(item1.TaskOriginalStartTime, item2.TaskOriginalStartTime, 5000) &&
					item1.PilotName.equals(item2.PilotName) &&
					item1.FlightGroup == item2.FlightGroup &&
					item1.TaskName.equals(item2.TaskName) &&
					item1.TaskDescription.equals(item2.TaskDescription)){
				ret = true;
			}
		}
		return ret;
	}
	
	//replication methods


	public String getSAXXML(	boolean compatability, boolean forreplication,boolean isServer, 
								PushPullList.Direction direction, ArrayList<Long> CRCstoignore){
		
		return pushpulllist.getSAXXML(compatability, forreplication, isServer, CRCstoignore);
		
	}

	public void startSAX(int count, boolean fromreplication, boolean isServer, ArrayList<Long> CRClisttoignore){
		
		pushpulllist.startSAX(count, fromreplication, isServer, CRClisttoignore);
		
	}
	
	public void setItemSAX(	boolean fromreplication, Attributes att, int index, boolean isServer,
							PushPullList.Direction direction, ArrayList<Long> CRClisttoignore){
		
		// Each element read is turned into a ResultItem from its attributes and handed to
		// PushPullList together with the CRCs to ignore.
		pushpulllist.setItemSAX(att, index, new ResultItem(att, fromreplication), CRClisttoignore);
		
	}
	
	public void completeSAX(ArrayList<Long> CRClisttoignore){
		
		pushpulllist.completeSAX(CRClisttoignore);
		
	}


}
