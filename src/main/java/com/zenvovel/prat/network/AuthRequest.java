package com.zenvovel.prat.network;

import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenvovel.prat.session.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON request to the club's server. With a stored session it carries the member's credentials
 * (Basic), fixed when the request is built.
 */
public class AuthRequest extends JsonObjectRequest {

    /**
     * Filled only in the constructor. A login or logout after that does not change an existing
     * request.
     */
    private final Map<String, String> headers = new HashMap<>();

    public AuthRequest(int method, String url, JSONObject body,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
        String email = SessionManager.getEmail();
        String password = SessionManager.getPassword();
        // With no email or no password stored, no Authorization header is sent at all.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            // NO_WRAP keeps the default line break out of the encoding, since a newline would
            // break the header value.
            headers.put("Authorization", "Basic " + Base64.encodeToString((email + ":" + password).getBytes(), Base64.NO_WRAP));
        }
    }

    // Sin cuerpo es un GET, con cuerpo un POST
    public AuthRequest(String url, JSONObject body,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(body == null ? Method.GET : Method.POST, url, body, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returns the map itself; Volley reads it when the request is sent.
        return headers;
    }
}
