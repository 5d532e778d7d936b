/*
 * Lays out views supplied by an adapter in rectangles taken from a LayoutParamsSet, and lets the
 * user drag, rotate and pinch-scale one selected child. Clicking a child in setAdapter stores it
 * in mSelectedItem. dispatchTouchEvent, ScaleListener and dispatchDraw all act on that shared
 * selection. Child index i is placed with the set's param for index i, so the set needs a param
 * for every visible child index. onFinishParentDispatchTouchEvent clears the selection when no
 * event has reached dispatchTouchEvent since its previous call.
 */
package kx.photo.editor.effect.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public class GridEditView extends ViewGroup implements BaseEditor {
    private static final String TAG = "GridEditView";

    static final float MIN_SCALE = 0.5f;
    static final float MAX_SCALE = 3.0f;
    /**
     * Sentinel written into the stored finger positions on up, cancel and second-finger release.
     */
    static final float INVALID_POS = -1f;

    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Inner area left after padding on both sides; for example, width 1000 with padding 20 gives
     * 960.
     */
    private int mCanLayoutWidth;
    private int mCanLayoutHeight;

    private LayoutParamsSet mLayoutParamsSet;
    /**
     * Set by dispatchTouchEvent and reset by onFinishParentDispatchTouchEvent, so it records
     * whether this view saw an event between those two calls.
     */
    private boolean mIsCaughtTouchEvent;

    private ScaleGestureDetector mScaleDetector;
    /**
     * 表示当前所选的子视图
     */
    private ItemController mSelectedItem = null;
    /**
     * Receives the clicked child's hit rectangle in this view's coordinates.
     */
    private Rect mSelectedItemRect = new Rect();

    /**
     * 表示当第一只手指按在屏幕上时的获取的事件坐标
     */
    private float downPosX = INVALID_POS;
    private float downPosY = INVALID_POS;
    /**
     * 移动时获得的当前屏幕坐标
     */
    private float movePosX = INVALID_POS;
    private float movePosY = INVALID_POS;

    /**
     * 当第二只手指按下屏幕且已经有一只手指按在屏幕上时获取的第二只手指事件坐标
     */
    private float secondDownPosX = INVALID_POS;
    private float secondDownPosY = INVALID_POS;
    /**
     * 第二只手指按在屏幕上时移动时的当前屏幕坐标
     */
    private float secondMovePosX = INVALID_POS;
    private float secondMovePosY = INVALID_POS;

    private Paint mMainPaint;
    private ListAdapter mAdapter;

    /**
     * The width and height arguments are not used; construction goes through the attribute
     * constructor with no attributes.
     */
    public GridEditView(Context context, int width, int height){
        this(context, null);
    }

    public GridEditView(Context context, AttributeSet attrs){
        super(context, attrs);
        // Without this, the ViewGroup skips onDraw and the white background is never painted.
        setWillNotDraw(false);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Every event passes through this detector in dispatchTouchEvent, including those that
        // return early there.
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int maxHeight = 0;
        int maxWidth = 0;

        int childState = 0;

        int count = getChildCount();

        for(int i = 0; i < count; i++){
            View child = getChildAt(i);
            if(child.getVisibility() != GONE){
                // Children are measured against the full incoming specs with no used space;
                // onLayout later places them at the set's rectangles regardless of this size.
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                childState = combineMeasuredStates(childState, child.getMeasuredState());
            }
        }

        // maxHeight and maxWidth are still 0, so this view's own size comes from the specs and the
        // suggested minimum, never from its children. Only the children's too-small states are
        // carried into the result.
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
        // Report our final dimensions.
        setMeasuredDimension(
                resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
                resolveSizeAndState(maxHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT)
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
        // Cached for onDraw's background rectangle.
        mWidth = getWidth();
        mHeight = getHeight();

        // Without a params set, children are not positioned at all.
        if(mLayoutParamsSet != null){
            int padding = mLayoutParamsSet.getPadding();
            int marginOfChild = mLayoutParamsSet.getMargin();

            mCanLayoutWidth = mWidth - (padding << 1);
            mCanLayoutHeight = mHeight - (padding << 1);

            int count = getChildCount();
            for(int i = 0; i < count; i++){
                View child = getChildAt(i);

                if(child.getVisibility() != GONE){
                    // The index counts all children, so a gone child still uses up its param slot.
                    FixedItemParam param = mLayoutParamsSet.getItemParam(i);
                    if(child instanceof EditImageView){
                        ((EditImageView)child).setParam(param);
                    }
                    // The rect is relative to the inner area. It is shifted by the padding and
                    // then shrunk by the margin on each side. For example, (0,0,480,960) with
                    // padding 20 and margin 5 becomes (20,20,500,980) and then (25,25,495,975).
                    Rect rect = param.getRect(mCanLayoutWidth, mCanLayoutHeight);
                    rect.offset(padding, padding);
                    rect.inset(marginOfChild, marginOfChild);
                    child.layout(rect.left, rect.top, rect.right, rect.bottom);
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        // Marks this event as seen for onFinishParentDispatchTouchEvent.
        mIsCaughtTouchEvent = true;
        mScaleDetector.onTouchEvent(ev);
        int pointerCount = ev.getPointerCount();

        int action = ev.getActionMasked();
        switch(action){
            case MotionEvent.ACTION_DOWN:
                // First-finger baseline used for the incremental move deltas below.
                downPosX = ev.getX();
                downPosY = ev.getY();
                break;

            case MotionEvent.ACTION_MOVE: {
                movePosX = ev.getX(0);
                movePosY = ev.getY(0);
                if(mSelectedItem != null){
                    if(pointerCount == 1){
                        // The delta is measured from the previous event, because the baseline is
                        // reset at the end of this case. A down at (100,100) and a move to
                        // (110,104) translate by (10,4), and (110,104) becomes the next baseline.
                        float moveX = movePosX - downPosX;
                        float moveY = movePosY - downPosY;
                        mSelectedItem.translate(this, moveX, moveY);
                    }else if(pointerCount == 2){
                        secondMovePosX = ev.getX(1);
                        secondMovePosY = ev.getY(1);
                        // Angle between the line joining both fingers at the previous event and
                        // the same line now. With three or more fingers, neither translation nor
                        // rotation runs.
                        float delta = calculateRotateDegrees(downPosX, downPosY,
                                secondDownPosX, secondDownPosY, movePosX, movePosY,
                                secondMovePosX, secondMovePosY);
                        if(mSelectedItem != null){
                            mSelectedItem.rotate(this, delta);
                        }
                        // Moves the second-finger baseline forward so each rotation step is
                        // incremental.
                        secondDownPosX = secondMovePosX;
                        secondDownPosY = secondMovePosY;
                    }
                }
                // Updated even with no selection, so a child selected mid-gesture starts from the
                // current position.
                downPosX = movePosX;
                downPosY = movePosY;
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                if(pointerCount == 2){
                    secondDownPosX = ev.getX(ev.getActionIndex());
                    secondDownPosY = ev.getY(ev.getActionIndex());
                }
                // Pointer down and pointer up return here without calling super, so children never
                // receive them.
                return true;
            }

            // 只有非最后一个点的UP事件才会触发（最后一个点的UP事件会触发MotionEvent.ACTION_UP）
            case MotionEvent.ACTION_POINTER_UP: {
                // 保持第一手指状态
                if(ev.getActionIndex() == 0){
                    // If the first finger lifted, the remaining finger's last known position
                    // becomes the first-finger baseline.
                    downPosX = secondDownPosX;
                    downPosY = secondDownPosY;
                }
                // 清空第二手指状态
                secondDownPosX = INVALID_POS;
                secondDownPosY = INVALID_POS;
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The next gesture gets a fresh baseline from ACTION_DOWN.
                downPosX = INVALID_POS;
                downPosY = INVALID_POS;
                break;
        }

        // Children still get down, move, up and cancel, so their click listeners fire. True is
        // returned whatever they do, so this view keeps getting the gesture.
        super.dispatchTouchEvent(ev);
        return true;
    }

    public void onFinishParentDispatchTouchEvent(){
        if(!mIsCaughtTouchEvent && mSelectedItem != null){
            mSelectedItem = null;
            invalidate();
        }
        mIsCaughtTouchEvent = false;
    }

    /**
     * Returns the angle between the line through the two "from" points and the line through the
     * two "to" points, using tan = (k2-k1)/(1+k1*k2). The result lies within ±90. For example,
     * slopes 1 and 1.732 give t = 0.268, which is 15 degrees. If the lines are perpendicular
     * (1+k1*k2 is zero) the result is fixed at 90.
     */
    public static float calculateRotateDegrees(
            float fromX1, float fromY1, float fromX2, float fromY2,
            float toX1, float toY1, float toX2, float toY2){
        // Float division: a vertical line gives an infinite slope instead of throwing.
        float k1 = (fromY2 - fromY1) / (fromX2 - fromX1);
        float k2 = (toY2 - toY1) / (toX2 - toX1);
        float delta;
        if(1 + k1 * k2 == 0){
            delta = 90;
        }else{
            // The 1.0 literal makes this quotient a double. The result is positive when the "to"
            // slope is greater than the "from" slope.
            double t = (k2 - k1) / (1.0 + k2 * k1);
            delta = (float)Math.toDegrees(Math.atan(t));
        }
        return delta;
    }

    @Override
    public void drawToCanvas(Canvas canvas){
        // Calls View.draw directly, so the white background, the children and any selection
        // outline are rendered onto the given canvas.
        super.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        mMainPaint = new Paint();
        mMainPaint.setColor(Color.WHITE);

        // Uses the size cached in onLayout; before the first layout this rectangle is empty.
        Rect background = new Rect(0, 0, mWidth, mHeight);
        canvas.drawRect(background, mMainPaint);
    }

    @Override
    protected void dispatchDraw(Canvas canvas){
        // The outline is drawn after the children so it appears on top of them.
        super.dispatchDraw(canvas);
        if(mSelectedItem != null){
            mMainPaint = new Paint();
            mMainPaint.setAntiAlias(true);

            mMainPaint.setStrokeCap(Paint.Cap.ROUND);

            mMainPaint.setColor(0xFF666666);
            mMainPaint.setStrokeWidth(3.5f);
            mMainPaint.setStyle(Paint.Style.STROKE);

            // The selected item must also be an EditImageView; its hint path is stroked in grey.
            canvas.drawPath(((EditImageView)mSelectedItem).getHintArea(), mMainPaint);
        }
    }

    public void setLayoutParamsSet(LayoutParamsSet layoutParamsSet){
        mLayoutParamsSet = layoutParamsSet;
        // Triggers onLayout so the children are re-placed with the new rectangles.
        requestLayout();
    }

    public void setAdapter(ListAdapter adapter){
        // A null adapter is ignored. Each call appends the adapter's views and leaves existing
        // children in place.
        if(adapter != null){
            this.mAdapter = adapter;
            for(int i = 0; i < mAdapter.getCount(); i++){
                // With a null convertView, the adapter builds a new view for each position.
                View v = mAdapter.getView(i, null, this);

                final int position = i;
                v.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v){
                        // performItemClick is a hook that does nothing here and returns false.
                        GridEditView.this.performItemClick(
                                v, position, mAdapter.getItemId(position));
                        v.getHitRect(mSelectedItemRect);
                        // Clicked views must implement ItemController, or this cast throws
                        // ClassCastException.
                        mSelectedItem = (ItemController)v;
                        invalidate();
                    }
                });
                addView(v);
            }
            requestLayout();
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams(){
        return new LayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs){
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p){
        // When this returns false, addView converts the params through generateLayoutParams(p), so
        // children always get MarginLayoutParams as measureChildWithMargins requires.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p){
        return new LayoutParams(p);
    }

    public boolean performItemClick(View view, int position, long id){
        return false;
    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        @Override
        public boolean onScale(ScaleGestureDetector detector){
            // The factor is the span ratio since the previous scale event, so scaling is applied
            // incrementally.
            float scaleFactor = detector.getScaleFactor();
            if(mSelectedItem != null){
                final float factor = mSelectedItem.getScaleTimes();
                // Scaling is applied only while the item's resulting scale stays strictly between
                // MIN_SCALE and MAX_SCALE.
                if(factor * scaleFactor > MIN_SCALE && factor * scaleFactor < MAX_SCALE){
                    mSelectedItem.scale(GridEditView.this, scaleFactor);
                }
            }
            // Returning true tells the detector the event was used, so the next factor is measured
            // from this one.
            return true;
        }
    }

    /**
     * Per-child layout information associated with GridEditView
     */
    public static class LayoutParams extends MarginLayoutParams{

        public LayoutParams(){
            // Default children are given zero width and height.
            super(0, 0);
        }

        public LayoutParams(Context c, AttributeSet attrs){
            super(c, attrs);
        }

        public LayoutParams(int width, int height){
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source){
            super(source);
        }

    }
}
