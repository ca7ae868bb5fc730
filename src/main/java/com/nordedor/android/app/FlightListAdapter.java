/*
 * Feeds an Android ExpandableListView with one group row per task and one child row per flight,
 * read from the contest's TheFlightList. Groups and children are stored as values whose string
 * form is a position in the TheFlightList.Flights list. Each view method parses that position,
 * looks up the Flight and fills a recycled view through a GroupHolder or ChildHolder tag. The many
 * instance fields are scratch state that getGroupView and getChildView overwrite on every call, so
 * each method resets them before use. Group rows also show per-task totals from the contest's
 * ResultItem at the same position.
 */
package com.nordedor.android.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.nordedor.common.Strings;
import com.nordedor.common.TimeFunctions;
import com.nordedor.common.Utils;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.Flight;
import com.nordedor.f3k.results.ResultItem;
import com.nordedor.library.R;

import java.util.Calendar;

/**
 * Responsible for making the groups and children contents of the expandable flight list
 *
 */
public class FlightListAdapter extends BaseExpandableListAdapter {
	private static final String TAG = "FlightListAdaptor";
	/**
	 * L is never changed here, so every Loge call guarded by it is skipped.
	 */
	private static boolean L=false;
	
	private Contest contest;
	private Context context;
	/**
	 * The holder and scratch fields below are reassigned on each getGroupView or getChildView call
	 * and carry nothing from one call to the next.
	 */
	private GroupHolder groupholder;
	private ChildHolder childholder;
	private int mFlightIndex=0;
	private Flight mFlight=null;
	private String indexText=null;
	private String fDescription=null;
	private Boolean isRed=false;
	private StringBuilder sTitle=new StringBuilder();
	private StringBuilder sDetail=new StringBuilder();
	private StringBuilder sDescription=new StringBuilder();
	private LayoutInflater infalInflater=null;
	private Calendar calendar=null;
	private long starttime=0;
	private ResultItem taskresult=null;
	private int flightcount=0;
	private int unscoredflightcount=0;
	private int totalduration=0;
	private int unscoredduration=0;
	private int scoredduration=0;
	private int maxtargettime=0;

	public FlightListAdapter(Contest contest, Context context) {
		this.contest=contest;
		this.context=context;
	}

