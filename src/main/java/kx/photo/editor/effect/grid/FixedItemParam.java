package kx.photo.editor.effect.grid;

import android.graphics.Rect;

/**
 * One picture's cell in a layout, as fractions (0 to 1) of the area it is laid out in.
 */
public class FixedItemParam {
    private final float mLeft;
    private final float mTop;
    private final float mRight;
    private final float mBottom;

    public FixedItemParam(float left, float top, float right, float bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    /**
     * The cell in pixels of an area of the given size, as a new Rect each call: (0,0,0.5,1) of
     * 960 x 960 is (0,0,480,960).
     */
    public Rect getRect(int width, int height) {
        return new Rect(Math.round(mLeft * width), Math.round(mTop * height),
                Math.round(mRight * width), Math.round(mBottom * height));
    }
}
