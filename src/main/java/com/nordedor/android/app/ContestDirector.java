/*
 * The main screen of a contest timing app. It hosts six tabs (people, tasks, timer, flight log,
 * results and server stats), sends taps and key presses to TimerInterface, and mirrors the contest
 * state that InterfaceManager holds and shares. Startup runs in two parts, and the order matters.
 * onCreate sets up the window and layout, takes the shared Contest and loads preferences.
 * continueWithStartup finds the views, builds the tabs and lists, loads saved data and draws the
 * first state. Most screen updates are wrapped in a Runnable and posted to mHandler with zero
 * delay, so they run later on the UI thread. Every settings change is written back through
 * SharedPreferenceManager under a key ending in _V2.
 */
package com.nordedor.android.app;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.nordedor.android.app.dialogs.Dialogs;
import com.nordedor.common.SharedPreferenceManager;
import com.nordedor.common.Strings;
import com.nordedor.common.TimeFunctions;
import com.nordedor.common.Utils;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.Flight;
import com.nordedor.f3k.Task;
import com.nordedor.library.R;
import com.nordedor.network.BluetoothManager;
import com.nordedor.network.GPSManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as click and long-click listener for the timer views and as the callback that
 * InterfaceManager receives in onCreate. Being an ActivityGroup lets the tab host embed the
 * results and server-stats activities.
 */
public class ContestDirector extends ActivityGroup implements View.OnLongClickListener, View.OnClickListener, ContestDirectorCallback {
	// *************************************************************
	// global variables

	private static final String TAG = "ContestDirector";
	/**
	 * Gates the debug logging in onKeyDown and refreshTaskList.
	 */
	private static boolean L = true;

	// *************************************************************
	// other variables

	private Contest contest;
	/**
	 * Obtained in setupKeyGuard. Until then lock stays null, and setDisableKeyGuard swallows the
	 * exception that follows.
	 */
	private KeyguardManager keyguardManager;
	/**
	 * The one lock object used both to disable the keyguard and to re-enable it, so the enable and
	 * disable calls pair up.
	 */
	private KeyguardManager.KeyguardLock lock;
	/**
	 * Created while the activity is constructed, so it is bound to the main looper, and every
	 * Runnable posted to it touches views on the UI thread.
	 */
	private Handler mHandler = new Handler();

	// *************************************************************
	// android interface variables

	private TextView textviewWindowRemaining;
	private TextView textviewWindowRemainingContestDisplay;
	private TextView textviewFlightTime;
	private TextView textviewTargetTime;
	private TextView textviewTaskListLabel;
	private TextView textviewFlightListLabel;
	private TextView textFlightTimeLabel;
	private TextView textviewStatusLabelContestDisplay;
	/**
	 * A full wake lock that also wakes the screen. It is acquired in onResume and released in
	 * onPause and Cleanup, each time after an isHeld check.
	 */
	private PowerManager.WakeLock wl;
	/**
	 * Holds only the most recently posted alert. Each call to alertMessage builds and posts a new
	 * Runnable.
	 */
	private Runnable rAlertMessage;
	/**
	 * Created empty in continueWithStartup, then filled by TaskListInterface.setTaskList on every
	 * task refresh.
	 */
	private TaskListAdapter tasklistadapter;

	// *************************************************************
	// user interface items

	private Runnable rWindowUpdate;
	/**
	 * Tab content views. SetupTabs returns them from its content factories, so they must be found
	 * before the tabs are built.
	 */
	RelativeLayout TimerContainer;
	RelativeLayout TaskListContainer;
	RelativeLayout FlightListContainer;
	ScrollView PeopleContainer;
	ScrollView CupContainer;
	/**
	 * Public so that code elsewhere can switch tabs. Tab indices follow the order in SetupTabs: 0
	 * people, 1 tasks, 2 timer, 3 flights, 4 cup, 5 CD.
	 */
	public TabHost myTabHost;
	private Button TimerContainerButton;

	/**
	 * Task list view. Its click and long-click listeners come from TaskListInterface.
	 */
	private ListView mTaskList;
	/**
	 * Flight log grouped by round. Each child's value is a flight index stored as text.
	 */
	private ExpandableListView mFlightList;
	private Runnable rUpdateStatusMessage;
	private Runnable rSetTextViewsToDefault;
	private Runnable rShowTalkMessage;
	private Runnable rRefreshFlightList;
	private RelativeLayout TimerLayout;

	/**
	 * Option check boxes on the people tab. Each one is set from the current setting before its
	 * listener is attached, so the first fill writes no preference.
	 */
	private CheckBox DoButtons;
	private CheckBox DoAudioRedirect;
	private CheckBox EnableBeep;
	private CheckBox EnableSoundInBackground;
	private CheckBox DoEnableOrientation;
	private CheckBox DisableLockScreen;
	private CheckBox UseMotionWhenScreenOff;
	private CheckBox DoVibrate;
	private Button AdvancedOptionsButton;
	private LinearLayout EnableMotionLayout;
	private LinearLayout AdvancedOptionsLayout;
	/**
	 * Shown instead of the tab host in on-field display mode, and hidden otherwise; see
	 * setOnField.
	 */
	private RelativeLayout WindowTimeViewContainer;

	/**
	 * Last posted task-list and view refresh jobs. Each call replaces the field with a new
	 * Runnable.
	 */
	private Runnable rRefreshTaskList;
	private Runnable rRefreshViews;

	/**
	 * Free-text pilot name, visible only while the pilot spinner is at position 0.
	 */
	private EditText mCurrentPilotManualName;

	/**
	 * Free-text timer name, visible only while the timer spinner is at position 1.
	 */
	private EditText mCurrentTimerManualName;

	private Spinner mCurrentPilotSpinner;
	private Spinner mCurrentTimerSpinner;
	/**
	 * Its positions index into the TargetCountForValuesArray resource, which holds the stored
	 * values.
	 */
	private Spinner TargetCountFor;

	/**
	 * Backed directly by the timers and pilots lists, so those lists are changed in place and
	 * followed by notifyDataSetChanged.
	 */
	private ArrayAdapter<CharSequence> timeradapter;
	private ArrayAdapter<CharSequence> pilotadapter;

	/**
	 * Its checked state is changed in code by SetPilotDialog, not only by the user, whenever the
	 * timer and pilot selections imply self timing.
	 */
	private CheckBox mDoEnableMotion;
	/**
	 * Launch and landing thresholds. The label shows the value followed by a percent sign.
	 */
	private SeekBar MotionLaunchSensitivity;
	private SeekBar MotionLandingSensitivity;
	private TextView MotionLaunchSensitivityLabel;
	private TextView MotionLandingSensitivityLabel;
	private CheckBox TargetCountUp;

	// *************************************************************
	// all the other stuff

	private boolean hasBeenPressed = false;
	/**
	 * Posted 1000 ms after the first back press. It clears the flag, so a second press must come
	 * within one second to leave.
	 */
	private Runnable resetBackPressed = new Runnable() {
		public void run() {
			hasBeenPressed = false;
		}
	};

	/**
	 * Passes the dialog id, the contest and the Bluetooth object to Dialogs, which fills the
	 * dialog before it is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog thedialog) {
		Dialogs.onPrepareDialog(id,thedialog,this,contest,BluetoothManager.mBTOA);
	}

	/**
	 * Dialogs builds every managed dialog, such as FLIGHT_DIALOG, from its id and the contest.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return Dialogs.onCreateDialog(id,this,contest);
	}

	/**
	 * Only the Bluetooth enable request is handled. Any other request code is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// If the user refuses, the app shows a toast and switches its own Bluetooth setting off,
		// so it does not keep asking.
		case BluetoothManager.REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				BluetoothManager.setupBluetoothChat(this);
			} else {
				Toast.makeText(this, R.string.bt_not_enabled, Toast.LENGTH_SHORT).show();
				BluetoothManager.setBluetoothEnabled(false, this, true);
			}
			break;
		}
	}

	/**
	 * Built in SetupFlightList. refreshFlightList skips its work while this is still null.
	 */
	private FlightListAdapter mFlightListAdapter;

