/*
 * Obtains a GCM registration token, reports it to the app's server and caches it in default shared
 * preferences tied to the app's version code. onHandleIntent runs on the IntentService worker
 * thread and reads the cached token through getStoredToken. Only when that yields "" does it ask
 * InstanceID for a new token and call registerWithServer. The request goes through the app-wide
 * Volley queue, and the token and version are written only in the success listener, so a failed or
 * rejected call leaves the cache empty and the next start tries again.
 * GCMInstanceIDListenerService clears "registration_id" and starts this service when the token is
 * refreshed.
 */
package com.zenvovel.prat.GCM;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.NoConnectionError;
import com.google.android.gms.iid.InstanceID;
import com.zenvovel.prat.MyApp;
import com.zenvovel.prat.R;
import com.zenvovel.prat.network.AuthRequest;
import com.zenvovel.prat.params.PushRegistrationParams;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMRegistrationIntentService extends IntentService {

    private Context appContext;
    /**
     * Shared with the response listener, which saves it once the server accepts it.
     */
    public String token;

    public GCMRegistrationIntentService() {
        super("GCMRegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // This must be set before getStoredToken, which reaches preferences through appContext.
        appContext = this;

        //get Registration Token
        token = getStoredToken();

        Log.i("GCMRegIntentService", "Stored Registration Token: " + token);

        if (token.equals("")) {
            try {
                InstanceID instanceID = InstanceID.getInstance(appContext);
                // Uses scope "GCM" and the sender id from resources; on IOException the token
                // stays "" and nothing is sent.
                token = instanceID.getToken(getString(R.string.sender_id), "GCM", null);

                Log.i("GCMRegIntentService", "GCM Registration Token: " + token);

                // Send token to backend
                registerWithServer();

            } catch (IOException e) {
                Log.e("GCMRegIntentService", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Reassigned by both getStoredToken and registerWithServer; the success listener writes
     * through whichever instance was set last.
     */
    private SharedPreferences prefs;

    public String getStoredToken() {
        // function checks Shared Preferences for a device ID and checks to
        // ensure it is applicable to the current version of the app
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());
        String registrationId = prefs.getString("registration_id", "");

        if (TextUtils.equals(registrationId, "")) {
            registrationId = "";
        } else {
            // A missing version reads as Integer.MIN_VALUE, which does not match the installed
            // versionCode, so the token is discarded. Example: stored 5 with installed 6 gives "",
            // which forces a new registration after an update.
            int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE); // default is min value
            if (registeredVersion != getAppVersion()) {
                registrationId = "";
            }
        }
        return registrationId;
    }

    private int getAppVersion() {
        try {
            PackageInfo packageInfo = appContext.getApplicationContext().getPackageManager().getPackageInfo(appContext.getApplicationContext().getPackageName(), 0);
            return packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void registerWithServer() {

        prefs = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());

        // Defaults to true, so a user who never changed the setting gets registered.
        Boolean notificaciones_enabled = prefs.getBoolean("notificaciones",true);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("GCMRegIntentService", response.toString());

                try {

                    // A JSON body with an "error" key counts as a rejection: it is shown in a
                    // toast and nothing is cached.
                    if (response.has("error")) {
                        Toast.makeText(appContext.getApplicationContext(), "ERROR: " + response.getString("error"), Toast.LENGTH_LONG).show();
                    } else {

                        // no tiene error
                        // si el servidor confirma guardar el token del device en las preferencias del usuario para no tener que volver a pedirlo al GCM servicios de Google
                        int appVersion = getAppVersion();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("registration_id", token);
                        // The version is saved with the token so getStoredToken can discard the
                        // token after an app update.
                        editor.putInt("appVersion", appVersion);
                        editor.commit();

                        Log.d("GCMRegIntentService", "guardado token en preferencias");
                    }

                } catch (JSONException e) {
                    Log.e("JSON", "Error: " + e.getLocalizedMessage());
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                String error_msg = error.getLocalizedMessage();
                // For no-connection failures, the localized resource message replaces Volley's own
                // text.
                if (error instanceof NoConnectionError) {
                    error_msg = getResources().getString(R.string.msg_no_conexion);
                }

                VolleyLog.e("GCMRegIntentService", "Error: " + error_msg);
                Toast.makeText(appContext.getApplicationContext(), "ERROR: " + error_msg, Toast.LENGTH_LONG).show();
            }
        };

        PushRegistrationParams params = new PushRegistrationParams();
        // When notifications are disabled, an unregister request is sent instead; the method, URL
        // and body come from PushRegistrationParams in both cases.
        if (notificaciones_enabled) {
            params.registerToken(token);
        }else{
            params.unregisterToken();
        }
        AuthRequest req = new AuthRequest(params.getMethod(),params.getUrl(), params.getBody(), responseListener, errorListener);

        //agregar el request a la cola en la aplicacion
        MyApp.getInstance().addToRequestQueue(req);

    }
}
