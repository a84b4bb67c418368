/*
 * Fills in the settings screen loaded from R.xml.settings_pref in C1 and keeps its summaries
 * current. Each non-checkbox preference in y1() has its stored string passed to updateSummary,
 * once at start and again from onSharedPreferenceChanged when a value changes. The status and
 * usage entries are set from PrefKeys. The change listener is registered in e0 and removed in j0,
 * so it only runs between those two calls.
 */
package com.pp.emocam;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

/**
 * List and text preferences show their stored values as summaries. The status and usage entries
 * are built from PrefKeys.userLevel and the PrefKeys counters.
 */
public class unused2_SettingsFragment extends androidx.preference.g
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.d {
    // Shows the stored value of a list or text preference as its summary
    private void updateSummary(Preference preference, String value) {
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // A negative result leaves the summary unchanged; otherwise the I0() entry at that
            // position is passed to s0.
            int index = listPreference.H0(value);
            if (index >= 0) {
                listPreference.s0(listPreference.I0()[index]);
            }
        } else if (preference instanceof EditTextPreference) {
            preference.s0(value);
        }
    }

    @Override
    public void C1(Bundle savedInstanceState, String rootKey) {
        u1(R.xml.settings_pref);
        SharedPreferences prefs = y1().y();
        PreferenceGroup group = y1();
        for (int i = 0; i < group.H0(); i++) {
            Preference preference = group.G0(i);
            // Checkbox values are skipped because SharedPreferences.getString throws
            // ClassCastException for a value stored as a boolean.
            if (!(preference instanceof CheckBoxPreference)) {
                updateSummary(preference, prefs.getString(preference.o(), ""));
            }
        }
        updateStatusSummary();
        updateUsageSummary();
    }

    void updateStatusSummary() {
        Preference preference = g(N(R.string.keystatus));
        String summary = "Free-to-use" + "\n \u2022 10 selfies a day" + "\n \u2022 5 rear photos a day";
        String title = "General User";
        // Any userLevel other than 1 or 2 keeps the free-tier title and text.
        if (PrefKeys.userLevel == 1) {
            title = "Silver User";
            summary = "Unlocked features for personal use" + "\n \u2022 Change resolutions" + "\n \u2022 Unlimited selfie";
            summary = summary + "\n \u2022 20 rear photos a day";
        } else if (PrefKeys.userLevel == 2) {
            title = "Gold User";
            summary = "Unlocked features for business use" + "\n \u2022 Unlimited photos";
            summary = summary + "\n \u2022 Can turn off watermark";
        }
        preference.v0(title);
        preference.s0(summary);
    }

    void updateUsageSummary() {
        Preference preference = g(N(R.string.keyusage));
        // Each counter is followed by its limit, one line for selfie and one for rear.
        String summary = "Selfie:  ";
        summary += PrefKeys.selfieCount;
        summary += "/";
        summary += PrefKeys.selfieLimit;
        summary += "\nRear:    ";
        summary += PrefKeys.rearCount;
        summary += "/";
        summary += PrefKeys.rearLimit;
        preference.v0("Today Usage");
        preference.s0(summary);
    }

    @Override
    public boolean b(Preference preference, Object newValue) {
        // Returns true for every preference and value, so every change is accepted.
        return true;
    }

    @Override
    public void e0(Bundle bundle) {
        super.e0(bundle);
        y1().y().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void j0() {
        super.j0();
        y1().y().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = g(key);
        // A null result from g is skipped, and checkbox preferences are skipped for the same
        // getString reason as in C1.
        if (preference != null && !(preference instanceof CheckBoxPreference)) {
            updateSummary(preference, sharedPreferences.getString(preference.o(), ""));
        }
    }
}
