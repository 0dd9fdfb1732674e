/*
 * Robolectric tests for the club information screen. They cover the details it shows, the phone
 * icon's permission request followed by a call intent, and the hiding of rows whose configuration
 * values are missing or empty.
 */
package com.zenvovel.prat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenvovel.prat.model.ConfigClub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    /**
     * Index 2 is the info screen. The helper idles until the phone TextView is in the hierarchy,
     * which means the fragment's view has been attached.
     */
    private static MainActivity info(MainActivity main) {
        main.showScreen(2);
        Club.idleUntil(() -> main.findViewById(R.id.telefonos) != null);
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void theClubsDetailsShowAndThePhoneCallsOnceAllowed() throws Exception {
        MainActivity main = info(Club.launch());

        // These values come from the configuration in place after launch. absentFieldsAreHidden
        // swaps in a sparse configuration to show the opposite case.
        assertEquals("Club Deportivo Prat", text(main, R.id.title));
        assertEquals("930 000 111", text(main, R.id.telefonos));
        assertEquals("socios@clubdeportivoprat.example", text(main, R.id.eMail));
        assertEquals("Avinguda del Riu 12, 08820 El Prat de Llobregat (Barcelona)", text(main, R.id.direccion));

        main.findViewById(R.id.imgTel).performClick();
        // Without a granted permission, tapping the phone icon starts the system permission
        // request. Robolectric records it as a start-for-result whose extra lists CALL_PHONE
        // first.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Manifest.permission.CALL_PHONE, ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // Registers a handler for exactly the call intent, so a lookup for it finds an activity.
        // The data must be "tel:" followed by the number as displayed, spaces included.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = dialer.activityInfo.name = "dialer";
        dialer.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CALL, Uri.parse("tel:930 000 111")), dialer);
        // Delivers the grant straight to the info fragment under request code 101, which the
        // fragment then answers by starting the call.
        main.getFragmentManager().findFragmentByTag("TAG_INFO").onRequestPermissionsResult(101,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:930 000 111", call.getDataString());
    }

    @Test
    public void absentFieldsAreHidden() throws Exception {
        MainActivity main = Club.launch();
        // The configuration is replaced after launch but before the info screen opens, so the
        // screen reads this one: only a name, a colour and an empty phones string.
        MyApp.getInstance().setConfig(new Gson().fromJson("{\"name\":\"Club\",\"color\":\"0B6E4F\",\"phones\":\"\"}", ConfigClub.class));
        info(main);

        // These rows are INVISIBLE rather than GONE, so they keep their space. An empty phones
        // string is hidden just like the missing email, web and Facebook values.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_telefonos).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_email).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imgWeb).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.img_fb).getVisibility());
    }
}
