/*
 * Puts the activity into immersive full screen when run. It hides the support action bar, then
 * sets the decor view's system UI flags so that the status and navigation bars are hidden and
 * content is laid out as if they were absent.
 */
package app.viewer.support;

import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.melvilin.bimovrviewer.MainActivity;

/**
 * Hides the action bar and the system bars (immersive full screen). MainActivity posts it 5 s
 * after start and after every touch.
 */
public class HideControlsRunnable implements Runnable {

    private final MainActivity activity;

    public HideControlsRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ActionBar topBar = activity.getSupportActionBar();
        // getSupportActionBar gives null when no action bar was set; the system bars are then
        // still hidden.
        if (topBar != null) {
            topBar.hide();
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
