/*
 * Turns each incoming GCM message into one system notification that opens SplashActivity with the
 * message's url as an extra. onMessageReceived reads the "text" and "url" values from the payload
 * and passes them to showNotification. showNotification reads the default shared preferences for
 * the stored login and for the user's sound and vibration choices. The logged-in and logged-out
 * branches build the same notification content and differ only in how the PendingIntent is made
 * distinct.
 */
package com.zenvovel.prat.GCM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.zenvovel.prat.R;
import com.zenvovel.prat.SplashActivity;

public class GCMIntentService extends GcmListenerService {

	@Override
	public void onMessageReceived(String from, Bundle data) {
		Log.i("GCMIntentService", "Received: " + data.toString());
        Log.i("from: ", from);

		// A missing key gives null here, and that null is passed on unchanged.
		String message = data.getString("text");
        String url = data.getString("url");
		showNotification(message,url);
	}

	private void showNotification(String message , String url) {
        int icon = R.mipmap.ic_launcher;

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The user counts as logged in only when both the stored Email and Password are non-empty;
        // the "" defaults send a fresh install to the else branch.
        String email = preferences.getString("Email", "");
        String password = preferences.getString("Password", "");

        NotificationCompat.Builder mBuilder;

        PendingIntent contentIntent;

        if (!email.equals("") && !password.equals("")) {
            Intent notificationIntent = new Intent(GCMIntentService.this, SplashActivity.class);
            notificationIntent.putExtra("url", url);
            // A distinct action per message makes Intent.filterEquals see a new intent, so each
            // notification gets its own PendingIntent instead of overwriting the url extra of one
            // still on screen.
            notificationIntent.setAction(String.valueOf(System.currentTimeMillis()));

            contentIntent = PendingIntent.getActivity(getApplicationContext(),
                    0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(icon)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setTicker(message)
                    .setLargeIcon(((BitmapDrawable) ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_launcher)).getBitmap())
                    .setAutoCancel(true)
                    .setContentText(message);

            // The ringtone preference holds a URI string; when it is unset, the system's default
            // notification sound URI is used.
            mBuilder.setSound(Uri.parse(preferences.getString("notifications_new_message_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString())));
            if (preferences.getBoolean("notifications_new_message_vibrate", true)) {
                // setDefaults covers vibration only, so the explicit sound set above is kept.
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
        } else {
            // Cuando el usuario no este logeado
            Intent notificationIntent = new Intent(GCMIntentService.this, SplashActivity.class);
            notificationIntent.putExtra("url", url);
            // With no unique action and request code 0, FLAG_UPDATE_CURRENT reuses any matching
            // PendingIntent and replaces its url extra with this one.
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(icon)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setTicker(message)
                    .setLargeIcon(((BitmapDrawable) ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_launcher)).getBitmap())
                    .setAutoCancel(true)
                    .setContentText(message);

            mBuilder.setSound(Uri.parse(preferences.getString("notifications_new_message_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString())));
            if (preferences.getBoolean("notifications_new_message_vibrate", true)) {
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

        }
        mBuilder.setContentIntent(contentIntent);

		// The fixed id 1010 means each new message replaces the previous notification instead of
		// adding another.
		mNotificationManager.notify(1010, mBuilder.build());
	}
}
