/*
 * Builds and refreshes a contest settings dialog whose widgets live in static fields, shared by
 * onPrepareDialog, setControls and RefreshDebug. onCreate inflates the layout, stores each widget
 * and wires listeners that write changes straight into contest.TheContestSettings and then call
 * InterfaceManager.NotifyChanged. onPrepareDialog must follow it before each showing: it fills the
 * widgets from the settings, lists the contest files and applies the free-version and network
 * locks. The static hasLoaded flag is false while widgets are filled from code, so listeners
 * ignore those changes, and true once filling ends. A Handler runnable refreshes a debug text
 * every two seconds until its callbacks are removed.
 */
package com.nordedor.android.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.common.SharedPreferenceManager;
import com.nordedor.common.Strings;
import com.nordedor.common.Utils;
import com.nordedor.f3k.Contest;
import com.nordedor.library.R;

import java.util.ArrayList;

public class SettingsDialog {
	private static final String TAG = "SettingsDialog";
	private static final boolean DEBUG = false;
	private static EditText ContestName;
	private static EditText TicketPrinter;
	private static Spinner ContestGroups;
	private static CheckBox ContestDoAutoAdvance;
	private static CheckBox RepeatTasks;
	private static CheckBox AddRandomTasks;
	private static CheckBox PerfectScoreMode;
	private static TextView CannotModifySettingsText;
	private static Spinner ContestSpinner;
	/**
	 * Contest file names listed from the app root's xml folder, or null when listing threw; set in
	 * onPrepareDialog and read by setControls to show or hide the contest spinner.
	 */
	private static ArrayList<String> contestFilesArray;	
	private static Spinner ContestTimeBetweenTasks;
	private static Spinner ContestIntroTime;
	private static Button importMatrixButton;
	private static Button exportMatrixButton;
	private static Button clearMatrixButton;
	private static TextView DebugText;
	/**
	 * Self-rescheduling runnable built by RefreshDebug; it stops only when mHandler's callbacks
	 * are removed or isWirelessDialogShowing turns false.
	 */
	private static Runnable rRefreshDebug;
	/**
	 * Keeps the debug runnable reposting itself while true; set to true in onPrepareDialog and not
	 * cleared anywhere in this class.
	 */
	public static Boolean isWirelessDialogShowing = false;
	private static Handler mHandler = new Handler();
	static TextView ContestFlightMatrix;
	private static LinearLayout EditContestDialog;
	/**
	 * Gate for every settings-writing listener and for the cancel handler: false while widgets are
	 * being filled from code, true once onCreate or onPrepareDialog has finished.
	 */
	private static boolean hasLoaded = false;
	private static TextView PromoText;
	private static String sDebug = null;
	/**
	 * Last debug text written to DebugText, so an unchanged refresh skips setText; starts null, so
	 * the first refresh always writes.
	 */
	private static String currentdebug = null;
	
