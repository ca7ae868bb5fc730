/*
 * Builds a settings form for a BTOA device and edits one shared Settings object in place. onCreate
 * inflates the form and gives each control a listener that writes its parsed value into mSettings
 * whenever mSettings is non-null. onPrepareDialog resets the controls, locks the form and calls
 * btoa.loadSettings. setSettings fills the controls from a Settings object and unlocks the form.
 * All state is held in static fields, so onCreate must run before the other two, and
 * onPrepareDialog before setSettings.
 */
package com.nordedor.android.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.nordedor.common.Utils;
import com.nordedor.library.R;
import com.nordedor.network.BTOA;
import com.nordedor.network.BluetoothManager;

import org.openaltimeter.settings.Settings;

public class BTOASettingsDialog {
    /**
     * Set in onPrepareDialog; setSettings casts it to AlertDialog to re-enable the Save button, so
     * it must be assigned first.
     */
    static Dialog mDialog;
    private static ViewGroup parent;
    /**
     * Every listener checks this for null, so control changes made before setSettings runs are not
     * stored.
     */
    static Settings mSettings;
    private static View textEntryView;
    /**
     * Taken from the BTOA in onPrepareDialog and passed to toByteArray on save; a null btoa leaves
     * the previous value in place.
     */
    private static String settingsVersion;
    private static final String TAG = "BTOASettingsDialog";

