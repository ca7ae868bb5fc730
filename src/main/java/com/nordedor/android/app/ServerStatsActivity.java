/*
 * Shows a live table of connected clients. onCreate places a TableLayout in the server_stats
 * layout, and setHeaders fills row 0 with 21 column titles. Between onResume and onPause, a
 * handler runnable fires every second. Only when InterfaceManager.mSelectedTab is 5, doRedrawStats
 * fetches the client strings from InterfaceManager, splits each on ";" and writes one table row
 * per client. clientRows mirrors the table's children index for index and holds the last text
 * written to each cell, so unchanged cells are not touched.
 */
package com.nordedor.android.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.nordedor.common.TimeFunctions;
import com.nordedor.common.Utils;
import com.nordedor.library.R;

import java.util.ArrayList;

public class ServerStatsActivity extends Activity {
	/**
	 * One handler drives both the redraw loop and the back-press reset, so stopTimers clears both.
	 */
	private Handler mHandler = new Handler();
	/**
	 * True for one second after a first back press; a second press inside that window finishes the
	 * activity.
	 */
	private boolean hasBeenPressed = false;
	private LinearLayout statsparent;
	TableLayout table;

	private Runnable resetBackPressed = new Runnable() {
		public void run() {
			hasBeenPressed = false;
		}
	};

	private Runnable rTimer = null;

