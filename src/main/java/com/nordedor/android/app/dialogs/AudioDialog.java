/*
 * Builds and refreshes an audio settings dialog. onCreate inflates the layout, keeps its widgets
 * in static fields and attaches listeners that copy each edit into the shared Speech object and
 * into SharedPreferenceManager. onPrepareDialog loads the current Speech values back into those
 * widgets before the dialog is shown, and RefreshAudioList rebuilds the list of .wav files offered
 * for play, record and delete. All three methods share the static widget references, so onCreate
 * must run before the other two, and a later onCreate rebinds the fields to the new views. The
 * AudioManager given to onCreate is held by the button listeners and stopped when the dialog is
 * cancelled.
 */
package com.nordedor.android.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nordedor.audio.AudioManager;
import com.nordedor.audio.Speech;
import com.nordedor.common.SharedPreferenceManager;
import com.nordedor.common.Utils;
import com.nordedor.library.R;

import java.util.ArrayList;

/**
 * Has no instance state: every field and method is static, so one set of widgets is live at a
 * time.
 */
public class AudioDialog {

	private static EditText IntroCommentate;
	private static EditText PrepCommentate;
	private static EditText WindowCommentate;
	private static EditText FlightCommentate;
	private static EditText LandingCommentate;
	private static EditText TargetCommentate;

	private static CheckBox DoPrepCommentate;
	private static CheckBox DoIntroCommentate;
	private static CheckBox DoWindowCommentate;
	private static CheckBox DoFlightCommentate;
	private static CheckBox DoLandingCommentate;
	private static CheckBox DoTargetCommentate;
	
	private static CheckBox EnableManageAudio;
	private static CheckBox EnableManageNames;

	private static TextView noAudioMessage;

	private static LinearLayout AudioControls;

	private static TextView AudioFile;

	private static ImageButton AudioPlay;

	private static ImageButton AudioRecord;

	private static ImageButton AudioDelete;

	private static Spinner ManageAudioSpinner;

	private static Spinner FlightVoiceSpeed;
	private static Spinner FlightVoicePitch;
	private static Spinner WindowVoiceSpeed;
	private static Spinner WindowVoicePitch;

	/**
	 * Holds the most recently posted refresh task; each RefreshAudioList call replaces it, and a
	 * task already posted still runs.
	 */
	private static Runnable rRefreshAudioList;

	/**
	 * Created during class initialization with the no-argument constructor, so it posts to the
	 * looper of the thread that first initialized the class, and the refresh work touches widgets
	 * on that thread.
	 */
	private static Handler mHandler = new Handler();

	private static final String TAG = "AudioDialog";
	/**
	 * Gates only the play, record and delete debug lines; the refresh task logs through Utils.Logd
	 * without checking it.
	 */
	private static boolean logEnabled = false;

