/*
 * Each test registers a fresh test MediaStore provider, grants storage reading, adds two of the
 * app's own pictures around one camera picture, then drives the real NewLauncherActivity. Loads,
 * deletes and fragment changes are awaited with TestMedia.waitUntil rather than assumed done. The
 * assertions expect the newer picture first: position 0 is b.jpg and position 1 is a.jpg, in the
 * grid, the single pager and the detail page.
 */
package kx.photo.editor.effect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.photoeditor.effecttools.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import kx.photo.editor.effect.TestMedia;

/** The launcher's gallery in grid and single mode, the mode switch and the detail page. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private TestMedia media;
    private long older;
    private long newer;

    @Before
    public void setUp() throws Exception {
        media = TestMedia.register();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        older = media.add("a.jpg", TestMedia.SELF_MADE, "KXPhotoEditor", 10);
        // This row has an empty description and another bucket, and the grid is expected to leave
        // it out: the counts below are 2, not 3.
        media.add("camera.jpg", "", "Camera", 10);
        newer = media.add("b.jpg", TestMedia.SELF_MADE, "KXPhotoEditor", 10);
    }

    private static NewLauncherActivity launch() {
        return Robolectric.buildActivity(NewLauncherActivity.class).setup().get();
    }

    private static GridView grid(NewLauncherActivity activity, int count) throws Exception {
        GridView grid = (GridView) activity.findViewById(R.id.gallery_grid);
        // The adapter holds the expected number of rows only after the loader's cursor has
        // arrived.
        TestMedia.waitUntil(() -> grid.getAdapter().getCount() == count);
        return grid;
    }

    private static int hint(NewLauncherActivity activity) {
        // The empty-state hint is expected GONE while pictures exist and VISIBLE once none are
        // left.
        return activity.findViewById(R.id.no_res_hint).getVisibility();
    }

    private static Fragment detail(NewLauncherActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("pic_detail");
    }

    /** Waits until the detail page shows with its pager's adapter set; returns the page. */
    private static View detailPage(NewLauncherActivity activity) throws Exception {
        TestMedia.waitUntil(() -> detail(activity) != null && detail(activity).getView() != null);
        View page = detail(activity).getView();
        ViewPager pager = (ViewPager) page.findViewById(R.id.image_pager);
        // The page's view can exist before its pager has an adapter, so the two are awaited
        // separately.
        TestMedia.waitUntil(() -> pager.getAdapter() != null);
        return page;
    }

    private void longPressDelete(GridView grid, int position, boolean delete) throws Exception {
        // Calls the fragment's long-press listener directly; the null view and id 0 do no harm
        // because it reads only the position.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, 0);
        // The latest dialog is the menu this long press opened; dialog_cal leaves the picture
        // alone and dialog_del removes it.
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(delete ? R.id.dialog_del : R.id.dialog_cal).performClick();
    }

    @Test
    public void gridShowsOwnPicturesAndTapOpensDetail() throws Exception {
        NewLauncherActivity activity = launch();
        GridView grid = grid(activity, 2);
        assertEquals(View.GONE, hint(activity));
        // Cells exist and show a drawable only after layout and Glide's load, so both are awaited.
        TestMedia.waitUntil(() -> grid.getChildCount() == 2
                && ((ImageView) grid.getChildAt(0)).getDrawable() != null);

        grid.performItemClick(null, 1, 0);
        ViewPager pager = (ViewPager) detailPage(activity).findViewById(R.id.image_pager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void gridLongPressDeletesOnlyOnDelete() throws Exception {
        NewLauncherActivity activity = launch();
        GridView grid = grid(activity, 2);

        // Cancelling first checks that cancel deletes nothing: had it removed a row, the delete
        // after it would leave 0 rows and the wait for 1 would time out.
        longPressDelete(grid, 0, false);
        longPressDelete(grid, 0, true);
        grid(activity, 1);
        // Position 0 is the newer picture, so both its row and its b.jpg file must be gone.
        assertEquals(0, media.count("_id=" + newer));
        assertFalse(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "b.jpg").exists());
        assertEquals(View.GONE, hint(activity));

        longPressDelete(grid, 0, true);
        grid(activity, 0);
        assertEquals(View.VISIBLE, hint(activity));
    }

    @Test
    public void singleModeIsRememberedAndTapOpensDetail() throws Exception {
        NewLauncherActivity activity = launch();
        // The mode choice must outlive this activity: a new instance is built next and must start
        // in single mode.
        shadowOf(activity).clickMenuItem(R.id.action_single);
        ActivityController<NewLauncherActivity> again =
                Robolectric.buildActivity(NewLauncherActivity.class).setup();
        activity = again.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.picture_container)
                instanceof LauncherFragmentSingleViewMode);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.single_pager);
        TestMedia.waitUntil(() -> pager.getAdapter() != null && pager.getChildCount() == 2);
        assertEquals(View.GONE, hint(activity));
        for (int i = 0; i < 2; i++) {
            View page = pager.getChildAt(i);
            // Pages are matched by the picture path kept in their image view's tag rather than by
            // child order.
            if (page.findViewById(R.id.eidt_pic).getTag(R.id.tag_data1).toString().endsWith("a.jpg")) {
                page.performClick();
            }
        }
        // activity is reassigned above, so the lambda needs this unchanging copy.
        NewLauncherActivity launcher = activity;
        TestMedia.waitUntil(() -> detail(launcher) != null);
        // The older picture a.jpg is expected at index 1, which the detail page receives as
        // indexTo.
        assertEquals(1, detail(activity).getArguments().getInt("indexTo"));
    }

    @Test
    public void detailEditsSharesDeletesAndClosesWhenEmpty() throws Exception {
        NewLauncherActivity activity = launch();
        grid(activity, 2).performItemClick(null, 1, 0);
        View page = detailPage(activity);

        // Position 1 is the older picture, so editing must start an activity on that picture's
        // content Uri.
        page.findViewById(R.id.pic_edit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, older), edit.getData());
        page.findViewById(R.id.pic_share).performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());

        // Deletes the shown picture twice, older first; after the first delete only the newer
        // picture is left, so the second delete must remove it.
        for (long id : new long[] {older, newer}) {
            page.findViewById(R.id.pic_delete).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                    .performClick();
            TestMedia.waitUntil(() -> media.count("_id=" + id) == 0);
        }
        TestMedia.waitUntil(() -> detail(activity) == null);
        assertNull(detail(activity));
    }

    @Test
    public void detailButtonsDoNothingWhenNoPictureLoaded() throws Exception {
        // With the table emptied before launch the grid has nothing to tap, so the item click goes
        // to the activity directly.
        media.delete(Media.EXTERNAL_CONTENT_URI, null, null);
        NewLauncherActivity activity = launch();
        activity.onItemClick(null, null, 0, 0);
        View page = detailPage(activity);

        // With no picture loaded, edit, share and delete must neither start an activity nor open a
        // confirmation.
        for (int id : new int[] {R.id.pic_edit, R.id.pic_share, R.id.pic_delete}) {
            page.findViewById(id).performClick();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
