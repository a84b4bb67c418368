// Stand-in for androidx.preference's CheckBoxPreference: a boolean entry, shown like any preference.
package androidx.preference;

import android.content.Context;

/**
 * There is no checked state or checkbox here, unlike androidx.
 */
public class CheckBoxPreference extends Preference {
    public CheckBoxPreference(Context context) {
        super(context);
    }
}
