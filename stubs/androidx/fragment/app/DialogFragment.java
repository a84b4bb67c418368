// Stand-in for androidx.fragment's DialogFragment: the framework DialogFragment, with show by its minified name.
package androidx.fragment.app;

import android.app.FragmentManager;

public class DialogFragment extends android.app.DialogFragment {

    /** Shows the dialog, adding this fragment to the manager under the tag. */
    public void x1(FragmentManager manager, String tag) {
        // The platform FragmentManager is taken here, where androidx's DialogFragment takes
        // androidx's own.
        show(manager, tag);
    }
}
