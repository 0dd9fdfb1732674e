/*
 * Robolectric tests for push messages. After a member launches the app, it starts
 * GCMRegistrationIntentService, which the tests run by hand. The token it obtains is reported to
 * the server, whose console line shows the token and an enabled flag. A refresh through
 * GCMInstanceIDListenerService repeats this with a new token, and switching notifications off in
 * settings reports enabled=false. GCMIntentService turns an incoming message into a notification
 * that opens SplashActivity with the message's url.
 */
package com.zenvovel.prat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.zenvovel.prat.GCM.GCMInstanceIDListenerService;
import com.zenvovel.prat.GCM.GCMIntentService;
import com.zenvovel.prat.GCM.GCMRegistrationIntentService;
import com.zenvovel.prat.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Runs the registration service that the app asked Android to start. */
    private static void runRegistration() {
        // Robolectric only records started services. The helper checks that the next one is the
        // registration service and runs its handler synchronously.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMRegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCMRegistrationIntentService.class, started).create().handleIntent();
    }

    @Test
    public void theWebScreenRegistersThePushToken() throws Exception {
        String[] member = Club.loggedIn();
        Club.launch();
        runRegistration();

        // The session token starts as the empty string and is set once registration has stored
        // one.
        Club.idleUntil(() -> !SessionManager.getToken().equals(""));
        // consoleLine returns the latest line for this email, so this compares the most recent
        // report.
        assertEquals("push for " + member[1] + ": token=" + SessionManager.getToken() + " enabled=true", Club.consoleLine("push for " + member[1]));

        String first = SessionManager.getToken();
        // Starts the refresh service with flags 0 and start id 1. It must request a new
        // registration, which runRegistration asserts and runs.
        Robolectric.buildService(GCMInstanceIDListenerService.class).create().startCommand(0, 1);
        runRegistration();
        // Waiting for a token different from first proves that the refresh produced a new one.
        Club.idleUntil(() -> !SessionManager.getToken().equals("") && !SessionManager.getToken().equals(first));
        assertEquals("push for " + member[1] + ": token=" + SessionManager.getToken() + " enabled=true", Club.consoleLine("push for " + member[1]));
    }

    @Test
    public void notificationsSwitchedOffInSettingsUnregisterTheToken() throws Exception {
        String[] member = Club.loggedIn();
        MainActivity main = Club.launch();
        // Clears the services started during launch, so the next recorded start is the one caused
        // by the settings change.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        main.showScreen(3);
        Club.idleUntil(() -> main.getFragmentManager().findFragmentByTag("TAG_AJUSTES") != null);
        // The settings screen hosts its PreferenceFragment as a child in settings_frame. Running
        // the pending child transactions makes it findable by id.
        main.getFragmentManager().findFragmentByTag("TAG_AJUSTES").getChildFragmentManager().executePendingTransactions();
        PreferenceFragment settings = (PreferenceFragment) main.getFragmentManager().findFragmentByTag("TAG_AJUSTES")
                .getChildFragmentManager().findFragmentById(R.id.settings_frame);
        CheckBoxPreference notifications = (CheckBoxPreference) settings.findPreference("notificaciones");
        assertTrue(notifications.isChecked());
        // Clicking the checked box unchecks it. That must start registration again, and this time
        // the report says enabled=false.
        notifications.performClick(settings.getPreferenceScreen());

        runRegistration();

        Club.idleUntil(() -> !SessionManager.getToken().equals(""));
        assertTrue(Club.consoleLine("push for " + member[1]).endsWith(" enabled=false"));
    }

    @Test
    public void aMessageBecomesANotificationThatOpensTheApp() {
        Intent message = new Intent().putExtra("from", "club").putExtra("text", "Piscina cerrada").putExtra("url", "http://localhost:8093/CustomerNews/list");
        // The message carries from, text and url extras, and startCommand hands it to the service
        // as if delivered.
        Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under id 1010. The second message below uses the same id, and
        // its content is read again from that id.
        Notification notification = shadowOf(manager).getNotification(1010);
        assertEquals("Piscina cerrada", shadowOf(notification).getContentText());
        // The content PendingIntent wraps an intent to SplashActivity carrying the url, so tapping
        // the notification goes through the splash.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://localhost:8093/CustomerNews/list", open.getStringExtra("url"));

        // a second message opens its own url
        Robolectric.buildService(GCMIntentService.class, message.putExtra("url", "http://localhost:8093/customerzone/password")).create().startCommand(0, 1);
        // Read again from the manager, because the earlier reference still holds the first
        // message's PendingIntent.
        open = shadowOf(shadowOf(manager).getNotification(1010).contentIntent).getSavedIntent();
        assertEquals("http://localhost:8093/customerzone/password", open.getStringExtra("url"));
    }
}
