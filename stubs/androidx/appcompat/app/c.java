// Stand-in for androidx.appcompat's activity base by its minified name: toolbar as action bar, action bar and fragment manager.
package androidx.appcompat.app;

import android.app.FragmentManager;

import androidx.appcompat.widget.Toolbar;

public class c extends AppCompatActivity {

    /** Uses the toolbar as this activity's action bar. */
    public void F(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The action bar set by F. */
    public a y() {
        return new a(getActionBar());
    }

    /** The activity's fragment manager. */
    public FragmentManager p() {
        return getFragmentManager();
    }
}
