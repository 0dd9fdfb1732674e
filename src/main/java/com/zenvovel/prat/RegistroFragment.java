/*
 * Builds a registration form whose extra fields come from a server response, checks the entries
 * and posts them to the server. When the default preferences already hold a saved email, onCreate
 * hands control to the hosting activity's password or code screen, and no form fields are loaded.
 * Otherwise onCreateView fills the fixed name, surname, email and phone inputs, and loadFormFields
 * fetches the field definitions. It adds one view per definition, then a footer with the submit
 * button and the legal checkbox. Pressing submit runs submitForm, which validates the entries and
 * calls sendRegistration; both steps read formViews and campos together by index.
 */
package com.zenvovel.prat;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.zenvovel.prat.api.CampoRequestParams;
import com.zenvovel.prat.api.RegistroRequestBuilder;
import com.zenvovel.prat.session.SessionManager;
import com.zenvovel.prat.network.AuthRequest;
import com.zenvovel.prat.model.CampoRegistro;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistroFragment extends Fragment {

    private final String logTag = "RegistroFragment";
    private String nombre;
    private String apellidos;
    private String telefono;
    private String email;
    private EditText nameInput;
    private EditText apellidosInput;
    private EditText emailInput;
    private EditText phoneInput;
    private CheckBox legalCheckBox;
    private TextView legalText;

    private View rootView;
    private Context context;

    /**
     * Holds one view per field definition, appended in the same order as campos, so index ix here
     * pairs with campos.get(ix) in submitForm and sendRegistration. String, number and Date fields
     * add an EditText, Bool adds a CheckBox and Picklist adds a Spinner.
     */
    private List<View> formViews = new ArrayList<>();
    private List<CampoRegistro> campos;
    /**
     * Shared by the field-loading request and the registration request; each response or error
     * handler dismisses whichever dialog was stored last.
     */
    protected ProgressDialog progressDialog;
    /**
     * Set in onCreate when the defaults hold a saved email; onCreateView then skips
     * loadFormFields, so no dynamic fields or footer are built.
     */
    private Boolean hasEmail = false;

    /**
     * dateInput and selectedDate are the target of the one shared dateSetListener; showDatePicker
     * sets them before the dialog opens and clearDateTarget resets them after a pick.
     */
    private EditText dateInput;
    private Calendar selectedDate;
    /**
     * One listener serves every date field and writes the picked year, month and day into
     * whichever calendar showDatePicker stored. The value reaches the right field only because
     * that target is set just before each dialog is shown.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {

            // With no target stored, which is the case after a previous pick, the callback does
            // nothing.
            if (selectedDate != null) {
                // The month passed by the picker is zero-based, the same scale Calendar.MONTH
                // uses, so it is stored unchanged.
                selectedDate.set(Calendar.YEAR, year);
                selectedDate.set(Calendar.MONTH, month);
                selectedDate.set(Calendar.DAY_OF_MONTH, day);

                formatDate(dateInput, selectedDate);

                // Clearing the target after one pick keeps a later callback from writing into this
                // field's calendar.
                clearDateTarget();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        context = getActivity();

        // Read saved params
        // Get a SharedPreferences object using the application context
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Both reads default to the empty string, so a missing key counts as not set.
        String savedEmail = sharedPref.getString("Email", "");
        String savedValido = sharedPref.getString("valido","");

        // A saved email with a non-empty "valido" value sends the user to the password screen, and
        // a saved email alone sends them to the code screen. Both keep hasEmail true, so the form
        // fields are never requested.
        if (!savedEmail.equals("")) {
            hasEmail = true;
            if (!savedValido.equals(""))
                ((RegistroActivity) getActivity()).showPasswordFragment();
            else ((RegistroActivity) getActivity()).showCodeFragment();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_registro, container, false);

        // Toolbar
        ((RegistroActivity) getActivity()).hideActionBar();
        ((RegistroActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.title_activity_register));
        ((RegistroActivity) getActivity()).setHomeUpEnabled(true);

        // Get params passed
        email = ((RegistroActivity) getActivity()).getEmail();

        // Set up email view
        emailInput = (EditText) rootView.findViewById(R.id.email);
        // The email comes from the hosting activity, so this field opens pre-filled; phone, name
        // and surname start empty.
        emailInput.setText(email);

        // Set up telefono view
        telefono = "";
        phoneInput = (EditText) rootView.findViewById(R.id.phone);
        phoneInput.setText(telefono);

        // Set up nombre view
        nombre = "";
        nameInput = (EditText) rootView.findViewById(R.id.name);
        nameInput.setText(nombre);

        // Set up apellidos view
        apellidos = "";
        apellidosInput = (EditText) rootView.findViewById(R.id.apellidos);
        apellidosInput.setText(apellidos);

        // Skipped when onCreate has already redirected because a saved email exists.
        if (!hasEmail) {
            loadFormFields();
        }

        return rootView;
    }

    private void loadFormFields() {
        // Show progress dialog
        progressDialog = ProgressDialog.show(getActivity(), null, null);
        // ProgressDialog.show gets no title or message, and its content is replaced by a bare
        // ProgressBar, so only a spinner shows while the definitions load.
        ProgressBar progressBar = new ProgressBar(getActivity());
        progressDialog.setContentView(progressBar);

        // Request params
        CampoRequestParams params = new CampoRequestParams();
        // Method and URL come from CampoRequestParams; the response is read as a JSON array whose
        // first object carries the definitions.
        JsonArrayRequest request = new JsonArrayRequest(params.getMethod(), params.getUrl(), new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Dismiss progress dialog
                progressDialog.dismiss();

                // Process response JSON
                Log.d(logTag, response.toString());
                try {
                    // Only the first element of the response array is read, and its "Value" array
                    // holds the field definitions. An empty array throws JSONException, which is
                    // logged and shown, and the form shows no fields and no submit button.
                    JSONObject record = response.getJSONObject(0);
                    JSONArray fieldList = record.getJSONArray("Value");
                    // campos is set here and later read by index in submitForm and
                    // sendRegistration.
                    campos = CampoRegistro.fromJson(fieldList);

                    // Process list and create fields
                    for (CampoRegistro campo : campos) {
                        addField(campo);
                    }

                    // Added after every dynamic field, so the submit button and the legal checkbox
                    // sit at the end of the form and exist only when parsing succeeded.
                    addFooter();

                } catch (JSONException e) {
                    Log.e("JSON", "Error: " + e.getLocalizedMessage());
                    Snackbar.make(emailInput, "ERROR: " + e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismiss progress dialog
                progressDialog.dismiss();

                // A NoConnectionError is replaced by the app's own no-connection text; other
                // errors show their localized message.
                String errorMsg = error.getLocalizedMessage();
                if (error instanceof NoConnectionError)
                    errorMsg = getResources().getString(R.string.msg_no_conexion);
                VolleyLog.e(logTag, "Error: " + errorMsg);

                // Show snackbar
                Snackbar.make(emailInput,"ERROR: " + errorMsg,Snackbar.LENGTH_LONG).show();
            }
        });

        // Add the request to the queue
        MyApp.getInstance().addToRequestQueue(request, logTag);
    }

    /**
     * Maps one field definition to a view by its type, compared case-insensitively. "String" and
     * "number" give a text input, "Bool" a checkbox, "Date" a non-editable text input that opens a
     * date picker, and "Picklist" a spinner. Each view is appended both to the form layout and to
     * formViews.
     */
    private void addField(CampoRegistro campo) {
        ViewGroup formArea = (ViewGroup) rootView.findViewById(R.id.registerForm);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (campo.type.equalsIgnoreCase("String") || campo.type.equalsIgnoreCase("number")) {

            // Inflate new item view layout
            View itemView = inflater.inflate(R.layout.item_textinput, formArea, false);

            // Set value for EditText in View
            EditText editText = (EditText) itemView.findViewById(R.id.editText);

            // Set input type according to type of data
            if (campo.type.equalsIgnoreCase("number"))
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            else editText.setInputType(InputType.TYPE_CLASS_TEXT);

            // Check for multiline String types
            if (campo.lines > 1) {
                editText.setLines(campo.lines);
                // The multi-line flag is added to the class set just above.
                editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }

            // Set hint for EditText
            TextInputLayout tilabel = (TextInputLayout) itemView.findViewById(R.id.tilabel);
            tilabel.setHint(campo.label);

            // Add to View list
            formViews.add(editText);
            // Inflate in root view
            formArea.addView(itemView);

        } else if (campo.type.equalsIgnoreCase("Bool")) {

            // Inflate new item view layout
            View itemView = inflater.inflate(R.layout.item_checkbox, formArea, false);

            // Set label
            final CheckBox newCheck = (CheckBox) itemView.findViewById(R.id.checkBox);
            newCheck.setText(campo.label);

            // Add to View list
            formViews.add(newCheck);
            // Inflate in root view
            formArea.addView(itemView);


        } else if (campo.type.equalsIgnoreCase("Date")) {

            // Inflate new item view layout
            View itemView = inflater.inflate(R.layout.item_textinput, formArea, false);

            // Set hint for EditText
            final EditText editText = (EditText) itemView.findViewById(R.id.editText);
            TextInputLayout tilabel = (TextInputLayout) itemView.findViewById(R.id.tilabel);
            tilabel.setHint(campo.label);
            // Not focusable but clickable, so a tap opens the picker instead of the keyboard, and
            // the text changes only through a picked date.
            editText.setFocusable(false);
            editText.setClickable(true);

            // OnClick listener
            final Calendar myCalendar = Calendar.getInstance();
            formatDate(editText, myCalendar);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker(editText,myCalendar);
                }
            });

            // Add to View list
            formViews.add(editText);
            // Inflate in root view
            formArea.addView(itemView);

        } else if (campo.type.equalsIgnoreCase("Picklist")) {

            // Inflate new item view layout
            View itemView = inflater.inflate(R.layout.item_spinner, formArea, false);

            // Set label/prompt and adapter items
            final Spinner newSpinner = (Spinner) itemView.findViewById(R.id.spinner);
            newSpinner.setPrompt(campo.label);

            TextView textView = (TextView) itemView.findViewById(R.id.tilabel);
            textView.setText(campo.label);

            // Option labels come from CampoRegistro.getOptionLabels; sendRegistration later uses
            // the selected position as an index into campo.options.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, CampoRegistro.getOptionLabels(campo));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            newSpinner.setAdapter(adapter);
            // The first option is selected from the start, so the user need not open the spinner
            // for it to hold a choice.
            newSpinner.setSelection(0, true);

            // Add to View list
            formViews.add(newSpinner);
            // Inflate in root view
            formArea.addView(itemView);

        }
    }

    private void addFooter() {
        ViewGroup formArea = (ViewGroup) rootView.findViewById(R.id.registerForm);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate new item view layout
        View itemView = inflater.inflate(R.layout.item_finalformulario, formArea, false);

        // Make Submit button react
        Button buttonSignIn = (Button) itemView.findViewById(R.id.sign_in_button);
        buttonSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });

        // Link to Legales via html
        legalCheckBox = (CheckBox) itemView.findViewById(R.id.ck_legales);
        legalText = (TextView) itemView.findViewById(R.id.tv_legal);
        // The link target is the SERVIDOR_URL string resource followed by the legal path from the
        // app config, wrapped in an anchor whose text is the acepto_legales string.
        String legales = "<a href='" + getResources().getString(R.string.SERVIDOR_URL) + MyApp.getInstance().getConfig().getLegalPath() + "'>" + getString(R.string.acepto_legales) + "</a>";
        legalText.setText(Html.fromHtml(legales));
        // LinkMovementMethod makes the anchor open on tap; Html.fromHtml alone would only style it
        // as a link.
        legalText.setMovementMethod(LinkMovementMethod.getInstance());

        // Inflate in root view
        formArea.addView(itemView);

    }


    /**
     * Called from the footer's submit button. Validates the fixed inputs, the required dynamic
     * text fields and the legal checkbox, then either focuses a failing view or calls
     * sendRegistration.
     */
    public void submitForm() {
        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the email input's window token to hide the soft keyboard before any errors are
        // shown.
        imm.hideSoftInputFromWindow(emailInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Reset errors.
        nameInput.setError(null);
        apellidosInput.setError(null);
        emailInput.setError(null);
        phoneInput.setError(null);

        // Store values at the time of the registration attempt.
        nombre = nameInput.getText().toString().trim();
        telefono = phoneInput.getText().toString().trim();
        email = emailInput.getText().toString().trim();
        apellidos = apellidosInput.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;


        // Check for valid name, surname and email
        if (TextUtils.isEmpty(nombre)) {
            nameInput.setError(getString(R.string.error_field_required));
            focusView = nameInput;
            cancel = true;
        } else if (TextUtils.isEmpty(apellidos)) {
            apellidosInput.setError(getString(R.string.error_field_required));
            focusView = apellidosInput;
            cancel = true;
        } else if (TextUtils.isEmpty(email)) {
            emailInput.setError(getString(R.string.error_field_required));
            focusView = emailInput;
            cancel = true;
        } else if (!email.contains("@") || !email.contains(".")) {
            emailInput.setError(getString(R.string.error_invalid_email));
            focusView = emailInput;
            cancel = true;
        }

        // Check for a valid form data
        for (int ix = 0; ix < formViews.size(); ix++) {

            CampoRegistro campo = campos.get(ix);

            if (campo.required) {
                if (campo.type.equalsIgnoreCase("String") || campo.type.equalsIgnoreCase("number")) {

                    EditText editText = (EditText) formViews.get(ix);
                    if (TextUtils.isEmpty(editText.getText())) {
                        editText.setError(getString(R.string.error_field_required));
                        focusView = editText;
                        cancel = true;
                    }

                }
            }
        }

        // Check for user accepted legals
        if (!legalCheckBox.isChecked()) {
            Snackbar.make(legalCheckBox,getString(R.string.error_legal),Snackbar.LENGTH_LONG).show();
            focusView = legalCheckBox;
            cancel = true;
        }


        // focusView is non-null here because every branch that sets cancel also sets it.
        if (cancel) {
            // There was an error; don't attempt registration and focus the form field with an error.
            focusView.requestFocus();
        } else {
            // All good! send data to web service
            sendRegistration();
        }
    }

    private void sendRegistration() {

        // Show progress dialog
        progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.msg_registering), true, false);

        // Collects the fixed values plus one entry per dynamic field keyed by campo.id; the
        // builder supplies the request's method, URL and params.
        RegistroRequestBuilder builder = new RegistroRequestBuilder();
        builder.setBasicData(nombre,apellidos,telefono,email);

        // Iterate over Views
        for (int ix = 0; ix < formViews.size(); ix++) {
            CampoRegistro campo = campos.get(ix);
            String valor;

            if (campo.type.equalsIgnoreCase("String") || campo.type.equalsIgnoreCase("number")) {
                EditText editText = (EditText) formViews.get(ix);
                valor = editText.getText().toString().trim();
                builder.addField(campo.id, valor);
            } else if (campo.type.equalsIgnoreCase("Bool")) {
                CheckBox checkBox = (CheckBox) formViews.get(ix);
                // Booleans are sent as the strings "true" or "false".
                valor = checkBox.isChecked() ? "true" : "false";
                builder.addField(campo.id,valor);
            } else if (campo.type.equalsIgnoreCase("Date")) {
                EditText editDate = (EditText)formViews.get(ix);
                // The date is sent as the dd/MM/yyyy text shown in the field.
                valor = editDate.getText().toString().trim();
                builder.addField(campo.id,valor);
            } else if (campo.type.equalsIgnoreCase("Picklist")) {
                Spinner spinner = (Spinner) formViews.get(ix);
                int pos = spinner.getSelectedItemPosition();
                // Sends the id of the chosen option, not its label; position 0 sends
                // options.get(0).id.
                valor = String.valueOf(campo.options.get(pos).id);
                builder.addField(campo.id,valor);
            }

        }

        AuthRequest request = new AuthRequest(builder.getMethod(), builder.getUrl(), builder.getParams(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(logTag, response.toString());

                // Dismiss progress dialog
                progressDialog.dismiss();

                try {

                    // A response with an "error" key is shown to the user and focus returns to the
                    // email input, so the user stays on this form.
                    if (response.has("error")) {
                        Snackbar.make(emailInput,"ERROR: " + response.getString("error"),Snackbar.LENGTH_LONG).show();
                        emailInput.requestFocus();

                    } else {
                        // Store session data on registration success
                        SessionManager.setEmail(email);
                        // A response without "id" throws JSONException after the email is already
                        // saved. The exception is only logged, so the screen does not change.
                        SessionManager.setUserId(response.getString("id"));
                        // switch view to Code validation
                        ((RegistroActivity)context).showCodeFragment();
                    }

                } catch (JSONException e) {
                    Log.e("JSON", "Error: " + e.getLocalizedMessage());
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismiss progress dialog
                progressDialog.dismiss();

                // Uses the same mapping as the field-loading error, but this snackbar is anchored
                // to the root view.
                String errorMsg = error.getLocalizedMessage();

                if (error instanceof NoConnectionError)
                    errorMsg = getResources().getString(R.string.msg_no_conexion);
                // Log error
                VolleyLog.e(logTag, "Error: " + errorMsg);

                // Show snackbar
                Snackbar.make(rootView,"ERROR: " + errorMsg,Snackbar.LENGTH_LONG).show();

            }
        });

        // Add the request to the queue
        MyApp.getInstance().addToRequestQueue(request);

    }

    /**
     * Format a date in dd/MM/yyyy format and sets it to a target view
     * @param v Target view
     * @param date Date in Calendar format
     */
    private void formatDate(TextView v,Calendar date) {
        // A new formatter is made on each call; single-digit days and months are zero-padded, so a
        // four-digit year gives ten characters.
        SimpleDateFormat dateFmt = new SimpleDateFormat("dd/MM/yyyy");
        v.setText(dateFmt.format(date.getTime()));
    }

    /**
     * Show DatePickerFragment for this view
     * @param vi Target View
     * @param date Calendar updated when a date is picked
     */
    private void showDatePicker(EditText vi,Calendar date) {
        // Setup date picker target view and date
        dateInput = vi;
        // The stored calendar is the one owned by the tapped field, so the shared listener updates
        // that field's value.
        selectedDate = date;

        DatePickerFragment dateFragment = new DatePickerFragment();
        // The picker opens at today's date, read from a fresh Calendar, not at the date already
        // held in the field's calendar.
        final Calendar c = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt("year", c.get(Calendar.YEAR));
        args.putInt("month", c.get(Calendar.MONTH));
        args.putInt("day", c.get(Calendar.DAY_OF_MONTH));
        dateFragment.setArguments(args);
        dateFragment.setOnDateSetListener(dateSetListener);

        // Shown through the fragment manager with the tag "Date Picker"; the chosen date comes
        // back through dateSetListener.
        dateFragment.show(getFragmentManager(), "Date Picker");

    }

    /**
     * Clear date picker target
     */
    private void clearDateTarget() {
        // Called after each pick so the shared listener has no target until the next
        // showDatePicker call.
        dateInput = null;
        selectedDate = null;
    }
}
