/*
 * Screen that lets the user pick a network mode and GPS setting and, while the results tab is
 * selected, redraws a live two-part results table once a second. onCreate wires the server
 * spinner, manual-address field and GPS check box to InterfaceManager, GPSManager and shared
 * preferences. onResume starts the rRedraw loop on mHandler and onPause stops it. Each pass
 * rebuilds ContestResults from the contest's result list, and setResultTables then updates the
 * position table (place and pilot) and the results table (points, percent and one cell per task
 * column). Both tables reuse existing TableRows and rewrite only cells whose cached values
 * changed.
 */
package com.nordedor.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.nordedor.android.app.InterfaceManager.ClientModes;
import com.nordedor.common.SharedPreferenceManager;
import com.nordedor.common.Strings;
import com.nordedor.common.TimeFunctions;
import com.nordedor.common.Utils;
import com.nordedor.f3k.results.ContestResults;
import com.nordedor.f3k.results.ResultColumn;
import com.nordedor.f3k.results.ResultItem;
import com.nordedor.f3k.results.ResultRow;
import com.nordedor.library.R;
import com.nordedor.network.GPSManager;

import java.util.ArrayList;
import java.util.List;

public class ResultsActivity extends Activity {
	/**
	 * Runs both the one-second redraw loop and the back-press reset, so clearing its callbacks
	 * stops both.
	 */
	private Handler mHandler = new Handler();

	private static List<CharSequence> servers = null;
	/**
	 * False while onCreate sets the controls, so listener calls made by that setup (setChecked,
	 * setText) do not write back into InterfaceManager, GPSManager or preferences.
	 */
	private static boolean hasLoaded = false;

	/**
	 * Snapshot of the ContestResults arrays taken by setResultTables; the column click dialogs
	 * read these rather than the live arrays.
	 */
	private static ResultRow[] rows = null;
	private static ResultColumn[] columns = null;

	private TextView textviewMultiPlayerInfo, textviewResultsLabel;

	private static Spinner SelectServerSpinner;
	private static EditText SelectServerManualName;
	private static CheckBox GPSEnabled;

