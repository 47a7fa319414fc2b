/*
 * Shows a toast with the custom toast_error layout and the given text, centred on screen. In
 * landscape the toast is moved right by half a navigation-bar measurement from TMSUtils, and in
 * portrait it stays centred. A null activity shows nothing.
 */
package com.ralsaren.bluetooth.messenger.view.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.utils.TMSUtils;

public class TMSToastError {
    public static void show(Activity context, CharSequence text, int duration) {
        if (context != null) {
            Toast toast = getToast(context, text);
            // Example: a navigation bar height of 96 gives an x offset of 48 pixels to the right.
            toast.setGravity(Gravity.CENTER, isLandscape(context) ? TMSUtils.getNavigationBarHeight(context) / 2 : 0, 0);
            toast.setDuration(duration);
            toast.show();
        }
    }

    /**
     * Like the first overload, but builds the view inline and fixes the message width to minWidth
     * pixels through setWidth. The landscape shift uses half of the x value from
     * getNavigationBarSize.
     */
    public static void show(Activity context, CharSequence charSequence, int duration, int minWidth) {
        if (context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.toast_error, (ViewGroup) context.findViewById(R.id.toast_layout_root));

            TextView textView = (TextView) layout.findViewById(R.id.custom_toast_message);
            textView.setText(charSequence);
            textView.setWidth(minWidth);

            Toast toast = new Toast(context);
            toast.setView(layout);
            toast.setGravity(Gravity.CENTER, isLandscape(context) ? TMSUtils.getNavigationBarSize(context).x / 2 : 0, 0);
            toast.setDuration(duration);
            toast.show();
        }
    }

    private static Toast getToast(Activity context, CharSequence charSequence) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The activity's toast_layout_root is passed as parent; when the activity has no such view
        // the parent is null, and the newly inflated layout itself is returned.
        View layout = inflater.inflate(R.layout.toast_error, (ViewGroup) context.findViewById(R.id.toast_layout_root));

        TextView textView = (TextView) layout.findViewById(R.id.custom_toast_message);
        textView.setText(charSequence);

        Toast toast = new Toast(context);
        toast.setView(layout);
        return toast;
    }

    private static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