	/**
	 * Connects the flight log to the contest's flight list and registers it for the long-press
	 * menu handled by onCreateContextMenu and onContextItemSelected.
	 */
	private void SetupFlightList() {
		// fill flight list
		mFlightListAdapter = new FlightListAdapter(contest,this);
		mFlightList.setAdapter(mFlightListAdapter);
		registerForContextMenu(mFlightList);

		mFlightList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			// The parameters are the list, the row view, the group (round) position, the child
			// position and the row id.
			public boolean onChildClick(ExpandableListView arg0, View arg1, int arg2, int arg3, long arg4) {
				Flight mCurrentFlight = contest.TheFlightList.getCurrentFlight();

				// The adapter's child value is a flight index held as text. It is parsed back into
				// an int to address contest.TheFlightList.
				int fIndex = Integer.parseInt(mFlightListAdapter.getChild(arg2, arg3).toString());

				// Tapping the newest flight while a flight is in progress jumps to the timer tab.
				// Any other flight is selected and opened in the flight dialog.
				if (contest.TheFlightList.Flights != null && fIndex == contest.TheFlightList.Flights.size()-1 && mCurrentFlight!=null) {
					// Tab 2 is the timer tab in the order set up by SetupTabs.
					myTabHost.setCurrentTab(2);
				} else {
					contest.TheFlightList.setSelectedFlight(fIndex);
					showDialog(MenuInterface.FLIGHT_DIALOG);
				}

				// Returns false, so the list does not treat the click as consumed.
				return false;
			}
		});
	}

	/**
	 * Must run before any setDisableKeyGuard call can take effect, because it creates the lock
	 * object.
	 */
	private void setupKeyGuard() {
		// The service name string also serves as the keyguard lock's tag.
		keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		lock = keyguardManager.newKeyguardLock(KEYGUARD_SERVICE);
	}

	/**
	 * Each item uses the same number for its group, id and order. onContextItemSelected dispatches
	 * on the group: 4 expands all, 5 collapses all, 0 deletes and 1 cancels.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		menu.setHeaderTitle(R.string.flight_log);
		menu.add(4,4,4,R.string.expand_all);
		menu.add(5,5,5,R.string.collapse_all);
		menu.add(0,0,0,R.string.delete);
		menu.add(1,1,1,R.string.cancel);
	}

	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		// The menu is only registered on the expandable flight list, so the info always carries a
		// packed position.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();

		int groupId = item.getGroupId();
		// Cancel returns false without touching the list.
		if(groupId == 1) return false;

		// Shows whether the long press was on a round header (group) or on a single flight
		// (child).
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);

		// Expands only the pressed round, and only when the press was on a round header.
		if (groupId == 3) // expand this flight round
		{
			if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
			{
				int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
				mFlightList.expandGroup(groupPos);
			}
		}
		else if (groupId == 4)
		{
			// Expands each round from the first to the adapter's group count.
			int index = 0;
			for (index = 0; index < mFlightListAdapter.getGroupCount(); index++)
			{
				mFlightList.expandGroup(index);
			}
		}
		else if (groupId == 5)
		{
			int index = 0;
			for (index = 0; index < mFlightListAdapter.getGroupCount(); index++)
			{
				mFlightList.collapseGroup(index);
			}
		}
		else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) // single flight
		{
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

			int fIndex = Integer.parseInt(mFlightListAdapter.getChild(groupPos, childPos).toString());

			contest.TheFlightList.DeleteFlight(fIndex, true, contest.TheResultList);
			refreshFlightList(true,false);
			// Reports the change to InterfaceManager so the other views can update.
			InterfaceManager.NotifyChanged(false, false, true);
			handled = true;
		}
		else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
		{
			// Delete on a round header removes every flight in that round.
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);

			int fIndex = 0;
			// Walks the round's children from last to first, parsing and deleting each flight
			// index. The list is refreshed only once, after the loop.
			for (int x = mFlightListAdapter.getChildrenCount(groupPos)-1; x >= 0; x--) {
				fIndex = Integer.parseInt(mFlightListAdapter.getChild(groupPos, x).toString());
				contest.TheFlightList.DeleteFlight(fIndex, true, contest.TheResultList);
			}
			refreshFlightList(true,false);
			InterfaceManager.NotifyChanged(false, false, true);
			// This branch returns true directly. The single-flight branch reports the same result
			// through handled.
			return true;
		}
		return handled;
	}

	/**
	 * Must run after setContentView in onCreate, and before any method that uses these fields.
	 * continueWithStartup calls it first among the view setup steps.
	 */
	private void initInterfaceItems() {

		// GET ITEMS FROM LAYOUTS

		myTabHost = (TabHost) findViewById(R.id.tabhostMain);
		mTaskList = (ListView) findViewById(R.id.tasklist);
		FlightListContainer = (RelativeLayout)findViewById(R.id.flight_list_container_ref);
		WindowTimeViewContainer = (RelativeLayout)findViewById(R.id.window_time_view_container_ref);
		mFlightList = (ExpandableListView) findViewById(R.id.flightlist);
		TaskListContainer = (RelativeLayout)findViewById(R.id.task_list_container_ref);
		TimerLayout = (RelativeLayout)findViewById(R.id.timer_layout_ref);
		PeopleContainer = (ScrollView)findViewById(R.id.people_container_ref);
		TimerContainer = (RelativeLayout)findViewById(R.id.timer_container_ref);
		CupContainer = (ScrollView)findViewById(R.id.cup_container_ref);
		textviewFlightTime = (TextView) findViewById(R.id.textFlightTime);
		textviewWindowRemaining = (TextView) findViewById(R.id.textWindowRemaining);
		textviewWindowRemainingContestDisplay  = (TextView) findViewById(R.id.textContestDisplayWindowLabel);
		textviewTargetTime = (TextView) findViewById(R.id.textTargetTime);
		TimerContainerButton = (Button)findViewById(R.id.timer_container_button);
		textviewStatusLabelContestDisplay = (TextView) findViewById(R.id.textContestDisplayStatusLabel);
		textviewFlightListLabel = (TextView) findViewById(R.id.textFlightListLabel);
		textviewTaskListLabel = (TextView) findViewById(R.id.textTaskListLabel);
		textFlightTimeLabel = (TextView) findViewById(R.id.textFlightTimeLabel);

		// Registers this activity as click and long-click listener on the timer views and their
		// children, so taps anywhere in them reach onClick and onLongClick.
		Utils.addClickListenersToViewGroup(TimerLayout, this, this);
		Utils.addClickListenersToViewGroup(TimerContainer, this, this);

		// Task list clicks go to TaskListInterface, which receives this activity to call back into
		// it.
		mTaskList.setOnItemLongClickListener(TaskListInterface.getTaskListOnItemLongClickListener(this));
		mTaskList.setOnItemClickListener(TaskListInterface.getTaskListOnItemClickListener(this));

		mDoEnableMotion = (CheckBox)findViewById(R.id.enablemotion);
		mCurrentPilotSpinner = (Spinner)findViewById(R.id.pilot_spinner);
		mCurrentTimerSpinner = (Spinner)findViewById(R.id.timer_spinner);
		TargetCountFor = (Spinner)findViewById(R.id.TargetCountFor_spinner);
		mCurrentTimerManualName = (EditText)findViewById(R.id.timername_edit);
		mCurrentPilotManualName = (EditText)findViewById(R.id.pilotname_edit);
		MotionLaunchSensitivity = (SeekBar)findViewById(R.id.MotionLaunchSensitivity);
		MotionLandingSensitivity = (SeekBar)findViewById(R.id.MotionLandingSensitivity);
		MotionLaunchSensitivityLabel = (TextView)findViewById(R.id.MotionLaunchSensitivityLabel);
		MotionLandingSensitivityLabel = (TextView)findViewById(R.id.MotionLandingSensitivityLabel);
		EnableBeep = (CheckBox)findViewById(R.id.beeps_enable);
		TargetCountUp = (CheckBox)findViewById(R.id.countup);
		AdvancedOptionsLayout = (LinearLayout)findViewById(R.id.show_advanced_options_layout);
		AdvancedOptionsButton = (Button)findViewById(R.id.show_advanced_options);
		EnableMotionLayout = (LinearLayout)findViewById(R.id.enablemotioncontrols_layout);
		UseMotionWhenScreenOff = (CheckBox)findViewById(R.id.usemotionwhenscreenoff_edit);
		EnableSoundInBackground = (CheckBox)findViewById(R.id.allowsoundwhenrunninginbackground);
		DoVibrate = (CheckBox)findViewById(R.id.enablevibration);
		DoButtons = (CheckBox)findViewById(R.id.enablebuttons);
		DoAudioRedirect = (CheckBox)findViewById(R.id.enableaudioredirect);
		DoEnableOrientation = (CheckBox)findViewById(R.id.enableorientation);
		DisableLockScreen = (CheckBox)findViewById(R.id.disablelockscreen);

	}

	/**
	 * Every click from the timer views is treated as one timer tap, stamped with the corrected
	 * system time. The view that was clicked is ignored.
	 */
	public void onClick(View v) {
		TimerInterface.doClick(TimeFunctions.getCorrectedSystemTime(),contest,this);
	}

	/**
	 * A long press on any timer view is sent to TimerInterface, and its result decides whether the
	 * press is consumed.
	 */
	public boolean onLongClick(View arg0){
		return TimerInterface.doLongClick(contest,this);
	}

	/**
	 * Puts the timer displays back into their idle state. The work is posted, so it can be asked
	 * for from outside the UI thread.
	 */
	public void SetTextViewsToDefault() {
		rSetTextViewsToDefault =  new Runnable(){
			public void run(){
				textviewTargetTime.setText(R.string.timer_default_text);
				textviewWindowRemaining.setText(R.string.timer_default_text);
				textviewWindowRemainingContestDisplay.setText(R.string.timer_default_text);
				textFlightTimeLabel.setBackgroundColor(0);
				// Idle status colours: a dark red background (0x44 red) with white text and the
				// "ready" text.
				textviewStatusLabelContestDisplay.setBackgroundColor(Color.rgb(0x44,0,0));
				textviewStatusLabelContestDisplay.setTextColor(Color.WHITE);
				textviewStatusLabelContestDisplay.setText(R.string.ready);

				// Shows the last flight's rounded duration, unless no flight exists or
				// TimerInterface reports a cancelled flight. In those cases a placeholder is
				// shown.
				if(contest.TheFlightList.getLastFlight() != null && !TimerInterface.hasCancelled()) {
					// Kept in fields so the last shown duration and its text outlive the Runnable.
					lastDuration = contest.TheFlightList.getLastFlight().getDurationRounded();
					lastDurationText = TimeFunctions.getDurationShort(lastDuration, 1000);
					textviewFlightTime.setText(lastDurationText);
				} else {
					textviewFlightTime.setText(R.string.timer_default_text);
				}

				setTimerTextColor();
			}
		};
		// A zero delay still queues the job behind any work already pending on the UI thread.
		mHandler.postDelayed(rSetTextViewsToDefault, 0);
	}

	/**
	 * Redraws the status for the current contest state. A contest that is not running falls back
	 * to SetTextViewsToDefault.
	 */
	public void UpdateStatusMessage() {
		rUpdateStatusMessage =  new Runnable(){
			public void run(){
				if(!contest.TheContestState.isRunning()){
					SetTextViewsToDefault();
				} else {
					try {
						// On-field display shows a coloured status block that includes the pilot
						// matrix text. The normal view only recolours the timer area.
						if(InterfaceManager.isOnFieldDisplay()) {
							textviewStatusLabelContestDisplay.setTextColor(Strings.getWindowStateTextColor(contest));
							textviewStatusLabelContestDisplay.setBackgroundColor(Strings.getWindowStateColor(contest));
							// Two trailing newlines are added to the status text.
							textviewStatusLabelContestDisplay.setText(Strings.getStatusTextString("",Strings.PilotMatrixString(false,contest),ContestDirector.this,contest)+"\n\n");
						} else {
							setTimerTextColor();
						}
					} catch (Exception e) {}
				}
			}
		};

		mHandler.postDelayed(rUpdateStatusMessage, 0);
	}

	/**
	 * Shows the contest's current talk message as a long toast, posted to the UI thread.
	 */
	public void ShowTalkMessage() {
		rShowTalkMessage =  new Runnable(){
			public void run(){
				Toast.makeText(ContestDirector.this, contest.getTalkMessage(), Toast.LENGTH_LONG).show();
			}
		};
		mHandler.postDelayed(rShowTalkMessage, 0);
	}

	// BUTTON EVENTS

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Logs every key code while L is set.
		if(L)Utils.Logi(TAG,">>>>>>>>>> keyCode="+keyCode);

		// Starts as handled. The search key branch changes nothing, so that key is consumed.
		boolean handled = true;
		// Back in on-field mode leaves that mode by restarting the activity through
		// setOnField(true,false). The key then still reaches the final else branch.
		if(keyCode == KeyEvent.KEYCODE_BACK && InterfaceManager.isOnFieldDisplay()) setOnField(true,false);

		// The audio stream is chosen before the default volume handling, so the volume keys change
		// the stream the app is using at that moment.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) { // handle navigation buttons
			setStream();
			handled = super.onKeyDown(keyCode, event);
		} else if (keyCode==  KeyEvent.KEYCODE_MENU){ 
			handled = super.onKeyDown(keyCode, event);
		} else if (keyCode==  KeyEvent.KEYCODE_HOME){ 
			handled = super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) { // search button is consumed
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) { // select button
			if(InterfaceManager.isEnableButtons()) TimerInterface.doClick(TimeFunctions.getCorrectedSystemTime(),contest,this);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Volume keys control the ring stream only when audio redirect, hardware buttons and a
	 * connected headset are all true. Otherwise they control the music stream.
	 */
	private void setStream() {
		if(InterfaceManager.isAudioRedirect() && InterfaceManager.isEnableButtons() && InterfaceManager.isHeadsetConnected()) {
			setVolumeControlStream(AudioManager.STREAM_RING);
		} else { 
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
	}

	/**
	 * Needs two back presses within one second to exit. The first press only shows a toast and
	 * arms resetBackPressed.
	 */
	public void onBackPressed() {
		if (!hasBeenPressed) {
			Toast.makeText(this, R.string.press_back_again_to_exit_, Toast.LENGTH_SHORT).show();
			hasBeenPressed = true;
			mHandler.postDelayed(resetBackPressed, 1000);
		} else {
			hasBeenPressed = false;
			super.onBackPressed();
		}
	}

	// GUI INIT + PREFS

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// First half of startup: window flags, layout, the shared contest and preferences. The
		// view wiring waits for continueWithStartup.
		super.onCreate(savedInstanceState);

		// Stays empty if the package lookup fails. InterfaceManager receives it either way.
		String version = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
			setTitle(getTitle() + " " + version);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		// Registers this activity as the callback InterfaceManager reports to, together with the
		// version text.
		InterfaceManager.setCallback(this,version);

		final PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
		// Created here but not acquired. onResume takes it and onPause gives it back.
		wl=pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | 
				PowerManager.ACQUIRE_CAUSES_WAKEUP, "DoNotDimScreen");

		// Keeps the soft keyboard closed when the screen opens, even though the people tab
		// contains text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// setup full screen if on field display
		if (InterfaceManager.isOnFieldDisplay()) {
			// Request a window without title - should be called before
			// setContentView
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// hide the status bar (Android)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// setup screen
		setContentView(R.layout.contest_director);
		// Taken from InterfaceManager after the layout is set. Other parts of the app hold the
		// same object.
		contest = InterfaceManager.getContest();

		// setup preferences
		setContestPrefs();
	}

	/**
	 * Second half of startup. It relies on onCreate having set the layout and the contest, and its
	 * steps depend on their order.
	 */
	public void continueWithStartup() {
		// Loads the InterfaceManager preferences before initPeopleTab, which reads them to set the
		// check boxes and seek bars.
		InterfaceManager.setPrefs(this);
		
		// Views must be found before the people tab, the root layout listener, the flight list and
		// the tabs use them.
		initInterfaceItems();
		initPeopleTab();
		setListnerToRootView();
		
		// start services
		if (GPSManager.isGPSEnabled())
			GPSManager.registerListeners(this);
		
		// The flight list adapter must exist before the tabs are built and before initInterface
		// refreshes the list.
		SetupFlightList();
		SetupTabs();
		// Creates the lock before setDisableKeyGuard applies the saved setting.
		setupKeyGuard();
		setDisableKeyGuard(contest.TheContestSettings.isDisableLockScreen());
		// Resets timekeeping state in TimeFunctions before the first idle display is drawn.
		TimeFunctions.reset();
		SetTextViewsToDefault();

		// Ensures the app's root folder exists before data is loaded.
		String dir = "/" + getString(R.string.app_root) + "/";
		Utils.createDirIfNotExists(dir);
		// Lists the root of external storage. A null result means it cannot be read, and the user
		// gets a warning with an OK button.
		String[] files = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "/").list();
		if (files == null) {
			this.alertMessage(R.string.warning, R.string.no_sd_card_detected_message,true);
		}

		// Loads the saved contest data into the shared contest before the lists are filled.
		InterfaceManager.loadFromFile(contest);

		// setup tasklist
		tasklistadapter = new TaskListAdapter(R.layout.task_list_item_row_view, new ArrayList<>(), this);
		// The adapter must be attached before initInterface, whose posted task refresh uses
		// tasklistadapter.
		mTaskList.setAdapter(tasklistadapter);

		// Sets the volume stream from the loaded settings so the volume keys work from the start.
		setStream();

		initInterface();

		// show activity
		if (InterfaceManager.isOnFieldDisplay()) {
			// On-field mode without a reload: shows the window display and hides the tab host.
			setOnField(false,true);
		} else {
			// Otherwise reopens the tab stored in preferences by setContestPrefs.
			switchTabs(mSelectedTab);
		}
	}
	/**
	 * Gives BluetoothManager its start hook on each start.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		BluetoothManager.onStart(this);
	}

	// *************************************************************
	// lifecycle

	protected void onPause() {
		// The motion sensor keeps running while paused only when motion with the screen off is
		// allowed. The wake lock is always given up.
		if(!InterfaceManager.isUseMotionWhenScreenOff()) InterfaceManager.setMotionSensorRunning(false);
		if (wl.isHeld())
			wl.release();
		super.onPause();
	}

	/**
	 * Mirror of onPause: restarts the motion sensor when it was stopped, re-applies the lock
	 * screen setting and takes the wake lock again.
	 */
	protected void onResume() {
		super.onResume();
		if(!InterfaceManager.isUseMotionWhenScreenOff()) InterfaceManager.setMotionSensorRunning(true);
		setDisableKeyGuard(contest.TheContestSettings.isDisableLockScreen());
		if (!wl.isHeld())
			wl.acquire();
		BluetoothManager.onResume();

		if(contest != null) {
			// If a flight and a task are both current but the task's full target is 0,
			// TimerInterface is asked to check for a manually set target.
			if(contest.TheFlightList.getCurrentFlight()!=null && contest.TheTaskList.getCurrentTask()!= null && contest.TheTaskList.getCurrentTask().getCurrentTargetFull() == 0) TimerInterface.CheckTargetManualSet(contest,this);

		}

		// Lets InterfaceManager resume its own work last, after this activity's state is restored.
		InterfaceManager.onResume();
	}

	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Re-enables the keyguard if it was disabled. Exceptions are ignored, such as when the lock
	 * was never created.
	 */
	public void onStop() {
		super.onStop();
		try {
			if(contest.TheContestSettings.isDisableLockScreen()) lock.reenableKeyguard();
		} catch (Exception e) {
		}
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);  
		// InterfaceManager.onStop runs only while the screen is on, so switching the screen off
		// does not trigger it.
		if(pm.isScreenOn()) {
			InterfaceManager.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A restart (finish, then startActivity) creates the new screen before this one is
		// destroyed: the shared services and state then belong to the new screen.
		if (InterfaceManager.getContext() != this) return;
		// Stops sensors, posted work, GPS and Bluetooth before InterfaceManager releases its
		// shared services.
		Cleanup(this);
		InterfaceManager.releaseServices(this);
	}
	
	/**
	 * Can be called with any Activity, which is passed on to BluetoothManager.Cleanup.
	 */
	public void Cleanup(Activity a) {
		InterfaceManager.setMotionSensorRunning(false);
		// A null token removes every pending Runnable, so no queued UI job runs after cleanup.
		mHandler.removeCallbacksAndMessages(null);
		if (wl.isHeld())
			wl.release();
		GPSManager.Cleanup();
		BluetoothManager.Cleanup(a);
	}

	/**
	 * Loads Bluetooth, GPS and contest settings, then restores orientation and the selected tab.
	 * It runs in onCreate, before any view is found.
	 */
	public void setContestPrefs() {
		// get BT prefs
		BluetoothManager.setPrefs(this);
		GPSManager.setPrefs(this);

		// get contest prefs settings
		contest.TheContestSettings.setPrefs(this);

		// Falls back to the current mFixedMode, which starts as true (portrait).
		setOrientationMode((Boolean) SharedPreferenceManager.getValue("bEnableOrientation_V2", getOrientationMode(), this));
		// Reads the stored tab, defaulting to 0, and writes it back through saveSelectedTab, which
		// also updates InterfaceManager.mSelectedTab.
		saveSelectedTab((Integer) SharedPreferenceManager.getValue("SelectedTab", 0, this));
	}

	// *************************************************************
	// menu

	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu layout comes from R.menu.menu. MenuInterface decides which items are shown in
		// onPrepareOptionsMenu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// MenuInterface adjusts the menu items to the contest state before each display.
		return MenuInterface.onPrepareOptionsMenu(menu,this,contest);
	}

	/**
	 * Always reports the item as handled, whatever MenuInterface does with it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		MenuInterface.onOptionsItemSelected(item,this,contest);
		return true;
	}

	// *************************************************************
	// other

	public void setOrientationMode(boolean fixed) {
		// Fixed mode locks the screen to portrait. Otherwise the user's rotation setting applies.
		mFixedMode = fixed;
		if (fixed)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	/**
	 * Read by setContestPrefs as the default and by initPeopleTab to set the orientation check
	 * box.
	 */
	public boolean getOrientationMode() {
		return mFixedMode;
	}

	/**
	 * Any exception is swallowed, including the one from a null lock if this runs before
	 * setupKeyGuard.
	 */
	public void setDisableKeyGuard(boolean b) {
		// disable keyguard
		try {
			if(b) lock.disableKeyguard(); 
			else lock.reenableKeyguard();
		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds the task adapter's data and redraws it. When both flags are true, scrollFirst is
	 * applied last, so the list ends at the top.
	 */
	public void refreshTaskList( final boolean scrollLast, final boolean scrollFirst) {
		if(L) Utils.Logd("ContestDirector","UpdateTaskList");
		rRefreshTaskList =  new Runnable(){
			public void run(){
				TaskListInterface.setTaskList(tasklistadapter,ContestDirector.this,contest);
				tasklistadapter.notifyDataSetChanged();
				// Jumps to the last row. With zero rows the index is -1.
				if (scrollLast) mTaskList.setSelection(mTaskList.getCount() - 1);
				if (scrollFirst) mTaskList.setSelection(0);
			}
		};
		mHandler.postDelayed(rRefreshTaskList, 0);
	}

	/**
	 * reload true finishes and restarts this activity, so onCreate applies or drops full-screen
	 * based on the flag set just above. reload false only swaps which view is visible.
	 */
	public void setOnField(boolean reload, boolean onField) {

		// Stored before any restart, because the new instance reads it in onCreate.
		InterfaceManager.setOnFieldDisplay(onField);

		if(onField) {
			if(!reload) {
				// Entering on-field mode in place shows the exit hint, posts a status update and
				// hides the tab host.
				Toast.makeText(this, R.string.press_back_to_exit_onfield, Toast.LENGTH_SHORT).show();
				UpdateStatusMessage();
				WindowTimeViewContainer.setVisibility(View.VISIBLE);
				myTabHost.setVisibility(View.GONE);
			} else {
				// A restart creates the new screen before this one is destroyed. onDestroy then
				// skips cleanup, because InterfaceManager's context is no longer this.
				finish();
				startActivity(getIntent());
			}
		} else {
			if(reload) {
				finish();
				startActivity(getIntent());
			} else {
				WindowTimeViewContainer.setVisibility(View.GONE);
				myTabHost.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Rebuilds the flight list from the contest, with a full recalculation when recalculateAll is
	 * true. It then redraws the list and either follows the bottom or returns to normal scrolling.
	 */
	public void refreshFlightList(final boolean recalculateAll, final boolean scrollToBottom) { 
		rRefreshFlightList =  new Runnable(){
			public void run(){
				// Does nothing until SetupFlightList has run and the contest has a flight list.
				if(mFlightList != null && contest.TheFlightList != null && mFlightListAdapter != null) {
					contest.TheFlightList.setFlightList(recalculateAll,contest.TheResultList,"ContestDirector.refreshFlightList");
					mFlightListAdapter.NotifyList();
					if (scrollToBottom) { 
						mFlightList.setStackFromBottom(true);
						// Always-scroll mode keeps the newest rows in view as rows are added.
						mFlightList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
						try {
					        // With zero rounds the index is -1, and the catch swallows the error
					        // from that lookup.
					        int groupCount = mFlightList.getExpandableListAdapter().getGroupCount();
					        if(!mFlightList.isGroupExpanded(groupCount-1)) mFlightList.expandGroup(groupCount-1);
						} catch (Exception e) { }
					} else { 
						mFlightList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
					}
					// Updates the hint text after the adapter has new data.
					UpdateFlightListTip();
				}
			}
		};
		mHandler.postDelayed(rRefreshFlightList, 0);
	}
	
	/**
	 * Shows the flight history tip only while the flight list has no Flights collection.
	 */
	public void UpdateFlightListTip() { 
		if(contest.TheFlightList.Flights == null) {
			textviewFlightListLabel.setText(R.string.flight_history_tip);
		} else {
			textviewFlightListLabel.setText("");
		}
	}

	/**
	 * Posts a redraw of the time left in the current window segment. The normal view and the
	 * on-field view each have their own label and colours.
	 */
	public void windowUpdate() {
		rWindowUpdate =  new Runnable(){public void run(){
			String remaining = null;
			if (contest != null && contest.TheContestState != null) {
				if(!InterfaceManager.isOnFieldDisplay()){
					// The segment seconds are turned into milliseconds for getDurationShort. For
					// example, 90 s becomes 90000 ms, with 1000 as its second argument.
					remaining = TimeFunctions.getDurationShort(contest.TheContestState.mDerivedSegmentSeconds*1000, 1000);
					textviewWindowRemaining.setText(remaining);
					textviewWindowRemaining.invalidate();
					textFlightTimeLabel.setBackgroundColor(Strings.getWindowStateColor(contest));
					textFlightTimeLabel.setTextColor(Strings.getWindowStateTextColor(contest));
				} else {
					remaining = TimeFunctions.getDurationShort(contest.TheContestState.mDerivedSegmentSeconds*1000, 1000);
					textviewWindowRemainingContestDisplay.setText(remaining);
					textviewWindowRemainingContestDisplay.invalidate();
					textviewStatusLabelContestDisplay.setTextColor(Strings.getWindowStateTextColor(contest));
					textviewStatusLabelContestDisplay.setBackgroundColor(Strings.getWindowStateColor(contest));
				}
			}
		}};
		mHandler.postDelayed(rWindowUpdate,0);
	}

	/**
	 * Saves the tab first, so the preference and InterfaceManager agree before the tab host reacts
	 * to the change.
	 */
	private void switchTabs(int selected) {
		saveSelectedTab(selected);
		myTabHost.setCurrentTab(selected);
	}

	/**
	 * Last flight duration and its text, written by SetTextViewsToDefault.
	 */
	private long lastDuration = 0;
	private String lastDurationText = null;

	/**
	 * Posts a redraw of the running flight time and the target time left for the given flight and
	 * task.
	 */
	public void flightUpdate(final Flight flight,final Task task) {
		rFlightUpdate =  new Runnable(){

			public void run(){
				thetimestring = null;
				// The rounded duration is kept in fields, so the last value drawn stays available
				// after the Runnable finishes.
				theDuration = flight.getDurationRounded();
				thetimestring = TimeFunctions.getDurationShort(theDuration,1000);
				textviewFlightTime.setText(thetimestring);

				// A play-list index of -1 means no task is active. Target and window labels then
				// show the placeholder.
				if (contest.TheTaskList.getCurrentPlayListIndex() != -1) {
					// A full target of zero or less means there is no target to count, so the
					// placeholder is shown instead of the remaining time.
					if (task.getCurrentTargetFull() <= 0) {
						textviewTargetTime.setText(R.string.timer_default_text);
					} else {
						textviewTargetTime.setText(TimeFunctions.getDurationShort(flight.getTargetRemaining(),1000));
					}
				} else {
					textviewTargetTime.setText(R.string.timer_default_text);
					textviewWindowRemaining.setText(R.string.timer_default_text);
					textviewWindowRemainingContestDisplay.setText(R.string.timer_default_text);
				}

				// The flight log is redrawn, without recalculation, only while tab 3 (flights) is
				// open.
				if(myTabHost.getCurrentTab() == 3) refreshFlightList(false,false);
			}
		};
		mHandler.postDelayed(rFlightUpdate,0);
	}
	
	/**
	 * Working values for the flight display. rFlightUpdate holds the last posted job.
	 */
	private long theDuration = 0;
	private String thetimestring = null;
	private Runnable rFlightUpdate = null;
	/**
	 * Pilot spinner items: position 0 is "enter a name", followed by the names from the pilot
	 * matrix.
	 */
	private List<CharSequence> pilots = new ArrayList<CharSequence>();
	/**
	 * Timer spinner items: position 0 is self timing, 1 is "enter a name", then the same names as
	 * pilots. A name at pilot position p is therefore at timer position p+1.
	 */
	private List<CharSequence> timers = new ArrayList<CharSequence>();

	/**
	 * Wires the people tab. Each control is set from its current value before its listener is
	 * attached, and the spinner adapters are filled last.
	 */
	private void initPeopleTab()
	{
		// Shows or hides the advanced options block, tracked by isAdvancedShowing.
		AdvancedOptionsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isAdvancedShowing) {
					isAdvancedShowing = false;
					AdvancedOptionsLayout.setVisibility(View.GONE);
					AdvancedOptionsButton.setText(R.string._show_advanced_options);
				} else { 
					isAdvancedShowing = true;
					AdvancedOptionsLayout.setVisibility(View.VISIBLE);
					AdvancedOptionsButton.setText(R.string._hide_advanced_options);
				}
			}
		});

		mCurrentPilotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Ignored until hasLoaded is set by the first timer-spinner callback, so the
				// spinner's initial selection does not overwrite the saved names.
				if (hasLoaded) {
					// find some default values for pilot and timer
					if (mCurrentPilotSpinner.getSelectedItemPosition() == 0) {
						contest.TheContestSettings.setCurrentPilotName(contest.TheContestSettings.getCurrentPilotManualName());
					} else {
						contest.TheContestSettings.setCurrentPilotName(pilots.get(mCurrentPilotSpinner.getSelectedItemPosition()).toString());
					}

					// With self timing selected, the timer name follows the pilot name.
					if(mCurrentTimerSpinner.getSelectedItemPosition() == 0) 
						contest.TheContestSettings.setCurrentTimerName(contest.TheContestSettings.getCurrentPilotName());

					SharedPreferenceManager.setValue("mPilotName_V2", contest.TheContestSettings.getCurrentPilotName(),
							ContestDirector.this);
					SharedPreferenceManager.setValue("mTimerName_V2", contest.TheContestSettings.getCurrentTimerName(),
							ContestDirector.this);

					// Re-syncs both spinners, the manual name fields and the motion option with
					// the new names.
					SetPilotDialog();
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		mCurrentTimerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The timer name is only changed after loading. The preference write,
				// SetPilotDialog and setting hasLoaded run on every call, including the first one
				// at startup.
				if (hasLoaded) {
					// find some default values for pilot and timer
					if(mCurrentTimerSpinner.getSelectedItemPosition() == 0) {
						contest.TheContestSettings.setCurrentTimerName(contest.TheContestSettings.getCurrentPilotName());
					} else if (mCurrentTimerSpinner.getSelectedItemPosition() == 1) {
						contest.TheContestSettings.setCurrentTimerName(contest.TheContestSettings.getCurrentTimerManualName());
					} else {
						contest.TheContestSettings.setCurrentTimerName(timers.get(mCurrentTimerSpinner.getSelectedItemPosition()).toString());
					}
				}
				SharedPreferenceManager.setValue("mTimerName_V2", contest.TheContestSettings.getCurrentTimerName(), ContestDirector.this);
				SetPilotDialog();
				// Setting this here arms both spinner listeners after the first timer selection
				// has been delivered.
				hasLoaded = true;
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Set before the listener is attached, so restoring the saved value does not fire it.
		mDoEnableMotion.setChecked(InterfaceManager.isEnableMotion());
		mDoEnableMotion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				InterfaceManager.setEnableMotion(mDoEnableMotion.isChecked());
				SharedPreferenceManager.setValue("bEnableMotion_V2", mDoEnableMotion.isChecked(), ContestDirector.this);
				// SetPilotDialog shows or hides the motion controls according to the new checked
				// state.
				SetPilotDialog();
			}});

		// Seek bar positions are percentages, shown in the label with a percent sign.
		MotionLaunchSensitivity.setProgress(InterfaceManager.getLaunchSensitivity());
		MotionLaunchSensitivityLabel.setText(getString(R.string._launch_forces_required_)+" "+InterfaceManager.getLaunchSensitivity()+"%");
		MotionLaunchSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Applies and saves each change while the bar is dragged, not only when it is
				// released.
				InterfaceManager.setLaunchSensitivity(progress);
				SharedPreferenceManager.setValue("mMotionLaunchSensitivity_V2", progress, ContestDirector.this);
				MotionLaunchSensitivityLabel.setText(getString(R.string._launch_forces_required_)+" "+InterfaceManager.getLaunchSensitivity()+"%");
			}

			public void onStartTrackingTouch(SeekBar seekBar) { }
			public void onStopTrackingTouch(SeekBar seekBar) { }});

		MotionLandingSensitivity.setProgress(InterfaceManager.getLandingSensitivity());
		MotionLandingSensitivityLabel.setText(getString(R.string._landing_forces_required_)+" "+InterfaceManager.getLandingSensitivity()+"%");
		MotionLandingSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				InterfaceManager.setLandingSensitivity(progress);
				SharedPreferenceManager.setValue("mMotionLandingSensitivity_V2", progress, ContestDirector.this);
				MotionLandingSensitivityLabel.setText(getString(R.string._landing_forces_required_)+" "+InterfaceManager.getLandingSensitivity()+"%");
			}

			public void onStartTrackingTouch(SeekBar seekBar) { }
			public void onStopTrackingTouch(SeekBar seekBar) { }});

		// Every check box below follows the same pattern: set from the current value, then on
		// change update the setting and save the _V2 preference.
		EnableBeep.setChecked(InterfaceManager.getIsBeep());
		EnableBeep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				InterfaceManager.setIsBeep(EnableBeep.isChecked());
				SharedPreferenceManager.setValue("bEnableBeep_V2", EnableBeep.isChecked(), ContestDirector.this);
			}});

		TargetCountUp.setChecked(contest.TheContestSettings.isTargetCountUp());
		TargetCountUp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				contest.TheContestSettings.setTargetCountUp(isChecked);
				SharedPreferenceManager.setValue("mContestTargetCountUp_V2", isChecked, ContestDirector.this);
			}});

		// The spinner position is the index of the stored value in TargetCountForValuesArray. The
		// listener maps the position back to that value and stores the value, not the position.
		TargetCountFor.setSelection(Utils.findIntArrayItemIndex(contest.TheContestSettings.getTargetCountFor(),getResources().getIntArray(R.array.TargetCountForValuesArray)));
		TargetCountFor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				contest.TheContestSettings.setTargetCountFor(getResources().getIntArray( R.array.TargetCountForValuesArray)[TargetCountFor.getSelectedItemPosition()]);
				SharedPreferenceManager.setValue("mTargetCountFor_V2", contest.TheContestSettings.getTargetCountFor(), ContestDirector.this);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}});

		EnableSoundInBackground.setChecked(InterfaceManager.isEnableSoundInBackground());
		EnableSoundInBackground.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				InterfaceManager.setEnableSoundInBackground(isChecked);
				SharedPreferenceManager.setValue("mEnableSoundInBackground_V2", isChecked, ContestDirector.this);
			}});

		UseMotionWhenScreenOff.setChecked(InterfaceManager.isUseMotionWhenScreenOff());
		UseMotionWhenScreenOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				InterfaceManager.setUseMotionWhenScreenOff(isChecked);
				SharedPreferenceManager.setValue("mUseMotionWhenScreenOff_V2", isChecked, ContestDirector.this);
			}});

		DoVibrate.setChecked(contest.TheContestSettings.isVibrate());
		DoVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				contest.TheContestSettings.setVibrate(isChecked);
				SharedPreferenceManager.setValue("bVibrate_V2", isChecked, ContestDirector.this);
			}});

		DoButtons.setChecked(InterfaceManager.isEnableButtons());
		DoButtons.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				InterfaceManager.setEnableButtons(isChecked);
				SharedPreferenceManager.setValue("bEnableButtons_V2", isChecked, ContestDirector.this);
			}});

		DoAudioRedirect.setChecked(InterfaceManager.isAudioRedirect());
		DoAudioRedirect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				InterfaceManager.setEnableAudioRedirect(isChecked);
				SharedPreferenceManager.setValue("bEnableAudioRedirect_V2", isChecked, ContestDirector.this);
			}});

		// Shows the fixed-portrait mode. Changing it switches orientation at once through
		// setOrientationMode.
		DoEnableOrientation.setChecked(getOrientationMode());
		DoEnableOrientation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setOrientationMode(isChecked);
				SharedPreferenceManager.setValue("bEnableOrientation_V2", isChecked, ContestDirector.this);
			}});

		DisableLockScreen.setChecked(contest.TheContestSettings.isDisableLockScreen());
		DisableLockScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				contest.TheContestSettings.setDisableLockScreen(isChecked);
				setDisableKeyGuard(isChecked);
				SharedPreferenceManager.setValue("mDisableLockScreen_V2", isChecked, ContestDirector.this);
			}});

		// Filled before the watcher is added, so restoring the saved name writes no preference.
		mCurrentPilotManualName.setText(contest.TheContestSettings.getCurrentPilotManualName());
		mCurrentPilotManualName.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable arg0) {}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every keystroke makes the manual name the current pilot name. The timer name
				// follows when self timing is selected, and all three names are saved.
				contest.TheContestSettings.setCurrentPilotManualName(mCurrentPilotManualName.getText().toString());
				contest.TheContestSettings.setCurrentPilotName(contest.TheContestSettings.getCurrentPilotManualName());
				if(mCurrentTimerSpinner.getSelectedItemPosition() == 0) 
					contest.TheContestSettings.setCurrentTimerName(contest.TheContestSettings.getCurrentPilotName());
				SharedPreferenceManager.setValue("mPilotName_V2", contest.TheContestSettings.getCurrentPilotName(),ContestDirector.this);
				SharedPreferenceManager.setValue("mPilotManualName_V2", contest.TheContestSettings.getCurrentPilotManualName(),ContestDirector.this);
				SharedPreferenceManager.setValue("mTimerName_V2",contest.TheContestSettings.getCurrentTimerName(),ContestDirector.this);
				setTimerPilotString();
			}
		});

		// Same order as the pilot field: set the text first, then watch it.
		mCurrentTimerManualName.setText(contest.TheContestSettings.getCurrentTimerManualName());
		mCurrentTimerManualName.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable arg0) {}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every keystroke makes the manual timer name the current timer name, and both are
				// saved.
				contest.TheContestSettings.setCurrentTimerManualName(mCurrentTimerManualName.getText().toString());
				contest.TheContestSettings.setCurrentTimerName(contest.TheContestSettings.getCurrentTimerManualName());
				SharedPreferenceManager.setValue("mTimerName_V2",contest.TheContestSettings.getCurrentTimerName(),ContestDirector.this);
				SharedPreferenceManager.setValue("mTimerManualName_V2",contest.TheContestSettings.getCurrentTimerManualName(),ContestDirector.this);
				setTimerPilotString();
			}
		});	

		// Specify the context the the list item layout to use
		timeradapter = new ArrayAdapter<CharSequence> ( 
				this, android.R.layout.simple_spinner_item, timers );

		// Specify the list item layout to use when the list of choices appears
		timeradapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to spinner
		mCurrentTimerSpinner.setAdapter( timeradapter );
		// Specify the context the the list item layout to use
		pilotadapter = new ArrayAdapter<CharSequence> ( 
				this, android.R.layout.simple_spinner_item, pilots );

		// Specify the list item layout to use when the list of choices appears
		pilotadapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to spinner
		mCurrentPilotSpinner.setAdapter( pilotadapter );

		// Must run after both adapters exist, because it calls notifyDataSetChanged on them.
		setPeopleLists();
		// Selects the spinner items that match the saved names and sets field visibility.
		SetPilotDialog();
	}
	
	/**
	 * Rebuilds both spinner lists in place from the contest's pilot matrix, keeping only name
	 * cells that are not numeric and not empty.
	 */
	private void setPeopleLists() {
		timers.clear();
		// Each row of the matrix is read at column iNameCol. A null matrix leaves only the fixed
		// leading items.
		String[][] matrix = contest.TheContestSettings.getPilotMatrixArray();
		timers.add(getString(R.string._self_timing));
		timers.add(getString(R.string._enter_a_name));
		if (matrix != null) {
			for (String[] t : matrix) {
				// Example: name cells "Anna", "12" and "" give timers [self, enter, Anna] and
				// pilots [enter, Anna].
				if(!Utils.isNumeric(t[contest.TheContestSettings.iNameCol]) && t[contest.TheContestSettings.iNameCol].length()>0) {
					timers.add(t[contest.TheContestSettings.iNameCol]);
				}
			}
		}
		timeradapter.notifyDataSetChanged();
		
		pilots.clear();
		pilots.add(getString(R.string._enter_a_name));
		if (matrix != null) {
			for (String[] t : matrix) {
				if(!Utils.isNumeric(t[contest.TheContestSettings.iNameCol]) && t[contest.TheContestSettings.iNameCol].length()>0) {
					pilots.add(t[contest.TheContestSettings.iNameCol]);
				}
			}
		}
		pilotadapter.notifyDataSetChanged();
	}

	/**
	 * Last spinner positions seen by SetPilotDialog. The motion option is only recalculated when
	 * one of them changes.
	 */
	private int PilotSelectedItem = 0;
	private int TimerSelectedItem = 0;
	private boolean isAdvancedShowing = false;
	/**
	 * False until the first timer-spinner callback. Both spinner listeners and SetPilotDialog
	 * check it.
	 */
	private boolean hasLoaded = false;

	/**
	 * Pushes the current pilot and timer names into the spinner selections, sets the motion option
	 * when the selection changes, and shows the manual name fields that apply.
	 */
	private void SetPilotDialog() {
		// Selects the pilot only when the name is in the list. An unknown name leaves the spinner
		// where it is.
		if(pilots.contains(contest.TheContestSettings.getCurrentPilotName())) mCurrentPilotSpinner.setSelection(pilots.indexOf(contest.TheContestSettings.getCurrentPilotName()));
		// A timer name equal to the pilot name means self timing (position 0). After loading this
		// also turns motion on.
		if(contest.TheContestSettings.getCurrentTimerName().equals(contest.TheContestSettings.getCurrentPilotName())) {
			if(mCurrentTimerSpinner.getSelectedItemPosition() != 0 && hasLoaded) {
				mDoEnableMotion.setChecked(true);
				mCurrentTimerSpinner.setSelection(0);
			}
		} else if(contest.TheContestSettings.getCurrentTimerName().equals(contest.TheContestSettings.getCurrentTimerManualName())) {
			mCurrentTimerSpinner.setSelection(1);
		} else if(timers.contains(contest.TheContestSettings.getCurrentTimerName())) {
			mCurrentTimerSpinner.setSelection(timers.indexOf(contest.TheContestSettings.getCurrentTimerName()));
		}

		if(mCurrentPilotSpinner.getSelectedItemPosition() != PilotSelectedItem || mCurrentTimerSpinner.getSelectedItemPosition() != TimerSelectedItem) {
			PilotSelectedItem = mCurrentPilotSpinner.getSelectedItemPosition();
			TimerSelectedItem = mCurrentTimerSpinner.getSelectedItemPosition();
			if(hasLoaded) {
				// Motion is turned on for self timing, or when the timer item is the pilot's own
				// entry. Example: pilot at 1 and timer at 2 is the same person, so motion turns
				// on. Pilot at 1 and timer at 3 turns it off.
				if ((mCurrentTimerSpinner.getSelectedItemPosition()-1 == mCurrentPilotSpinner.getSelectedItemPosition() && mCurrentTimerSpinner.getSelectedItemPosition()>1) || mCurrentTimerSpinner.getSelectedItemPosition() == 0) mDoEnableMotion.setChecked(true);
				else mDoEnableMotion.setChecked(false);
			}
		}

		// The motion controls are shown only while motion is enabled.
		if(mDoEnableMotion.isChecked()) EnableMotionLayout.setVisibility(View.VISIBLE);
		else EnableMotionLayout.setVisibility(View.GONE);

		// Position 0 means a typed-in pilot name, so that field is shown and takes focus.
		if(mCurrentPilotSpinner.getSelectedItemPosition() == 0)	{
			mCurrentPilotManualName.setVisibility(View.VISIBLE);
			mCurrentPilotManualName.requestFocus();
		} else mCurrentPilotManualName.setVisibility(View.GONE);

		// Position 1 means a typed-in timer name, so that field is shown and takes focus.
		if(mCurrentTimerSpinner.getSelectedItemPosition() == 1) {
			mCurrentTimerManualName.setVisibility(View.VISIBLE);
			mCurrentTimerManualName.requestFocus();
		} else mCurrentTimerManualName.setVisibility(View.GONE);

		setTimerPilotString();
	}

	/**
	 * Posts an alert dialog. Title and Message may each be a string resource id (Integer) or text
	 * (String). showOK adds an OK button.
	 */
	public void alertMessage(final Object Title, final Object Message, final boolean showOK) {
		rAlertMessage =  new Runnable(){
			public void run(){
				// Each of the four type pairs has its own branch. Any other type shows nothing.
				if(Title instanceof Integer && Message instanceof Integer) {
					if(showOK) {
						new AlertDialog.Builder(ContestDirector.this)
						.setTitle((Integer) Title)
						.setMessage((Integer) Message)
						.setPositiveButton(R.string.ok, null)
						.show();
					} else {
						new AlertDialog.Builder(ContestDirector.this)
						.setTitle((Integer) Title)
						.setMessage((Integer) Message)
						.show();
					}
				} else if(Title instanceof String && Message instanceof Integer) {
					if(showOK) {
						new AlertDialog.Builder(ContestDirector.this)
						.setTitle((String) Title)
						.setMessage((Integer) Message)
						.setPositiveButton(R.string.ok, null)
						.show();
					} else {
						new AlertDialog.Builder(ContestDirector.this)
						.setTitle((String) Title)
						.setMessage((Integer) Message)
						.show();
					}
				} else if (Title instanceof Integer && Message instanceof String) {
					if(showOK) {
						new AlertDialog.Builder(ContestDirector.this)
						.setTitle((Integer) Title)
						.setMessage((String) Message)
						.setPositiveButton(R.string.ok, null)
						.show();
					} else {
						new AlertDialog.Builder(ContestDirector.this)
						.setTitle((Integer) Title)
						.setMessage((String) Message)
						.show();
					}
				} else if(Title instanceof String && Message instanceof String) {
					if(showOK) {
						new AlertDialog.Builder(ContestDirector.this)
						.setTitle((String) Title)
						.setMessage((String) Message)
						.setPositiveButton(R.string.ok, null)
						.show();
					} else {
						new AlertDialog.Builder(ContestDirector.this)
						.setTitle((String) Title)
						.setMessage((String) Message)
						.show();
					}
				}
			}
		};
		mHandler.postDelayed(rAlertMessage,0);
	}

	/**
	 * Starts as true, which is also the default orientation preference read by setContestPrefs.
	 */
	private boolean mFixedMode = true;
	/**
	 * Tracks whether the layout listener has judged the keyboard to be open.
	 */
	boolean isOpened=false;

	// *************************************************************

	private void initInterface(){
		// First draw after startup: task list, flight list with full recalculation, status, names
		// and the selected tab's view.
		refreshTaskList(false,false);
		refreshFlightList(true,false);
		UpdateStatusMessage();
		setTimerPilotString();
		TimerLayout.setBackgroundResource(R.drawable.timer_border);
		refreshViews(false,false);
	}

	/**
	 * Draws the timer area for flying or idle: a green container, the stop text and the green
	 * border while flying. Otherwise no background, the start text and the plain border.
	 */
	private void setTimerTextColor() {
		if (InterfaceManager.isFlying()) { // sets the background of the button to green
			TimerContainer.setBackgroundColor(Color.GREEN);
			TimerContainerButton.setText(R.string.stop_flight_button);
		} else {
			TimerContainer.setBackgroundColor(0);
			TimerContainerButton.setText(R.string.start_flight_button);
		}

		// set window colours
		textFlightTimeLabel.setBackgroundColor(Strings.getWindowStateColor(contest));
		textFlightTimeLabel.setTextColor(Strings.getWindowStateTextColor(contest));

		// set status message text colours + font sizes
		TimerContainerButton.setText(Strings.getStatusTextString("","",ContestDirector.this,contest)+"\n\n");

		if(InterfaceManager.isFlying()) {
			TimerContainerButton.setText(R.string.stop_flight_button);
			TimerLayout.setBackgroundResource(R.drawable.timer_border_green);
		} else { 
			TimerContainerButton.setText(R.string.start_flight_button);
			TimerLayout.setBackgroundResource(R.drawable.timer_border);
		}

	}

	/**
	 * Posts a refresh of the current tab. The CD tab (5) is shown only while the server is
	 * listening.
	 */
	public void refreshViews(final boolean scrollLast, final boolean scrollFirst) {
		rRefreshViews = new Runnable(){
			public void run(){
				if (myTabHost != null) {
					if(InterfaceManager.isServerListening()) myTabHost.getTabWidget().getChildAt(5).setVisibility(View.VISIBLE);
					else myTabHost.getTabWidget().getChildAt(5).setVisibility(View.GONE);
					switch (mSelectedTab) {
					case 0:
						// Tab 0 rebuilds the people lists, so names changed elsewhere appear.
						setPeopleLists();
						break;
					case 1:
						refreshTaskList(scrollLast,scrollFirst);
						// The task tip is shown when there is no task list or no tasks, and
						// cleared otherwise.
						if(contest.TheTaskList == null) {
							textviewTaskListLabel.setText(R.string.task_manager_tip);
						} else if(contest.TheTaskList.getTasks() == null) {
							textviewTaskListLabel.setText(R.string.task_manager_tip);
						} else {
							textviewTaskListLabel.setText("");
						}
						break;
					case 2:
						UpdateStatusMessage();
						break;
					case 3:
						// scrollFirst is passed as recalculateAll and scrollLast as
						// scrollToBottom. So refreshViews(true,false) from the flights tab scrolls
						// to the bottom without recalculating.
						refreshFlightList(scrollFirst,scrollLast);
						break;
					// Tab 4 embeds its own activity, so nothing is refreshed here.
					case 4:
						break;
					}

					// The timer and pilot label and the idle state are refreshed whatever tab is
					// open.
					setTimerPilotString();
					if(!contest.TheContestState.isRunning()) SetTextViewsToDefault();
				}
			}
		};
		mHandler.postDelayed(rRefreshViews, 0);
	}

	private void setTimerPilotString() {
		// Shows the timer and pilot text built by Strings in the flight time label.
		textFlightTimeLabel.setText(Strings.getTimerPilotString(true,contest));
	}

	/**
	 * Watches layout changes to hide the timer area while the soft keyboard is open, so the people
	 * tab fields stay visible.
	 */
	public void setListnerToRootView() {
		final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			public void onGlobalLayout() {
				// The root view's height minus the content height. A difference above 500 pixels
				// is taken to mean a keyboard.
				int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
				if(heightDiff>500){ // if more than 500 pixels, its probably a keyboard...
					// Hides the timer only when the keyboard first opens, and shows it again on
					// the first layout after the keyboard closes.
					if(!isOpened) TimerLayout.setVisibility(View.GONE);
					isOpened =true;
				}else if(isOpened){
					TimerLayout.setVisibility(View.VISIBLE);
					isOpened =false;
				}
			}
		});
	}

	/**
	 * Builds the six tabs. Their order fixes the indices 0 to 5 used by saveSelectedTab,
	 * refreshViews and the flight-list click handler.
	 */
	private void SetupTabs() {

		// The local activity manager is needed for the two tabs whose content is an activity
		// started from an Intent.
		myTabHost.setup(getLocalActivityManager());


		//Tab for People
		TabHost.TabSpec groupspec = myTabHost.newTabSpec("TAB_PEOPLE");

		// Tabs show only an icon, with no label.
		groupspec.setIndicator(null, getResources().getDrawable(R.drawable.people));
		groupspec.setContent(new TabHost.TabContentFactory(){
			public View createTabContent(String tag){
				return PeopleContainer;
			}
		});
		myTabHost.addTab(groupspec);

		//Tab for Tasks
		groupspec = myTabHost.newTabSpec("TAB_TASKS");

		groupspec.setIndicator(null, getResources().getDrawable(R.drawable.tasklisticon));
		groupspec.setContent(new TabHost.TabContentFactory(){
			public View createTabContent(String tag){
				return TaskListContainer;
			}
		});

		myTabHost.addTab(groupspec);

		//Tab for Timer
		groupspec = myTabHost.newTabSpec("TAB_TIMER");

		groupspec.setIndicator(null, getResources().getDrawable(R.drawable.tasktimericon));
		groupspec.setContent(new TabHost.TabContentFactory(){
			public View createTabContent(String tag){
				return TimerContainer;
			}
		});

		myTabHost.addTab(groupspec);

		//Tab for FLights Report
		groupspec = myTabHost.newTabSpec("TAB_FLIGHTS");

		groupspec.setIndicator(null, getResources().getDrawable(R.drawable.taskreportsicon));
		groupspec.setContent(new TabHost.TabContentFactory(){
			public View createTabContent(String tag){
				return FlightListContainer;
			}
		});

		myTabHost.addTab(groupspec);

		// tab for CUP
		Intent intent = new Intent().setClass(this, ResultsActivity.class);
		// The results tab hosts ResultsActivity inside this activity group.
		groupspec = myTabHost.newTabSpec("TAB_CUP").setIndicator(null, getResources().getDrawable(R.drawable.cup)).setContent(intent);
		myTabHost.addTab(groupspec);

		// tab for CD
		Intent intent2 = new Intent().setClass(this, ServerStatsActivity.class);
		// The server stats tab. refreshViews shows or hides its indicator depending on whether the
		// server is listening.
		groupspec = myTabHost.newTabSpec("TAB_CD").setIndicator(null, getResources().getDrawable(R.drawable.cd)).setContent(intent2);
		myTabHost.addTab(groupspec);

		// On every tab change the soft keyboard is hidden, the index is saved and the views are
		// refreshed. The flights tab also asks for a scroll to the bottom.
		myTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			public void onTabChanged(String arg0) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(myTabHost.getApplicationWindowToken(), 0);
				if(arg0 == "TAB_PEOPLE") {
					saveSelectedTab(0);
					refreshViews(false,false);

				} else if(arg0 == "TAB_TASKS") {
					saveSelectedTab(1);
					refreshViews(false,false);

				} else if(arg0 == "TAB_TIMER") {
					saveSelectedTab(2);
					refreshViews(false,false);

				} else if(arg0 == "TAB_FLIGHTS") {
					saveSelectedTab(3);
					refreshViews(true,false);

				} else if(arg0 == "TAB_CUP") {
					saveSelectedTab(4);
					refreshViews(false,false);
				} else if(arg0 == "TAB_CD") { 
					// The CD tab only saves its index, without calling refreshViews.
					saveSelectedTab(5);
				}
			}
		});

		// The CD tab's indicator is hidden at start, so a saved tab of 5 opens the results tab (4)
		// instead.
		if (mSelectedTab == 5) saveSelectedTab(4);
		myTabHost.getTabWidget().getChildAt(5).setVisibility(View.GONE);
		// Opens the saved tab once all tabs exist. The change listener is already attached, so it
		// runs for this selection too.
		myTabHost.setCurrentTab(mSelectedTab);
	}

	private int mSelectedTab = 0;

	/**
	 * Keeps three copies of the selected tab in step: this field, InterfaceManager.mSelectedTab
	 * and the SelectedTab preference.
	 */
	private void saveSelectedTab(int i) {
		mSelectedTab = i;
		InterfaceManager.mSelectedTab = i;
		SharedPreferenceManager.setValue("SelectedTab",i, ContestDirector.this);
	}



	/**
	 * Asks whether to install missing text-to-speech data. OK starts the platform's install action
	 * and Cancel does nothing.
	 */
	public void alertInstallTTSData() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.f3k_master)
		.setMessage(R.string.text_to_speech_data_is_missing_press_ok_to_install_it_now_)
		.setPositiveButton(R.string.ok,new  DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent installIntent = new Intent();
				// The intent is started with the new-task flag.
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				getContext().startActivity(installIntent);
			}})
			.setNegativeButton(R.string.cancel, new  DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) {
				}})
				.show();
	}


	/**
	 * Returns this activity. alertInstallTTSData uses it to start the install intent from inside
	 * its dialog listener.
	 */
	public Context getContext() {
		return this;
	}
}
