/*
 * Robolectric tests of the web screen inside MainActivity: posting the credentials to the index
 * page, loading a URL carried by the start intent, how the WebViewClient routes links (kept in the
 * view, sent out as intents or turned into app screens), logout, and the error and back handling.
 * The Browser shadow records what postUrl sends and reports only a single step back as possible,
 * so the tests read the posted body and count goBack calls without a real engine.
 */
package com.zenvovel.prat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;

import com.zenvovel.prat.session.SessionManager;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebAreaTest.Browser.class)
public class WebAreaTest {

    /** The browser engine under Robolectric: records posts and goes back through its history. */
    @Implements(WebView.class)
    public static class Browser extends ShadowWebView {
        /**
         * Last URL and body given to postUrl, the body decoded as UTF-8; both stay null until
         * something is posted.
         */
        String postedUrl;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = new String(data, StandardCharsets.UTF_8);
        }

        @Implementation
        protected boolean canGoBackOrForward(int steps) {
            // Any step count other than -1 gives false; -1 follows the shadow's own back history.
            return steps == -1 && canGoBack();
        }
    }

    private static WebView web(MainActivity main) {
        // Idles until the web view exists, since it need not be there when the activity is
        // returned; every test fetches the view through here.
        Club.idleUntil(() -> main.findViewById(R.id.webview_webview) != null);
        return main.findViewById(R.id.webview_webview);
    }

    @Test
    public void theMemberAreaIsPostedWithTheCredentials() throws Exception {
        String[] member = Club.loggedIn();
        // Reserved form characters check the encoding of the body: & becomes %26, + becomes %2B, =
        // becomes %3D and % becomes %25.
        SessionManager.setPassword("se&cr+t=1%");
        Browser browser = Shadow.extract(web(Club.launch()));

        assertEquals("http://localhost:8093/customerapp/index", browser.postedUrl);
        // The app flags come before the credentials, and the @ of the email is encoded as %40.
        assertEquals("isapp=true&ostype=and&ver=3.6.0&email=" + member[1].replace("@", "%40") + "&password=se%26cr%2Bt%3D1%25", browser.postedData);
    }

    @Test
    public void aNotificationUrlOpensInsteadOfTheIndex() throws Exception {
        Club.loggedIn();
        Club.server();
        // The url extra given to the splash must reach MainActivity, which loads it instead of
        // posting to the index.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("url", "https://otro.example/aviso");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();
        Intent[] next = new Intent[1];
        Club.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();

        assertEquals("https://otro.example/aviso", shadowOf(web(main)).getLastLoadedUrl());
        // Once the intent url has been loaded, the activity reports it as an empty string.
        assertEquals("", main.getIntentUrl());
    }

    @Test
    public void linksOpenTheirScreensOrOtherApps() throws Exception {
        Club.loggedIn();
        MainActivity main = Club.launch();
        WebViewClient client = shadowOf(web(main)).getWebViewClient();
        WebView web = web(main);

        // A booking host stays in the web view; mailto becomes an ACTION_SEND intent; other hosts,
        // even one that only begins with the booking domain, open as an intent with the URL as
        // data.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://reservas.bookingsuite.example/pistas"));
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:socios@club.example"));
        assertEquals(Intent.ACTION_SEND, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://otro.example/pagina"));
        assertEquals("https://otro.example/pagina", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://bookingsuite.example.otro.example/pistas"));
        assertEquals("https://bookingsuite.example.otro.example/pistas", shadowOf(main).getNextStartedActivity().getDataString());
        // With checkActivities on, starting an activity that nothing resolves throws, so the next
        // link checks that the client still returns true when no app can open it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "https://otro.example/sin-navegador"));
        // A news link on the club's own host becomes the app's news fragment.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost:8093/CustomerNews/list"));
        Club.idleUntil(() -> main.getFragmentManager().findFragmentByTag("TAG_NOTICIAS") != null);
    }

    @Test
    public void theLogoutLinkSwitchesPushOffAndClearsTheSession() throws Exception {
        // Runs once with a push token and once with an empty one; only the run with a token checks
        // the push line.
        for (String token : new String[]{"token-1", ""}) {
            String[] member = Club.loggedIn();
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("registration_id", token).commit();
            MainActivity main = Club.launch();
            WebView web = web(main);

            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8093/customer/logout"));

            if (!token.equals("")) {
                // The logged line must carry the stored token with enabled=false.
                assertEquals("push for " + member[1] + ": token=token-1 enabled=false", Club.consoleLine("push for " + member[1]));
            }
            assertEquals("", SessionManager.getPassword());
            assertEquals("", SessionManager.getEmail());
            Club.idleUntil(() -> main.getFragmentManager().findFragmentByTag("TAG_LOGIN") != null);
            // After logout the side menu holds two groups.
            assertEquals(2, ((ExpandableListView) main.findViewById(R.id.lvMenu)).getExpandableListAdapter().getGroupCount());
        }
    }

    @Test
    public void aPageErrorShowsTheRetryViewAndBackWalksTheHistory() throws Exception {
        Club.loggedIn();
        MainActivity main = Club.launch();
        WebView web = web(main);
        Browser browser = Shadow.extract(web);
        // A host-lookup failure (-2) for the posted URL must show the error layout.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", browser.postedUrl);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutError).getVisibility());

        // Clearing postedUrl proves that the retry button posts again, not that the earlier post
        // is seen.
        browser.postedUrl = null;
        main.findViewById(R.id.btnRetry).performClick();
        assertNotNull(browser.postedUrl);
        shadowOf(web).getWebViewClient().onPageFinished(web, browser.postedUrl);
        // The main looper runs 200 ms past onPageFinished before the check, so any delayed hide
        // has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, main.findViewById(R.id.layoutError).getVisibility());

        // Two history entries leave a page to go back to, so the back press must call goBack once
        // and keep the activity open.
        browser.pushEntryToHistory("http://localhost:8093/customerapp/index");
        browser.pushEntryToHistory("http://localhost:8093/customer/conditions");
        main.onBackPressed();
        assertEquals(1, browser.getGoBackInvocations());
        assertFalse(main.isFinishing());
    }
}
