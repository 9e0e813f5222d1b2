/*
 * Fields start at 0, so zoom must be set before the view can compute a window.
 */
package com.zalnelix.phone.android.coupon;

import java.util.Observable;

/**
 * Pan and zoom of CouponDetail's full-screen image. Pan is the centre of the view as a fraction of
 * the image, zoom 1 fits the image to the view. Each setter marks the state changed, so that
 * notifyObservers reaches the view.
 */
@SuppressWarnings("deprecation")
public class ZoomState extends Observable {

    private float panX;
    private float panY;
    private float zoom;

    public float getPanX() {
        return panX;
    }

    public float getPanY() {
        return panY;
    }

    public float getZoom() {
        return zoom;
    }

    public void setPanX(float panX) {
        // Setting an equal value leaves the changed flag alone, and notifyObservers then sends
        // nothing.
        if (this.panX != panX) {
            this.panX = panX;
            setChanged();
        }
    }

    public void setPanY(float panY) {
        if (this.panY != panY) {
            this.panY = panY;
            setChanged();
        }
    }

    public void setZoom(float zoom) {
        if (this.zoom != zoom) {
            this.zoom = zoom;
            setChanged();
        }
    }
}
