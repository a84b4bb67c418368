// Stand-in for androidx.preference's Preference by its minified names: key, title, summary and the shared preferences.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preference {

    /** Listener asked before a new value is stored. */
    public interface d {
        boolean b(Preference preference, Object newValue);
    }

    private final Context context;
    String key;
    CharSequence title;
    CharSequence summary;
    /** The fragment showing this entry, told when its title or summary changes. */
    g owner;

    public Preference(Context context) {
        this.context = context;
    }

    /** The key. */
    public String o() {
        return key;
    }

    /** Sets the summary. */
    public void s0(CharSequence summary) {
        this.summary = summary;
        if (owner != null) {
            owner.refreshList();
        }
    }

    /** Sets the title. */
    public void v0(CharSequence title) {
        this.title = title;
        if (owner != null) {
            owner.refreshList();
        }
    }

    /** The app's default shared preferences. */
    public SharedPreferences y() {
        // The default preferences are read straight from the context, with no PreferenceManager or
        // data store in between as in androidx.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
