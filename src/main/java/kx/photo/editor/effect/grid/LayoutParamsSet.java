package kx.photo.editor.effect.grid;

import java.util.ArrayList;
import java.util.List;

/**
 * One collage layout: the padding around the grid, the margin around each picture (both in
 * pixels) and one cell per picture.
 */
public class LayoutParamsSet {
    private final int mPadding;
    private final int mMargin;
    private final List<FixedItemParam> mItemParams = new ArrayList<FixedItemParam>();

    public LayoutParamsSet(int padding, int margin) {
        mPadding = padding;
        mMargin = margin;
    }

    public int getPadding() {
        return mPadding;
    }

    public int getMargin() {
        return mMargin;
    }

    public FixedItemParam getItemParam(int index) {
        return mItemParams.get(index);
    }

    void addItemParam(FixedItemParam param) {
        mItemParams.add(param);
    }
}
