package com.zenvovel.prat.GCM;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        //en caso de refresco del token, se renueva: el guardado ya no vale
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("registration_id", "").commit();
        // Clearing the stored token makes getStoredToken return empty, so the registration service
        // always fetches a new token and re-registers it.
        Intent intent = new Intent(this, GCMRegistrationIntentService.class);
        startService(intent);
    }
}
