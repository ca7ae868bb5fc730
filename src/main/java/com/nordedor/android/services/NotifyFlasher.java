/*
 * Keeps one ongoing status notification that cannot be cleared, whose icon shows a state and can
 * briefly switch to a second "flash" icon. show stores the steady state, title and text, then
 * calls flash. flash sets the flash icon and reposts it through refresh. If the period is
 * positive, a delayed runnable on the handler restores the icon for the stored steady state. After
 * remove, the fields are null, so flash and refresh do nothing.
 */
package com.nordedor.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.nordedor.library.R;

public class NotifyFlasher
{
	public enum NotifyType { UNKNOWN, DISABLED, RED, GREEN, WHITE, BLUE, YELLOW, LISTENING, DISCONNECTED, SEARCHING, CONNECTED, ERROR }
	
	/**
	 * Created at construction, so delayed icon restores run on the looper of the thread that built
	 * the flasher.
	 */
	private Handler mHandler = new Handler();
	private NotificationManager notifymanager = null;
	private Notification notification = null;
	private Intent startintent = null;
	private PendingIntent intent = null;
	/**
	 * Same ID for notify and cancel, so each refresh replaces the one notification instead of
	 * adding another.
	 */
	private int NOTIFICATION_STARTED_ID;	// NOTIFICATION ID
	/**
	 * State the icon returns to after a timed flash; UNKNOWN maps to the red icon.
	 */
	private NotifyType currentstate = NotifyType.UNKNOWN;
	private CharSequence title = null;
	private CharSequence message = null;	
	private Runnable rNotifyOff = null;
	
	NotifyFlasher(Class<?> theClass, int ID, Context context)
	{
		NOTIFICATION_STARTED_ID = ID;
		
		// Setup notifications
		notifymanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// activity opened from the notification
		startintent = new Intent(context, theClass);
		// If the activity is already on top, a tap reuses it instead of stacking a new instance.
		startintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// Any existing pending intent with request code 0 for this intent is cancelled and
		// replaced.
		intent = PendingIntent.getActivity(context, 0, startintent, PendingIntent.FLAG_CANCEL_CURRENT);
		
	    notification = new Notification();
	    notification.when = 0;	// time 
	    notification.flags |= Notification.FLAG_NO_CLEAR;	// can't be cleared
	    notification.flags |= Notification.FLAG_ONGOING_EVENT;	// ongoing
	}
	
	private void refresh(Context context)
	{
		if(notification != null && notifymanager != null)
		{
			if(notification != null)
		    	notification.setLatestEventInfo(context, title, message, intent);
			
			if(notifymanager != null && notification != null)
		    	notifymanager.notify(NOTIFICATION_STARTED_ID, notification);
		}
	}
	
	/**
	 * flashPeriod is in milliseconds. Zero or negative leaves the flash icon in place. For
	 * example, show(CONNECTED, YELLOW, t, m, 500, ctx) shows yellow, then the connected icon 500
	 * ms later.
	 */
	public void flash(NotifyType flashState, int flashPeriod, final Context context)
	{
		// check if we flash or turn permanent for period
		if(notification != null)
		{
			notification.icon = getNotificationIcon(flashState);	
			refresh(context);
			if(flashPeriod > 0)
			{
				rNotifyOff = new Runnable()
				{
					public void run() 
					{
						if(notification != null)
						{
							// Reads currentstate when it runs, so a show call made during a flash
							// changes the icon restored.
							notification.icon = getNotificationIcon(currentstate);		
							refresh(context);
						}
					}
				};
			
			    mHandler.postDelayed(rNotifyOff, flashPeriod); 
			}
		}
	}
	
	/**
	 * Passing the same state for both with duration 0 just sets the icon permanently.
	 */
	public void show(NotifyType currentState, NotifyType flashState, String Title, String Message, int flashDuration, Context context)
	{
		currentstate = currentState;
		title = Title;
		message = Message;
		flash(flashState, flashDuration, context);
	}
	
    /**
     * Each enum constant has a case, and several share an icon: GREEN, LISTENING and CONNECTED all
     * show the connected icon.
     */
    private int getNotificationIcon(NotifyType type)
    {
    	// pick the icon for the given state
    	int icon = R.drawable.notify_disconnected;	// default is disconnected
    	switch(type)
    	{
	    	case UNKNOWN: icon = R.drawable.notify_red; break;
	    	case DISABLED: icon = R.drawable.notify_red; break;
	    	case RED: icon = R.drawable.notify_red; break;
	    	case GREEN: icon = R.drawable.notify_connected; break;
	    	case BLUE: icon = R.drawable.notify_blue; break;
	    	case YELLOW: icon = R.drawable.notify_yellow; break;
	    	case WHITE: icon = R.drawable.notify_white; break;
	    	case DISCONNECTED: icon = R.drawable.notify_disconnected; break;
			case LISTENING: icon = R.drawable.notify_connected; break;
			case CONNECTED: icon = R.drawable.notify_connected; break;
			case SEARCHING: icon = R.drawable.notify_white; break;
	    	case ERROR: icon = R.drawable.notify_red; break;
    	}
    	return icon;
    }
    
	/**
	 * Nulling both fields also turns any pending restore runnable into a no-op. The notification
	 * cannot be shown again, because only the constructor creates them.
	 */
	public void remove()
	{
		if(notifymanager != null)
			notifymanager.cancel(NOTIFICATION_STARTED_ID);
		notifymanager = null;
		notification = null;
	}
}
