/*
 * Takes the bitmap that is already stored on the activity and shows it in the panorama view as one
 * single-image panorama, after hiding the progress bar.
 */
package app.viewer.support;

import android.view.View;

import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.melvilin.bimovrviewer.MainActivity;

/**
 * Shows a loaded panorama: hides the progress bar and hands the activity's currentBitmap to the
 * panorama view.
 */
public class ShowPanoramaRunnable implements Runnable {

    private final MainActivity.LoadPanoTask task;

    public ShowPanoramaRunnable(MainActivity.LoadPanoTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        MainActivity activity = task.activity;
        activity.progressBar.setVisibility(View.GONE);
        VrPanoramaView.Options options = new VrPanoramaView.Options();
        // TYPE_MONO: one image for both eyes, not a stereo pair.
        options.inputType = VrPanoramaView.Options.TYPE_MONO;
        activity.panoView.loadImageFromBitmap(activity.currentBitmap, options);
    }
}
