/*
 * Robolectric tests of MainActivity's start-up, permission flow, control hiding, gallery menu item
 * and pictures-folder helper. Each test builds a fresh activity through start, which can grant
 * read storage first. Permission requests, dialogs and started activities are read back through
 * Robolectric shadows, and timed behaviour is stepped by idling the paused main looper for set
 * durations.
 */
package com.melvilin.bimovrviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import app.viewer.support.TouchInterceptListener;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * The grant must come before setupActivity, because start-up checks the permission; without a
     * grant, Robolectric leaves it denied.
     */
    static MainActivity start(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        // setupActivity creates, starts and resumes the activity, so the start-up requests and the
        // hide posted at start are already in place.
        return Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void startShowsFullScreenViewerWithToolbarAsActionBar() {
        MainActivity activity = start(true);

        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ActionBar bar = activity.getSupportActionBar();
        assertNotNull(bar);
        // The window title and the action bar title are both off; the toolbar with the gallery
        // item serves as the bar.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        Toolbar toolbar = activity.findViewById(R.id.viewer_toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.open_gallery));
        // The public fields must be the layout's own views, since the loading tests read them
        // directly.
        assertSame(activity.findViewById(R.id.pano_view), activity.panoView);
        assertNotEquals(View.VISIBLE, activity.progressBar.getVisibility());
        CustomLayout layout = activity.findViewById(R.id.content_holder);
        // The content holder's listener must be a TouchInterceptListener bound to this same
        // activity.
        assertSame(activity, ((TouchInterceptListener) layout.touchListener).activity);
        // With the permission, nothing is requested and no dialog shows.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startWithoutPermissionRequestsIt() {
        MainActivity activity = start(false);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 19 is the same code that PermissionDialogListener passes.
        assertEquals(19, request.requestCode);
        assertEquals(STORAGE, request.requestedPermissions[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startWithRationaleAsksInDialogWhoseOkRequestsPermission() {
        // With rationale on, the activity must show its dialog instead of requesting the
        // permission directly.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(STORAGE, true);
        MainActivity activity = start(false);

        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.perm_tile), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.perm_body), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.ok),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The click goes through the dialog's listener, and idling lets it run before the request
        // is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(19, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void controlsHideAfterFiveSecondsAndEveryTouchShowsThemAgain() {
        MainActivity activity = start(true);
        ActionBar bar = activity.getSupportActionBar();
        assertTrue(bar.isShowing());
        // Idling exactly 5000 ms runs the hide posted at start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertFalse(bar.isShowing());
        // HIDE_NAVIGATION is one of the flags that HideControlsRunnable sets.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        boolean[] panoTouched = {false};
        // Records whether the touch still reaches the panorama view under the layout.
        activity.panoView.setOnTouchListener((v, e) -> panoTouched[0] = true);
        CustomLayout layout = activity.findViewById(R.id.content_holder);
        long now = SystemClock.uptimeMillis();
        // ACTION_DOWN at the layout's centre, over the panorama view.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                layout.getWidth() / 2f, layout.getHeight() / 2f, 0);
        // The layout passes the touch through and shows the bar again.
        layout.dispatchTouchEvent(down);
        assertTrue(panoTouched[0]);
        assertTrue(bar.isShowing());
        // A second touch restarts the 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        layout.dispatchTouchEvent(down);
        // The first touch's hide was due 2000 ms into this wait; the bar still shows at 4999 ms,
        // so the second touch cancelled that hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertTrue(bar.isShowing());
        // One more millisecond reaches the restarted 5000 ms, and the bar hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(bar.isShowing());
    }

    @Test
    public void galleryItemOpensImagePickerOnlyWithPermission() {
        MainActivity activity = start(true);
        Toolbar toolbar = activity.findViewById(R.id.viewer_toolbar);

        // true means the item was handled. The picker is ACTION_OPEN_DOCUMENT for any image type,
        // with request code 1, which is the code that LoadPanoramaTest answers with.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.open_gallery, 0));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        assertEquals(1, started.requestCode);

        // Revoking after start checks that the permission is tested on each selection.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        // The item is still reported as handled, but no picker starts.
        assertTrue(activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.open_gallery)));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void picturesSubdirIsCreatedUnderPictures() {
        // Runs on Robolectric's external storage; the call must leave the folder in place as a
        // directory directly under the public Pictures directory.
        File dir = MainActivity.getPicturesSubdir("panoramas");

        assertTrue(dir.isDirectory());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                dir.getParentFile());
    }
}
