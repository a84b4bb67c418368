/*
 * Gives other code a surface to paint on. Callbacks registered with addCallback run in
 * registration order every time the view draws, after the view's own drawing, so they paint on top
 * of it.
 */
package com.pp.emocam.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A view that lets registered callbacks draw on it on every draw. */
public class OverlayView extends View {
    /**
     * A copy-on-write list lets addCallback run while draw is iterating without a
     * ConcurrentModificationException. A callback added during a draw takes effect on the next
     * draw.
     */
    private final List<DrawCallback> callbacks = new CopyOnWriteArrayList<>();

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCallback(DrawCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        for (DrawCallback callback : callbacks) {
            callback.drawCallback(canvas);
        }
    }

    /** Draws onto the overlay's canvas. */
    public interface DrawCallback {
        void drawCallback(Canvas canvas);
    }
}
