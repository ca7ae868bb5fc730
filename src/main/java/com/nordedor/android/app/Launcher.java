/*
 * Start-up activity that gates the app on a test expiry date, read from the app_expires string in
 * yyyy-MM-dd form. While that date has not passed, it shows the expiry in a dialog and starts
 * ContestDirector after OK. Once the date has passed, it shows an expired message and only closes.
 * A date that cannot be parsed skips the check.
 */
package com.nordedor.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.nordedor.common.Utils;
import com.nordedor.library.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Launcher extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd",Locale.US);
		SimpleDateFormat sdfe=new SimpleDateFormat("dd MMMM yyyy",Locale.US);
		Date current=new Date();
		Date exp;
		current=new Date(); 
		
		try {
			// The parsed date is midnight at the start of that day in the device's time zone,
			// while current includes the time of day. So from just after midnight on the expiry
			// day the test counts as expired, and equals matches only that exact millisecond.
			exp=sdf.parse(getString(R.string.app_expires));
		} catch (ParseException e) {
			startF3KM();
			finish();
			return;
		}
		Utils.Loge("F3KMLauncher", "exp:" + exp.toString());
		Utils.Loge("F3KMLauncher", "current:" + current.toString());
		
		if (current.before(exp) || current.equals(exp)) {
			// Still within the test period
			new AlertDialog.Builder(this)
			.setTitle(R.string.nordedor_test)
			.setMessage(getString(R.string.this_is_a_test_version_of_nordedor_that_expires_on) + " " + sdfe.format(exp) + "." + "\n\n" + getString(R.string.test_version_message))
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					startF3KM();
					finish();
				}
			}).show();
		} else {
			// Test period has expired
			new AlertDialog.Builder(this)
			.setTitle(R.string.nordedor_test)
			.setMessage(getString(R.string.test_period_has_expired_message) + "\n\n(" +exp.toString() + "<" + current.toString() +")")
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			}).show();
		}
	}
	
	/**
	 * Callers call finish right after this, so the launcher does not stay behind ContestDirector.
	 */
	protected void startF3KM() {
		Intent serverIntent = null;
		serverIntent = new Intent(this, ContestDirector.class);
		startActivity(serverIntent);	
	}
}
