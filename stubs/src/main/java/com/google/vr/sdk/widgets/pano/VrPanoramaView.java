/*
 * Stand-in for the Google VR SDK's panorama widget, a VR renderer that no registry here serves.
 * It renders nothing in 3D: it shows the loaded bitmap flat, so that what was loaded can be seen
 * and read back. Only the members that the app calls are here.
 */
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VrPanoramaView extends ImageView {

    /** How the loaded image is to be read. */
    public static class Options {
        public static final int TYPE_MONO = 1;

        public int inputType = TYPE_MONO;
    }

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Options is ignored in this stub, unlike the Google VR SDK, where inputType selects mono or
     * stereo input.
     */
    public void loadImageFromBitmap(Bitmap bitmap, Options options) {
        setImageBitmap(bitmap);
    }

    public void pauseRendering() {
    }

    public void resumeRendering() {
    }

    public void shutdown() {
        setImageDrawable(null);
    }
}
