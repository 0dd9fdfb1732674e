/*
 * Asks for a new password inside RegistroActivity and checks that it is at least six characters
 * after trimming. It then sends the password through an AuthRequest built by PasswordChangeParams
 * on MyApp's request queue. When the reply has no "error" key, it stores the password through
 * SessionManager and finishes RegistroActivity with RESULT_OK, which reaches whichever screen
 * started it for a result. The up button is enabled only when the "valido" preference equals "1".
 */
package com.zenvovel.prat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.zenvovel.prat.params.PasswordChangeParams;
import com.zenvovel.prat.session.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordFragment extends Fragment {

    protected ProgressDialog progressDialog;
    private EditText confirmField;
    /**
     * Holds the trimmed input from attemptConfirm until the success callback stores it.
     */
    private String password;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Kept so the response callback can cast it to RegistroActivity and finish it.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_password, container, false);

        ((RegistroActivity)getActivity()).resetToolbar();
        ((RegistroActivity)getActivity()).setActionBarTitle(getResources().getString(R.string.title_activity_register));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        ((RegistroActivity)getActivity()).setHomeUpEnabled(sharedPref.getString("valido", "").equals("1"));

        password = "";
        confirmField = ((EditText) rootView.findViewById(R.id.conf_password));
        // A password transformation tends to switch the field to a monospace face; resetting the
        // typeface keeps the default font.
        confirmField.setTypeface(Typeface.DEFAULT);
        confirmField.setTransformationMethod(new PasswordTransformationMethod());
        confirmField.setText(password);
        confirmField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is the action that hardware Enter sends. Only ACTION_DOWN is
                // handled, so one press submits once.
                if (id == EditorInfo.IME_NULL) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        attemptConfirm();
                        return true;
                    }
                }
                return false;
            }
        });

        Button mConfirmButton = (Button) rootView.findViewById(R.id.password_button);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptConfirm();
            }
        });

        return rootView;
    }

    public void attemptConfirm() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(confirmField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Reset errors.
        confirmField.setError(null);
        // The value is trimmed before validation and sending, so surrounding spaces never count
        // toward the length.
        password = confirmField.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            confirmField.setError(getString(R.string.error_field_required));
            focusView = confirmField;
            cancel = true;
        } else if (password.length() < 6) {
            confirmField.setError(getString(R.string.error_field_length));
            focusView = confirmField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            submitPassword();
        }
    }
    private void submitPassword() {
        // The dialog is not cancelable, so it stays until one of the callbacks dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.msg_confirming), true, false);

        PasswordChangeParams builder = new PasswordChangeParams();
        builder.setPassword(password);

        AuthRequest request = new AuthRequest(builder.getMethod(), builder.getUrl(), builder.getParams(),
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("PasswordFragment", response.toString());
                    progressDialog.dismiss();
                    try {
                        // The server can reply with a JSON body carrying an "error" key; its text
                        // is shown and nothing is stored.
                        if (response.has("error")) {
                            Snackbar.make(confirmField, "ERROR: "+response.getString("error"), Snackbar.LENGTH_LONG).show();
                            confirmField.requestFocus();
                        } else {
                            // The password is stored only after the server has accepted it.
                            SessionManager.setPassword(password);
                            RegistroActivity activity = (RegistroActivity)context;

                            // The result has to be set before finish so the starting screen
                            // receives RESULT_OK.
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();

                        }
                    } catch (JSONException e) {
                        // The progress dialog is already dismissed here, so a malformed reply only
                        // appears in the log.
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

                    VolleyLog.e("PasswordFragment", "Error: " + errorMsg);
                    Snackbar.make(confirmField, "ERROR: " + errorMsg, Snackbar.LENGTH_LONG).show();
                }
            }
        );

        MyApp.getInstance().addToRequestQueue(request);
    }
}
