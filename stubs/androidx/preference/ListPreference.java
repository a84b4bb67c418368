// Stand-in for androidx.preference's ListPreference by its minified names: entries and their stored values.
package androidx.preference;

import android.content.Context;

/**
 * No selected value is held and no choice dialog opens here, unlike androidx.
 */
public class ListPreference extends Preference {
    CharSequence[] entries;
    CharSequence[] entryValues;

    public ListPreference(Context context) {
        super(context);
    }

    /** Index of the value in the entry values, or -1 when absent. */
    public int H0(String value) {
        if (value != null && entryValues != null) {
            for (int i = 0; i < entryValues.length; i++) {
                if (value.equals(entryValues[i].toString())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The entries shown to the user. */
    public CharSequence[] I0() {
        return entries;
    }
}
