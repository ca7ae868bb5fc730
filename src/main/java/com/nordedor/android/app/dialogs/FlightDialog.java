/*
 * Edits the flight that is selected in the contest's flight list. onCreate loads that flight into
 * a static field, inflates the layout and adds listeners that write each widget change straight
 * into that flight. onPrepareDialog loads the selected flight again before each showing and copies
 * its values into the widgets. Setting those values fires the same listeners, which write the same
 * values back. The widget fields are static and are set only in onCreate, so onCreate must run
 * before onPrepareDialog.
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

import com.nordedor.android.app.ContestDirector;
import com.nordedor.android.app.InterfaceManager;
import com.nordedor.common.TimeFunctions;
import com.nordedor.common.Utils;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.Flight;
import com.nordedor.library.R;

public class FlightDialog {
	/**
	 * Every listener writes to this flight, so edits go to whichever flight onCreate or
	 * onPrepareDialog loaded last.
	 */
	private static Flight flight = null;
	
	private static EditText FlightManualDuration;
	private static EditText FlightPenalty;
	private static Spinner FlightPenaltyReason;
	private static CheckBox FlightLandedOut;
	private static CheckBox FlightDisregard;
	
	public static Dialog onCreate(final Activity context, Contest contest) {
		flight = contest.TheFlightList.Flights.get(contest.TheFlightList.getSelectedFlight());
		LayoutInflater d_factory = LayoutInflater.from(context);
		ViewGroup parent = (ViewGroup) context.findViewById(R.id.flightedit_scroll);
		View textEntryView = d_factory.inflate(R.layout.dialog_edit_flight, parent);

		FlightPenaltyReason = (Spinner) textEntryView.findViewById(R.id.flightPenaltyOrDisregardReason_spinner);
		FlightPenaltyReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Stores the selected item id, cast to int, as the penalty reason; onPrepareDialog
				// restores it by passing the same number to setSelection.
				flight.setPenaltyReason((int)FlightPenaltyReason.getSelectedItemId());
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		FlightPenalty = (EditText) textEntryView.findViewById(R.id.flightPenalty_edit);
		FlightPenalty.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The text is parsed only when Utils.CheckForZeroLengthAndNumber returns false;
				// otherwise the flight keeps its previous penalty.
				if (!Utils.CheckForZeroLengthAndNumber(FlightPenalty))
					flight.setPenalty(Integer.parseInt(FlightPenalty.getText().toString().trim()));
			}
			public void afterTextChanged(Editable arg0) {}
		});
		
		FlightManualDuration = (EditText) textEntryView.findViewById(R.id.flightManualDuration_edit);
		FlightManualDuration.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The same check guards the manual duration, so text it rejects leaves the stored
				// duration unchanged.
				if (!Utils.CheckForZeroLengthAndNumber(FlightManualDuration))
					flight.setManualDuration(Integer.parseInt(FlightManualDuration.getText().toString().trim()));
			}
			public void afterTextChanged(Editable arg0) {}
		});


		FlightLandedOut = (CheckBox) textEntryView.findViewById(R.id.flightLandedOut_edit);
		FlightLandedOut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
	    	flight.setLandedOut(isChecked);
	    }
		});

		FlightDisregard = (CheckBox) textEntryView.findViewById(R.id.flightDisregard_edit);
		FlightDisregard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
	    	flight.setDisregard(isChecked);
	    }
		});

		Dialog d = new AlertDialog.Builder(context)
				.setTitle(R.string._edit_flight)
				.setView(textEntryView)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Casting the context to ContestDirector means the activity passed to onCreate
					// must be one; cancelling refreshes its flight list and notifies
					// InterfaceManager of the change.
					public void onCancel(DialogInterface arg0) {
						((ContestDirector)context).refreshFlightList(true, false);
						InterfaceManager.NotifyChanged(false, false, true);
					}
				})
				.create();

		// Keeps the soft keyboard hidden when the dialog opens, even though the dialog contains
		// edit fields.
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		return d;
	}

	public static void onPrepareDialog(final Context context, Dialog dialog, Contest contest) {
		// update the data in the Flight dialog.
		if (contest.TheFlightList.getSelectedFlight() > -1 && contest.TheFlightList.Flights != null) {
			// Loads the flight again because the selection may have changed since onCreate or the
			// last showing.
			flight = contest.TheFlightList.Flights.get(contest.TheFlightList.getSelectedFlight());
			FlightPenaltyReason.setSelection(flight.getPenaltyReason());
			// Turns the int into text; setting it fires the TextWatcher, which parses the value
			// back into the same flight.
			FlightPenalty.setText("" + flight.getPenalty());
			FlightManualDuration.setText("" + flight.getManualDuration());
			FlightLandedOut.setChecked(flight.getLandedOut());
			FlightDisregard.setChecked(flight.getDisregard());
			// Adds the flight's absolute duration in parentheses after the title, formatted by
			// TimeFunctions.getDurationShort.
			dialog.setTitle(context.getString(R.string._edit_flight) + " (" + TimeFunctions.getDurationShort(flight.getDurationAbs(), 10) + ")");
		}
	}
}
