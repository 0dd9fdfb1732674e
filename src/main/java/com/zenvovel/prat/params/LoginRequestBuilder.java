/*
 * Builds the login request: setCredentials stores the email and password, and getParams turns them
 * into the JSON body for a POST to /api/login.
 */
package com.zenvovel.prat.params;

import com.android.volley.Request;
import com.zenvovel.prat.MyApp;
import com.zenvovel.prat.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginRequestBuilder {

    private final Map<String, Object> params = new HashMap<>();

    public void setCredentials(String email, String password) {
        params.put("email", email);
        params.put("password", password);
    }

    public int getMethod() {
        return Request.Method.POST;
    }

    public String getUrl() {
        return MyApp.getInstance().getString(R.string.SERVIDOR_URL) + "/api/login";
    }

    public JSONObject getParams() {
        // Without a prior setCredentials call, the body is an empty object.
        return new JSONObject(params);
    }
}
