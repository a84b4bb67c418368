// Stand-in for androidx.preference's EditTextPreference: a text entry, shown like any preference.
package androidx.preference;

import android.content.Context;

/**
 * There is no stored text or edit dialog here, unlike androidx.
 */
public class EditTextPreference extends Preference {
    public EditTextPreference(Context context) {
        super(context);
    }
}
