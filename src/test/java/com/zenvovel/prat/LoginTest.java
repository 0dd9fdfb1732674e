/*
 * Robolectric tests for the login form on MainActivity. A registered member ends on the web screen
 * with email, password and id saved in the session. Empty fields and a server refusal leave the
 * session empty, and the forgotten-password link opens RecuperaActivity on the server's reset
 * page.
 */
package com.zenvovel.prat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.zenvovel.prat.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Fills both fields and taps sign in. Any network reply arrives only once the caller idles the
     * main looper.
     */
    private static void login(MainActivity main, String email, String password) {
        ((EditText) main.findViewById(R.id.email)).setText(email);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        main.findViewById(R.id.sign_in_button).performClick();
    }

    @Test
    public void aMemberLogsInAndSeesTheWebScreen() throws Exception {
        // The account is created through the server before launch, so the credentials exist when
        // the form is submitted.
        String[] member = Club.member();
        MainActivity main = Club.launch();

        login(main, member[1], member[2]);
        Club.idleUntil(() -> main.getFragmentManager().findFragmentByTag("TAG_NAVEGA") != null);

        // The id read back must equal the one the server returned at registration.
        assertEquals(member[1], SessionManager.getEmail());
        assertEquals(member[2], SessionManager.getPassword());
        assertEquals(member[0], SessionManager.getUserId());
    }

    @Test
    public void emptyFieldsAreRefused() throws Exception {
        MainActivity main = Club.launch();

        login(main, "", "");

        assertNotNull(((EditText) main.findViewById(R.id.email)).getError());
        assertNotNull(((EditText) main.findViewById(R.id.password)).getError());
        // The session email stays at the empty string because local validation stops the login.
        assertEquals("", SessionManager.getEmail());

        // the soft keyboard's action comes without a key event
        ((EditText) main.findViewById(R.id.email)).setError(null);
        ((EditText) main.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_NULL);
        assertNotNull(((EditText) main.findViewById(R.id.email)).getError());
    }

    @Test
    public void aServerRefusalShowsInASnackbar() throws Exception {
        MainActivity main = Club.launch();

        login(main, "nadie@example.com", "secreto1");
        // The server's message is shown with an "ERROR: " prefix, and no web screen is added.
        Club.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("ERROR: El email no está registrado", ShadowToast.getTextOfLatestToast());
        assertNull(main.getFragmentManager().findFragmentByTag("TAG_NAVEGA"));
    }

    @Test
    public void theForgottenPasswordLinkOpensTheServersResetPage() throws Exception {
        MainActivity main = Club.launch();
        // Gives the activity a current focus, as a person typing would have, before the link is
        // tapped.
        shadowOf(main).setCurrentFocus(main.findViewById(R.id.email));
        main.findViewById(R.id.link_to_remember).performClick();
        RecuperaActivity recupera = Robolectric.buildActivity(RecuperaActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // The reset page is a WebView placed as the first child of content_frame. The action bar
        // carries the recovery title.
        WebView page = (WebView) ((ViewGroup) recupera.findViewById(R.id.content_frame)).getChildAt(0);
        assertEquals("http://localhost:8093/customer/resetpasswordrequest", shadowOf(page).getLastLoadedUrl());
        assertEquals("Recuperar contraseña", recupera.getActionBar().getTitle());
    }
}
