// Stand-in for Play services' InstanceID (Play services, a push and sign-in service, is not rebuilt
// here): a plain stand-in that makes tokens locally.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private InstanceID() {
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        return authorizedEntity + ":" + UUID.randomUUID();
    }
}