	public static Dialog onCreate(final Activity context, final Speech speech, final AudioManager audiomanager) {
		// Root folder for every audio path here: getAudioFilesArray scans its subfolders, and
		// Play, Record and Delete receive it along with the selected relative path.
		final String fileRoot = context.getString(R.string.app_root);

		LayoutInflater d_factory = LayoutInflater.from(context);

		final ViewGroup parent = (ViewGroup)context.findViewById(R.id.speech_scroll);
		// With a non-null root, LayoutInflater.inflate attaches the layout to that root and
		// returns the root itself, so textEntryView is then the speech_scroll group, and the
		// record button recolours that group.
		final View textEntryView = d_factory.inflate(R.layout.dialog_speech, parent);

		IntroCommentate = (EditText) textEntryView.findViewById(R.id.contest_PreWindowCommentate_edit);
		// Each text field gets two watchers: one from Utils built from the field, a pattern
		// constant and the default text, then the anonymous one that copies the text into Speech
		// and saves it.
		IntroCommentate.addTextChangedListener(Utils.getNonEmptyREGEXTextWatcher(IntroCommentate, Utils.MATCH_NUMBER_COMMA_ONLY, context.getString(R.string.PreWindowCommentate)));
		IntroCommentate.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				speech.mPreWindowCommentate = IntroCommentate.getText().toString();
				// Empty or whitespace-only text is swapped for the default resource string. The
				// setText call re-enters onTextChanged with non-empty text, so that inner pass
				// saves the default and the recursion stops there; clearing the field therefore
				// stores the default, not an empty string.
				if(speech.mPreWindowCommentate.trim().length() == 0){
					speech.mPreWindowCommentate = context.getString(R.string.PreWindowCommentate);
					IntroCommentate.setText(speech.mPreWindowCommentate);
				}
				// Each text field saves under its own key ending in _V2; the five blocks below
				// repeat this pattern with their own Speech field, default string and key.
				SharedPreferenceManager.setValue("PreWindowCommentate_V2", speech.mPreWindowCommentate, context);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable editable) {}
		});

		PrepCommentate = (EditText) textEntryView.findViewById(R.id.contest_PrepCommentate_edit);
		PrepCommentate.addTextChangedListener(Utils.getNonEmptyREGEXTextWatcher(PrepCommentate, Utils.MATCH_NUMBER_COMMA_ONLY, context.getString(R.string.PrepCommentate)));
		PrepCommentate.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				speech.mPrepCommentate = PrepCommentate.getText().toString();
				if(speech.mPrepCommentate.trim().length() == 0){
					speech.mPrepCommentate = context.getString(R.string.PrepCommentate);
					PrepCommentate.setText(speech.mPrepCommentate);
				}
				SharedPreferenceManager.setValue("PrepCommentate_V2", speech.mPrepCommentate, context);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable editable) {}
		});

		WindowCommentate = (EditText) textEntryView.findViewById(R.id.contest_WindowCommentate_edit);
		WindowCommentate.addTextChangedListener(Utils.getNonEmptyREGEXTextWatcher(WindowCommentate, Utils.MATCH_NUMBER_COMMA_ONLY, context.getString(R.string.WindowCommentate)));
		WindowCommentate.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				speech.mWindowCommentate = WindowCommentate.getText().toString();
				if(speech.mWindowCommentate.trim().length() == 0){
					speech.mWindowCommentate = context.getString(R.string.WindowCommentate);
					WindowCommentate.setText(speech.mWindowCommentate);
				}
				SharedPreferenceManager.setValue("WindowCommentate_V2", speech.mWindowCommentate, context);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable editable) {}
		});

		FlightCommentate = (EditText) textEntryView.findViewById(R.id.contest_FlightCommentate_edit);
		FlightCommentate.addTextChangedListener(Utils.getNonEmptyREGEXTextWatcher(FlightCommentate, Utils.MATCH_NUMBER_COMMA_ONLY, context.getString(R.string.FlightCommentate)));
		FlightCommentate.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				speech.mFlightCommentate = FlightCommentate.getText().toString();
				if(speech.mFlightCommentate.trim().length() == 0){
					speech.mFlightCommentate = context.getString(R.string.FlightCommentate);
					FlightCommentate.setText(speech.mFlightCommentate);
				}
				SharedPreferenceManager.setValue("FlightCommentate_V2", speech.mFlightCommentate, context);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable editable) {}
		});

		LandingCommentate = (EditText) textEntryView.findViewById(R.id.contest_LandingWindowCommentate_edit);
		LandingCommentate.addTextChangedListener(Utils.getNonEmptyREGEXTextWatcher(LandingCommentate, Utils.MATCH_NUMBER_COMMA_ONLY, context.getString(R.string.LandingWindowCommentate)));
		LandingCommentate.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				speech.mLandingWindowCommentate = LandingCommentate.getText().toString();
				if(speech.mLandingWindowCommentate.trim().length() == 0){
					speech.mLandingWindowCommentate = context.getString(R.string.LandingWindowCommentate);
					LandingCommentate.setText(speech.mLandingWindowCommentate);
				}
				SharedPreferenceManager.setValue("LandingWindowCommentate_V2", speech.mLandingWindowCommentate, context);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable editable) {}
		});

		TargetCommentate = (EditText) textEntryView.findViewById(R.id.contest_TargetCommentate_edit);
		TargetCommentate.addTextChangedListener(Utils.getNonEmptyREGEXTextWatcher(TargetCommentate, Utils.MATCH_NUMBER_COMMA_ONLY, context.getString(R.string.TargetCommentate)));
		TargetCommentate.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				speech.mTargetCommentate = TargetCommentate.getText().toString();
				if(speech.mTargetCommentate.trim().length() == 0){
					speech.mTargetCommentate = context.getString(R.string.TargetCommentate);
					TargetCommentate.setText(speech.mTargetCommentate);
				}
				SharedPreferenceManager.setValue("TargetCommentate_V2", speech.mTargetCommentate, context);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable editable) {}
		});


		// Each announcement checkbox stores its flag in Speech and in preferences and enables its
		// text field only while checked, so text for a disabled announcement cannot be edited.
		DoPrepCommentate = (CheckBox) textEntryView.findViewById(R.id.contest_PrepCommentate_check_edit);
		DoPrepCommentate.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				speech.bAnnouncePrep = isChecked;
				SharedPreferenceManager.setValue("bAnnouncePrep_V2", isChecked, context);
				PrepCommentate.setEnabled(isChecked);
			}
		});
		DoIntroCommentate = (CheckBox) textEntryView.findViewById(R.id.contest_PreWindowCommentate_check_edit);
		DoIntroCommentate.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				speech.bAnnouncePreWindow = isChecked;
				SharedPreferenceManager.setValue("bAnnouncePreWindow_V2", isChecked, context);
				IntroCommentate.setEnabled(isChecked);
			}
		});  
		DoWindowCommentate = (CheckBox) textEntryView.findViewById(R.id.contest_WindowCommentate_check_edit);
		DoWindowCommentate.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				speech.bAnnounceWindow = isChecked;
				SharedPreferenceManager.setValue("bAnnounceWindow_V2", isChecked, context);
				WindowCommentate.setEnabled(isChecked);
			}
		});  		
		DoFlightCommentate = (CheckBox) textEntryView.findViewById(R.id.contest_FlightCommentate_check_edit);
		DoFlightCommentate.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				speech.bAnnounceFlight = isChecked;
				SharedPreferenceManager.setValue("bAnnounceFlight_V2", isChecked, context);
				FlightCommentate.setEnabled(isChecked);
			}
		});  
		DoLandingCommentate = (CheckBox) textEntryView.findViewById(R.id.contest_LandingWindowCommentate_check_edit);
		DoLandingCommentate.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				speech.bAnnounceLandingWindow = isChecked;
				SharedPreferenceManager.setValue("bAnnounceLandingWindow_V2", isChecked, context);
				LandingCommentate.setEnabled(isChecked);
			}
		});  
		DoTargetCommentate = (CheckBox) textEntryView.findViewById(R.id.contest_TargetCommentate_check_edit);
		DoTargetCommentate.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				speech.bAnnounceTarget = isChecked;
				SharedPreferenceManager.setValue("bAnnounceTarget_V2", isChecked, context);
				TargetCommentate.setEnabled(isChecked);
			}
		});  		

		// These two boxes choose which folders getAudioFilesArray scans; toggling either saves the
		// flag and queues a refresh using both current flags from Speech.
		EnableManageAudio = (CheckBox) textEntryView.findViewById(R.id.manage_audio_enable);
		EnableManageAudio.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				speech.isCustomAudioEnabled = isChecked;
				SharedPreferenceManager.setValue("bEnableManageAudio", isChecked, context);
				RefreshAudioList(speech.isCustomNamesEnabled, speech.isCustomAudioEnabled, context, fileRoot);
			}
		});  
		EnableManageNames = (CheckBox) textEntryView.findViewById(R.id.manage_names_enable);
		EnableManageNames.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				speech.isCustomNamesEnabled = isChecked;
				SharedPreferenceManager.setValue("bEnableManageNames", isChecked, context);
				RefreshAudioList(speech.isCustomNamesEnabled, speech.isCustomAudioEnabled, context, fileRoot);
			}
		});  
		// Gets its adapter only in RefreshAudioList and its item listener only in onPrepareDialog.
		ManageAudioSpinner = (Spinner) textEntryView.findViewById(R.id.selectaudio_spinner);

		FlightVoiceSpeed = (Spinner) textEntryView.findViewById(R.id.flight_voice_speed_spinner);
		FlightVoiceSpeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected (AdapterView<?> parent, View view, int position, long id){
				// The selected position indexes the integer value array and the entry is divided
				// by 10f; for example an entry of 15 gives a speed of 1.5f. Flight and window
				// speed share one array, so the same position gives the same value in both.
				speech.FLIGHT_SPEED = context.getResources().getIntArray(R.array.voice_speedValuesArray)[FlightVoiceSpeed.getSelectedItemPosition()] / 10f;
				SharedPreferenceManager.setValue("FLIGHT_SPEED", speech.FLIGHT_SPEED, context);
			}
			public void onNothingSelected (AdapterView<?> parent) {}
		});
		FlightVoicePitch = (Spinner) textEntryView.findViewById(R.id.flight_voice_pitch_spinner);
		FlightVoicePitch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected (AdapterView<?> parent, View view, int position, long id){
				// Pitch uses its own array with the same tenths scaling, so an entry of 8 gives
				// 0.8f.
				speech.FLIGHT_PITCH = context.getResources().getIntArray(R.array.voice_pitchValuesArray)[FlightVoicePitch.getSelectedItemPosition()] / 10f;
				SharedPreferenceManager.setValue("FLIGHT_PITCH", speech.FLIGHT_PITCH, context);
			}
			public void onNothingSelected (AdapterView<?> parent) {}
		});
		WindowVoiceSpeed = (Spinner) textEntryView.findViewById(R.id.window_voice_speed_spinner);
		WindowVoiceSpeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected (AdapterView<?> parent, View view, int position, long id){
				speech.WINDOW_SPEED = context.getResources().getIntArray(R.array.voice_speedValuesArray)[WindowVoiceSpeed.getSelectedItemPosition()] / 10f;
				SharedPreferenceManager.setValue("WINDOW_SPEED", speech.WINDOW_SPEED, context);
			}
			public void onNothingSelected (AdapterView<?> parent) {}
		});
		WindowVoicePitch = (Spinner) textEntryView.findViewById(R.id.window_voice_pitch_spinner);
		WindowVoicePitch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected (AdapterView<?> parent, View view, int position, long id){
				speech.WINDOW_PITCH = context.getResources().getIntArray(R.array.voice_pitchValuesArray)[WindowVoicePitch.getSelectedItemPosition()] / 10f;
				SharedPreferenceManager.setValue("WINDOW_PITCH", speech.WINDOW_PITCH, context);
			}
			public void onNothingSelected (AdapterView<?> parent) {}
		});

		noAudioMessage = (TextView) textEntryView.findViewById(R.id.noaudiomessage);
		AudioControls = (LinearLayout) textEntryView.findViewById(R.id.audiocontrols);
		AudioFile = (TextView) textEntryView.findViewById(R.id.audiofile_text);
		AudioPlay = (ImageButton) textEntryView.findViewById(R.id.play_icon);
		AudioRecord = (ImageButton) textEntryView.findViewById(R.id.record_icon);
		AudioDelete = (ImageButton) textEntryView.findViewById(R.id.delete_icon);

		// Passes the selected relative path, such as "tts/flight_voice/start_timer", together with
		// fileRoot.
		AudioPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (logEnabled) Utils.Logd(TAG, "Play " + ManageAudioSpinner.getSelectedItem());
				audiomanager.Play((String)ManageAudioSpinner.getSelectedItem(), context, fileRoot);
			}
		});

		AudioRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (logEnabled) Utils.Logd(TAG, "Record " + ManageAudioSpinner.getSelectedItem());
				// Toggles on audiomanager.isRecording: while recording, a press stops it and
				// restores the transparent background and record icon; otherwise it starts
				// recording, turning the background red and showing the stop icon until the next
				// press.
				if(audiomanager.isRecording){
					textEntryView.setBackgroundColor(Color.TRANSPARENT);
					AudioRecord.setImageResource(R.drawable.recordicon);
					audiomanager.Stop();
				}else{
					// With no adapter or an empty list getSelectedItem returns null, and the press
					// then changes nothing.
					if(ManageAudioSpinner.getSelectedItem() != null){
						textEntryView.setBackgroundColor(Color.RED);
						AudioRecord.setImageResource(R.drawable.stopicon);
						audiomanager.Record((String)ManageAudioSpinner.getSelectedItem(), context, fileRoot);
					}
				}
			}
		});

		AudioDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (logEnabled) Utils.Logd(TAG, "Delete " + ManageAudioSpinner.getSelectedItem());
				audiomanager.Delete((String)ManageAudioSpinner.getSelectedItem(), fileRoot);
				// Rebuilds the list after Delete so the spinner shows what the folders now hold.
				RefreshAudioList(speech.isCustomNamesEnabled, speech.isCustomAudioEnabled, context, fileRoot);
			}
		});

		final Dialog d = new AlertDialog.Builder(context)
		.setTitle(R.string.manageaudiodialog)
		.setView(textEntryView)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			// The dialog has no buttons, so cancelling it with back or an outside touch is the
			// path that calls Stop on the shared AudioManager.
			public void onCancel(DialogInterface dialog) {
				audiomanager.Stop();
			}})
		.create();
		// Keeps the soft keyboard hidden when the dialog opens, even though it holds six text
		// fields.
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		return d;
	}

	/**
	 * Must follow onCreate, since it writes into the static widgets. The setText calls reach the
	 * watchers and setChecked reaches the checkbox listeners when the state changes, so loading
	 * values also writes them back to Speech and preferences.
	 */
	public static void onPrepareDialog(final Context context, Dialog dialog, Speech speech){
		final String fileRoot = context.getString(R.string.app_root);
		IntroCommentate.setText("" + speech.mPreWindowCommentate);
		WindowCommentate.setText("" + speech.mWindowCommentate);
		PrepCommentate.setText("" + speech.mPrepCommentate);
		FlightCommentate.setText("" + speech.mFlightCommentate);
		LandingCommentate.setText("" + speech.mLandingWindowCommentate);
		TargetCommentate.setText("" + speech.mTargetCommentate);

		DoIntroCommentate.setChecked(speech.bAnnouncePreWindow);
		DoPrepCommentate.setChecked(speech.bAnnouncePrep);
		DoWindowCommentate.setChecked(speech.bAnnounceWindow);
		DoFlightCommentate.setChecked(speech.bAnnounceFlight);
		DoLandingCommentate.setChecked(speech.bAnnounceLandingWindow);
		DoTargetCommentate.setChecked(speech.bAnnounceTarget);

		// stored speed and pitch are scaled by 10 to match the integer value arrays
		WindowVoiceSpeed.setSelection(Utils.findIntArrayItemIndex((int)(speech.WINDOW_SPEED * 10), context.getResources().getIntArray(R.array.voice_speedValuesArray)));
		// The int cast truncates rather than rounds, so a pitch of 0.8f is looked up as 8 only
		// when the product is not just below it.
		WindowVoicePitch.setSelection(Utils.findIntArrayItemIndex((int)(speech.WINDOW_PITCH * 10), context.getResources().getIntArray(R.array.voice_pitchValuesArray))); 
		FlightVoiceSpeed.setSelection(Utils.findIntArrayItemIndex((int)(speech.FLIGHT_SPEED * 10), context.getResources().getIntArray(R.array.voice_speedValuesArray)));
		FlightVoicePitch.setSelection(Utils.findIntArrayItemIndex((int)(speech.FLIGHT_PITCH * 10), context.getResources().getIntArray(R.array.voice_pitchValuesArray))); 

		// The list is first built from the stored flags; the setChecked calls below reach their
		// listeners only if a box changes state, and each such change queues another refresh.
		RefreshAudioList(speech.isCustomNamesEnabled, speech.isCustomAudioEnabled, context, fileRoot);
		EnableManageAudio.setChecked(speech.isCustomAudioEnabled);
		EnableManageNames.setChecked(speech.isCustomNamesEnabled);
		// Replaced on every prepare; it only rewrites the label text and does not touch audio.
		ManageAudioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected (AdapterView<?> parent, View view, int position, long id){
				// The adapter holds the files listed when it was built, so the selected item is the
				// file shown. For example, "tts/flight_voice/start_timer" is shown as "flight
				// voice/start timer".
				AudioFile.setText(ManageAudioSpinner.getSelectedItem().toString()
						.replace("-", " ").replace("tts/", "").replace("names/", "").replace("_", " "));
			}
			public void onNothingSelected (AdapterView<?> parent) {}
		});
	}

	/**
	 * Scans in a fixed order: names, names/recorded, window voice, its recorded folder, flight
	 * voice, its recorded folder. Each Utils.getFileListAbs call gets a folder under fileRoot, the
	 * .wav extension and a prefix equal to the subpath, so the list holds paths relative to
	 * fileRoot. With both flags false the result is an empty list.
	 */
	private static ArrayList<String> getAudioFilesArray(boolean isCustomNamesEnabled, boolean isCustomAudioEnabled, String fileRoot){
		ArrayList<String> files = null;
		try {
			files = new ArrayList<String>();
			// Name files come only from the names folder and its recorded subfolder.
			if (isCustomNamesEnabled) {
				ArrayList<String> found = Utils.getFileListAbs(fileRoot + "/names/", ".wav", "names/");
				for (String s : found) files.add(s);

				found = Utils.getFileListAbs(fileRoot + "/names/recorded/", ".wav", "names/recorded/");
				for (String s : found) files.add(s);
			}

			// Window voice entries come before flight voice entries, so their spinner positions
			// are lower.
			if (isCustomAudioEnabled) {
				ArrayList<String> found = Utils.getFileListAbs(fileRoot + "/tts/window_voice/", ".wav", "tts/window_voice/");
				for (String s : found) files.add(s);

				found = Utils.getFileListAbs(fileRoot + "/tts/window_voice/recorded/", ".wav", "tts/window_voice/recorded/");
				for (String s : found) files.add(s);

				found = Utils.getFileListAbs(fileRoot + "/tts/flight_voice/", ".wav", "tts/flight_voice/");
				for (String s : found) files.add(s);

				found = Utils.getFileListAbs(fileRoot + "/tts/flight_voice/recorded/", ".wav", "tts/flight_voice/recorded/");
				for (String s : found) files.add(s);
			}
		} catch (Exception e) {
			// Any exception discards the partly built list and returns null; RefreshAudioList
			// treats null the same as an empty list.
			files = null;
		}
		return files;
	}

	/**
	 * The work is posted to mHandler, so even with a zero delay it runs after the calling listener
	 * returns. The runnable captures the flags, context and fileRoot as final copies, so a later
	 * toggle does not change a refresh already queued.
	 */
	public static void RefreshAudioList(final boolean isCustomNamesEnabled, final boolean isCustomAudioEnabled, final Context context, final String fileRoot){

		rRefreshAudioList = 
				new Runnable(){ public void run(){
					// Captured before the adapter is replaced; for example, if position 2 was
					// selected and that file was deleted, setSelection(2) then lands on whichever
					// file now sits at index 2.
					int selected = ManageAudioSpinner.getSelectedItemPosition();
					ArrayList<String> audioFiles = getAudioFilesArray(isCustomNamesEnabled, isCustomAudioEnabled, fileRoot);
					// A null or empty list both show the no-audio message and hide the play,
					// record and delete controls.
					if(audioFiles != null && audioFiles.size() != 0){
						Utils.Logd(TAG, "audioFiles has " + audioFiles.size() + " files");

						noAudioMessage.setVisibility(View.GONE);
						AudioControls.setVisibility(View.VISIBLE);
						// Builds a new adapter over the new list on each refresh; each row shows
						// the raw relative path, while the label below shows the cleaned-up name.
						ArrayAdapter<String> audiospinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, audioFiles);
						audiospinnerArrayAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
						ManageAudioSpinner.setAdapter(audiospinnerArrayAdapter);
						audiospinnerArrayAdapter.notifyDataSetChanged();
						ManageAudioSpinner.setSelection(selected);  // after refresh restore the previously selected item
						ManageAudioSpinner.refreshDrawableState();
					} else {
						Utils.Logd(TAG, "audioFiles == null");
						noAudioMessage.setVisibility(View.VISIBLE);
						AudioControls.setVisibility(View.GONE);

					}
				}
				};

				// Queued rather than run inline so that it runs after the current listener
				// returns.
				mHandler.postDelayed(rRefreshAudioList, 0);
	}

}
