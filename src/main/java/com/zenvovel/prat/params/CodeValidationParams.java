/*
 * Builds the request for checking the mailed code: a POST to /api/validatecode carrying the code
 * and the stored user id.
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
 * The mailed code for the user stored at registration.
 */
public class CodeValidationParams {

    private final Map<String, Object> params = new HashMap<>();

    public void setCode(String code) {
        // The id is read when setCode runs, so the user id must already be stored; with none
        // stored, SessionManager gives an empty string.
        params.put("id", SessionManager.getUserId());
        params.put("code", code);
    }

    public int getMethod() {
        return Request.Method.POST;
    }

    public String getUrl() {
        return MyApp.getInstance().getString(R.string.SERVIDOR_URL) + "/api/validatecode";
    }

    public JSONObject getParams() {
        return new JSONObject(params);
    }
}
