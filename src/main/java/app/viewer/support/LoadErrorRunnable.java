/*
 * Hides the activity's progress bar, reaching the activity through the task it was built with, so
 * the loading indicator goes away without showing an image.
 */
package app.viewer.support;

import android.view.View;

import com.melvilin.bimovrviewer.MainActivity;

/**
 * After a failed load: hides the progress bar, so that the next pick can load.
 */
public class LoadErrorRunnable implements Runnable {

    private final MainActivity.LoadPanoTask task;

    public LoadErrorRunnable(MainActivity.LoadPanoTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.progressBar.setVisibility(View.GONE);
    }
}
