/*
 * Drives the collage screen under Robolectric. startCollage goes through the launcher's pick flow
 * with generated JPEG files and returns a GridEditActivity once every cell shows its picture. The
 * tests then check cell bounds, layout switching, touch gestures on the image matrix, drag-to-swap
 * and saving. The layout parser, the rotation maths and grid measuring are also tested directly,
 * without an activity.
 */
package kx.photo.editor.effect.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import com.photoeditor.effecttools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import kx.photo.editor.effect.TestMedia;
import kx.photo.editor.effect.activity.NewLauncherActivity;

import net.coocent.kximagefilter.filtershow.util.Utils;

/** The collage screen, its layouts and layout panel, gestures and swap. */
@RunWith(RobolectricTestRunner.class)
public class CollageTest {
    /**
     * URIs picked by the latest startCollage, by cell index. The field is static because
     * startCollage is static, and the drag test compares cell tags with these URIs.
     */
    static Uri[] pictures;

    /**
     * Picks count one-colour JPEG pictures with the launcher's collage button and opens the collage
     * screen once each cell shows its picture, with the real SaveService bound as the device would
     * bind it.
     */
    static GridEditActivity startCollage(int count) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Routes bindService calls for SaveService to an instance built by Robolectric, so the
        // activity connects to a working SaveService as it would on a device.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SaveService.class),
                Robolectric.setupService(SaveService.class).onBind(null));
        NewLauncherActivity launcher = Robolectric.buildActivity(NewLauncherActivity.class).setup().get();
        launcher.findViewById(R.id.main_grid_btn).performClick();
        Intent pick = shadowOf(launcher).getNextStartedActivity();
        // The collage button must open the system photo picker with a limit of nine pictures.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        assertEquals(9, pick.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
        pictures = new Uri[count];
        for (int i = 0; i < count; i++) {
            pictures[i] = Uri.fromFile(TestMedia.jpeg("p" + i + ".jpg"));
        }
        Intent picked = new Intent();
        // A single pick comes back as the intent's data and several come back as ClipData. These
        // are the two result shapes that CCGallery.getMultiPickedResult reads.
        if (count == 1) {
            picked.setData(pictures[0]);
        } else {
            ClipData clip = ClipData.newRawUri("", pictures[0]);
            for (int i = 1; i < count; i++) {
                clip.addItem(new ClipData.Item(pictures[i]));
            }
            picked.setClipData(clip);
        }
        // Delivering the pick result makes the launcher start the collage screen, and that intent
        // then builds GridEditActivity.
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, picked);
        Intent collage = shadowOf(launcher).getNextStartedActivity();

        GridEditActivity activity = Robolectric.buildActivity(GridEditActivity.class, collage).setup().get();
        GridEditView grid = grid(activity);
        // Pictures load later, so this waits until the layout pager exists and there are count
        // cells, each with a drawable.
        TestMedia.waitUntil(() -> activity.findViewById(R.id.layout_viewpager) != null
                && grid.getChildCount() == count && shown(grid));
        return activity;
    }

    /**
     * Returns true when no cell lacks a drawable. An empty grid also passes, which is why the wait
     * checks the child count as well.
     */
    private static boolean shown(GridEditView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((EditImageView) grid.getChildAt(i)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    static GridEditView grid(Activity activity) {
        return (GridEditView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
    }

    private static Rect bounds(View v) {
        return new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    /**
     * Builds one pointer per x,y pair, with ids 0, 1 and so on. For ACTION_POINTER_DOWN or UP the
     * caller shifts the pointer index into the action by 8 bits.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float[] values(EditImageView v) {
        float[] values = new float[9];
        v.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void parserReadsLayoutFileInPixels() throws Exception {
        List<LayoutParamsSet> sets = new PullLayoutXMLParser().parse(
                RuntimeEnvironment.getApplication().getAssets().open("layouts/layout_2.xml"), 2f);
        assertEquals(2, sets.size());
        assertEquals(8, sets.get(0).getPadding());
        assertEquals(4, sets.get(0).getMargin());
        assertEquals(new Rect(0, 0, 480, 960), sets.get(0).getItemParam(0).getRect(960, 960));
        assertEquals(new Rect(480, 0, 960, 960), sets.get(0).getItemParam(1).getRect(960, 960));
        assertEquals(new Rect(0, 480, 960, 960), sets.get(1).getItemParam(1).getRect(960, 960));
    }

    @Test
    public void rotateDegreesFollowTheSlopes() {
        // A slope of 1 is 45 degrees and a slope of 1.732 is about 60 degrees, so turning from the
        // first line to the second gives 15 and the reverse gives -15.
        assertEquals(15f, GridEditView.calculateRotateDegrees(0, 0, 1, 1, 0, 0, 1, 1.732f), 0.01f);
        assertEquals(-15f, GridEditView.calculateRotateDegrees(0, 0, 1, 1.732f, 0, 0, 1, 1), 0.01f);
        // Identical horizontal lines give exactly 0 and horizontal-then-diagonal gives 45. Slopes
        // 1 and -1, at right angles, give exactly 90.
        assertEquals(0f, GridEditView.calculateRotateDegrees(0, 0, 1, 0, 0, 0, 1, 0), 0f);
        assertEquals(45f, GridEditView.calculateRotateDegrees(0, 0, 1, 0, 0, 0, 1, 1), 0.01f);
        assertEquals(90f, GridEditView.calculateRotateDegrees(0, 0, 1, 1, 0, 0, 1, -1), 0f);
    }

    @Test
    public void gridMeasuresChildrenWithoutItsOwnParams() {
        Application app = RuntimeEnvironment.getApplication();
        // The grid has no layout params of its own, only a one-item adapter and a plain child, and
        // an exact 100 spec must still measure to 100.
        GridEditView grid = new GridEditView(app, null);
        grid.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, new String[] {"a"}));
        grid.addView(new View(app));
        int exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        grid.measure(exactly, exactly);
        assertEquals(100, grid.getMeasuredWidth());
    }

    @Test
    public void picturesFollowTheChosenLayout() throws Exception {
        GridEditActivity activity = startCollage(3);
        GridEditView grid = grid(activity);
        assertEquals(3, grid.getChildCount());
        int w = grid.getWidth();
        // This is the split point of the layout: 4 plus half of the width less 8. With w = 1000,
        // half = 4 + round(496) = 500, so cell 0 is (6, 6, 498, 498) and the full-width bottom
        // cell 2 is (6, 502, 994, 994). Cells sit 6 px inside the grid's edges and 2 px either
        // side of the split.
        int half = 4 + Math.round(0.5f * (w - 8));
        assertEquals(new Rect(6, 6, half - 2, half - 2), bounds(grid.getChildAt(0)));
        assertEquals(new Rect(6, half + 2, w - 6, w - 6), bounds(grid.getChildAt(2)));
        View first = activity.findViewById(R.id.icon_1);
        View second = activity.findViewById(R.id.icon_2);
        assertTrue(first.isSelected());

        // The second layout puts cell 0 across the whole top row and cell 2 in the bottom-right
        // quarter, and moves the selection to its icon. The wait lets the new layout pass finish.
        second.performClick();
        TestMedia.waitUntil(() -> !grid.isLayoutRequested());
        assertEquals(new Rect(6, 6, w - 6, half - 2), bounds(grid.getChildAt(0)));
        assertEquals(new Rect(half + 2, half + 2, w - 6, w - 6), bounds(grid.getChildAt(2)));
        assertTrue(second.isSelected());
        assertFalse(first.isSelected());
    }

    @Test
    public void onePictureFillsItsCellAndUpArrowCloses() throws Exception {
        GridEditActivity activity = startCollage(1);
        GridEditView grid = grid(activity);
        int w = grid.getWidth();
        assertEquals(new Rect(6, 6, w - 6, w - 6), bounds(grid.getChildAt(0)));

        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.toolbar);
        // Every ImageButton in the toolbar is clicked, the up arrow among them, and the screen
        // must then be finishing.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void selectedPictureMovesTurnsAndScales() throws Exception {
        GridEditActivity activity = startCollage(3);
        GridEditView grid = grid(activity);
        EditImageView item = (EditImageView) grid.getChildAt(0);
        int[] at = new int[2];
        // Touches enter through the activity in window coordinates, so the grid's window position
        // is the origin of each point below.
        grid.getLocationInWindow(at);
        float x = at[0];
        float y = at[1];
        // Clicking the cell selects it. The end of this test shows that a deselected picture
        // ignores the same drag.
        item.performClick();
        float[] before = values(item);

        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x + 20, y + 20));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 50, y + 60));
        float[] moved = values(item);
        // One finger moving from (20, 20) to (50, 60) must shift the picture by exactly (30, 40).
        assertEquals(30f, moved[Matrix.MTRANS_X] - before[Matrix.MTRANS_X], 0.01f);
        assertEquals(40f, moved[Matrix.MTRANS_Y] - before[Matrix.MTRANS_Y], 0.01f);

        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8),
                x + 50, y + 60, x + 70, y + 80));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 50, y + 60, x + 250, y + 80));
        // The second finger moves from (70, 80) through (250, 80) to (290, 120), which lengthens
        // and tilts the line to the first finger at (50, 60). The matrix therefore gains a
        // rotation, seen as non-zero skew, and the scale rises above 1.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 50, y + 60, x + 290, y + 120));
        float[] turned = values(item);
        assertTrue(turned[Matrix.MSKEW_Y] != 0f);
        assertTrue(item.getScaleTimes() > 1f);
        // Spread past the largest scale, then pinch in: the picture scales back down.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 50, y + 60, x + 690, y + 120));
        float spread = item.getScaleTimes();
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 50, y + 60, x + 450, y + 120));
        assertTrue(item.getScaleTimes() < spread);
        turned = values(item);

        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << 8),
                x + 50, y + 60, x + 450, y + 120));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + 50, y + 60));
        // A touch that the grid does not get (on the toolbar) clears the selection.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        // After deselection, the drag that moved the picture by (30, 40) must leave its
        // translation unchanged.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x + 20, y + 20));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 50, y + 60));
        assertEquals(turned[Matrix.MTRANS_X], values(item)[Matrix.MTRANS_X], 0.01f);
    }

    @Test
    public void dragOntoAnotherPictureSwapsThem() throws Exception {
        GridEditActivity activity = startCollage(3);
        GridEditView grid = grid(activity);
        View from = grid.getChildAt(0);
        View to = grid.getChildAt(2);

        // A long click starts a drag whose clip carries the picture as a URI list.
        assertTrue(from.performLongClick());
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        assertTrue(clip.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST));
        // The other cell must accept that drag type when it starts. Dropping on it swaps the two
        // pictures, and the swap shows in the cells' tags.
        assertTrue(to.dispatchDragEvent(DragEventBuilder.newBuilder()
                .setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(clip.getDescription()).build()));
        to.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setClipDescription(clip.getDescription()).setClipData(clip).build());
        assertEquals(pictures[2], from.getTag());
        assertEquals(pictures[0], to.getTag());

        ClipData text = ClipData.newPlainText("", "p1");
        // A plain-text drag is refused at the start.
        assertFalse(to.dispatchDragEvent(DragEventBuilder.newBuilder()
                .setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(text.getDescription()).build()));
    }

    @Test
    public void saveWritesJpegAddsOwnPictureAndReturnsIt() throws Exception {
        // Registers TestMedia's provider before the collage opens, so the saved picture's row is
        // added there and the result URI can be queried.
        TestMedia.register();
        GridEditActivity activity = startCollage(3);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Saving shows a progress dialog and then a confirmation alert. The positive button
        // confirms, and the test waits for the activity to finish.
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertTrue(progress.isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestMedia.waitUntil(activity::isFinishing);

        // The result data must point to the new row: described as TestMedia.SELF_MADE, typed
        // image/jpeg, with its file in Utils.DEFAULT_SAVE_PATH.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Cursor row = activity.getContentResolver().query(
                shadowOf(activity).getResultIntent().getData(), null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(TestMedia.SELF_MADE, row.getString(row.getColumnIndex(Media.DESCRIPTION)));
        assertEquals("image/jpeg", row.getString(row.getColumnIndex(Media.MIME_TYPE)));
        File file = new File(row.getString(row.getColumnIndex(Media.DATA)));
        assertEquals(Utils.DEFAULT_SAVE_PATH, file.getParent());
        byte[] head = new byte[2];
        new FileInputStream(file).read(head);
        // A JPEG file opens with the start-of-image bytes FF D8. The progress dialog must also be
        // gone once saving ends.
        assertEquals(0xFFD8, ((head[0] & 0xFF) << 8) | (head[1] & 0xFF));
        assertFalse(progress.isShowing());
    }

    @Test
    public void cancelDismissesBothDialogsAndSavesNothing() throws Exception {
        TestMedia media = TestMedia.register();
        GridEditActivity activity = startCollage(3);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button must close both the confirmation and the progress dialog, keep the
        // screen open and add no media row.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestMedia.waitUntil(() -> !confirm.isShowing());

        assertFalse(progress.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(0, media.count(null));
    }
}
