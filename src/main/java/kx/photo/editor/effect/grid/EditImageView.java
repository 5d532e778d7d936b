/*
 * Builds the image matrix in two stages: a centre-crop fit computed from the drawable's and the
 * view's current sizes, followed by the user's matrix collected from the ItemController gestures.
 * updateImageMatrix runs after every change to the bitmap, the view size or the user matrix, so
 * the fit follows the cell while the user's adjustments persist until setParam moves the picture
 * to another cell.
 */
package kx.photo.editor.effect.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * One picture of the collage. Its picture first fills its cell (centre crop); the user's moves,
 * turns and pinches are then applied on top through the image matrix.
 */
public class EditImageView extends ImageView implements ItemController {

    private final Matrix mUserMatrix = new Matrix();
    /**
     * Product of every factor passed to scale, e.g. 2 then 0.5 gives 1; moves and turns leave it
     * unchanged.
     */
    private float mScaleTimes = 1f;
    private FixedItemParam mParam;

    public EditImageView(Context context) {
        this(context, null);
    }

    public EditImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * A new cell (another layout) starts the picture afresh in it.
     */
    public void setParam(FixedItemParam param) {
        // Compared by identity, so setting the same param again keeps the user's adjustments.
        if (param != mParam) {
            mParam = param;
            mUserMatrix.reset();
            mScaleTimes = 1f;
            updateImageMatrix();
        }
    }

    /**
     * The outline of its cell, in the coordinates of the grid that holds it.
     */
    public Path getHintArea() {
        Path path = new Path();
        path.addRect(getLeft(), getTop(), getRight(), getBottom(), Path.Direction.CW);
        return path;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        updateImageMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageMatrix();
    }

    @Override
    public void translate(View parent, float dx, float dy) {
        mUserMatrix.postTranslate(dx, dy);
        updateImageMatrix();
    }

    @Override
    public void rotate(View parent, float degrees) {
        mUserMatrix.postRotate(degrees, getWidth() / 2f, getHeight() / 2f);
        updateImageMatrix();
    }

    @Override
    public void scale(View parent, float factor) {
        mUserMatrix.postScale(factor, factor, getWidth() / 2f, getHeight() / 2f);
        mScaleTimes *= factor;
        updateImageMatrix();
    }

    @Override
    public float getScaleTimes() {
        return mScaleTimes;
    }

    private void updateImageMatrix() {
        Matrix matrix = new Matrix();
        Drawable d = getDrawable();
        // Without a drawable, or with one that has no intrinsic size, only the user matrix is
        // applied.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            // The larger ratio makes the picture cover the whole view: a 400 x 200 drawable in a
            // 100 x 100 view scales by max(0.25, 0.5) = 0.5 to 200 x 100, then shifts by (100 -
            // 200) / 2 = -50 horizontally and 0 vertically.
            float fit = Math.max(getWidth() / dw, getHeight() / dh);
            matrix.setScale(fit, fit);
            matrix.postTranslate((getWidth() - dw * fit) / 2f, (getHeight() - dh * fit) / 2f);
        }
        // postConcat applies the user's moves, turns and pinches after the fit, in view
        // coordinates, about the view centre they use as pivot.
        matrix.postConcat(mUserMatrix);
        setImageMatrix(matrix);
    }
}
