package kx.photo.editor.effect.grid;

import android.graphics.Canvas;

/**
 * An editor that can draw what it shows into a canvas, e.g. to save it as a picture.
 */
public interface BaseEditor {
    void drawToCanvas(Canvas canvas);
}
