// Stand-in for androidx.preference's PreferenceGroup by its minified names: an ordered list of child entries.
package androidx.preference;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PreferenceGroup extends Preference {
    private final List<Preference> children = new ArrayList<>();

    public PreferenceGroup(Context context) {
        super(context);
    }

    /**
     * The same object is added again if it is already present, whereas androidx skips a child it
     * already holds.
     */
    void add(Preference preference) {
        children.add(preference);
    }

    /** Number of children. */
    public int H0() {
        return children.size();
    }

    /** The child at the index. */
    public Preference G0(int index) {
        return children.get(index);
    }
}
