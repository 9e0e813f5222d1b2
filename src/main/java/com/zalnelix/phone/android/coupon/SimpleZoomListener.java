/*
 * Turns finger drags into pan changes on a ZoomState. Each move converts the pixel delta since the
 * last event into a fraction of the image, taking the current zoom into account. It then notifies
 * observers so the image view redraws. The state must be set with setZoomState; until then, moves
 * only track the finger.
 */
package com.zalnelix.phone.android.coupon;

import android.view.MotionEvent;
import android.view.View;

/**
 * Pans the zoom state as a finger drags over the image view.
 */
public class SimpleZoomListener implements View.OnTouchListener {

    private ZoomState state;
    private float lastX;
    private float lastY;

    public void setZoomState(ZoomState state) {
        this.state = state;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        // Records where the touch started, so the first move measures its delta from that point.
        case MotionEvent.ACTION_DOWN:
            lastX = x;
            lastY = y;
            break;
        case MotionEvent.ACTION_MOVE:
            if (state != null && v.getWidth() > 0 && v.getHeight() > 0) {
                // A drag across the whole view moves the pan by one view's worth of the image.
                float zoom = state.getZoom();
                // Subtracting makes the image follow the finger. Example: a 480 px wide view at
                // zoom 2 dragged 96 px to the right lowers panX by 96 / 960 = 0.1.
                state.setPanX(state.getPanX() - (x - lastX) / (v.getWidth() * zoom));
                state.setPanY(state.getPanY() - (y - lastY) / (v.getHeight() * zoom));
                // Sends only if a setter marked the state changed, so a move with no delta causes
                // no redraw.
                state.notifyObservers();
            }
            // Updated even without a state, so deltas never pile up across events.
            lastX = x;
            lastY = y;
            break;
        default:
            break;
        }
        // Consuming every event, including ACTION_DOWN, is what keeps the later move events coming
        // to this listener.
        return true;
    }
}
