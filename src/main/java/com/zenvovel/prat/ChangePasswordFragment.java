/*
 * Shows a form with three masked fields (current, new and repeated password), checks the entries
 * locally and only then asks the server to change the password. The button and the Enter key on
 * the repeat field both call submitForm. submitForm runs the checks in a fixed order and calls
 * sendPasswordChange only when all of them pass. sendPasswordChange shows a blocking progress
 * dialog and queues an AuthRequest, whose two listeners dismiss the dialog and report the result
 * with a toast. The host activity must be a MainActivity, because onCreateView casts getActivity()
 * to it.
 */
package com.zenvovel.prat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.zenvovel.prat.params.PasswordChangeParams;
import com.zenvovel.prat.session.SessionManager;
import com.zenvovel.prat.network.AuthRequest;

import org.json.JSONException;
import org.json.JSONObject;

// Muestra el formulario para cambiar la contraseña

public class ChangePasswordFragment extends Fragment {
    /**
     * Host activity, captured in onCreate; the response listeners use it for toasts and string
     * resources after the request returns.
     */
    private Context context;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText repeatPasswordField;
    /**
     * Trimmed entries from the latest submitForm call; newPassword is read again by the success
     * listener when the response arrives.
     */
    private String oldPassword;
    private String newPassword;
    private String repeatPassword;
    /**
     * Stored password, read from default SharedPreferences only in onCreateView, so it keeps the
     * value present when the view was built.
     */
    private String savedPassword;
    /**
     * Created by sendPasswordChange and dismissed by whichever listener runs; it is not
     * cancelable, so it stays up until the request finishes.
     */
    protected ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment adds no items to the options menu.
        setHasOptionsMenu(false);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_changepassword, container, false);

        ((MainActivity) getActivity()).hideActionBar();
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.change_password));
        ((MainActivity) getActivity()).setActionBarButtonsEnabled(false);

        // Coger la preferencia del password guardado para comprobar con las entradas
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Key "Password" is read with an empty default when nothing is stored; submitForm compares
        // the current-password entry against this value.
        savedPassword = settings.getString("Password","");

        oldPassword = "";
        oldPasswordField = (EditText) rootView.findViewById(R.id.old_password);
        // Each of the three fields gets the same setup: default typeface plus a
        // PasswordTransformationMethod, so characters are masked while the normal font is kept,
        // and the text starts empty.
        oldPasswordField.setTypeface(Typeface.DEFAULT);
        oldPasswordField.setTransformationMethod(new PasswordTransformationMethod());
        oldPasswordField.setText(oldPassword);

        newPassword = "";
        newPasswordField = (EditText) rootView.findViewById(R.id.new_password);
        newPasswordField.setTypeface(Typeface.DEFAULT);
        newPasswordField.setTransformationMethod(new PasswordTransformationMethod());
        newPasswordField.setText(newPassword);

        repeatPassword = "";
        repeatPasswordField = (EditText) rootView.findViewById(R.id.rep_password);
        repeatPasswordField.setTypeface(Typeface.DEFAULT);
        repeatPasswordField.setTransformationMethod(new PasswordTransformationMethod());
        repeatPasswordField.setText(repeatPassword);
        repeatPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Enter from the keyboard arrives as IME_NULL with a key event; acting only on
                // ACTION_DOWN keeps the matching ACTION_UP from submitting a second time.
                if (id == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    submitForm();
                    // Returning true consumes the event so the field does not also handle it.
                    return true;
                }
                return false;
            }
        });

        final Button passwordButton = (Button) rootView.findViewById(R.id.password_button);
        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitForm();
            }
        });

        return rootView;
    }

    // Realizar la verificación de los datos introducidos antes de enviarlos al servidor
    public void submitForm(){
        // Esconder el teclado
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // All fields share one window, so the repeat field's token hides the keyboard whichever
        // field opened it.
        imm.hideSoftInputFromWindow(repeatPasswordField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        boolean cancel = false;
        View focusView = null;

        // Resetear los errores
        oldPasswordField.setError(null);
        // Clears messages left by an earlier attempt so only the current failure is shown.
        newPasswordField.setError(null);
        repeatPasswordField.setError(null);

        // Obtener los valores ingresados
        oldPassword = oldPasswordField.getText().toString().trim();
        // Values are trimmed, so "  abc123 " is checked and sent as "abc123", and an entry of only
        // spaces counts as empty.
        newPassword = newPasswordField.getText().toString().trim();
        repeatPassword = repeatPasswordField.getText().toString().trim();

        // The else-if chain stops at the first failing check, in this order: empty current, empty
        // new, empty repeat, new shorter than six, new differs from repeat, current differs from
        // the stored password. Only one field gets an error at a time; a five-character new
        // password that also differs from the repeat reports only the length error.
        if (TextUtils.isEmpty(oldPassword)) {
            oldPasswordField.setError(getString(R.string.error_field_required));
            focusView = oldPasswordField;
            cancel = true;
        } else if (TextUtils.isEmpty(newPassword)) {
            newPasswordField.setError(getString(R.string.error_field_required));
            focusView = newPasswordField;
            cancel = true;
        } else if (TextUtils.isEmpty(repeatPassword)) {
            repeatPasswordField.setError(getString(R.string.error_field_required));
            focusView = repeatPasswordField;
            cancel = true;
        } else if (newPassword.length() < 6) {
            // Length is counted after trimming: "abcde" (5) fails and "abcdef" (6) passes.
            newPasswordField.setError(getString(R.string.error_field_length));
            focusView = newPasswordField;
            cancel = true;
        } else if(!newPassword.equals(repeatPassword)){
            // Compared with equals, so the match is case-sensitive: "Secret1" and "secret1"
            // differ.
            repeatPasswordField.setError(getString(R.string.error_password_match));
            focusView = repeatPasswordField;
            cancel = true;
        } else if (!oldPassword.equals(savedPassword)) {
            // The stored-password check runs last, only once the new-password fields are valid,
            // and it reuses the mismatch message.
            oldPasswordField.setError(getString(R.string.error_password_match));
            focusView = oldPasswordField;
            cancel = true;
        }

        // Each failing branch sets focusView together with cancel, so focusView is non-null here.
        if (cancel){
            // Hay un error, no continuar
            focusView.requestFocus();
        } else {
            // Enviar el cambio de contraseña al servidor
            sendPasswordChange();
        }
    }

    private void sendPasswordChange() {
        // Indeterminate and not cancelable, with an empty title; the user cannot dismiss it, so
        // the listeners must.
        progressDialog = ProgressDialog.show(getActivity(),
                ""
                ,getActivity().getString(R.string.msg_confirming), true, false);

        // Obtener los parámetros necesarios a partir de la clase PasswordChangeParams
        PasswordChangeParams params = new PasswordChangeParams();
        // Only the new password is handed to the params object; the current password is checked
        // locally and is not set here.
        params.setPassword(newPassword);

        // Crear la petición con los parámetros necesarios
        AuthRequest jsObjRequest = new AuthRequest(
                params.getMethod(),
                params.getUrl(),
                params.getParams(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Logs the full server response under the fragment's tag.
                        Log.d("PasswordFragment", response.toString());
                        progressDialog.dismiss();
                        try {
                            // Failure is signalled by the presence of an "error" key in the
                            // response; its text is shown to the user.
                            if (response.has("error")) {
                                Toast.makeText(context.getApplicationContext(),"ERROR: " + response.getString("error"),Toast.LENGTH_LONG).show();
                                // Focus returns to the current-password field so the user can
                                // retry.
                                oldPasswordField.requestFocus();
                            } else {
                                // The new password goes to SessionManager only on success;
                                // savedPassword in this fragment is not updated.
                                SessionManager.setPassword(newPassword);
                                Toast.makeText(context.getApplicationContext(),context.getResources().getString(R.string.msg_password_changed),Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A JSONException can only come from getString here; it is logged and
                            // no message is shown to the user.
                            Log.e("JSON","Error: " + e.getLocalizedMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        String message = error.getLocalizedMessage();
                        // A missing connection is reported with the app's own localized message
                        // instead of Volley's text.
                        if ( error instanceof com.android.volley.NoConnectionError ) {
                            message = context.getResources().getString(R.string.msg_no_conexion);
                        }
                        VolleyLog.e("PasswordFragment", "Error: " + message);
                        Toast.makeText(context.getApplicationContext(),"ERROR: " + message,Toast.LENGTH_LONG).show();
                    }
                }
        );
        // Añadir la petición a la cola
        MyApp.getInstance().addToRequestQueue(jsObjRequest);
    }
}
