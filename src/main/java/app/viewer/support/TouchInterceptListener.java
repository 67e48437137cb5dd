/*
 * Holds only the activity and adds no methods of its own, so the touch handling lies with
 * CustomLayout, which reads the public activity field.
 */
package app.viewer.support;

import com.melvilin.bimovrviewer.CustomLayout;
import com.melvilin.bimovrviewer.MainActivity;

/**
 * Set on content_holder: CustomLayout reads its activity to show the controls on every touch.
 */
public class TouchInterceptListener implements CustomLayout.OnTouchInterceptedListener {

    public final MainActivity activity;

    public TouchInterceptListener(MainActivity activity) {
        this.activity = activity;
    }
}
