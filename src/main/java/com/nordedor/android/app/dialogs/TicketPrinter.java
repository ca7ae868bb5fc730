/*
 * Builds and runs a pilot ticket-printing dialog whose views and printer connection live in static
 * fields. onCreate inflates the layout, stores its views and opens a TicketPrinterService for the
 * contest's configured printer, so it must run before onPrepareDialog or printTicket.
 * onPrepareDialog reads the selected round and group from the contest, loads the pilot matrix
 * array, and rebuilds the pilot, round and group buttons. Round and group buttons store a new
 * selection in the task list and call onPrepareDialog again. Pilot buttons call printTicket, which
 * formats a flight ticket and writes its bytes to the printer service, showing a warning when
 * writing fails.
 */
package com.nordedor.android.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.common.Strings;
import com.nordedor.common.TimeFunctions;
import com.nordedor.common.Utils;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.ContestSettings;
import com.nordedor.f3k.ContestState;
import com.nordedor.f3k.Task;
import com.nordedor.f3k.TaskList;
import com.nordedor.library.R;

import java.io.IOException;
import java.util.Date;

public class TicketPrinter {
	private static final String TAG = "TicketPrinter";
	private static TextView message;
	private static TableLayout pilots;
	private static LinearLayout tasks;
	private static LinearLayout groups;
	private static HorizontalScrollView taskscroll;
	private static HorizontalScrollView groupscroll;
	private static LinearLayout fullScreenContentFrame;
	/**
	 * Pilot matrix, one row per pilot: column iNameCol holds the name and column iNameCol+1+round
	 * holds that pilot's group label for the round.
	 */
	private static String[][] pma = null;
	private static int selectedTask;
	/**
	 * -1 means all pilots are listed, otherwise only pilots whose group label for selectedTask
	 * matches this group.
	 */
	private static int selectedGroup;

	private static TicketPrinterService printerservice;
	/**
	 * Maps each pilot button's position to its row in pma, filled in onPrepareDialog and read by
	 * the pilot click handler.
	 */
	private static int[] pilotIndexes;