	public static Dialog onCreate(final Activity context, final Contest contest) {
		// Listeners registered below stay inert until hasLoaded is set again at the end of this
		// method.
		hasLoaded = false;
		
		LayoutInflater d_factory = LayoutInflater.from(context);
		ViewGroup parent = (ViewGroup) context.findViewById(R.id.contest_settings_scroll);
        // With a non-null parent, inflate attaches the layout and returns the parent; if the
        // activity has no contest_settings_scroll view, parent is null and the inflated layout
        // itself is returned, so findViewById works either way.
        final View textEntryView = d_factory.inflate(R.layout.dialog_settings, parent);
	
		CannotModifySettingsText=(TextView) textEntryView.findViewById(R.id.CannotModifySettingsText);
		
		exportMatrixButton = (Button) textEntryView.findViewById(R.id.buttonExportMatrix);
		importMatrixButton = (Button) textEntryView.findViewById(R.id.buttonImportMatrix);
		clearMatrixButton = (Button) textEntryView.findViewById(R.id.buttonClearMatrix);
		
		exportMatrixButton.setOnClickListener(new View.OnClickListener(){		
			public void onClick(View v) {
	        	 InterfaceManager.exportMatrixAsFile("Matrix.csv", contest.TheContestSettings.getPilotMatrix(), context);
			}
		});		
		importMatrixButton.setOnClickListener(new View.OnClickListener(){		
			public void onClick(View v) {
	        		contest.TheContestSettings.importMatrixFile("Matrix.csv", context);
	        		
	        		// After an import the summary reads "<currently_there_are> N <pilots_in> G
	        		// <groups>", with N the length of mPilotMatrixArray and G the matrix group
	        		// count; an empty matrix string shows the no-matrix message instead.
	        		if (contest.TheContestSettings.getPilotMatrix().length() >0)
	        			ContestFlightMatrix.setText(context.getString(R.string.currently_there_are) + " " + contest.TheContestSettings.mPilotMatrixArray.length + " " + context.getString(R.string.pilots_in) + " " + contest.TheContestSettings.getMatrixGroupCount() + " " + context.getString(R.string.groups));
	        		else
	        			ContestFlightMatrix.setText(R.string.no_pilot_matrix_message);
	        			
			}
		});
		
		clearMatrixButton.setOnClickListener(new View.OnClickListener(){		
			 public void onClick(View v) {
	    	       new AlertDialog.Builder(context)
	    	         .setTitle(R.string._clear_matrix)
	    	         .setMessage(R.string._clear_matrix_message)
	    	         .setPositiveButton(R.string._clear, new DialogInterface.OnClickListener() {
	    	         public void onClick(DialogInterface dialog, int whichButton) {
		        		// Only the positive button clears the matrix, refreshes the summary text
		        		// and notifies listeners; cancel and back leave the matrix as it was.
		        		contest.TheContestSettings.setPilotMatrix(null, true);
		        		ContestFlightMatrix.setText(R.string.no_pilot_matrix_message);
	        			InterfaceManager.NotifyChanged(false, false, true);
	        		}
	    	       })
	    	    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dialog, int whichButton) {
	    	        	
	    	         }
	    	       })
	    	    .setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						
					}

	    	    }).show();
	        }});
				
		EditContestDialog = (LinearLayout) textEntryView.findViewById(R.id.edit_contest_dialog);
	
        PromoText=(TextView) textEntryView.findViewById(R.id.edit_contest_promo_text);
		
		ContestDoAutoAdvance = (CheckBox) textEntryView.findViewById(R.id.contestenableautoadvance_edit);		
		ContestDoAutoAdvance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {		  
               // Without this check, setChecked in onPrepareDialog would write each stored value
               // back and send a change notification for every box.
               if (hasLoaded) {
            	   contest.TheContestSettings.setAutoAdvance(ContestDoAutoAdvance.isChecked());
            	   InterfaceManager.NotifyChanged(false, false, true);
               }
            }
		  });
		
		RepeatTasks = (CheckBox) textEntryView.findViewById(R.id.repeattasks);		
		RepeatTasks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {		  
               // Runs before the hasLoaded check, so the random-tasks box follows the repeat box
               // even while onPrepareDialog fills it; repeat on disables random tasks, repeat off
               // enables it.
               AddRandomTasks.setEnabled(!isChecked);
               if (hasLoaded) {
            	   contest.TheContestSettings.setRepeatTasks(RepeatTasks.isChecked());
            	   InterfaceManager.NotifyChanged(false, false, true);
               }
            }
		  });
		
		AddRandomTasks = (CheckBox) textEntryView.findViewById(R.id.addrandomtasks);		
		AddRandomTasks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {		  
               if (hasLoaded) {
            	   contest.TheContestSettings.setAddRandomTasks(AddRandomTasks.isChecked());
            	   InterfaceManager.NotifyChanged(false, false, true);
               }
            }
		  });

		PerfectScoreMode = (CheckBox) textEntryView.findViewById(R.id.perfectscoremode);		
		PerfectScoreMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {		  
               if (hasLoaded) {
            	   contest.TheContestSettings.setPerfectScoreMode(PerfectScoreMode.isChecked());
            	   InterfaceManager.NotifyChanged(false, false, true);
               }
            }
		  });
		
		ContestFlightMatrix = (TextView) textEntryView.findViewById(R.id.contestflightmatrix_edit);
		
		ContestName = (EditText) textEntryView.findViewById(R.id.contestname_edit);
		ContestName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {				
			}
			@Override
			public void afterTextChanged(Editable arg0) {
			}
	     });		
		
		TicketPrinter = (EditText) textEntryView.findViewById(R.id.ticketprinter_edit);
		TicketPrinter.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// Runs on every keystroke, and also when onPrepareDialog calls setText, because
				// this watcher has no hasLoaded check; each run stores the whole text in the
				// settings and in the shared preference.
				contest.TheContestSettings.setTicketPrinter(TicketPrinter.getText().toString());
				SharedPreferenceManager.setValue("mTicketPrinter_V2", contest.TheContestSettings.getTicketPrinter(), context);
			}
			@Override
			public void afterTextChanged(Editable arg0) {
			}	
	     });			
					
		ContestGroups = (Spinner) textEntryView.findViewById(R.id.contestFlightGroups_spinner);
		ContestGroups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				if (hasLoaded) {
					// The spinner position indexes FlightGroupValuesArray, so its entries must
					// stay in the same order as the spinner's displayed items.
					contest.TheContestSettings.setFlightGroupSetting(context.getResources().getIntArray(R.array.FlightGroupValuesArray)[ContestGroups.getSelectedItemPosition()]);
					// A setting of 0 means "use the matrix's group count"
					int flightGroups = (contest.TheContestSettings.getFlightGroupSetting() == 0) ? contest.TheContestSettings.getMatrixGroupCount() : contest.TheContestSettings.getFlightGroupSetting();
					// For example, a setting of 0 with a matrix of 4 groups stores 4 flight
					// groups, while a setting of 3 stores 3 whatever the matrix holds.
					contest.TheContestSettings.setFlightGroups(flightGroups);
					InterfaceManager.NotifyChanged(false, false, true);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		ContestSpinner = (Spinner) textEntryView.findViewById(R.id.contest_spinner);
		
		ContestTimeBetweenTasks = (Spinner) textEntryView.findViewById(R.id.contestBetweenTasks_spinner);
		ContestTimeBetweenTasks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				if (hasLoaded) {
					contest.TheContestSettings.setTimeBetweenTasks(context.getResources().getIntArray(R.array.IntroTimeValuesArray)[ContestTimeBetweenTasks.getSelectedItemPosition()]);
					InterfaceManager.NotifyChanged(false, false, true);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		ContestIntroTime = (Spinner) textEntryView.findViewById(R.id.contestIntroTime_spinner);
		ContestIntroTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				if (hasLoaded) {
					contest.TheContestSettings.setIntroTime(context.getResources().getIntArray(R.array.IntroTimeValuesArray)[ContestIntroTime.getSelectedItemPosition()]);
					InterfaceManager.NotifyChanged(false, false, true);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
				
		DebugText = (TextView) textEntryView.findViewById(R.id.contest_debug_view);
		
		Dialog d = new AlertDialog.Builder(context)
				.setTitle(R.string._contest_configuration_scroll_for_more_)
				.setView(textEntryView)				
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						// Stops the repeating debug refresh when the dialog is cancelled.
						mHandler.removeCallbacksAndMessages(null);
						// A cancel is the save path for the name field: doContestChange gets the
						// stored name and the edited text; it is skipped if the dialog is
						// cancelled before loading has finished.
						if(hasLoaded)
							contest.doContestChange(contest.TheContestSettings.getName(),ContestName.getText().toString());					
					}
				})
				.create();
		
		// Keeps the keyboard closed when the dialog opens, even though it holds text fields.
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	
		// Set only after all listeners exist, so user changes from now on reach the settings.
		hasLoaded = true;
		return d;
	}

	public static void onPrepareDialog(final Activity context, final Dialog dialog, final Contest contest) {
		
		final String fileRoot = context.getString(R.string.app_root);
		
		// Disables the listener writes while every widget below is set from the stored settings.
		hasLoaded = false;
		
		// The free build hides the random-tasks and auto-advance boxes, shows a promo text that
		// opens the store link, and outside remote control forces the flight-group setting to 1
		// before the spinner is set from it.
		if (InterfaceManager.isFree()) {
			
			if (InterfaceManager.isFree()){
				AddRandomTasks.setVisibility(View.GONE);
				ContestDoAutoAdvance.setVisibility(View.GONE);
			}
			if (!InterfaceManager.isRemoteControl()) {
				//free versions must use 1 flight group
				contest.TheContestSettings.setFlightGroupSetting(1); 
			}
			PromoText.setVisibility(View.VISIBLE);
			PromoText.setClickable(true);
			PromoText.setText(Html.fromHtml(context.getString(R.string.PromoText)));
			PromoText.setOnClickListener(getMarketLinkHandler(context));
		} else {
			PromoText.setVisibility(View.GONE);
		}
	
		// Null values leave the text fields as they were; the empty-string prefix turns the stored
		// value into a String.
		if (contest.TheContestSettings.getTicketPrinter() != null)
			TicketPrinter.setText("" + contest.TheContestSettings.getTicketPrinter());
		
		if (contest.TheContestSettings.getName() != null)
			ContestName.setText("" + contest.TheContestSettings.getName());
		
		// Same summary format as after an import, so both paths show identical text.
		if (contest.TheContestSettings.getPilotMatrix().length() >0)
			ContestFlightMatrix.setText(context.getString(R.string.currently_there_are) + " " + contest.TheContestSettings.mPilotMatrixArray.length + " "+ context.getString(R.string.pilots_in) + " " + contest.TheContestSettings.getMatrixGroupCount() + " " + context.getString(R.string.groups));
		else
			ContestFlightMatrix.setText(R.string.no_pilot_matrix_message);
		
		// Spinners are positioned by looking the stored value up in the same value array their
		// listeners read from, keeping display and stored value in step.
		ContestGroups.setSelection(Utils.findIntArrayItemIndex(contest.TheContestSettings.getFlightGroupSetting(), context.getResources().getIntArray(R.array.FlightGroupValuesArray)));
		ContestDoAutoAdvance.setChecked(contest.TheContestSettings.isAutoAdvance());	
		RepeatTasks.setChecked(contest.TheContestSettings.isRepeatTasks());
	
		AddRandomTasks.setChecked(contest.TheContestSettings.isAddRandomTasks());
		PerfectScoreMode.setChecked(contest.TheContestSettings.isPerfectScoreMode());
		
		ContestTimeBetweenTasks.setSelection(Utils.findIntArrayItemIndex(contest.TheContestSettings.getTimeBetweenTasks(), context.getResources().getIntArray(R.array.IntroTimeValuesArray)));
		ContestIntroTime.setSelection(Utils.findIntArrayItemIndex(contest.TheContestSettings.getIntroTime(), context.getResources().getIntArray(R.array.IntroTimeValuesArray)));

		// A null list leaves the spinner without a new adapter or listener, and setControls then
		// hides it.
		contestFilesArray = getContestFilesArray(fileRoot);
		if(contestFilesArray != null){
			
			final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, contestFilesArray );
	        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
	        ContestSpinner.setAdapter(spinnerArrayAdapter); 
	        
	        // Remembered so that the initial onItemSelected, which Spinner fires for the preset
	        // selection, does not count as a contest change. A contest not saved yet is not in the
	        // list, and the spinner then starts on the first file.
	        final int index = Math.max(0, contestFilesArray.indexOf(contest.TheContestSettings.getName()));
	        ContestSpinner.setSelection(index);
	        spinnerArrayAdapter.notifyDataSetChanged();
	        
			// Picking a different contest file closes the dialog and switches contests
			ContestSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {				
					if(arg2 != index){
						// Stops the repeating debug refresh, as a cancel does.
						mHandler.removeCallbacksAndMessages(null);
						dialog.dismiss();
						// The name is read from a fresh directory listing at the chosen position,
						// so it matches only while that listing keeps the order used to fill the
						// adapter.
						String contestName = getContestFilesArray(fileRoot).get(ContestSpinner.getSelectedItemPosition());
						contest.doContestChange(contestName,ContestName.getText().toString());
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			}); 
		}
		// Must be true before RefreshDebug runs, or the runnable would run once and not
		// reschedule.
		isWirelessDialogShowing = true;
		setControls(context);
		RefreshDebug(contest);
		// Set last, after setControls and the start of the debug refresh, so only user actions
		// from here on are written.
		hasLoaded = true;
	}

	/**
	 * Returns null when listing throws; the exception is dropped, and callers treat null as no
	 * contest files.
	 */
	private static ArrayList<String> getContestFilesArray(String fileRoot){
		ArrayList <String> FilesArray = null;
		try {
			// The path is absolute from the file system root, for example "/root/xml/" for an
			// app_root of "root", listing files ending in .xml.
			FilesArray = Utils.getFileListAbs("/" + fileRoot + "/xml/", ".xml", "");
		} catch (Exception e) {				
		}
		return FilesArray;
	}
	    
    /**
     * Returns a listener that opens the store link from the string resources with an ACTION_VIEW
     * intent.
     */
    private static View.OnClickListener getMarketLinkHandler(final Context context) {
		return new View.OnClickListener() {
			public void onClick(View arg0) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.NordeDorMarketLink))));
			}
		};
	}
	
	private static void setControls(final Activity context){		
		// Hides the contest spinner when the file list is null or empty, since there is then
		// nothing to choose from.
		if (contestFilesArray !=null &&  contestFilesArray.size()!=0) 
			ContestSpinner.setVisibility(View.VISIBLE);
		else
			ContestSpinner.setVisibility(View.GONE);
				
		// Settings are locked while networked and the server is not listening
		if ((!InterfaceManager.isNetworkEnabled()) || InterfaceManager.isServerListening()) {
			// Every control in the settings layout is enabled or disabled together, and the lock
			// message is shown only in the disabled case.
			Utils.enableDisableViewGroup(EditContestDialog, true);
			CannotModifySettingsText.setVisibility(View.GONE);
		} else {
			Utils.enableDisableViewGroup(EditContestDialog, false);
			CannotModifySettingsText.setEnabled(true);
			CannotModifySettingsText.setVisibility(View.VISIBLE);				
			CannotModifySettingsText.setText(Html.fromHtml(context.getString(R.string.CannotModifySettingsText)));
		} 
	}
	
	/**
	 * Posts the runnable at once; each run reschedules itself two seconds later before building
	 * the text, so later runs keep their spacing while the flag stays true.
	 */
	public static void RefreshDebug(final Contest contest) {	
		rRefreshDebug = new Runnable() {
			@Override
			public void run() {
				if (isWirelessDialogShowing)
					mHandler.postDelayed(this, 2000);		
				sDebug = Strings.getContestDebugString(InterfaceManager.getServer()) + InterfaceManager.getAccellerometerStats();
				// Writing only changed text avoids a redraw every two seconds when the server and
				// accelerometer stats are unchanged.
				if (!sDebug.equals(currentdebug)){
					DebugText.setText(sDebug);
					currentdebug = sDebug;
				}
			}
		};
		mHandler.postDelayed(rRefreshDebug, 0);								
	}	
}
