package com.zenvovel.prat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenvovel.prat.session.SessionManager;

public class MainActivity extends BaseActionBarActivity {

    /**
     * The layout is set after super.onCreate, so the base class has already started its first
     * screen before the drawer and toolbar are in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

    }

    @Override
    protected void onResume() {
        super.onResume();

        checkPlayServices();

    }

    /**
     * Returns true only when Play services are available. Recoverable errors show the system
     * dialog with request code 9002; otherwise the activity finishes.
     */
    public boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        //If connection with play services is not established, accordingly error dialog will popup
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9002).show();

            } else {
                Log.i("TAG_NAVEGA", "This device is not supported.");
                finish();
            }

            return false;

        } else {

            return true;

        }
    }

    /**
     * The drawer is filled by the base class; true when it holds the member's menu, that is when
     * a session is stored.
     */
    public boolean populateMenu() {
        return !TextUtils.equals(SessionManager.getPassword(), "");
    }

    /**
     * On the web screen, back walks the web view's history before the default back handling.
     */
    @Override
    public void onBackPressed() {

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("TAG_NAVEGA");
        if (fragment != null && fragment instanceof WebViewFragment) {

            if (!((WebViewFragment) fragment).goBack()) {
                super.onBackPressed();
            }

        } else {
            super.onBackPressed();
        }
    }


}
