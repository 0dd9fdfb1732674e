/*
 * Robolectric tests for RegistroActivity's three steps: the form, entry of the code the server
 * printed, and the password. Setting the password finishes the activity with RESULT_OK, after
 * which MainActivity shows the web screen. Each test opens the form from the login link through
 * openForm, which stores the two activities in fields that shown() relies on. The form is filled
 * in asynchronously, so tests wait until it holds 11 children and then reach its dynamic fields by
 * child index.
 */
package com.zenvovel.prat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvovel.prat.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Set by openForm, so each test must call openForm before shown() or any registro lookup.
     */
    private MainActivity main;
    private RegistroActivity registro;

    /** Opens registration from the login screen's link, as a person does, with the typed email. */
    private ViewGroup openForm(String email) throws Exception {
        main = Club.launch();
        shadowOf(main).setCurrentFocus(main.findViewById(R.id.email));
        ((EditText) main.findViewById(R.id.email)).setText(email);
        main.findViewById(R.id.link_to_register).performClick();
        // Started for result, so main can later receive the registration outcome.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        registro = Robolectric.buildActivity(RegistroActivity.class, intent).setup().get();
        ViewGroup form = registro.findViewById(R.id.registerForm);
        // Child 4 is a required text field, child 7 a date field and child 8 a labelled spinner.
        // These indexes only hold once the form has exactly 11 children.
        Club.idleUntil(() -> form.getChildCount() == 11);
        ((EditText) registro.findViewById(R.id.name)).setText("Ana");
        ((EditText) registro.findViewById(R.id.apellidos)).setText("Puig");
        ((EditText) form.getChildAt(4).findViewById(R.id.editText)).setText("X1234");
        ((CheckBox) registro.findViewById(R.id.ck_legales)).setChecked(true);
        return form;
    }

    /**
     * Generic, so callers get an EditText without a cast. It waits because each step's view
     * appears only after the server has answered the previous step.
     */
    private <T extends android.view.View> T shown(int id) {
        Club.idleUntil(() -> registro.findViewById(id) != null);
        return registro.findViewById(id);
    }

    @Test
    public void aNewMemberRegistersValidatesTheCodeAndSetsAPassword() throws Exception {
        String email = "nuevo" + System.nanoTime() + "@example.com";
        ViewGroup form = openForm(email);
        assertEquals("Deporte principal", ((TextView) form.getChildAt(8).findViewById(R.id.tilabel)).getText());
        assertEquals(4, ((Spinner) form.getChildAt(8).findViewById(R.id.spinner)).getCount());
        EditText date = form.getChildAt(7).findViewById(R.id.editText);
        // Tapping the date field shows a DatePickerDialog inside a DialogFragment tagged "Date
        // Picker". Executing pending transactions makes that fragment findable.
        date.performClick();
        registro.getFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) registro.getFragmentManager().findFragmentByTag("Date Picker")).getDialog();
        // The month is zero-based, so 2001, 2, 5 is 5 March 2001, shown as "05/03/2001".
        picker.updateDate(2001, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Club.idleUntil(() -> date.getText().toString().equals("05/03/2001"));

        registro.findViewById(R.id.sign_in_button).performClick();
        EditText code = shown(R.id.code);
        // Submitting the form stores the email in the session before the code step.
        assertEquals(email, SessionManager.getEmail());
        // The code is taken from the console the same way Club.member does.
        code.setText(Club.consoleLine("code for " + email).replaceAll(".*: ", ""));
        registro.findViewById(R.id.codigo_button).performClick();
        EditText password = shown(R.id.conf_password);
        password.setText("secreto1");
        registro.findViewById(R.id.password_button).performClick();
        // Waiting on isFinishing covers the server round trip for the password.
        Club.idleUntil(registro::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(registro).getResultCode());
        assertEquals("secreto1", SessionManager.getPassword());
        // Waits for the server's confirmation line. consoleLine returns null rather than failing
        // if the line never appears within 10 s.
        Club.consoleLine("password set for " + email);
        // Hands main the RESULT_OK by hand, since the two activities were built separately. main
        // then opens the web screen.
        shadowOf(main).receiveResult(new Intent(main, RegistroActivity.class), Activity.RESULT_OK, null);
        Club.idleUntil(() -> main.getFragmentManager().findFragmentByTag("TAG_NAVEGA") != null);
    }

    @Test
    public void theFormRefusesMissingDataAnUncheckedLegalBoxAndATakenEmail() throws Exception {
        String[] member = Club.member();
        // "sin-arroba" has no @. With the required field emptied and the box unchecked, a single
        // tap produces all three errors.
        ViewGroup form = openForm("sin-arroba");
        EditText required = form.getChildAt(4).findViewById(R.id.editText);
        required.setText("");
        ((CheckBox) registro.findViewById(R.id.ck_legales)).setChecked(false);
        registro.findViewById(R.id.sign_in_button).performClick();

        assertEquals(registro.getString(R.string.error_invalid_email), ((EditText) registro.findViewById(R.id.email)).getError());
        assertNotNull(required.getError());
        // The legal-box refusal is reported as a toast, not as a field error.
        assertEquals(registro.getString(R.string.error_legal), ShadowToast.getTextOfLatestToast());

        ((EditText) registro.findViewById(R.id.email)).setText(member[1]);
        // This second attempt passes the local checks and reaches the server, which refuses the
        // email Club.member already registered.
        required.setText("X1");
        ((CheckBox) registro.findViewById(R.id.ck_legales)).setChecked(true);
        registro.findViewById(R.id.sign_in_button).performClick();
        Club.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("ERROR"));
        assertEquals("ERROR: El email ya está registrado", ShadowToast.getTextOfLatestToast());
        // A server refusal leaves the session email empty.
        assertEquals("", SessionManager.getEmail());
    }

    @Test
    public void aWrongCodeAndAShortPasswordAreRefused() throws Exception {
        String email = "codigo" + System.nanoTime() + "@example.com";
        openForm(email);
        registro.findViewById(R.id.sign_in_button).performClick();
        EditText code = shown(R.id.code);
        // An empty code is refused locally by a field error.
        code.setText("");
        registro.findViewById(R.id.codigo_button).performClick();
        assertNotNull(code.getError());

        // A code other than the one printed is refused by the server with a toast.
        code.setText("000000");
        registro.findViewById(R.id.codigo_button).performClick();
        Club.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("ERROR: El código no es correcto", ShadowToast.getTextOfLatestToast());

        code.setText(Club.consoleLine("code for " + email).replaceAll(".*: ", ""));
        registro.findViewById(R.id.codigo_button).performClick();
        EditText password = shown(R.id.conf_password);
        // A five-letter password gets the length error locally, and the activity stays open.
        password.setText("corta");
        registro.findViewById(R.id.password_button).performClick();
        assertEquals(registro.getString(R.string.error_field_length), password.getError());
        assertTrue(!registro.isFinishing());
    }
}