	/**
	 * A single params instance is shared by the header row and every cell TextView.
	 */
	TableRow.LayoutParams param = new TableRow.LayoutParams(
			TableRow.LayoutParams.MATCH_PARENT,
			TableRow.LayoutParams.WRAP_CONTENT);
	int columns = 0;
	/**
	 * Per-row cache of the last text set in each column. Entry 0 is the placeholder that
	 * setHeaders adds for the header row, so entry i matches table child i.
	 */
	ArrayList<ArrayList<String>> clientRows = new ArrayList<ArrayList<String>>();
	String[] clients = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.server_stats);
		statsparent = (LinearLayout) findViewById(R.id.server_manager_layout);
		table = new TableLayout(this);
		statsparent.addView(table);
		setHeaders();
	}

	@Override
	public void onBackPressed() {
		if (!hasBeenPressed) {
			Toast.makeText(this, R.string.press_back_again_to_exit_,
					Toast.LENGTH_SHORT).show();
			hasBeenPressed = true;
			// Clears the flag after 1000 ms: presses 0.6 s apart exit, while presses 1.2 s apart
			// show the toast twice.
			mHandler.postDelayed(resetBackPressed, 1000);
		} else {
			hasBeenPressed = false;
			super.onBackPressed();
		}

	}

	public void onPause() {
		stopTimers();
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		startTimers();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	private void redrawStats() {
		rTimer = new Runnable() {
			public void run() {
				// Reposting before the tab check keeps the loop ticking every second while another
				// tab is selected; only the redraw is skipped.
				mHandler.postDelayed(this, 1000);
				if (InterfaceManager.mSelectedTab == 5) {
					doRedrawStats();
				}
			}
		};
		// The first run is immediate, so the table fills as soon as the activity resumes.
		mHandler.postDelayed(rTimer, 0);
	}

	public void stopTimers() {
		// Passing null removes every pending callback on this handler, including the redraw
		// runnable and any pending resetBackPressed.
		mHandler.removeCallbacksAndMessages(null);
	}

	public void startTimers() {
		// Each call builds and posts a fresh runnable; onPause clears the previous one before
		// onResume calls this again.
		redrawStats();
	}

	private void setHeaders() {
		TableRow headerRow;
		// check if one exists
		if (table.getChildCount() > 0) {
			headerRow = (TableRow) table.getChildAt(0);
		} else {
			// does not exist
			headerRow = new TableRow(this);
			headerRow.setLayoutParams(param);
			table.addView(headerRow);
		}
		if (headerRow.getChildCount() == 0) {
			headerRow.addView(newTextView(this, getString(R.string.pilot), param,
					Gravity.LEFT));
			headerRow.addView(newTextView(this, getString(R.string.timer), param,
					Gravity.LEFT));
			headerRow.addView(newTextView(this, getString(R.string.ver), param,
					Gravity.LEFT));
			headerRow.addView(newTextView(this, getString(R.string.remote_ip), param,
					Gravity.LEFT));
			headerRow.addView(newTextView(this, getString(R.string.idle), param,
					Gravity.RIGHT));
			headerRow.addView(newTextView(this, getString(R.string.cd), param,
					Gravity.RIGHT));
			headerRow.addView(newTextView(this, getString(R.string.r_t_cr), param,
					Gravity.RIGHT));
			headerRow.addView(newTextView(this, "", param, Gravity.LEFT));
			headerRow.addView(newTextView(this, getString(R.string.con), param,
					Gravity.LEFT));
			headerRow.addView(newTextView(this, getString(R.string.req), param,
					Gravity.LEFT));
			headerRow.addView(newTextView(this, "", param, Gravity.LEFT));
			headerRow.addView(newTextView(this, getString(R.string.last_in), param,
					Gravity.RIGHT));
			headerRow.addView(newTextView(this, "", param, Gravity.LEFT));
			headerRow.addView(newTextView(this, getString(R.string.last_out), param,
					Gravity.RIGHT));
			headerRow.addView(newTextView(this, "", param, Gravity.LEFT));
			headerRow.addView(newTextView(this, getString(R.string.total), param,
					Gravity.RIGHT));
			headerRow.addView(newTextView(this, getString(R.string.so), param,
					Gravity.RIGHT));
			headerRow.addView(newTextView(this, getString(R.string.gpso), param,
					Gravity.RIGHT));
			headerRow.addView(newTextView(this, getString(R.string.lat), param,
					Gravity.LEFT));
			headerRow.addView(newTextView(this, getString(R.string.lon), param,
					Gravity.LEFT));
			headerRow.addView(newTextView(this, getString(R.string.alt), param,
					Gravity.LEFT));
		}
		// Records the header width, which is 21 after the titles above.
		columns = headerRow.getChildCount();
		// This placeholder cache for row 0 keeps clientRows aligned with the table rows, since
		// doRedrawStats starts at row 1.
		clientRows.add(new ArrayList<String>());

	}

	/**
	 * Writes value into cell colindex only if it differs from the cached text. Columns must be
	 * visited in order 0, 1, 2… on each row, because the cache grows by one slot and the row by
	 * one TextView per new column. For example, on a new row, column 0 adds a null slot, "-"
	 * differs from null, so a TextView is appended as child 0 and cached. gravity applies only
	 * when the cell is first created; later updates change only the text.
	 */
	private void addOrUpdateIfNecessary(ArrayList<String> cache, TableRow row,
			final int colindex, String value, int gravity) {
		if (cache.size() <= colindex) {
			cache.add(null);
		}
		if (!value.equals(cache.get(colindex))) {
			if (row.getChildCount() > colindex) {
				((TextView) row.getChildAt(colindex)).setText(value);
			} else {
				TextView tv = newTextView(this, value, param, gravity);
				row.addView(tv);
			}
			cache.set(colindex, value);
		}
	}

	private void doRedrawStats() {
		clients = InterfaceManager.getClients();
		if (clients != null) {
			// Row 0 is the header, so client i goes to table row i + 1.
			int rowindex = 1;
			for (String s : clients) {
				TableRow row;
				ArrayList<String> rowCache;
				// A row and its cache are created together, so clientRows stays the same length as
				// the table's child count.
				if (table.getChildCount() <= rowindex) {
					row = new TableRow(this);
					table.addView(row);
					rowCache = new ArrayList<String>();
					clientRows.add(rowCache);
				} else {
					row = (TableRow) table.getChildAt(rowindex);
					rowCache = clientRows.get(rowindex);
				}
				// A null entry still gets a row, which is left empty.
				if (s != null) {
					// String.split drops trailing empty fields, so a record ending in empty values
					// yields fewer elements, and the length checks below then fall back to "-".
					String[] fields = s.split(";");
					if (fields.length > 12) {
						addOrUpdateIfNecessary(rowCache, row, 0, fields[12], Gravity.LEFT);
					} else {
						addOrUpdateIfNecessary(rowCache, row, 0, "-", Gravity.CENTER); 
					}
					if (fields.length > 11) {
						addOrUpdateIfNecessary(rowCache, row, 1, fields[11],
								Gravity.LEFT);
					} else {
						addOrUpdateIfNecessary(rowCache, row, 1, "-", Gravity.CENTER);
					}
					if (fields.length > 20) {
						addOrUpdateIfNecessary(rowCache, row, 2, fields[20],
								Gravity.LEFT);
					} else {
						addOrUpdateIfNecessary(rowCache, row, 2, "-", Gravity.CENTER);
					}
					// Fields 0, 2, 3, 4, 5, 7 and 8 are read without a length check, and 3, 4, 5,
					// 7 and 8 are parsed as numbers. Each record is therefore expected to carry at
					// least nine fields, with numeric values in those positions.
					if (Utils.checkForNull(fields[0])) {
						addOrUpdateIfNecessary(rowCache, row, 3, "-", Gravity.CENTER);
					} else {
						addOrUpdateIfNecessary(rowCache, row, 3, fields[0],
								Gravity.LEFT);
					}
					// A positive fields[5] is subtracted from the current time in milliseconds,
					// and the difference goes to getDurationShort; zero or less shows "-".
					if (Long.parseLong(fields[5]) > 0) {
						addOrUpdateIfNecessary(
								rowCache,
								row,
								4,
								""
										+ TimeFunctions.getDurationShort(
												System.currentTimeMillis()
														- Long.parseLong(fields[5]), 1000),
								Gravity.RIGHT);
					} else {
						addOrUpdateIfNecessary(rowCache, row, 4, "-", Gravity.RIGHT);
					}
					if (fields.length > 18) {
						addOrUpdateIfNecessary(rowCache, row, 5, fields[18],
								Gravity.LEFT);
					} else {
						addOrUpdateIfNecessary(rowCache, row, 5, "-", Gravity.CENTER);
					}
					if (fields.length > 19) {
						addOrUpdateIfNecessary(rowCache, row, 6, fields[19],
								Gravity.LEFT);
					} else {
						addOrUpdateIfNecessary(rowCache, row, 6, "-", Gravity.CENTER);
					}
					// Empty cells at columns 7, 10, 12 and 14 line up under the blank header
					// titles.
					addOrUpdateIfNecessary(rowCache, row, 7, "", Gravity.LEFT);
					if (fields.length > 10) {
						addOrUpdateIfNecessary(rowCache, row, 8, fields[10],
								Gravity.RIGHT);
					} else {
						addOrUpdateIfNecessary(rowCache, row, 8, "-", Gravity.CENTER);
					}
					addOrUpdateIfNecessary(rowCache, row, 9, fields[2], Gravity.RIGHT);
					addOrUpdateIfNecessary(rowCache, row, 10, "", Gravity.RIGHT);
					// Divides by 1000 and appends the kb string, so "2500" becomes "2.5" followed
					// by that string.
					addOrUpdateIfNecessary(
							rowCache,
							row,
							11,
							""
									+ (Double.parseDouble(fields[4]) / 1000.0d)
									+ getString(R.string.kb), Gravity.RIGHT);
					addOrUpdateIfNecessary(rowCache, row, 12, "", Gravity.LEFT);
					addOrUpdateIfNecessary(rowCache, row, 13,
							"" + (Double.parseDouble(fields[8]) / 1000.0d)
									+ getString(R.string.kb), Gravity.RIGHT);
					addOrUpdateIfNecessary(rowCache, row, 14, "", Gravity.LEFT);
					// Sums fields[7] and fields[3] before scaling, so 1200 and 800 give "2.0".
					addOrUpdateIfNecessary(
							rowCache,
							row,
							15,
							""
									+ ((Double.parseDouble(fields[7]) + Double
											.parseDouble(fields[3])) / 1000.0d)
									+ getString(R.string.kb), Gravity.RIGHT);
					if (fields.length > 13) {
						addOrUpdateIfNecessary(
								rowCache,
								row,
								16,
								""
										+ TimeFunctions.getDurationShort(
												Long.parseLong(fields[13]), 100),
								Gravity.CENTER);
					} else {
						addOrUpdateIfNecessary(rowCache, row, 16, "-", Gravity.CENTER);
					}
					if (fields.length > 14) {
						addOrUpdateIfNecessary(
								rowCache,
								row,
								17,
								""
										+ TimeFunctions.getDurationShort(
												Long.parseLong(fields[14]), 100),
								Gravity.CENTER);
					} else {
						addOrUpdateIfNecessary(rowCache, row, 17, "-", Gravity.CENTER);
					}
					if (fields.length > 15) {
						addOrUpdateIfNecessary(rowCache, row, 18, fields[15],
								Gravity.LEFT);
					} else {
						addOrUpdateIfNecessary(rowCache, row, 18, "-", Gravity.CENTER);
					}
					if (fields.length > 16) {
						addOrUpdateIfNecessary(rowCache, row, 19, fields[16],
								Gravity.LEFT);
					} else {
						addOrUpdateIfNecessary(rowCache, row, 19, "-", Gravity.CENTER);
					}
					// isNumeric guards the parse, and the cast truncates, so "123.9" shows "123".
					if (fields.length > 17  && Utils.isNumeric(fields[17])) {
						addOrUpdateIfNecessary(rowCache, row, 20, ""
								+ (int) Double.parseDouble(fields[17]), Gravity.LEFT);
					} else {
						addOrUpdateIfNecessary(rowCache, row, 20, "-", Gravity.CENTER);
					}

				}
				// Incremented even for null entries, so each client keeps its own row position.
				rowindex++;
			}
		}

	}

	private TextView newTextView(Context context, String text,
			TableRow.LayoutParams param, int gravity) {
		TextView v = new TextView(context);
		v.setText(text);
		v.setTextColor(Color.WHITE);
		v.setPadding(2, 2, 2, 2);
		v.setLayoutParams(param);
		v.setGravity(gravity);
		return v;
	}
}
