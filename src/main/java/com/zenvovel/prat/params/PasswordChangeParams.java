/*
 * Builds the request for setting a password: a POST to /api/password carrying the new password and
 * the user id stored in SessionManager.
 */
package com.zenvovel.prat.params;

import com.android.volley.Request;
import com.zenvovel.prat.MyApp;
import com.zenvovel.prat.R;
import com.zenvovel.prat.session.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The first password after registration, or a new one; the stored user id says whose.
 */
public class PasswordChangeParams {

    private final Map<String, Object> params = new HashMap<>();

    public void setPassword(String password) {
        // Read at call time; with no stored user, the id sent is an empty string.
        params.put("id", SessionManager.getUserId());
        params.put("password", password);
    }

    public int getMethod() {
        return Request.Method.POST;
    }

    public String getUrl() {
        return MyApp.getInstance().getString(R.string.SERVIDOR_URL) + "/api/password";
    }

    public JSONObject getParams() {
        return new JSONObject(params);
    }
}
