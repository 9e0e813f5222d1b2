/*
 * Draws the part of a bitmap selected by a shared ZoomState. onDraw turns the state's pan fraction
 * and zoom factor into a source rectangle in bitmap pixels, then clips that rectangle to the
 * bitmap and shrinks the target rectangle to match, so the edges of the image stay in proportion.
 * The view observes the state, so a setter call followed by notifyObservers triggers a redraw.
 * Both setImage and setZoomState must be called before anything appears.
 */
package com.zalnelix.phone.android.coupon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws the part of a bitmap that its ZoomState's pan and zoom select, and redraws when the state
 * changes.
 */
@SuppressWarnings("deprecation")
public class ImageZoomView extends View implements Observer {

    /**
     * Bitmap filtering smooths the image when drawBitmap scales the source window up or down.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Both rectangles are reused on every draw rather than allocated inside onDraw.
     */
    private final Rect src = new Rect();
    private final Rect dst = new Rect();
    private Bitmap bitmap;
    private ZoomState state;

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    /**
     * Detaches from the previous state so it no longer invalidates this view. A null argument
     * throws NullPointerException at addObserver.
     */
    public void setZoomState(ZoomState state) {
        if (this.state != null) {
            this.state.deleteObserver(this);
        }
        this.state = state;
        this.state.addObserver(this);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing until there is a bitmap, a state and a measured size, so the divisions
        // below never divide by a zero view size.
        if (bitmap == null || state == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        // At zoom 1 the whole bitmap fits the view; the source window shrinks as zoom grows.
        float fit = Math.min((float) getWidth() / bw, (float) getHeight() / bh);
        float scale = fit * state.getZoom();
        // Example: a 480x320 view and a 120x80 bitmap give fit = min(4, 4) = 4. At zoom 1 the
        // scale is 4 and the half window is 60 by 40 bitmap pixels, so pan 0.5/0.5 selects
        // (0,0,120,80), the whole bitmap. At zoom 2 the half window is 30 by 20, giving
        // (30,20,90,60).
        float halfW = getWidth() / scale / 2;
        float halfH = getHeight() / scale / 2;
        float cx = state.getPanX() * bw;
        float cy = state.getPanY() * bh;
        src.set((int) (cx - halfW), (int) (cy - halfH), (int) (cx + halfW), (int) (cy + halfH));
        dst.set(0, 0, getWidth(), getHeight());
        // Clip the window to the bitmap and shrink the target in step.
        if (src.left < 0) {
            // Example: at zoom 1 with pan 0, src.left is -60. The target then starts 60 * 4 = 240
            // view pixels in, leaving empty space where the window passes the bitmap's edge.
            dst.left += (int) (-src.left * scale);
            src.left = 0;
        }
        if (src.top < 0) {
            dst.top += (int) (-src.top * scale);
            src.top = 0;
        }
        if (src.right > bw) {
            dst.right -= (int) ((src.right - bw) * scale);
            src.right = bw;
        }
        if (src.bottom > bh) {
            dst.bottom -= (int) ((src.bottom - bh) * scale);
            src.bottom = bh;
        }
        // When the window lies wholly outside the bitmap, clipping leaves it empty or inverted,
        // and nothing is drawn.
        if (src.width() > 0 && src.height() > 0) {
            canvas.drawBitmap(bitmap, src, dst, paint);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        invalidate();
    }
}
