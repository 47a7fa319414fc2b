package com.ralsaren.bluetooth.messenger.utils;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;

/**
 * Screen measures of the navigation bar, for placing toasts in landscape.
 */
public class TMSUtils {

    private TMSUtils() {
    }

    /** The navigation bar's height in pixels, 0 where the device has none. */
    public static int getNavigationBarHeight(Activity activity) {
        // getIdentifier gives 0 when the platform defines no such dimension, and the next line
        // turns that into a height of 0 instead of a resource lookup that would fail.
        int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /** What the navigation bar takes of the real screen: its width at the side, its height below. */
    public static Point getNavigationBarSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point app = new Point();
        Point real = new Point();
        display.getSize(app);
        display.getRealSize(real);
        // The difference between the full screen and the app's area. Example: a real size of
        // 1080x1920 and an app size of 1080x1794 give (0, 126), a bar 126 pixels high below.
        return new Point(real.x - app.x, real.y - app.y);
    }
}
