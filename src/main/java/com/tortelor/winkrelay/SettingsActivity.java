/*
 * Builds the settings screen from a header list resource, and supplies the fragment that one
 * header opens to edit the top and bottom button actions from a preference resource.
 */
package com.tortelor.winkrelay;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import java.util.List;

/**
 * Settings: the button actions, and the way in to the Services, Log upload and App update screens.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    public void onBuildHeaders(List<Header> target) {
        // The order in the resource fixes the header positions: AppTest expects the button
        // fragment first, then the Services, Log upload and App update screens.
        loadHeadersFromResource(R.xml.settings_headers, target);
    }

    /**
     * What the top and bottom buttons do when pushed: none, relay1 or relay2, as Buttons reads them.
     */
    public static class ButtonPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.button_preferences);
        }
    }
}