	/**
	 * Lets callers redraw the list after the contest's flight data changes, so the
	 * ExpandableListView asks for its views again.
	 */
	public void NotifyList() {
		this.notifyDataSetChanged();
	}
	
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the entry at flights[group][child], or -1 when the array is missing or either
		// position is out of range; getChildView parses the result's string as a Flights position,
		// so a parsed -1 ends up as no flight.
		return contest.TheFlightList.flights == null ? -1 : contest.TheFlightList.flights.length > groupPosition && contest.TheFlightList.flights[groupPosition].length > childPosition ? contest.TheFlightList.flights[groupPosition][childPosition] : -1;
	}
	
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	public int getChildrenCount(int groupPosition) {
		// Zero for a missing array or a group past its end, so such a group shows no children.
		return contest.TheFlightList.flights==null || groupPosition >= contest.TheFlightList.flights.length ? 0 : contest.TheFlightList.flights[groupPosition].length;
	}
	
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
	    // Inflates once and caches the TextViews in a ChildHolder tag, so a recycled view reuses
	    // the tag instead of calling findViewById again.
	    if (convertView==null) {	
			LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.flightlist_flight_layout, parent, false);
		    childholder=new ChildHolder();
			childholder.mDuration = (TextView) convertView.findViewById(R.id.duration);
			childholder.mQDuration = (TextView) convertView.findViewById(R.id.qduration);
			childholder.mDescription = (TextView) convertView.findViewById(R.id.description);
			childholder.mFlightListIndex = (TextView) convertView.findViewById(R.id.index);
			convertView.setTag(childholder);
		} else {
			childholder=(ChildHolder) convertView.getTag();
		}
	    
	    // Reset before parsing so nothing from the previous row leaks in: text that is not numeric
	    // leaves the index at 0, and a parsed -1 fails the >-1 test and leaves mFlight null.
	    mFlightIndex=0;
	    mFlight=null;
		indexText = getChild(groupPosition, childPosition).toString();
		if (Utils.isNumeric(indexText)) mFlightIndex = Integer.parseInt(indexText);
		// Bounds check against the Flights size: index 5 with 5 flights leaves mFlight null, and
		// the row shows the no-flights text.
		if (contest.TheFlightList.Flights!=null && mFlightIndex>-1 && contest.TheFlightList.Flights.size()>mFlightIndex) mFlight=contest.TheFlightList.Flights.get(mFlightIndex);
		
		if (mFlight==null) {
			childholder.mDuration.setText("");
			childholder.mQDuration.setText("");
			childholder.mDescription.setText(R.string.no_flights_yet);
		} else {
			childholder.mDuration.setText(TimeFunctions.getDurationShort(mFlight.getDurationAbs(), 100));
			childholder.mQDuration.setText(TimeFunctions.getDurationShort(mFlight.getManualQDuration(), 1000));
			fDescription=Strings.getFlightDescription(mFlight, context);
			childholder.mDescription.setText(fDescription);
			
			if (fDescription == null) {
				childholder.mDescription.setTextSize(15);
			} else {
				  // A 31-character description gets size 14, while a 30-character or null one
				  // keeps size 15.
				  if (fDescription.length() > 30) {
					childholder.mDescription.setTextSize(14);
				  } else {
					childholder.mDescription.setTextSize(15);
				  }
			}

			childholder.mQDuration.setTextColor(Strings.getColor(mFlight));
			// A red colour is swapped for white text and remembered in isRed, so a red flight shows
			// white struck-through text.
			isRed=false;
			if (Strings.getColor(mFlight) == Color.RED) {
				isRed=true;
				childholder.mQDuration.setTextColor(Color.WHITE);
			} else {
				isRed=false;
			}
			
			//preserve all flags then add or remove flag
			if ((isRed || !mFlight.IsValid()) && !Utils.checkForNull(mFlight.mTaskName) && mFlight.mTaskName.length()>0) {
				// The line is struck only for a red or invalid flight that has a non-empty task
				// name, so flights with no task name are never crossed out.
				childholder.mQDuration.setPaintFlags(childholder.mQDuration.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); //crossout
			} else {
				// The flag must be cleared here because a recycled view may still carry it from a
				// row that was struck.
				childholder.mQDuration.setPaintFlags(childholder.mQDuration.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}  
		return convertView;
	}
	
	public Object getGroup(int groupPosition) {
		// Null for a negative or out-of-range position or a missing tasks array; getGroupView then
		// shows the no-flights text.
		return groupPosition>-1 && contest.TheFlightList.tasks != null && groupPosition<contest.TheFlightList.tasks.length ? contest.TheFlightList.tasks[groupPosition] : null;
	}
	
	public int getGroupCount() {
		// Zero groups when the flight list or its tasks array is missing, which leaves the list
		// empty.
		return contest.TheFlightList==null||contest.TheFlightList.tasks == null ? 0 : contest.TheFlightList.tasks.length;
	}
	
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView==null) {	
			infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.flightlist_task_layout, parent, false);
			groupholder=new GroupHolder();
			groupholder.mTitle = (TextView) convertView.findViewById(R.id.title);
			groupholder.mDescription = (TextView) convertView.findViewById(R.id.description);
			groupholder.mDetail = (TextView) convertView.findViewById(R.id.detail);
			groupholder.mFlightListTaskManagerUUID = (TextView) convertView.findViewById(R.id.TaskManagerUUID);
			convertView.setTag(groupholder);
		} else {
			groupholder=(GroupHolder) convertView.getTag();
		}

		// A group's value is parsed like a child's: its string form is the Flights position of the
		// flight whose task data fills the header.
		if (getGroup(groupPosition)!=null) {
			indexText=getGroup(groupPosition).toString();
		} else {
			indexText="";
		}
		mFlightIndex=0;
		mFlight=null;
		if (Utils.isNumeric(indexText)) mFlightIndex=Integer.parseInt(indexText);
		if (contest.TheFlightList.Flights!=null && mFlightIndex>-1 && contest.TheFlightList.Flights.size()>mFlightIndex) {
			mFlight=contest.TheFlightList.Flights.get(mFlightIndex);
		} else {
			mFlight=null;
		}

		// sTitle is cleared before the branch so each group's title is built from scratch;
		// sDescription and sDetail are cleared further down.
		sTitle.setLength(0);
		if (mFlight==null) {
			groupholder.mTitle.setText(R.string.no_flights_yet);
			groupholder.mDescription.setText("");
			groupholder.mDetail.setText("");
		} else {
			calendar=Calendar.getInstance();
			// Uses the flight's current task start time, falling back to its own start time when
			// that is 0.
			if (mFlight.getCurrentTaskStartTime()!=0) {
				starttime=mFlight.getCurrentTaskStartTime();
				calendar.setTimeInMillis(starttime);
			} else {
				starttime=mFlight.getStartTime();
				calendar.setTimeInMillis(starttime);
			}

			// Title prefix: a task index of 2 with a group index of 0 gives "3)". A positive group
			// index puts the character from Strings.getCharFromInt between the number and the
			// bracket, and a task index of -1 leaves out the prefix.
			if (mFlight.getTaskIndex()!=-1) {
				sTitle.append((mFlight.getTaskIndex()+1));
				if (mFlight.getGroupIndex()>0) {
					sTitle.append(Strings.getCharFromInt(mFlight.getGroupIndex()));
				}
				sTitle.append(")");
			}
			// With no task name, the localized free_flying text is used in its place.
			if (Utils.checkForNull(mFlight.mTaskName)==false && mFlight.mTaskName.length()>0) {
				sTitle.append(" ").append(mFlight.mTaskName);
			} else {
				sTitle.append(context.getString(R.string.free_flying));
			}

			sDescription.setLength(0);
			sDescription.append(Utils.getFriendlyDate(starttime," "));
			sDescription.append(": ").append(mFlight.mTaskDescription);
			
			sDetail.setLength(0);

			taskresult=null;
			// Results are looked up by group position, so they must be in the same order as the
			// tasks; when the result list is shorter, taskresult stays null and every total below
			// stays 0.
			if (groupPosition < contest.TheFlightList.getResultSize() ) {
				taskresult=contest.TheFlightList.getResultItem(groupPosition);
			} else if (contest.TheFlightList.getResultSize()==0) {
				if (L) Utils.Loge(TAG , "Problem with groupPosition " + groupPosition);
				if (L) Utils.Loge(TAG , "mTaskResults == null" );
			} else {
				if (L) Utils.Loge(TAG , "Problem with groupPosition " + groupPosition);
				if (L) Utils.Loge(TAG , "mTaskResults " + contest.TheFlightList.getResultSize() );
			}

			// Totals are reset for each group, so a group without a result shows zeros rather than
			// the previous group's numbers.
			flightcount=0;
			unscoredflightcount=0;
			totalduration=0;
			unscoredduration=0;
			scoredduration=0;
			maxtargettime=0;
			if (taskresult!=null) {
				flightcount=taskresult.FlightCount;
				unscoredflightcount=taskresult.UnscoredFlightCount;
				totalduration=taskresult.TotalDuration;
				unscoredduration=taskresult.UnscoredDuration;
				scoredduration=taskresult.ScoredDuration;
				maxtargettime=taskresult.MaxTargetTime;
			} else {
				if (L) Utils.Loge(TAG , "ERROR: taskresult == null" );
			}
			  
			sDetail.append(Strings.getTimerPilotString(mFlight, false));

			// With no scored and no total time, only unscored flights are reported. For example, 2
			// unscored flights with an unscored duration of 95 give the Flights plural for 2 in
			// the title, and in the detail the total text, 95 and 95*1000 formatted. With no
			// unscored flights, nothing more is added.
			if ((scoredduration == 0 && totalduration == 0)) {
				if (unscoredflightcount > 0) {
					sTitle.append(" (");
					sTitle.append(context.getResources().getQuantityString(R.plurals.Flights, unscoredflightcount, unscoredflightcount)).append(") ");

					sDetail.append(context.getString(R.string._total_)).append(" ");
					sDetail.append(unscoredduration);
					sDetail.append(" (");
					sDetail.append(TimeFunctions.getDurationShort(unscoredduration*1000, 1000));
					sDetail.append(")");
				}
			} else {
				// Otherwise the title shows the Flights plural for flightcount and then "+N" for
				// unscored flights, so counts of 3 and 1 end with " +1)".
				sTitle.append(" (");
				sTitle.append(context.getResources().getQuantityString(R.plurals.Flights, flightcount, flightcount));
				if (unscoredflightcount > 0) {
					sTitle.append(" +").append(unscoredflightcount);
				}
				sTitle.append(")");

				if (scoredduration > 0) {
					sDetail.append(context.getString(R.string.score_)).append(" ").append(scoredduration).append(" (").append(TimeFunctions.getDurationShort(scoredduration*1000, 1000)).append(")");
				}
				if (totalduration > 0) {
					sDetail.append(" ").append(context.getString(R.string.flown_)).append(" ").append(totalduration).append(" (").append(TimeFunctions.getDurationShort(totalduration*1000, 1000)).append(")");
				}
				// Dropped time is maxtargettime minus scoredduration, shown only when the flight
				// has a positive total target time: 600 and 540 give 60, followed by 60000
				// formatted.
				if (mFlight.getTotalTargetTime()>0) {
					sDetail.append(" ").append(context.getString(R.string.dropped_)).append(" ").append(maxtargettime-scoredduration).append(" (").append(TimeFunctions.getDurationShort((maxtargettime-scoredduration)*1000, 1000)).append(")");
				}
			}

			groupholder.mDescription.setText(sDescription.toString());
			groupholder.mDetail.setText(sDetail.toString());
			groupholder.mTitle.setText(sTitle.toString());
		}
		return convertView;
	}
	
	/**
	 * Every child row can be selected, the no-flights placeholder included.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	public boolean hasStableIds() {
		// Ids are plain positions, which shift when the list changes, so they are not reported as
		// stable.
		return false;
	}

	/**
	 * Cached TextViews of a task row, kept as the row view's tag.
	 */
	static class GroupHolder {
		TextView mTitle;
		TextView mDescription;
		TextView mDetail;
		TextView mFlightListTaskManagerUUID;
	}
	
	/**
	 * Cached TextViews of a flight row, kept as the row view's tag.
	 */
	static class ChildHolder {
		TextView mDuration;
		TextView mQDuration;
		TextView mDescription;
		TextView mFlightListIndex;
	}
}
