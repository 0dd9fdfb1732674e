/*
 * Registration step inside RegistroActivity where the user types the code sent to the stored
 * email. submitCode checks that the code is not empty, and sendCodeValidation sends it to the
 * server through an AuthRequest. On success SessionManager marks the account validated and the
 * activity swaps in the password step. On failure the message appears in a Snackbar anchored to
 * the code field. The host must be a RegistroActivity, because both onCreateView and the success
 * listener cast to it.
 */
package com.zenvovel.prat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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
import com.zenvovel.prat.params.CodeValidationParams;
import com.zenvovel.prat.session.SessionManager;
import com.zenvovel.prat.network.AuthRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationCodeFragment extends Fragment {
    /**
     * Captured in onCreate; the success listener casts it to RegistroActivity to move to the next
     * step.
     */
    private Context context;
    private EditText codeField;
    /**
     * Trimmed code from the latest submitCode call, sent by sendCodeValidation.
     */
    private String code;
    /**
     * Shown while the request runs and dismissed by both listeners; the user cannot cancel it.
     */
    protected ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_codigo, container, false);

        ((RegistroActivity) getActivity()).hideActionBar();
        ((RegistroActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.title_activity_register));

        // Stored preferences are read once here: Up is enabled only when "IdUsuario" is non-empty,
        // and "Email" fills the instruction text.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        ((RegistroActivity) getActivity()).setHomeUpEnabled(!settings.getString("IdUsuario", "").equals(""));

        code = "";
        codeField = (EditText) rootView.findViewById(R.id.code);
        codeField.setText(code);
        codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // Enter arrives as IME_NULL with a key event; reacting only to ACTION_DOWN stops
                // the key release from submitting a second time.
                if (id == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    submitCode();
                    return true;
                }
                return false;
            }
        });

        TextView textView = (TextView) rootView.findViewById(R.id.textViewCodigo);
        // The instruction text is the enter_code string, a space and the stored email; with no
        // stored email it ends with the space.
        textView.setText(getResources().getString(R.string.enter_code)
                + " " + settings.getString("Email",""));

        final Button codeButton = (Button) rootView.findViewById(R.id.codigo_button);
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitCode();
            }
        });

        return rootView;
    }

    // Realizar la verificación de los datos introducidos antes de enviarlos al servidor
    public void submitCode(){
        // Esconder el teclado
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden whether or not the code passes the check.
        imm.hideSoftInputFromWindow(codeField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        boolean cancel = false;
        View focusView = null;

        // Resetear los errores
        codeField.setError(null);

        // Obtener los valores ingresados
        code = codeField.getText().toString().trim();

        // Comprobar errores
        if (TextUtils.isEmpty(code)) {
            // Emptiness after trimming is the only local check; format and correctness are left to
            // the server.
            codeField.setError(getString(R.string.error_field_required));
            focusView = codeField;
            cancel = true;
        }
        // focusView is set in the same branch as cancel, so it is non-null here.
        if (cancel) {
            // Hay un error, no continuar
            focusView.requestFocus();
        } else {
            // Enviar el código de validación al servidor
            sendCodeValidation();
        }
    }

    private void sendCodeValidation() {
        progressDialog = ProgressDialog.show(getActivity(),
                "",getResources().getString(R.string.msg_validating), true, false);

        // Obtener los parámetros necesarios a partir de la clase CodeValidationParams
        CodeValidationParams params = new CodeValidationParams();
        // The code is sent exactly as trimmed in submitCode.
        params.setCode(code);

        // Crear la petición con los parámetros necesarios
        AuthRequest jsObjRequest = new AuthRequest(
                params.getMethod(),
                params.getUrl(),
                params.getParams(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("CodigoFragment", response.toString());
                        progressDialog.dismiss();
                        try {
                            // A reply carrying an "error" key means the server rejected the code;
                            // the field regains focus for another try.
                            if (response.has("error")){
                                Snackbar.make(codeField,
                                        "ERROR: " + response.getString("error"),
                                        Snackbar.LENGTH_LONG).show();
                                codeField.requestFocus();
                            } else {
                                // The validated flag is set to "1" before the password step
                                // replaces this fragment in content_frame.
                                SessionManager.setValidated("1");
                                ((RegistroActivity) context).showPasswordFragment();
                            }
                        } catch (JSONException e) {
                            // A JSONException can only come from getString; it is logged, and the
                            // progress dialog has already been dismissed.
                            Log.e("JSON","Error: " + e.getLocalizedMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        String message = error.getLocalizedMessage();
                        if ( error instanceof com.android.volley.NoConnectionError ) {
                            // A missing connection shows the app's own message; other errors use
                            // Volley's localized message.
                            message = getResources().getString(R.string.msg_no_conexion);
                        }
                        VolleyLog.e("CodigoFragment", "Error: " + message);
                        Snackbar.make(codeField,
                                "ERROR: " + message,
                                Snackbar.LENGTH_LONG).show();
                    }
                }
        );
        // Añadir la petición a la cola
        MyApp.getInstance().addToRequestQueue(jsObjRequest);
    }
}