    private static EditText logIntervalMSTextField;
    private static EditText heightUnitsTextField;
    private static EditText lowVoltageThresholdTextField;
    private static EditText batteryMonitorCalibrationTextField;
    private static Spinner batteryType;
    private static CheckBox sensitiveCheckBox;
    private static CheckBox varioCheckBox;
    private static Spinner midPositionActionComboBox;
    private static Spinner onPositionActionComboBox;
    private static Spinner additionalLogComboBox;
    private static Spinner BTPowerComboBox;
    private static EditText sinkAlarmTextField;

	
	public static Dialog onCreate(final Activity context){
		
		LayoutInflater d_factory = LayoutInflater.from(context);
		// With a non-null parent, inflate attaches the layout to it and returns parent. If
		// findViewById finds nothing, inflate returns the new layout's root. textEntryView is
		// whichever view comes back.
		parent = (ViewGroup)context.findViewById(R.id.btoa_settings_scroll);
		textEntryView = d_factory.inflate(R.layout.dialog_btoa_settings, parent);

		
		logIntervalMSTextField = (EditText)textEntryView.findViewById(R.id.logginginterval_edit);
		logIntervalMSTextField.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable arg0) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			// Fires on every edit, including the setText calls in onPrepareDialog and setSettings.
			// The text is parsed only when Utils.CheckForZeroLengthAndNumber returns false; if
			// "250" passes, logIntervalMS becomes 250.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!Utils.CheckForZeroLengthAndNumber(logIntervalMSTextField))
				{
					if (mSettings!=null) mSettings.logIntervalMS = Integer.parseInt(logIntervalMSTextField.getText().toString().trim());
				}
			}
		});
		
		heightUnitsTextField = (EditText)textEntryView.findViewById(R.id.heightunits_edit);
		heightUnitsTextField.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable arg0) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			// Same guard as the logging interval, but the trimmed text is parsed as a float, so
			// "1.5" stores 1.5f.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!Utils.CheckForZeroLengthAndNumber(heightUnitsTextField))
				{
					if (mSettings!=null) mSettings.heightUnits= Float.parseFloat(heightUnitsTextField.getText().toString().trim());
				}
			}
		});
		
		lowVoltageThresholdTextField = (EditText)textEntryView.findViewById(R.id.lowvoltage_edit);
		lowVoltageThresholdTextField.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable arg0) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			// Float field with the same guard as the other text fields.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!Utils.CheckForZeroLengthAndNumber(lowVoltageThresholdTextField))
				{
					if (mSettings!=null) mSettings.lowVoltageThreshold= Float.parseFloat(lowVoltageThresholdTextField.getText().toString().trim());
				}
			}
		});
		
		batteryMonitorCalibrationTextField = (EditText)textEntryView.findViewById(R.id.batterymonitorcalibration_edit);
		batteryMonitorCalibrationTextField.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable arg0) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			// Float field with the same guard; setSettings later writes the stored value back here
			// as text.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!Utils.CheckForZeroLengthAndNumber(batteryMonitorCalibrationTextField))
				{
					if (mSettings!=null) mSettings.batteryMonitorCalibration= Float.parseFloat(batteryMonitorCalibrationTextField.getText().toString().trim());
				}
			}
		});
		
		batteryType = (Spinner)textEntryView.findViewById(R.id.batterytype_spinner);
		batteryType.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			// arg2 is the spinner position. parseBatteryTypeByte turns it into the stored type,
			// the reverse of batteryTypeToByte in setSettings.
			public void onItemSelected(AdapterView<?> arg0,	View arg1, int arg2, long arg3) {
				if (mSettings!=null) mSettings.batteryType = mSettings.parseBatteryTypeByte(arg2);
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}});
		
		sensitiveCheckBox = (CheckBox)(textEntryView.findViewById(R.id.sensitivelaunchdetector_edit));
		sensitiveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Checkboxes store their state directly, with no parsing.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mSettings!=null) mSettings.sensitive = isChecked;
			}				
		});
		
		varioCheckBox = (CheckBox)(textEntryView.findViewById(R.id.audiovario_edit));
		varioCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mSettings!=null) mSettings.audiovario = isChecked;
			}				
		});
		
		midPositionActionComboBox = (Spinner)textEntryView.findViewById(R.id.switchmidpositionaction_spinner);
		midPositionActionComboBox.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			// The mid and on switch spinners share parseActionByte, so both lists must follow the
			// same position order that actionToByte returns.
			public void onItemSelected(AdapterView<?> arg0,	View arg1, int arg2, long arg3) {
				if (mSettings!=null) mSettings.midPositionAction = mSettings.parseActionByte(arg2);
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}});
		
		onPositionActionComboBox = (Spinner)textEntryView.findViewById(R.id.switchonpositionaction_spinner);
		onPositionActionComboBox.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0,	View arg1, int arg2, long arg3) {
				if (mSettings!=null) mSettings.onPositionAction = mSettings.parseActionByte(arg2);
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}});
		
		additionalLogComboBox = (Spinner)textEntryView.findViewById(R.id.additionallogging_spinner);
		additionalLogComboBox.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0,	View arg1, int arg2, long arg3) {
				// Position mapped through parseAdditionalLogByte, mirrored by logToByte in
				// setSettings.
				if (mSettings!=null) mSettings.additionalLog = mSettings.parseAdditionalLogByte(arg2);
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}});
		
		BTPowerComboBox = (Spinner)textEntryView.findViewById(R.id.bluetoothtransmitpower_spinner);
		BTPowerComboBox.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0,	View arg1, int arg2, long arg3) {
				// Position mapped through parsePowerByte, mirrored by powerToByte in setSettings.
				if (mSettings!=null) mSettings.BTPower = mSettings.parsePowerByte(arg2);
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}});
		
		sinkAlarmTextField = (EditText)textEntryView.findViewById(R.id.sinkalarm_edit);
		sinkAlarmTextField.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable arg0) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			// Integer field with the same guard as the logging interval.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!Utils.CheckForZeroLengthAndNumber(sinkAlarmTextField))
				{
					if (mSettings!=null) mSettings.sinkAlarm = Integer.parseInt(sinkAlarmTextField.getText().toString().trim());
				}
			}
		});
				
        // Save serializes and sends the edited settings, Cancel sends only a closing message, and
        // dismissing by back or outside touch goes through onCancel.
        final Dialog d = new AlertDialog.Builder(context)
        .setTitle(R.string.btoa_settings)
        .setView(textEntryView)
        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Nothing is sent without settings, but the Save button stays disabled until
            	// setSettings runs.
            	if(mSettings!=null)
            	{
            		// Serialization uses the version stored by the last onPrepareDialog that had a
            		// non-null btoa.
            		byte[] writeBuf = mSettings.toByteArray(settingsVersion);
            		
            		
            		// Builds a log line of the signed byte values, each followed by a space, so
            		// {5, -12} gives "5 -12 ".
            		String bytes = "";
            		for(int i = 0; i<writeBuf.length; i++)
            		{
            			bytes = bytes +  (writeBuf[i] + " " );
            		}
            		// The order is fixed: the "ss" message, then the serialized bytes, then "gg".
            		BluetoothManager.sendBluetoothMessage("ss", context);
            		BluetoothManager.writebytes(writeBuf);
            		BluetoothManager.sendBluetoothMessage("gg", context);
            		Utils.Logw(TAG, bytes);
            	}
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Cancel ends with the same "gg" message that closes a save.
            	BluetoothManager.sendBluetoothMessage("gg", context);
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener(){
        	// Runs on back press or outside touch, which bypass the button listeners, so "gg" is
        	// sent here too.
        	public void onCancel(DialogInterface arg0) {
        		BluetoothManager.sendBluetoothMessage("gg", context);
        	}	
        })
        .create();
		// Stops the keyboard from opening by itself when the dialog appears over the text fields.
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return d;
	}
	
	/**
	 * Must be called after onCreate, because it uses the views that onCreate looks up, and before
	 * setSettings, because it stores mDialog.
	 */
	public static void onPrepareDialog(Context context, Dialog dialog, BTOA btoa){
		mDialog = dialog;
		// Locks every control and the Save button until setSettings supplies real values.
		Utils.enableDisableViewGroup(textEntryView, false);
		((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        
		// Resets clear the previous device's values; the empty text still fires the text watchers.
		logIntervalMSTextField.setText("");
		heightUnitsTextField.setText("");
		lowVoltageThresholdTextField.setText("");
		batteryMonitorCalibrationTextField.setText("");
		// Spinners return to fixed starting positions; the battery type starts at position 2, the
		// others at 0.
		batteryType.setSelection(2);
		sensitiveCheckBox.setChecked(false);
		varioCheckBox.setChecked(false);
		midPositionActionComboBox.setSelection(0);
		onPositionActionComboBox.setSelection(0);
		additionalLogComboBox.setSelection(0);
		BTPowerComboBox.setSelection(0);
		sinkAlarmTextField.setText("");
		
		// With a null btoa the form stays locked and settingsVersion keeps its old value.
		if (btoa != null) {
			settingsVersion = btoa.settingsVersion;
			btoa.loadSettings(context);
		}
	}
	
	/**
	 * Fills every control from settings and unlocks the form; it needs onPrepareDialog to have set
	 * mDialog first.
	 */
	public static void setSettings(Settings settings){
		
		// Assigned before the setText calls, so the text watchers they fire write the values back
		// into this same object.
		mSettings = settings;
		
		logIntervalMSTextField.setText(""+settings.logIntervalMS);
		heightUnitsTextField.setText(""+settings.heightUnits);
		lowVoltageThresholdTextField.setText(""+settings.lowVoltageThreshold);
		batteryMonitorCalibrationTextField.setText(""+settings.batteryMonitorCalibration);
		// The *ToByte helpers return spinner positions, the reverse of the parse*Byte calls in the
		// listeners.
		batteryType.setSelection(settings.batteryTypeToByte(settings.batteryType));
		sensitiveCheckBox.setChecked(settings.sensitive);
		varioCheckBox.setChecked(settings.audiovario);
		midPositionActionComboBox.setSelection(settings.actionToByte(settings.midPositionAction));
		onPositionActionComboBox.setSelection(settings.actionToByte(settings.onPositionAction));
		additionalLogComboBox.setSelection(settings.logToByte(settings.additionalLog));
		BTPowerComboBox.setSelection(settings.powerToByte(settings.BTPower));
		sinkAlarmTextField.setText(""+settings.sinkAlarm);
		
		// Unlocking is the last step, so the form cannot be edited while it is only partly filled.
		Utils.enableDisableViewGroup(textEntryView, true);
		((AlertDialog)mDialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	}
	
	
	public String wipeSettings(){
		return null;
		
	}
	

}
