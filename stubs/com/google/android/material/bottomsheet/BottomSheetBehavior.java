// Stand-in for Material's BottomSheetBehavior by its minified names: a tap on the sheet toggles expanded and collapsed.
package com.google.android.material.bottomsheet;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public class BottomSheetBehavior<V extends View> {
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;

    private static final Map<View, BottomSheetBehavior<?>> BEHAVIORS = new WeakHashMap<>();

    /** Callback for state changes and slides. */
    public abstract static class b_2 {
        public abstract void b(View bottomSheet, int newState);

        public abstract void a(View bottomSheet, float slideOffset);
    }

    private final V sheet;
    private int state = STATE_COLLAPSED;
    private int peekHeight = 0;
    private boolean hideable = false;
    private b_2 callback;

    private BottomSheetBehavior(V sheet) {
        this.sheet = sheet;
        sheet.setClickable(true);
        sheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(state == STATE_EXPANDED ? STATE_COLLAPSED : STATE_EXPANDED);
            }
        });
        sheet.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b,
                                       int oldL, int oldT, int oldR, int oldB) {
                applyPosition();
            }
        });
    }

    /** The behaviour of the sheet, created on first use. */
    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehavior<V> I(V view) {
        // A behaviour is made for any view, while Material throws unless the view's
        // CoordinatorLayout params carry a BottomSheetBehavior.
        BottomSheetBehavior<V> behavior = (BottomSheetBehavior<V>) BEHAVIORS.get(view);
        if (behavior == null) {
            behavior = new BottomSheetBehavior<>(view);
            BEHAVIORS.put(view, behavior);
        }
        return behavior;
    }

    /** Sets the height shown while collapsed. */
    public void P(int peekHeight) {
        this.peekHeight = peekHeight;
        applyPosition();
    }

    /** Sets whether the sheet may hide; kept only, as nothing here hides it. */
    public void O(boolean hideable) {
        this.hideable = hideable;
    }

    /** Sets the callback told of state changes. */
    public void M(b_2 callback) {
        this.callback = callback;
    }

    private void setState(int newState) {
        // The state jumps at once, never reporting STATE_SETTLING, with one slide report of 0 or
        // 1; Material animates, passing settling and many slide offsets.
        state = newState;
        applyPosition();
        if (callback != null) {
            callback.b(sheet, newState);
            callback.a(sheet, newState == STATE_EXPANDED ? 1f : 0f);
        }
    }

    // Collapsed: moves the sheet down so only its top peekHeight pixels show (no move until a
    // peek height is set). Expanded: the sheet sits where its layout put it.
    private void applyPosition() {
        int offset = 0;
        if (state == STATE_COLLAPSED && peekHeight > 0) {
            offset = Math.max(0, sheet.getHeight() - peekHeight);
        }
        sheet.setTranslationY(offset);
    }
}
