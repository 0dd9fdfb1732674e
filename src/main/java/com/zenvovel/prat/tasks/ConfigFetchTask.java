/*
 * Fetches the club config off the main thread: it queues an AuthRequest, blocks on a RequestFuture
 * for the reply, and stores the parsed config through SessionManager. Any failure leaves the
 * stored config as it was.
 */
package com.zenvovel.prat.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.toolbox.RequestFuture;
import com.google.gson.Gson;
import com.zenvovel.prat.MyApp;
import com.zenvovel.prat.model.ConfigClub;
import com.zenvovel.prat.network.AuthRequest;
import com.zenvovel.prat.params.ConfigRequestParams;
import com.zenvovel.prat.session.SessionManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Refreshes the stored club config in the background; the new one is used from the next start.
 */
public class ConfigFetchTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... voids) {
        ConfigRequestParams params = new ConfigRequestParams();
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // The future is both listener and error listener, so a Volley error comes out of get as an
        // exception.
        MyApp.getInstance().addToRequestQueue(new AuthRequest(params.getUrl(), params.getParams(), future, future), "ConfigFetchTask");
        try {
            JSONObject response = future.get(30, TimeUnit.SECONDS);
            // A reply with an "error" key is not a config and is not stored.
            if (!response.has("error")) {
                SessionManager.setConfig(new Gson().fromJson(response.toString(), ConfigClub.class));
            }
        } catch (Exception e) {
            Log.w("ConfigFetchTask", "Config not refreshed: " + e);
        }
        return null;
    }
}
