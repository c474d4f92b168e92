/*
 * Runs as a notification listener service that reacts to broadcasts by clearing the notifications
 * it can see, firing their "mark as read" intents, or both. onCreate registers an ActionReceiver
 * behind a permission and a shared-preference listener, and onDestroy unregisters both.
 * ActionReceiver dispatches on the intent's "Action" extra. The two read actions wait until
 * onListenerConnected has set listenerConnected before they query active notifications. Each read
 * intent is taken from a notification's CarExtender unread conversation by getNotificationIntent.
 */
package com.talvovex.bxactions;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

@SuppressLint("NewApi")
public class NotificationObserverBx extends NotificationListenerService implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private ActionReceiver receiver;
	
	SharedPreferences prefs;
	
	boolean listenerConnected = false;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	/**
	 * Fires the read intent of every active notification that carries one; a canceled intent is
	 * logged and the loop moves on to the next notification.
	 */
	private void sendAllIntents() {
		StatusBarNotification[] activeNotifs = getActiveNotifications();
		if (activeNotifs != null && activeNotifs.length != 0) {
			for (StatusBarNotification notif : activeNotifs) {
				Log.i("key_event", "notif: " + notif.getPackageName());
				Notification notification = notif.getNotification();
				if (notification != null) {
					PendingIntent intent = getNotificationIntent(notification);
					if (intent != null) {
						try {
							intent.send();
						} catch (PendingIntent.CanceledException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Walks the same list as sendAllIntents but stops after the first intent that sends, so
	 * "first" follows the order getActiveNotifications returns; a canceled intent lets the loop
	 * try the next one.
	 */
	private void sendFirstIntent() {
		StatusBarNotification[] activeNotifs = null;
		try {
			activeNotifs = getActiveNotifications();
		} catch(Exception e) {
			e.printStackTrace();
		}
		if (activeNotifs != null && activeNotifs.length != 0) {
			for (StatusBarNotification notif : activeNotifs) {
				Log.i("key_event", "notif: " + notif.getPackageName());
				Notification notification = notif.getNotification();
				if (notification != null) {
					PendingIntent intent = getNotificationIntent(notification);
					if (intent != null) {
						try {
							intent.send();
							break;
						} catch (PendingIntent.CanceledException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the read PendingIntent of the notification's CarExtender unread conversation, or
	 * null when there is no conversation or it has no read intent.
	 */
	public PendingIntent getNotificationIntent(Notification notif) {
		NotificationCompat.CarExtender.UnreadConversation conversation = new NotificationCompat.CarExtender(notif).getUnreadConversation();
		if (conversation != null) {
			PendingIntent pendingIntent = conversation.getReadPendingIntent();
			if (pendingIntent != null) {
				return pendingIntent;
			}
		}
		return null;
	}

    @Override
	public void onCreate() {
		super.onCreate();

		receiver = new ActionReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talvovex.bxactions");
		// Only apps signed like this one hold the permission, so only the app's own services reach it.
		registerReceiver(receiver, filter, "com.talvovex.bxactions.permission.NOTIFICATION_ACTIONS", null);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit();
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(receiver);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onListenerConnected() {
		super.onListenerConnected();
		// Set once the listener is bound; nothing in this class resets it.
		listenerConnected = true;
	}
	
	/**
	 * "clearAll" cancels without checking listenerConnected, "markLastRead" sends one read intent,
	 * and "cancelAllMark" sends every read intent before cancelling; any other Action value does
	 * nothing.
	 */
	class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent != null) {
        		String action = intent.getExtras().getString("Action");
	        	if (action.equals("clearAll")) {
	        		cancelAllNotifications();
	        	} else if (action.equals("markLastRead")) {
	        		if (listenerConnected) {
	        			sendFirstIntent();
	        		}
	        	} else if (action.equals("cancelAllMark")) {
	        		if (listenerConnected) {
	        			// Sending comes first because cancelling would empty the list that
	        			// sendAllIntents reads from.
	        			sendAllIntents();
	        			cancelAllNotifications();
	        		}
	        	}
        	}
        }
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("prefKeyboard")) {

		}
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		
	}
}
