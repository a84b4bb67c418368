// Stand-in for androidx.appcompat's ActionBar by its minified name: wraps the framework action bar.
package androidx.appcompat.app;

import android.app.ActionBar;

public class a {
    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Shows or hides the title. */
    public void s(boolean show) {
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(show);
        }
    }
}
