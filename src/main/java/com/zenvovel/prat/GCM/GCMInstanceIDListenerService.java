package com.zenvovel.prat.GCM;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        //en caso de refresco del token, se renueva
        Intent intent = new Intent(this, GCMRegistrationIntentService.class);
        startService(intent);
    }
}
