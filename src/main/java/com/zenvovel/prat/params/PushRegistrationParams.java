/*
 * Builds the push body. registerToken sends the given token with enabled true, and unregisterToken
 * sends the stored registration_id token with enabled false. Both send the stored user id in a
 * POST to /api/push.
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
 * Registers the device's push token for the stored user, or switches the stored one off.
 */
public class PushRegistrationParams {

    /**
     * Both methods write the same three keys, so whichever ran last decides the body.
     */
    private final Map<String, Object> body = new HashMap<>();

    public void registerToken(String token) {
        body.put("id", SessionManager.getUserId());
        body.put("token", token);
        body.put("enabled", true);
    }

    public void unregisterToken() {
        body.put("id", SessionManager.getUserId());
        body.put("token", SessionManager.getToken());
        body.put("enabled", false);
    }

    public int getMethod() {
        return Request.Method.POST;
    }

    public String getUrl() {
        return MyApp.getInstance().getString(R.string.SERVIDOR_URL) + "/api/push";
    }

    public JSONObject getBody() {
        return new JSONObject(body);
    }
}
