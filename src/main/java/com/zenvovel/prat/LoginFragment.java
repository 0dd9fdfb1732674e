/*
 * Login screen that checks the email and password fields and sends them through an AuthRequest
 * built by LoginRequestBuilder on MyApp's request queue. On success it stores the session through
 * SessionManager and MyApp, then asks MainActivity to show screen 0. onCreate goes straight to
 * RegistroActivity when an "Email" preference is already stored. Both that path and the register
 * link use request code 10, and a RESULT_OK for that code in onActivityResult also moves on to
 * screen 0. The email and password fields carry the trimmed input from attemptLogin to the
 * response callback.
 */
package com.zenvovel.prat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.NoConnectionError;
import com.zenvovel.prat.network.AuthRequest;
import com.zenvovel.prat.params.LoginRequestBuilder;
import com.zenvovel.prat.session.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

    protected View rootView;
    protected ProgressDialog progressDialog;
    private EditText emailField;
    private EditText passwordField;
    private String email;
    private String password;
    /**
     * Captured in onCreate and used by the response callback and hideKeyboard, which cast it to
     * MainActivity and Activity.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        context = getActivity();
        // A local that shadows the field; the "" default means no email is stored under "Email".
        String email = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("Email", "");

        // When an email is stored, registration opens immediately, before this fragment's view is
        // even created.
        if (!TextUtils.equals(email, "")) {
            Intent intent = new Intent(getActivity(), RegistroActivity.class);
            startActivityForResult(intent, 10);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_login, container, false);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        ((MainActivity)getActivity()).resetToolbar();
        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.title_activity_login));
        ((MainActivity)getActivity()).setActionBarButtonsEnabled(false);

        // Set up the login form.
        email = "";
        emailField = ((EditText) rootView.findViewById(R.id.email));
        // The email field is cleared on every view creation, because email was just reset to "".
        emailField.setText(email);
        passwordField = ((EditText) rootView.findViewById(R.id.password));
        // A password transformation tends to switch the field to a monospace face; resetting the
        // typeface keeps it matching the email field.
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.action_login || id == EditorInfo.IME_NULL) {
                    // For IME_NULL, keyEvent is present; a soft-keyboard action_login passes a null
                    // event.
                    if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        attemptLogin();
                        return true;
                    }
                }
                // Returning false for other actions leaves them to the default editor handling.
                return false;
            }
        });

        Button mEmailSignInButton = (Button) rootView.findViewById(R.id.sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        TextView link_register = (TextView) rootView.findViewById(R.id.link_to_register);
        link_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                Intent intent = new Intent(getActivity(), RegistroActivity.class);
                // The typed email travels to RegistroActivity as the "email" extra.
                intent.putExtra("email", emailField.getText().toString());
                startActivityForResult(intent, 10);
            }
        });

        TextView link_remember = (TextView) rootView.findViewById(R.id.link_to_remember);
        link_remember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                Intent intent = new Intent(getActivity(), RecuperaActivity.class);
                startActivity(intent);
            }
        });


        return rootView;
    }
    /**
     * Attempts to sign in with the account specified by the login form.
     * If fields are missing, the errors are presented and no login
     * attempt is made.
     */
    public void attemptLogin() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);

        // Both values are trimmed, so leading and trailing spaces are never sent to the server.
        email = emailField.getText().toString().trim();
        password = passwordField.getText().toString().trim();

        // Both checks always run, and email is checked last, so when both fields are empty the
        // error focus lands on the email field, the upper one.
        boolean cancel = false;
        View focusView = null;

        // Check for a password.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        }

        // Check for an email address.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            submitLogin();
        }
    }

    private void submitLogin() {
        // The dialog is indeterminate and not cancelable, so it stays until one of the two
        // callbacks dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.msg_validating), true, false);

        LoginRequestBuilder builder = new LoginRequestBuilder();
        builder.setCredentials(email, password);

        // The HTTP method, URL and parameters all come from the builder after setCredentials has
        // filled it.
        AuthRequest request = new AuthRequest(builder.getMethod(), builder.getUrl(), builder.getParams(),
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progressDialog.dismiss();
                    try {
                        // The server can answer with a JSON body carrying an "error" key; its text
                        // is shown and the session is not stored.
                        if (response.has("error")) {
                            Snackbar.make(passwordField, "ERROR: "+response.getString("error"), Snackbar.LENGTH_LONG).show();
                            passwordField.requestFocus();
                        } else {
                            // getString throws JSONException when a key is missing; the catch
                            // below then skips every session setter.
                            String sessionEmail = response.getString("email");
                            // The server's email, when it gives one, is stored instead of the typed one.
                            if (!TextUtils.equals(sessionEmail, "") && !TextUtils.equals(email, sessionEmail)) {
                                email = sessionEmail;
                            }
                            SessionManager.setEmail(email);
                            SessionManager.setPassword(password);
                            SessionManager.setName(response.getString("name"));
                            SessionManager.setUserId(response.getString("id"));
                            // The returned sessionId is handed to MyApp through setEncodedQuery.
                            MyApp.getInstance().setEncodedQuery(response.getString("sessionId"));
                            ((MainActivity) context).showScreen(0);		// siguiente interfaz de usuario
                        }
                    } catch (JSONException e) {
                        // The progress dialog is already gone at this point, so a malformed reply
                        // only shows up in the log.
                        Log.e("JSON", "Error: " + e.getLocalizedMessage());
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();

                    String errorMsg = error.getLocalizedMessage();
                    if (error instanceof NoConnectionError) {
                        // A NoConnectionError is replaced by the localized no-connection message;
                        // other errors keep Volley's own message.
                        errorMsg = getResources().getString(R.string.msg_no_conexion);
                    }

                    VolleyLog.e("LoginFragment", "Error: " + errorMsg);
                    Snackbar.make(passwordField, "ERROR: " + errorMsg, Snackbar.LENGTH_LONG).show();
                }
            }
        );

        MyApp.getInstance().addToRequestQueue(request);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 10 with RESULT_OK advances, so cancelling registration leaves the
        // login form in place.
        if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            // la transacción se ha realizado correctamente
            ((MainActivity) getActivity()).showScreen(0);		// siguiente interfaz de usuario
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The token is taken from whichever view currently has focus in the activity, not from a
        // particular field.
        imm.hideSoftInputFromWindow(((Activity)context).getCurrentFocus().getWindowToken(), 0);
    }
}
