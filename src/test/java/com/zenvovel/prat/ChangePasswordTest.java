/*
 * Tests the change-password screen against the server Club provides. A member logs in and the
 * screen with the old, new and repeat fields opens. submit fills those fields and presses the
 * button. Each test then checks the field errors, the toast and the password SessionManager keeps.
 */
package com.zenvovel.prat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.zenvovel.prat.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    private MainActivity main;

    private MainActivity changeScreen() throws Exception {
        main = Club.launch();
        // Screen 6 counts as open only once its old-password field exists, which can take more
        // looper passes.
        main.showScreen(6);
        Club.idleUntil(() -> main.findViewById(R.id.old_password) != null);
        return main;
    }

    /** Fills the three fields, submits, and returns the error shown on the field with id, if any. */
    private CharSequence submit(String old, String fresh, String repeat, int id) {
        ((EditText) main.findViewById(R.id.old_password)).setText(old);
        ((EditText) main.findViewById(R.id.new_password)).setText(fresh);
        ((EditText) main.findViewById(R.id.rep_password)).setText(repeat);
        main.findViewById(R.id.password_button).performClick();
        // Null when that field shows no error.
        return ((EditText) main.findViewById(id)).getError();
    }

    @Test
    public void aMemberChangesThePassword() throws Exception {
        String[] member = Club.loggedIn();
        changeScreen();

        // member[2] is the current password, as the rules test confirms by comparing it with the
        // stored one.
        assertNull(submit(member[2], "nuevo12", "nuevo12", R.id.old_password));
        // The stored password changes only after the server accepts, so waiting on it waits for
        // the reply.
        Club.idleUntil(() -> "nuevo12".equals(SessionManager.getPassword()));
        assertEquals(main.getString(R.string.msg_password_changed), ShadowToast.getTextOfLatestToast());
        Club.consoleLine("password set for " + member[1]);
    }

    @Test
    public void theRulesAreCheckedBeforeTheServerIsAsked() throws Exception {
        String[] member = Club.loggedIn();
        changeScreen();

        // Checked in turn: an empty old or repeat field is required; "corto" has 5 characters and
        // fails the length rule; differing new and repeat fail on the repeat field; and an old
        // password unlike the stored one fails on the old field.
        assertEquals(main.getString(R.string.error_field_required), submit("", "nuevo12", "nuevo12", R.id.old_password));
        assertEquals(main.getString(R.string.error_field_required), submit(member[2], "nuevo12", "", R.id.rep_password));
        assertEquals(main.getString(R.string.error_field_length), submit(member[2], "corto", "corto", R.id.new_password));
        assertEquals(main.getString(R.string.error_password_match), submit(member[2], "nuevo12", "nuevo13", R.id.rep_password));
        assertEquals(main.getString(R.string.error_password_match), submit("otra123", "nuevo12", "nuevo12", R.id.old_password));
        // No toast and an unchanged stored password show that no change went through.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(member[2], SessionManager.getPassword());
    }

    @Test
    public void theServerRefusesWhenTheStoredPasswordIsNoLongerTheMembers() throws Exception {
        String[] member = Club.loggedIn();
        // The typed old password now matches the stored one and passes the local check, so the
        // answer comes from the server.
        SessionManager.setPassword("caducada");
        changeScreen();

        submit("caducada", "nuevo12", "nuevo12", R.id.old_password);
        Club.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("ERROR: La contraseña actual no es correcta", ShadowToast.getTextOfLatestToast());
        // A refusal leaves the stored password untouched.
        assertEquals("caducada", SessionManager.getPassword());
    }

    @Test
    public void aConnectionFailureThatArrivesAfterLeavingTheScreenIsShown() throws Exception {
        String[] member = Club.loggedIn();
        changeScreen();
        Club.stopServer();
        try {
            submit(member[2], "nuevo12", "nuevo12", R.id.old_password);
            // Switches to screen 2 and flushes the transaction, so the failure arrives after the
            // change screen is gone.
            main.showScreen(2);
            main.getFragmentManager().executePendingTransactions();
            Club.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("ERROR: " + main.getString(R.string.msg_no_conexion), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restarts the server even when the assertion fails, so later tests find it running.
            Club.server();
        }
    }
}
