package com.zenvovel.prat;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenvovel.prat.GCM.GCMRegistrationIntentService;

/**
 * Settings screen: the preferences of R.xml.preferencias (notifications, ringtone, vibration),
 * which the push registration and the notifications read. Switching notifications drops the
 * stored push token and starts the registration again, which sends the switch to the server.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());
        // The frame needs this id so the transaction below can find its container.
        frame.setId(R.id.settings_frame);
        getChildFragmentManager().beginTransaction().replace(R.id.settings_frame, new Preferences()).commit();
        return frame;
    }

    /**
     * Must stay public and static so the framework can recreate it with its no-argument
     * constructor.
     */
    public static class Preferences extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferencias);
            // The key must match the one in R.xml.preferencias, or findPreference returns null and
            // this line throws.
            findPreference("notificaciones").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // commit() writes synchronously, so the service started next already reads the
                    // empty token.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("registration_id", "").commit();
                    getActivity().startService(new Intent(getActivity(), GCMRegistrationIntentService.class));
                    // Returning true lets the preference store the new value; false would keep the
                    // old one.
                    return true;
                }
            });
        }
    }
}
