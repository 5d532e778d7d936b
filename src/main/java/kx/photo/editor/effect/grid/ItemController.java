package kx.photo.editor.effect.grid;

import android.view.View;

/**
 * An item of the grid that the user's gestures move, rotate and scale. The parent is the view
 * that dispatched the gesture.
 */
public interface ItemController {
    void translate(View parent, float dx, float dy);

    void rotate(View parent, float degrees);

    void scale(View parent, float factor);

    /**
     * How many times its original size the item has been scaled to, 1 at first.
     */
    float getScaleTimes();
}
