/*
 * Builds the registration body from two maps. setBasicData fills the member's four basic values,
 * addField records extra fields by id, and getParams joins them into the JSON for a POST to
 * /api/register.
 */
package com.zenvovel.prat.api;

import com.android.volley.Request;
import com.zenvovel.prat.MyApp;
import com.zenvovel.prat.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The registration: the basic data and the club's extra fields by id.
 */
public class RegistroRequestBuilder {

    private final Map<String, Object> params = new HashMap<>();
    private final Map<String, Object> fields = new HashMap<>();

    public void setBasicData(String nombre, String apellidos, String telefono, String email) {
        params.put("nombre", nombre);
        params.put("apellidos", apellidos);
        params.put("telefono", telefono);
        params.put("email", email);
    }

    public void addField(String id, String valor) {
        // A repeated id replaces the earlier value, so each field is sent once.
        fields.put(id, valor);
    }

    public int getMethod() {
        return Request.Method.POST;
    }

    public String getUrl() {
        return MyApp.getInstance().getString(R.string.SERVIDOR_URL) + "/api/register";
    }

    public JSONObject getParams() {
        // The extra-field map is put under "fields" only here, so every field added before
        // getParams is included.
        params.put("fields", fields);
        return new JSONObject(params);
    }
}
