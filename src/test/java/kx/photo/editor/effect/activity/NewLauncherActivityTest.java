/*
 * Drives NewLauncherActivity through its permission paths, camera capture, pick and edit, sharing
 * and the toolbar menu, using Robolectric shadows to grant or deny permissions, read the intents
 * it starts and feed results back. Only the first test registers the test MediaStore provider; the
 * others check requests, dialogs and intents. Dialog titles are compared with string resources.
 */
package kx.photo.editor.effect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.photoeditor.effecttools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

import kx.photo.editor.effect.TestMedia;
import kx.photo.editor.effect.config;

import net.coocent.kximagefilter.filtershow.FilterShowActivity;

@RunWith(RobolectricTestRunner.class)
public class NewLauncherActivityTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    private static String title(Dialog dialog) {
        // AppCompat alert dialogs show their title in this view, so it is read from here.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle))
                .getText().toString();
    }

    @Test
    public void startsWithGridGalleryWhenStorageIsGranted() throws Exception {
        TestMedia.register();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(READ);
        NewLauncherActivity activity = Robolectric.buildActivity(NewLauncherActivity.class).setup().get();
        TestMedia.waitUntil(() -> true);

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.picture_container)
                instanceof LauncherFragmentGridMode);
        // Prints the toolbar title and the three launcher buttons' text as a record; nothing in
        // this line is asserted.
        System.out.println("Launcher opened: title '" + toolbar.getTitle() + "', buttons "
                + ((TextView) activity.findViewById(R.id.main_camera_btn)).getText() + ", "
                + ((TextView) activity.findViewById(R.id.main_edit_btn)).getText() + ", "
                + ((TextView) activity.findViewById(R.id.main_grid_btn)).getText());
    }

    @Test
    public void asksForStorageAndExplainsARefusal() throws Exception {
        NewLauncherActivity activity = Robolectric.buildActivity(NewLauncherActivity.class).setup().get();
        // Without the read permission, the activity requests it while starting up.
        assertEquals(READ, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The refusal is delivered straight through the permission callback, as the system would
        // after the user declines.
        activity.onRequestPermissionsResult(101, new String[] {READ},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.apply_permission), title(dialog));
        // The negative button of the refusal dialog is expected to finish the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestMedia.waitUntil(activity::isFinishing);
    }

    @Test
    public void cameraAsksForPermissionThenCapturesIntoAppFolderAndEdits() throws Exception {
        NewLauncherActivity activity = Robolectric.buildActivity(NewLauncherActivity.class).setup().get();
        // The first press only requests the camera permission, since it is not granted yet.
        activity.findViewById(R.id.main_camera_btn).performClick();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.main_camera_btn).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture is to write straight into the folder from config.getPath, which the activity
        // must already have created.
        assertEquals(config.getPath(), new File(output.getPath()).getParent());
        assertTrue(new File(config.getPath()).isDirectory());

        // A successful capture must open the editor on the same Uri and hand that file path to the
        // media scanner.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilterShowActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(output, edit.getData());
        assertEquals(output.getPath(), ShadowMediaScannerConnection.getSavedPaths().iterator().next());
    }

    @Test
    public void editAfterRationalePicksEditsAndSharesTheResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With a rationale due, the activity explains first, and the permission request follows
        // only after the positive button.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        NewLauncherActivity activity = Robolectric.buildActivity(NewLauncherActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_permission), title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestMedia.waitUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);

        activity.findViewById(R.id.main_edit_btn).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Any content Uri serves here; the test only follows it through pick, edit and share.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(picked, edit.getData());
        // The editor activity runs for real on the edit intent, and its own result code and data
        // are passed back to the launcher.
        FilterShowActivity editor = Robolectric.buildActivity(FilterShowActivity.class, edit).setup().get();
        shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        // That result is expected to open the fragment tagged share.
        TestMedia.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("share") != null);

        activity.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a send intent whose stream is the picture that was picked.
        assertEquals(picked, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Closing the action mode is expected to remove the share fragment again.
        activity.findViewById(android.support.v7.appcompat.R.id.action_mode_close_button).performClick();
        TestMedia.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("share") == null);
    }

    @Test
    public void giftGetsItsIconAndBackExits() throws Exception {
        NewLauncherActivity activity = Robolectric.buildActivity(NewLauncherActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The gift icon is set some time after startup, so it is awaited before the click.
        TestMedia.waitUntil(() -> toolbar.getMenu().findItem(R.id.ml_menu_gift).getIcon() != null);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.ml_menu_gift));

        // Back from the launcher finishes it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
