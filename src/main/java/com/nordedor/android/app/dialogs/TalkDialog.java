/*
 * Shows a dialog where the user types a message; Talk sends it over the network, prefixed by the
 * sender's name, and speaks it locally as an announcement. onPrepareDialog stores the name used in
 * that prefix and should run before Talk is pressed. Until then the name is null and the message
 * starts with "null".
 */
package com.nordedor.android.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.audio.Speech;
import com.nordedor.library.R;

public class TalkDialog {
	private static EditText TalkMessage;
	private static String MyName = null;
	
	public static Dialog onCreate(final Activity context) {
		LayoutInflater t_factory = LayoutInflater.from(context);
		ViewGroup parent = (ViewGroup) context.findViewById(R.id.talk_layout);
        final View t_textEntryView = t_factory.inflate(R.layout.dialog_talk, parent);
        TalkMessage = (EditText) t_textEntryView.findViewById(R.id.talk_edit);
		
		return new AlertDialog.Builder(context).setTitle(R.string.say_something).setView(t_textEntryView)
        .setPositiveButton(R.string.talk, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		String sSpeak = TalkMessage.getText().toString();
        		String sAnnounce = context.getString(R.string.you_said_) +" ";
        		// Sent as "<name> <said>:SAID:<text>", for example "Pilot1 said:SAID:hello", where
        		// the part before ":SAID:" is the prefix.
        		InterfaceManager.sendDataNew(MyName + " " + context.getString(R.string.said) + ":SAID:" + sSpeak);
        		InterfaceManager.speech.speakAnnouncement(sAnnounce, sSpeak, Speech.WINDOW_VOICE, context);
        		// Cleared after sending, so the next opening starts with an empty field; cancel
        		// keeps the typed text.
        		TalkMessage.setText("");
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
        })
        .create();
	}
	/**
	 * Only stores the name; the dialog itself is left unchanged.
	 */
	public static void onPrepareDialog(final Context context, final Dialog dialog, String myName) {
		MyName = myName;
		
	}
}
