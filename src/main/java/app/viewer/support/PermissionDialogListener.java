/*
 * Click listener that asks the system for read-external-storage access on behalf of the activity
 * it holds.
 */
package app.viewer.support;

import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.melvilin.bimovrviewer.MainActivity;

/**
 * OK of the rationale dialog: requests the storage permission with the request code of onCreate.
 */
public class PermissionDialogListener implements DialogInterface.OnClickListener {

    private final MainActivity activity;

    public PermissionDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so any button this listener is set on requests the
        // permission.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 19);
    }
}
