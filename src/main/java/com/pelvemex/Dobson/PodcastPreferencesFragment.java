package com.pelvemex.Dobson;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps list preference summaries showing their current values while the screen is visible.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = this.a_4.a(d_3, b());
        PreferenceScreen preferenceScreen2 = this.a_4.c_3;
        boolean changed;
        if (preferenceScreen != preferenceScreen2) {
            if (preferenceScreen2 != null) {
                preferenceScreen2.l();
            }
            this.a_4.c_3 = preferenceScreen;
            changed = true;
        } else {
            changed = false;
        }
        if (changed && preferenceScreen != null) {
            this.b = true;
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // The preference stored under this key must be a ListPreference, or the cast throws. The
        // key must match getDefaultPlayMode.
        playModePreference = (ListPreference) b().b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        // Unregistered here to pair with the registration in onResume, so no callbacks arrive
        // while paused.
        super.onPause();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // playModePreference is assigned at the end of a() and is used here without a null check.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        // Keys that are not ListPreferences, or are not on this screen and so give null, are
        // ignored.
        Preference pref = a(key);
        if (pref instanceof ListPreference) {
            pref.a(((ListPreference) pref).f());
        }
    }
}