	private LinearLayout ResultsTablesLayout;
	private TableLayout tablelayoutResultsTable, tablelayoutPositionTable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.cup_container);

		// Reset first because the flag is static and may still be true from an earlier instance of
		// this screen.
		hasLoaded = false;

		textviewMultiPlayerInfo = (TextView) findViewById(R.id.multiplayer_text);
		textviewMultiPlayerInfo.setText(Html.fromHtml(getString(R.string.multiplayer_text)));
		textviewMultiPlayerInfo
				.setMovementMethod(LinkMovementMethod.getInstance());

		tablelayoutResultsTable = (TableLayout) findViewById(R.id.resulttable);
		tablelayoutPositionTable = (TableLayout) findViewById(R.id.positiontable);
		textviewResultsLabel = (TextView) findViewById(R.id.textResultsLabel);
		ResultsTablesLayout = (LinearLayout) findViewById(R.id.ResultsTablesLayout);

		GPSEnabled = (CheckBox) findViewById(R.id.gpsenable);
		GPSEnabled
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking registers listeners only if GPS is not already on, unchecking
						// always deregisters, and the resulting GPSManager state (not isChecked
						// itself) is saved under "bEnableGPS".
						if (hasLoaded) {
							if (!GPSManager.isGPSEnabled() && isChecked) {
								GPSManager.registerListeners(ResultsActivity.this);
							} else if (!isChecked) {
								GPSManager.deregisterListeners();
							}
							GPSManager.setGPSEnabled(isChecked);
							SharedPreferenceManager.setValue("bEnableGPS", GPSManager.isGPSEnabled(),
									ResultsActivity.this);
						}
					}
				});

		SelectServerSpinner = (Spinner) findViewById(R.id.selectserver_spinner);
		SelectServerManualName = (EditText) findViewById(R.id.selectservermanual_edit);

		SelectServerManualName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke stores the whole field text as the server and re-applies the
				// network mode for whatever spinner item is selected.
				if (hasLoaded) {
					InterfaceManager.setServer(SelectServerManualName.getText().toString());
					setNetworkMode("SelectServerManualName.onTextChanged");
				}
			}
		});

		SelectServerSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if (hasLoaded) {
					setNetworkMode("SelectServerSpinner.onItemSelected");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// The item order matters: setNetworkMode and setControls read position 0 as off, 1 as
		// local search, 2 as the fixed named server, count-2 as manual address and count-1 as
		// hosting. With these five items, count-2 is 3 and count-1 is 4.
		servers = new ArrayList<CharSequence>();
		servers.add(getString(R.string.multi_player_off));
		servers.add(getString(R.string.join_a_local_contest));
		servers.add(getString(R.string.join_the_f3k_masters));
		servers.add(getString(R.string.enter_a_manual_address));
		servers.add(getString(R.string.host_a_local_contest));
		ArrayAdapter<CharSequence> sadapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item, servers);
		sadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SelectServerSpinner.setAdapter(sadapter);

		GPSEnabled.setChecked(GPSManager.isGPSEnabled());

		// The checks run in priority order, so a listening server wins over every other state. If
		// none match, the spinner stays on item 0 (off).
		if (InterfaceManager.isServerListening()) {
			SelectServerSpinner.setSelection(SelectServerSpinner.getCount() - 1);
		} else if (InterfaceManager.getServer() != null
				&& InterfaceManager.getServer().equals("contest.scoring-host.example")) {
			SelectServerSpinner.setSelection(2);
		} else if (InterfaceManager.isManualServer()) {
			SelectServerSpinner.setSelection(SelectServerSpinner.getCount() - 2);
		} else if (InterfaceManager.isNetworkEnabled()) {
			SelectServerSpinner.setSelection(1);
		}

		// The field is filled whatever mode was chosen, so switching to the manual item later
		// shows the current server.
		if (InterfaceManager.getServer() != null) {
			SelectServerManualName.setText(""
					+ InterfaceManager.getServer());
		}

		hasLoaded = true;
	}

	public void stopTimers() {
		mHandler.removeCallbacksAndMessages(null);
	}

	public void startTimers() {
		mHandler.post(rRedraw);
	}

	/**
	 * The caller string is not read here. Any position above 0 turns networking on. For example,
	 * position 3 with five items equals count-2, so the typed address is copied into
	 * InterfaceManager before MANUAL_ADDRESS is set. Position 4 equals count-1 and starts hosting
	 * under the current timer name. Both preference flags are saved after the mode change, and
	 * setControls then shows or hides the manual field.
	 */
	private void setNetworkMode(String caller) {

		if (SelectServerSpinner.getSelectedItemPosition() > 0) {
			InterfaceManager.setNetworkEnabled(true);
		} else {
			InterfaceManager.setNetworkEnabled(false);
		}

		if (SelectServerSpinner.getSelectedItemPosition() == 1) {
			InterfaceManager.setNetworkMode(this, ClientModes.SEARCH_FOR_SERVER,
					null);
		} else if (SelectServerSpinner.getSelectedItemPosition() == (SelectServerSpinner
				.getCount() - 1)) {
			InterfaceManager.setNetworkMode(this, ClientModes.SERVER_RUNNING,
					InterfaceManager.getContest().TheContestSettings.getCurrentTimerName());
		} else if (SelectServerSpinner.getSelectedItemPosition() == (SelectServerSpinner
				.getCount() - 2)) {
			InterfaceManager.setServer(SelectServerManualName
					.getText().toString());
			InterfaceManager.setNetworkMode(this, ClientModes.MANUAL_ADDRESS, null);
		} else {
			if (SelectServerSpinner.getSelectedItemPosition() == 2) {
				InterfaceManager.setNetworkMode(this, ClientModes.F3K_MASTERS, null);
			} else {
				InterfaceManager.setNetworkMode(this, ClientModes.DISABLED, null);
			}
		}
		
		SharedPreferenceManager.setValue("bEnableNetwork", InterfaceManager.isNetworkEnabled(),
				this);
		SharedPreferenceManager.setValue("bManualServer", InterfaceManager.isManualServer(), this);
		setControls();
	}

	private boolean hasBeenPressed = false;

	@Override
	public void onBackPressed() {
		// The first press only warns and arms the flag. A second press within 1000 ms, before
		// resetBackPressed clears it, leaves the screen.
		if (!hasBeenPressed) {
			Toast.makeText(this, R.string.press_back_again_to_exit_, Toast.LENGTH_SHORT).show();
			hasBeenPressed = true;
			mHandler.postDelayed(resetBackPressed, 1000);
		} else {
			hasBeenPressed = false;
			super.onBackPressed();
		}
	}

	private Runnable resetBackPressed = new Runnable() {
		public void run() {
			hasBeenPressed = false;
		}
	};

	@Override
	public void onPause() {
		// Stopping the loop before pausing means no redraw touches the views while the screen is
		// hidden. Any pending back-press reset is dropped too.
		stopTimers();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posts the redraw immediately, so results appear on resume without waiting a second.
		startTimers();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void xupdateResultsUI(final TableLayout ThePositionTable,
			final TableLayout TheResultsTable) {

		UpdateUI = new Runnable() {
			public void run() {
				if (ContestResults.mResultColumns.length > 0) {
					textviewResultsLabel.setVisibility(View.GONE);
					ResultsTablesLayout.setVisibility(View.VISIBLE);

					// Clear the current layout contents
					tablelayoutPositionTable.removeAllViews();
					tablelayoutResultsTable.removeAllViews();

					// Now put the given tables in their place
					tablelayoutPositionTable.addView(ThePositionTable);
					tablelayoutResultsTable.addView(TheResultsTable);

				} else {
					ResultsTablesLayout.setVisibility(View.GONE);
					textviewResultsLabel.setText(getString(R.string.results_info));
					textviewResultsLabel.setVisibility(View.VISIBLE);
				}
			}
		};
		mHandler.postDelayed(UpdateUI, 0);
	}

	private Runnable UpdateUI;

	/**
	 * One key per task column, in header order, so header titles are rewritten only when a
	 * column's key changes.
	 */
	private ArrayList<String> headerValues = new ArrayList<String>();

	/**
	 * Cache of the last key shown in each result cell, indexed like the results table's children.
	 * Entry 0 is an empty list for the header row, so pilot row n uses entry n.
	 */
	ArrayList<ArrayList<String>> scoreRows = new ArrayList<ArrayList<String>>();

	/**
	 * One shared layout object is given to every header and cell view.
	 */
	TableRow.LayoutParams param = new TableRow.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	ArrayList<Object> theResultItems = null;

	/**
	 * The header sits at child 0 of both tables and is built once. Task titles start at results
	 * header child 2, after the points and percent cells. For example, a column with taskindex 0
	 * named "A" gets the key "1A" plus its start time and the title "1) A" above its friendly
	 * date.
	 */
	private void setHeaders(ResultColumn[] columns) {

		TableRow phr, rhr;

		// Position table header row
		if (tablelayoutPositionTable.getChildCount() > 0) {
			phr = (TableRow) tablelayoutPositionTable.getChildAt(0);
		} else {
			phr = new TableRow(ResultsActivity.this);
			phr.setLayoutParams(param);

			tablelayoutPositionTable.addView(phr);
		}

		// Results table header row
		if (tablelayoutResultsTable.getChildCount() > 0) {
			rhr = (TableRow) tablelayoutResultsTable.getChildAt(0);
		} else {
			rhr = new TableRow(ResultsActivity.this);
			rhr.setLayoutParams(param);

			tablelayoutResultsTable.addView(rhr);

			// Adds the header's slot in scoreRows, which keeps pilot row indexes aligned with the
			// table children.
			scoreRows.add(new ArrayList<String>());
		}

		if (phr.getChildCount() == 0) {
			// Now add the header contents: an empty position cell and "Pilot"
			phr.addView(newTextView(ResultsActivity.this, "\n\n", param, Gravity.LEFT));

			phr.addView(newTextView(ResultsActivity.this, getString(R.string.pilot)
					+ "\n\n", param, Gravity.LEFT));

		}

		if (rhr.getChildCount() == 0) {
			rhr.addView(newTextView(ResultsActivity.this,
					getString(R.string.points) + "\n\n", param, Gravity.LEFT));

			rhr.addView(newTextView(ResultsActivity.this, "%\n\n", param, Gravity.LEFT));
		}

		int index = 0;
		for (ResultColumn c : columns) {
			String key = "" + (c.taskindex + 1) + c.taskname
					+ c.taskoriginalstarttime;
			if (headerValues.size() < (index + 1) || !key.equals(headerValues.get(index))) {
				String title = "" + (c.taskindex + 1) + ") " + c.taskname + "\n"
						+ Utils.getFriendlyDate(c.taskoriginalstarttime, "\n");

				if (headerValues.size() < (index + 1)) {
					headerValues.add(key);
					TextView headercell = newTextView(ResultsActivity.this, title, param, Gravity.LEFT);
					headercell.setOnClickListener(getResultsListener(index));
					rhr.addView(headercell);
				} else {
					headerValues.set(index, key);
					if (rhr.getChildAt(index + 2) != null) {
						((TextView) rhr.getChildAt(index + 2)).setText(title);
					}
				}
			}
			index++;
		}

		// Trims header cells and cached keys for columns that no longer exist, so with 3 columns
		// the header keeps exactly 5 children.
		while (rhr.getChildCount() > columns.length + 2) {
			rhr.removeViewAt(columns.length + 2);
		}
		while (headerValues.size() > columns.length) {
			headerValues.remove(headerValues.size() - 1);
		}

	}

	/**
	 * The dialog lists every pilot who has a cell in column colindex, with their flight group and
	 * normalized score. Task name, description, number and start time are taken from the last such
	 * cell. If no row has a cell, the title shows task 0, dashes and the date for time 0.
	 */
	View.OnClickListener getResultsListener(final int colindex) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String message = "";
				String taskname = "-";
				String taskdescription = "-";
				long originalstarttime = 0;
				int tasknumber = 0;

				for (ResultRow row : rows) {
					if (row.mResultCells[colindex] != null) {
						message += row.name
								+ " ("
								+ Strings
										.getCharFromInt(row.mResultCells[colindex].FlightGroup)
								+ "): " + row.mResultCells[colindex].NormalizedScore + " " + getString(R.string._points) + "\n";

						taskname = row.mResultCells[colindex].TaskName;
						taskdescription = row.mResultCells[colindex].TaskDescription;
						originalstarttime = row.mResultCells[colindex].TaskOriginalStartTime;
						tasknumber = row.mResultCells[colindex].TaskIndex + 1;

						// ValidFlights is a comma-separated list of seconds. Each numeric entry is
						// scaled to milliseconds and formatted, and any other entry shows "-", so
						// "45, x" adds a formatted 45 seconds and then " -".
						String[] flights = row.mResultCells[colindex].ValidFlights
								.split(",");
						for (String flight : flights) {

							if (Utils.isNumeric(flight.trim())) {
								message += " " + TimeFunctions.getDurationShort((Long.parseLong(flight.trim()) * 1000), 1000);
							} else {
								message += " -";
							}
						}
						message += "\n\n";
					}
				}

				new AlertDialog.Builder(
						ResultsActivity.this)
						.setTitle(
								"" + tasknumber + ") " + taskname + ", "
										+ taskdescription + ". "
										+ Utils.getFriendlyDate(originalstarttime, " "))
						.setMessage(message).show();
			}
		};
	}

	/**
	 * Synchronized so that two redraw passes never edit the tables and scoreRows at the same time.
	 */
	private synchronized void setResultTables() {
		rows = ContestResults.mResultRows;
		columns = ContestResults.mResultColumns;

		setHeaders(columns);

		if (rows.length > 0) {
			textviewResultsLabel.setVisibility(View.GONE);
			ResultsTablesLayout.setVisibility(View.VISIBLE);

			TableRow ptr, rtr;
			String name, score, percent;
			// count is both the table child index of the current pilot row and the place shown for
			// it, starting at 1 because child 0 is the header.
			int count = 1, colindex;

			for (ResultRow r : rows) {
				if (tablelayoutPositionTable.getChildCount() > count) {
					ptr = (TableRow) tablelayoutPositionTable.getChildAt(count);
				} else {
					ptr = new TableRow(ResultsActivity.this);
					ptr.setLayoutParams(param);
					tablelayoutPositionTable.addView(ptr);
				}

				if (tablelayoutResultsTable.getChildCount() > count) {
					rtr = (TableRow) tablelayoutResultsTable.getChildAt(count);
				} else {
					// A new results row also gets its scoreRows slot, so scoreRows.get(count)
					// exists below.
					scoreRows.add(new ArrayList<String>());
					rtr = new TableRow(ResultsActivity.this);
					rtr.setLayoutParams(param);
					tablelayoutResultsTable.addView(rtr);
				}

				name = "-";
				score = "-";
				percent = "-";
				if (r != null) {
					name = r.name;
					// Long names are cut to 10 characters plus "...", so "Abcdefghijk" shows as
					// "Abcdefghij...".
					if (name.length() >= 10) {
						name = name.substring(0, 10) + "...";
					}
					percent = "" + r.percenttotal;
					score = "" + r.normalizedtotal;
				}

				// A fresh row gets all four fixed cells. A reused row keeps its place number,
				// since count is unchanged for that child, and only has its name, score and
				// percent rewritten.
				if (ptr.getChildCount() == 0) {
					ptr.addView(newTextView(ResultsActivity.this, "" + count, param, Gravity.LEFT));
					ptr.addView(newTextView(ResultsActivity.this, name, param, Gravity.LEFT));
					rtr.addView(newTextView(ResultsActivity.this, score, param, Gravity.LEFT));
					rtr.addView(newTextView(ResultsActivity.this, percent + "%", param, Gravity.RIGHT));
				} else {
					((TextView) ptr.getChildAt(1)).setText(name);
					((TextView) rtr.getChildAt(0)).setText(score);
					((TextView) rtr.getChildAt(1)).setText(percent + "%");
				}

				colindex = 0;
				if (r != null) {
					for (ResultItem cell : r.mResultCells) {
						String val = "-";

						if (scoreRows.get(count).size() <= colindex) {
							scoreRows.get(count).add("-");
						}

						// A cell added here starts as "-", matching the "-" just cached, so an
						// empty cell needs no further text update.
						if (rtr.getChildCount() <= colindex + 2) {
							TextView result = newTextView(ResultsActivity.this, val, param, Gravity.RIGHT);
							result.setOnClickListener(getResultsListener(colindex));
							rtr.addView(result);
						}

						// add the result item data, only when it changed; a cell without one shows "-":
						if (cell == null) {
							if (!val.equals(scoreRows.get(count).get(colindex))) {
								scoreRows.get(count).set(colindex, val);
								((TextView) rtr.getChildAt(colindex + 2)).setText(val);
							}
						} else {
							// The cache key joins score and flight group, so a change in either
							// one rewrites the cell. A "-" cache entry always differs from a real
							// key, so new cells get their first value.
							String key = "" + cell.NormalizedScore
									+ cell.FlightGroup;
							if (!key.equals(scoreRows.get(count)
									.get(colindex))) {
								scoreRows.get(count).set(colindex, key);
								val = "" + cell.NormalizedScore + " ("
										+ Strings.getCharFromInt(cell.FlightGroup)
										+ ")";
								((TextView) rtr.getChildAt(colindex + 2)).setText(val);
							}
						}

						colindex++;
					}
				}
				// cells of result columns that have gone are removed, as in the header
				while (rtr.getChildCount() > colindex + 2) {
					rtr.removeViewAt(colindex + 2);
				}
				while (scoreRows.get(count).size() > colindex) {
					scoreRows.get(count).remove(colindex);
				}
				count++;
			}
			// and so are the rows of pilots who are no longer in the results
			while (tablelayoutPositionTable.getChildCount() > count) {
				tablelayoutPositionTable.removeViewAt(count);
			}
			// scoreRows is trimmed together with the results table so both keep the same size.
			while (tablelayoutResultsTable.getChildCount() > count) {
				tablelayoutResultsTable.removeViewAt(count);
				scoreRows.remove(count);
			}

		} else {

			ResultsTablesLayout.setVisibility(View.GONE);
			textviewResultsLabel.setText(getString(R.string.results_info));
			textviewResultsLabel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds one white table cell with 2-pixel padding and the given alignment.
	 */
	private TextView newTextView(Context context, String text, TableRow.LayoutParams param, int alignment) {
		TextView v = new TextView(context);

		v.setText(text);
		v.setTextColor(Color.WHITE);
		v.setPadding(2, 2, 2, 2);
		v.setLayoutParams(param);

		v.setGravity(alignment);

		return v;
	}

	// Rebuilds the results every second while the results tab is selected
	private Runnable rRedraw = new Runnable() {
		public void run() {
			// Re-posting before any other work keeps the loop ticking every second even while
			// another tab is shown, when no work is done.
			mHandler.postDelayed(this, 1000);

			if (InterfaceManager.mSelectedTab == 4) {
				// Results are rebuilt from scratch on each pass: cleared, refilled from a copy of
				// the contest's item list, then rated with the contest's perfect-score setting
				// before the tables are drawn.
				ContestResults.ClearAllResults();

				theResultItems = null;
				if (InterfaceManager.getContest().TheResultList.getItems() != null) {
					theResultItems = new ArrayList<Object>(
							InterfaceManager.getContest().TheResultList.getItems());
				}
				if (theResultItems != null) {
					for (Object ri : theResultItems) {
						ContestResults.addFromResultItem((ResultItem) ri);
					}
				}
				ContestResults.RateResultsNew(InterfaceManager.getContest().TheContestSettings.isPerfectScoreMode());
				ResultsActivity.this.setResultTables();
			}
		}
	};

	/**
	 * The manual address field is shown only when the manual item (count-2) is selected.
	 */
	private static void setControls() {
		if (SelectServerSpinner.getSelectedItemPosition() == SelectServerSpinner.getCount() - 2) {
			SelectServerManualName.setVisibility(View.VISIBLE);
		} else {
			SelectServerManualName.setVisibility(View.GONE);
		}
	}
}
