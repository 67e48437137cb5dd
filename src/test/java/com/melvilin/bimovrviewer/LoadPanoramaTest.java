/*
 * Robolectric tests that drive MainActivity's loading path end to end. A temporary JPEG with
 * chosen GPano XMP is registered in a fake content provider, delivered to onActivityResult as a
 * picker result, loaded by the activity's task, and read back from the panorama view. setUp makes
 * the AsyncTask body run inline inside pick, while the task's result stays queued on the paused
 * main looper; each test therefore idles the looper before checking the view.
 */
package com.melvilin.bimovrviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoadPanoramaTest {

    // crop.jpg is 300x160, red left half, blue right half: placed at 100,70 in a 600x300 pano.
    private static final String GPANO = "GPano:UsePanoramaViewer='True'"
            + " GPano:FullPanoWidthPixels='600' GPano:FullPanoHeightPixels='300'"
            + " GPano:CroppedAreaImageWidthPixels='300' GPano:CroppedAreaImageHeightPixels='160'"
            + " GPano:CroppedAreaLeftPixels='100' GPano:CroppedAreaTopPixels='70'";

    /** The host's media store and Google Photos provider: row id to file path in _data. */
    public static class PathProvider extends ContentProvider {
        /**
         * Row id to file path, shared by both authorities that setUp registers.
         */
        static final Map<String, String> paths = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                            String sortOrder) {
            // A query with selection _id=? takes the id from its first argument. Any other query
            // takes the URI's last path segment, which is where the Google Photos URI built in
            // pick ends with the id.
            String id = "_id=?".equals(selection) ? args[0] : uri.getLastPathSegment();
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            // An unknown id gives an empty cursor rather than null.
            if (paths.containsKey(id)) {
                cursor.addRow(new Object[]{paths.get(id)});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The load runs where it is started and posts its result to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(PathProvider.class, "media");
        Robolectric.setupContentProvider(PathProvider.class,
                "com.google.android.apps.photos.contentprovider");
        // Granted before the activity is built, so it does not request the permission at start.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // setup() runs create, start, postCreate, resume and visible, so the activity is resumed
        // before any pick.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** crop.jpg with the given GPano attributes in its XMP (none where null). */
    private String jpeg(String gpano) throws Exception {
        byte[] image;
        try (InputStream in = getClass().getResourceAsStream("/crop.jpg")) {
            image = in.readAllBytes();
        }
        File file = File.createTempFile("pano", ".jpg");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file starts with a two-byte SOI followed by APP0, whose big-endian length at
            // bytes 4-5 counts itself. So 4 plus that length is the offset just past APP0, where
            // the XMP segment is spliced in; a length of 16 gives 20.
            int afterApp0 = 4 + ((image[4] & 0xFF) << 8 | image[5] & 0xFF);
            out.write(image, 0, afterApp0);
            if (gpano != null) {
                byte[] xmp = ("http://ns.adobe.com/xap/1.0/\0<x:xmpmeta xmlns:x='adobe:ns:meta/'>"
                        + "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>"
                        + "<rdf:Description rdf:about=''"
                        + " xmlns:GPano='http://ns.google.com/photos/1.0/panorama/' " + gpano
                        + "/></rdf:RDF></x:xmpmeta>").getBytes("UTF-8");
                // APP1 marker, then the length in two big-endian bytes that count themselves,
                // hence xmp.length + 2. The byte casts keep the low 8 bits of each half.
                out.write(new byte[]{(byte) 0xFF, (byte) 0xE1,
                        (byte) ((xmp.length + 2) >> 8), (byte) (xmp.length + 2)});
                out.write(xmp);
            }
            // The rest of the file follows unchanged, so the image data is the same as in
            // crop.jpg.
            out.write(image, afterApp0, image.length - afterApp0);
        }
        return file.getPath();
    }

    /** The picker's result for a media document (or a Google Photos item) with that path. */
    private void pick(String path, boolean googlePhotos) {
        // Ids start at 42 and grow with the map, so each pick gets a new row.
        String id = String.valueOf(42 + PathProvider.paths.size());
        PathProvider.paths.put(id, path);
        // A media document id has the form image:<id>. The Google Photos form puts the bare id
        // last in the path.
        Uri uri = googlePhotos
                ? Uri.parse("content://com.google.android.apps.photos.contentprovider/0/1/" + id)
                : DocumentsContract.buildDocumentUri("com.android.providers.media.documents",
                        "image:" + id);
        // Request code 1 and RESULT_OK, as the picker returns them; with setUp's executor, the
        // task's background work has finished when this call returns.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private Bitmap shown() {
        // Null until a bitmap is loaded, since the stub panorama view shows it as its ImageView
        // drawable.
        BitmapDrawable drawable = (BitmapDrawable) activity.panoView.getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    @Test
    public void pickedPanoramaIsRebuiltAtFullSizeAndShown() throws Exception {
        pick(jpeg(GPANO), false);
        // Runs the task's result posted to the main looper, which is what puts the image on
        // screen.
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap pano = shown();
        // The full panorama size, not the 300x160 crop.
        assertEquals(600, pano.getWidth());
        assertEquals(300, pano.getHeight());
        // 50,50 lies above and left of the crop at 100,70, so it is transparent padding.
        assertEquals(0, Color.alpha(pano.getPixel(50, 50)));
        // 110,80 is 10,10 inside the crop, in its red left half.
        assertTrue(Color.red(pano.getPixel(110, 80)) > 200 && Color.blue(pano.getPixel(110, 80)) < 60);
        // 390,220 maps to 290,150 in the crop, which is in its blue right half (x at least 150)
        // and within its 160 rows.
        assertTrue(Color.blue(pano.getPixel(390, 220)) > 200 && Color.red(pano.getPixel(390, 220)) < 60);
        // The bar may be GONE or INVISIBLE; it must only not be visible.
        assertNotEquals(View.VISIBLE, activity.progressBar.getVisibility());
    }

    @Test
    public void googlePhotosPickLoadsWhileCancelledOrOverlappingPickStartsNothing()
            throws Exception {
        // A cancelled pick with no data starts no load.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertNull(activity.loadTask);

        pick(jpeg(GPANO), true);
        // While the first task's result is still queued, a second pick leaves loadTask as it is,
        // so the first image is the one shown.
        MainActivity.LoadPanoTask running = activity.loadTask;
        pick(jpeg(null), false);
        assertSame(running, activity.loadTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, shown().getWidth());
    }

    @Test
    public void notAPanoramaShowsErrorAndNextPickLoads() throws Exception {
        // Three failing inputs: no XMP at all; a cropped height of 140 against the file's 160
        // rows; and FullPanoHeightPixels removed.
        String[] bad = {null, GPANO.replace("HeightPixels='160'", "HeightPixels='140'"),
                GPANO.replace("GPano:FullPanoHeightPixels='300'", "")};
        for (String gpano : bad) {
            ShadowToast.reset();
            pick(jpeg(gpano), false);
            shadowOf(Looper.getMainLooper()).idle();

            // Every failure shows the vr_viewer_error toast, hides the progress bar and leaves the
            // view empty.
            assertEquals(activity.getString(R.string.vr_viewer_error),
                    ShadowToast.getTextOfLatestToast());
            assertNotEquals(View.VISIBLE, activity.progressBar.getVisibility());
            assertNull(shown());
        }
        // A missing property clears the flag, and the properties after it are still read.
        assertEquals(300, activity.loadTask.metadata.croppedWidth);

        // After three failures a good pick still loads, so a failed task blocks no later pick.
        pick(jpeg(GPANO), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, shown().getWidth());
    }

    @Test
    public void longerSideOfLargePanoramaIsCappedAt5000() throws Exception {
        // The stated 600x320 crop has the same proportions as the file's 300x160; only the output
        // size is checked.
        pick(jpeg("GPano:UsePanoramaViewer='True'"
                + " GPano:FullPanoWidthPixels='10000' GPano:FullPanoHeightPixels='5000'"
                + " GPano:CroppedAreaImageWidthPixels='600' GPano:CroppedAreaImageHeightPixels='320'"
                + " GPano:CroppedAreaLeftPixels='2000' GPano:CroppedAreaTopPixels='1000'"), false);
        shadowOf(Looper.getMainLooper()).idle();

        // A full size of 10000x5000 is halved on both sides to bring the longer side to 5000,
        // which keeps the 2:1 aspect ratio.
        assertEquals(5000, shown().getWidth());
        assertEquals(2500, shown().getHeight());
    }

    @Test
    public void resultWhilePausedIsShownOnceAfterResume() throws Exception {
        pick(jpeg(GPANO), false);
        // The result is queued while the activity is paused, so idling stores it in
        // pendingUiAction instead of touching the view.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown());
        assertNotNull(activity.pendingUiAction);

        // Resuming runs the pending action once and clears it.
        controller.resume();
        assertEquals(600, shown().getWidth());
        assertNull(activity.pendingUiAction);
    }

    @Test
    public void destroyCancelsLoadAndNoResultTouchesUi() throws Exception {
        // A file without XMP would end in the error toast if its result reached the UI.
        pick(jpeg(null), false);
        // The activity is destroyed before the looper runs the queued result.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.loadTask.isCancelled());
        assertNull(ShadowToast.getLatestToast());
    }
}