	/**
	 * Inflates into the activity's own ticket_printer_layout view; every static view reference
	 * used later comes from this call.
	 */
	public static Dialog onCreate(final Activity context) {
		Utils.Logd(TAG, "onCreate");
				
		LayoutInflater t_factory = LayoutInflater.from(context);
		ViewGroup parent = (ViewGroup) context.findViewById(R.id.ticket_printer_layout);
		View t_textEntryView = t_factory.inflate(
			R.layout.dialog_ticket_printer, parent);		

		message = (TextView) t_textEntryView.findViewById(R.id.message);
		tasks = (LinearLayout) t_textEntryView.findViewById(R.id.tasks);
		groups = (LinearLayout) t_textEntryView.findViewById(R.id.groups);
		pilots = (TableLayout) t_textEntryView.findViewById(R.id.pilots);
		taskscroll = (HorizontalScrollView)t_textEntryView.findViewById(R.id.taskscroll);
		groupscroll = (HorizontalScrollView)t_textEntryView.findViewById(R.id.groupscroll);
	    fullScreenContentFrame = (LinearLayout)t_textEntryView.findViewById(R.id.ticket_printer_layout);

    	String sPrinter = InterfaceManager.getContest().TheContestSettings.getTicketPrinter();
		// The configured printer name is trimmed and lowercased with the default locale before the
		// service gets it.
		printerservice = new TicketPrinterService(sPrinter.trim().toLowerCase(java.util.Locale.getDefault()));
		
		int widthPixels=fullScreenContentFrame.getWidth();
        Utils.Logd(TAG, "xxxx widthPixels="+widthPixels);
		    
		Utils.Logw(TAG, "sPrinter = "+sPrinter);

		AlertDialog dialog = new AlertDialog.Builder(context).setView(t_textEntryView)
		.setTitle("Ticket Printer")
		.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				try {
					Utils.Logd(TAG, "onCancel");
					printerservice.closeBT(); 
				} catch (IOException e) {
					e.printStackTrace();
				}
			}})
		.create();
		
		setControls();
		
		return dialog;
	}

	// Takes the scroll view which has to be scrolled and view/row to which the
	// scroll view has to be scrolled.
	private final static void focusOnView(
			final HorizontalScrollView scrollview, final View view) {

		if (scrollview != null && view != null
				&& !isViewVisible(scrollview, view)) {
			// Posting to a Handler lets the scroll run after the views added in onPrepareDialog
			// have been laid out, so view.getLeft() has a real position.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					scrollview.scrollTo(view.getLeft(), 0);
				}
			});
		}
	}

	// Return true if the child view is visible else returns false.
	private static boolean isViewVisible(HorizontalScrollView parentScrollView,
			View childview) {
		// getHitRect fills the rectangle, then getLocalVisibleRect overwrites it with the child's
		// visible part and returns false when none of the child shows.
		Rect scrollBounds = new Rect();
		parentScrollView.getHitRect(scrollBounds);
		return childview.getLocalVisibleRect(scrollBounds);
	}

	/**
	 * Reads the service's connection flag; called at the end of both onCreate and onPrepareDialog.
	 */
	static void setControls() {
		boolean isConnected = printerservice.isConnected; 
	}
	  /**
	   * Returns a new array with a's elements then b's, e.g. lengths 2 and 3 give length 5 with b
	   * starting at index 2; a null argument throws.
	   */
	  public static String[] concat(String[] a, String[] b) {
		   int aLen = a.length;
		   int bLen = b.length;
		   String[] c= new String[aLen+bLen];
		   System.arraycopy(a, 0, c, 0, aLen);
		   System.arraycopy(b, 0, c, aLen, bLen);
		   return c;
		}
		
	/**
	 * index is a row of pma, not a button position. Any exception inside, including one from a
	 * null task reaching t.resetTargetNew, is caught below and shown as the connection warning.
	 */
	static void printTicket(int index, Context context) throws IOException {
		Utils.Logd(TAG, "printTicket");
		
		try {	
		Contest contest = InterfaceManager.getContest();

		Task t = contest.TheTaskList.getItemForRound(selectedTask);
		if (t == null) {
			Utils.Loge(TAG, "TASK IS NULL");
		}
		
		Utils.Logd(TAG, "contest.TheContestSettings.iNameCol="+contest.TheContestSettings.iNameCol);
		String pilotName = pma[index][contest.TheContestSettings.iNameCol];
		
		// Group label column for the selected round, e.g. iNameCol 0 and selectedTask 2 read
		// column 3.
		String pilotGroup = pma[index][contest.TheContestSettings.iNameCol+1+selectedTask];
		
		String msgText="";

		// Escape sequences are interleaved with the text lines: contest name, "Round N" followed
		// directly by the group label, pilot name and the task description.
		msgText+="\u001B@" + "\n";
		msgText+="\u001B!3" + "\n";
		msgText+=contest.TheContestSettings.getName() + "\n";
		msgText+="\u001B!0" + "\n";
		msgText+="Round " + (selectedTask+1)+pilotGroup + "\n";
		msgText+="\u001B!3" + "\n";
		msgText+=pilotName + "\n";
		msgText+="\u001B@" + "\n";
		msgText+=Strings.getTaskString(t, context, -1);

		msgText+="\u001B!3" + "\n";
		
		msgText+="\u001Ba2" + "\n";
		
				t.resetTargetNew(t.getTargetString());
				String[] targets = {};
				// The target list is repeated once per window, e.g. targets 60 and 120 with
				// multiplier 2 give four numbered blank lines, 1 to 4.
				for(int window=0; window<t.getWindowMultiplier(); window++) {
					targets = concat(targets,t.getTargetsArray());
				}
				int cf = 1;
				
				if (targets != null) {
					for (String s : targets) {
						// Each target is seconds; a non-numeric target throws
						// NumberFormatException, caught by the outer handler. A zero target gets a
						// blank minimum field, any other gets its duration as the maximum.
						int sec = Integer.parseInt(s);
						String ss = TimeFunctions.getDurationShort(sec*1000, 1000);
	
						if (sec == 0) {
							msgText+=cf + " (min:_________):_________" + "\n\n\n";
						} else {
							if (t.isMustMakeTarget()) {
								msgText+=cf + " (max " + ss + "):_________" + "\n\n\n";
							} else {
								msgText+=cf + " (max " + ss + "):_________" + "\n\n\n";
							}
						}
						cf++;
					}
				}
				
				msgText+="\u001B@" + "\n";
				
				msgText+="Penalty:__________ Reason:________________" + "\n\n\n";
				msgText+="Sign Pilot:____________ Timer:____________" + "\n\n";
				
				msgText+="Printed by F3K Master for Android" + "\n";
				// The print time uses Date.toString in the default time zone.
				Date date = new Date();
				msgText+=date.toString()+"\n\n\n\n\n";
				msgText+="\u001B@" + "\n";
				msgText+="\u001dV1" + "\n";
				Utils.Logd(TAG, msgText);
				// A false return from write shows the warning; success hides any earlier warning.
				if(!printerservice.write(msgText.getBytes())) {
				    message.setVisibility(View.VISIBLE);
				    message.setText("Check printer connection!");
				} else {
					message.setVisibility(View.GONE);
				}	
					
		} catch (NullPointerException e) {
		    Utils.Loge(TAG, e.toString());
		    message.setVisibility(View.VISIBLE);
		    message.setText("Check printer connection!");
		} catch (Exception e) {
		    Utils.Loge(TAG, e.toString());
		    message.setVisibility(View.VISIBLE);
		    message.setText("Check printer connection!");
		}
	}

	/**
	 * Rebuilds the whole dialog from the current contest selection and is re-entered from the
	 * round, All Pilots and group click handlers. Nothing happens when the contest or its task
	 * list, state or settings is null.
	 */
	public static void onPrepareDialog(final Context context, final Dialog dialog) {
		Utils.Logd(TAG, "onPrepareDialog");
		final Contest contest = InterfaceManager.getContest();
		
		if (contest != null) {
		    
			final TaskList tasklist = contest.TheTaskList;
			final ContestState conteststate = contest.TheContestState;
			final ContestSettings contestsettings = contest.TheContestSettings;
			
			if (tasklist != null && conteststate != null && contestsettings != null) {
							
			selectedTask = tasklist.getSelectedTask(conteststate);
			selectedGroup = tasklist.getSelectedGroup(conteststate);
			Utils.Logw(TAG, "currentTask="+selectedTask);
			
			{
				String title = "";
				// Title reflects the round actually being flown, not the selected one; the group
				// is added only with more than one flight group.
				if (conteststate.isRunning()) {
					title = "Now flying Round " + (tasklist.getCurrentTaskIndex()+1);
					if (contestsettings.getFlightGroups() > 1) {
						title = title + " Group " + Strings.getCharFromInt(conteststate.mCurrentFlightGroupIndex);
					}
					if (conteststate.isPaused()) {
						title = title + " (paused)";
					}
				} else {
					title = "Contest is stopped";
				}
				dialog.setTitle(title);
			}

			//****************************
			// FIND THE PILOT MATRIX ARRAY
			//****************************
			pma = contestsettings.getPilotMatrixArray();
			int x;
			if (pma == null || pma.length == 0) {
				// The array stored in contest does not exist. Define a blank one to work with
				Utils.Logi(TAG, "------> CREATE PMA SINCE NONE EXISTS");
				// Blank matrix: one row per flight group, wide enough to hold the selected round's
				// group column. E.g. 3 groups, iNameCol 0, selectedTask 1 gives a 3x3 array with
				// "Name:" in column 0, the group label in column 2 and nulls elsewhere.
				int[] dims = {contestsettings.getFlightGroups(), selectedTask+contestsettings.iNameCol+2};
			    pma = (String[][]) java.lang.reflect.Array.newInstance(String.class, dims);
			    for (x=0; x<contestsettings.getFlightGroups(); x++) {
			    	pma[x][contestsettings.iNameCol] = "Name:";
			    	pma[x][selectedTask+contestsettings.iNameCol+1] = Strings.getCharFromInt(x);
			    }
			}
			
			// WORK THROUGH ARRAY.
			Utils.Logi(TAG, "------> PMA LENGTH "+pma.length);
			// First pass counts matching rows to size items and pilotIndexes; the fill pass below
			// uses the same test, so the counts agree.
			int max = 0;
			if (selectedGroup == -1) {
				Utils.Loge(TAG, "selectedGroup == -1");
				if (pma!= null) {
					max = pma.length;
				} else {
					Utils.Loge(TAG, "!!!PMA IS NULL");
				}
			} else {
				Utils.Loge(TAG, "selectedGroup = "+selectedGroup);
				if (pma!= null) {
					for (String [] p : pma) {
						if (Strings.getCharFromInt(selectedGroup).equals(p[selectedTask+contestsettings.iNameCol+1])) {
								max++;
							}					
					}
				} else {
					Utils.Loge(TAG, "!!!PMA IS NULL");
				}
			}
			
			Utils.Logi(TAG, "------> length="+max);
			
			int position = 0;
			int i = 0;
			final CharSequence[] items = new String[max];
			pilotIndexes = new int[max];
					
			if (pma != null) {
				
				for (String [] p : pma) {
					if (selectedGroup == -1 || Strings.getCharFromInt(selectedGroup).equals(p[selectedTask+contestsettings.iNameCol+1])) {
						if (selectedGroup == -1) { 
							// In all-pilots mode each name is split onto lines at spaces and the
							// pilot's group is appended.
							items[i] = p[contestsettings.iNameCol].replace(" ", "\n")+"\n(Group "+p[selectedTask+contestsettings.iNameCol+1]+")";
						} else {
							items[i] = p[contestsettings.iNameCol].replace(" ", "\n");
						}
						
						// position counts every row while i counts only matches, e.g. matches at
						// rows 1 and 3 give pilotIndexes {1, 3}.
						pilotIndexes[i] = position;
						i++;
					}
					position++;
				}
			}

			pilots.removeAllViews();
		    TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(
		        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		    TableRow.LayoutParams trp = new TableRow.LayoutParams(
		    	        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		    TableRow.LayoutParams bp = new TableRow.LayoutParams(
		    		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT, 1f);
		    pilots.setLayoutParams(tlp);
		    TableRow tableRow = new TableRow(context);
		    tableRow.setLayoutParams(trp);
		    int col=0;
				
			    int widthPixels=fullScreenContentFrame.getWidth();
				int heightPixels=fullScreenContentFrame.getHeight();
			    Utils.Logd(TAG, "widthPixels="+widthPixels);
			
		    Utils.Logd(TAG, "ITEMS LENGTH "+items.length);
		    		
			for(CharSequence text : items) {
				Utils.Logd(TAG, "ADDING "+text);
				final Button b = new Button(context);
				b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
				
				b.setText(text);
				b.setPadding(10, 10, 10, 10);
				b.setLayoutParams(bp);
				// The tag is the button's index in items, which the click handler uses to look up
				// pilotIndexes.
				b.setTag(col);
			    bp.weight = 1;
			    b.setOnClickListener(new android.view.View.OnClickListener() {
			      public void onClick(View v) {
					try {
						Utils.Logd(TAG, "onItemClick");
				
						printTicket(pilotIndexes[(Integer)v.getTag()], context);							
							
					} catch (IOException e) {
						e.printStackTrace();
					}		  
			      }
			    });
				
				tableRow.addView(b);
				// Buttons go two per row; a row is added when its second button is placed, and a
				// final half-filled row is added after the loop.
				if (++col % 2 == 0) {
					pilots.addView(tableRow);
				    tableRow = new TableRow(context);
				    tableRow.setLayoutParams(trp);
				}
		    
			}	
			if (col % 2 == 1) {
				pilots.addView(tableRow);
			}
			
			//**************
			// TASKS
			//**************
			tasks.removeAllViews();
			View selectedRoundButton = null;
			for (final Object t : tasklist.getTasks()) {
				
					// Only tasks with a non-negative index get a round button.
					if (((Task)t).getIndex() > -1) {

						final Button roundButton = new Button(context);
						roundButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
						roundButton.setOnClickListener(new android.view.View.OnClickListener() {
						      public void onClick(View v) {
						    	// Logic to help select most likely group. Same as group being flown.
						    	Utils.Loge(TAG, ">>>>>>>>>>>>>>>>>>>>>>> "+InterfaceManager.getContest().TheTaskList.getCurrentTaskIndex());
						      	// Picking the round being flown preselects the group now flying;
						      	// any other round falls back to all pilots. setSelection stores
						      	// the choice so the rebuild reads it back.
						      	if(((Task)t).getIndex() == InterfaceManager.getContest().TheTaskList.getCurrentTaskIndex()) {
						      		selectedGroup = InterfaceManager.getContest().TheContestState.mCurrentFlightGroupIndex;
						      	} else {
						      		selectedGroup = -1;
						      	}
						      	
						      	InterfaceManager.getContest().TheTaskList.setSelection(((Task)t).getIndex(), selectedGroup, InterfaceManager.getContest().TheContestState);
						    	
						        onPrepareDialog(context, dialog);
						      }
						    });	
						// Only the selected round is highlighted and used as the scroll target. If
						// no round matches, selectedRoundButton stays null and no scrolling happens.
						if (((Task)t).getIndex() >= selectedTask) {	
							if (((Task)t).getIndex() == selectedTask) {
								roundButton.setBackgroundColor(Color.GRAY);
								selectedRoundButton = roundButton;
							}
						}
						
						String label = "";
						// "** " marks the round currently being flown.
						if (((Task)t).getIndex() == tasklist.getCurrentTaskIndex()) {
							label = "** ";
						}
						label+="Round " + (((Task)t).getIndex()+1);
					    roundButton.setText(label);
					    tasks.addView(roundButton);
					} 
					
			}
			focusOnView(taskscroll, selectedRoundButton);
			
			
			//**************
			//GROUPS
			//**************
			groups.removeAllViews();
			View selectedGroupButton = null;
			
				// All Pilots comes first and is the default scroll target, so the group bar
				// scrolls back to it unless a group button matches selectedGroup.
				final Button bAll = new Button(context);
				bAll.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				
				bAll.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						InterfaceManager.getContest().TheTaskList.setSelection(selectedTask, -1, InterfaceManager.getContest().TheContestState);
						onPrepareDialog(context, dialog);
						  
					  }
					});
				if (selectedGroup == -1) {
					bAll.setBackgroundColor(Color.GRAY);
				} 
				bAll.setText("All Pilots");
				groups.addView(bAll);
				selectedGroupButton = bAll;
			
			// One button per configured flight group, each capturing its own index for
			// setSelection.
			for(int groupIndex=0; groupIndex<contestsettings.getFlightGroups(); groupIndex++) {
				final Button groupButton = new Button(context);
				groupButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				
				final int group = groupIndex;
				groupButton.setOnClickListener(new android.view.View.OnClickListener() {
				  public void onClick(View v) {
					InterfaceManager.getContest().TheTaskList.setSelection(selectedTask, group, InterfaceManager.getContest().TheContestState);
					onPrepareDialog(context, dialog);
					  
				  }
				});
				
				String label = "";
				if (group == selectedGroup) {
					groupButton.setBackgroundColor(Color.GRAY);
					selectedGroupButton = groupButton;
				}
				// "** " marks the flying group only while the selected round is the one being
				// flown.
				if (selectedTask == tasklist.getCurrentTaskIndex() && group == conteststate.mCurrentFlightGroupIndex) {
					label = "** ";
				}
				label += "Group "+Strings.getCharFromInt(group);
				groupButton.setText(label);
				groups.addView(groupButton);
			}
			focusOnView(groupscroll, selectedGroupButton);
			
			setControls();

		}
		}
	}
	
	
}
