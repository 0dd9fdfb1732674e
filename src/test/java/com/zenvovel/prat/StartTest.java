/*
 * Robolectric tests of start-up: the club config reaching the app object and the session, the
 * no-connection dialog whose button retries, and a stored config that lets the splash move on at
 * once while the server's one arrives later. The Club helper gives the launched screen and the
 * server setup, and its idleUntil lets a test wait on a condition after asynchronous work.
 */
package com.zenvovel.prat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.zenvovel.prat.model.ConfigClub;
import com.zenvovel.prat.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLoadsTheConfigAndOpensTheLoginScreen() throws Exception {
        MainActivity main = Club.launch();

        // After launch both holders of the config must agree: the application object and the
        // session store.
        assertEquals("Club Deportivo Prat", MyApp.getInstance().getConfig().getName());
        assertEquals("Club Deportivo Prat", SessionManager.getConfig().getName());
        assertNotNull(main.getFragmentManager().findFragmentByTag("TAG_LOGIN"));
        assertEquals("Iniciar sesión", main.getActionBar().getTitle());
    }

    @Test
    public void withoutNetworkTheDialogReloads() throws Exception {
        Club.server();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved before being cleared, so it can be put back before the
        // retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the splash must show the no-connection message instead of moving
        // on.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.msg_no_conexion), shadowOf(dialog).getMessage());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda hand the started intent out, since a lambda only
        // captures effectively final locals.
        Intent[] next = new Intent[1];
        Club.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void aStoredConfigOpensAtOnceAndIsRefreshedInTheBackground() throws Exception {
        Club.server();
        // The stored name differs from the server's, so the test can tell which config is in use
        // at each step.
        SessionManager.setConfig(new Gson().fromJson("{\"name\":\"Antiguo\",\"color\":\"000000\"}", ConfigClub.class));
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);

        // MainActivity is started right after setup, before any idling, and the app holds the
        // stored name; only later does the session take the server's name.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Antiguo", MyApp.getInstance().getConfig().getName());
        Club.idleUntil(() -> SessionManager.getConfig().getName().equals("Club Deportivo Prat"));
    }
}
