/*
 * Shows a small new-message popup below an anchor view and dismisses it automatically after DELAY
 * milliseconds (three seconds). The popup is built once in the constructor and reused on each
 * showAtLocation call.
 */
package com.ralsaren.bluetooth.messenger.view.views;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.ralsaren.bluetooth.messenger.R;

public class TMSNewMessageView {
    private static final int DELAY = 3000;

    private PopupWindow popupWindow;
    private Context mContext;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * the timed dismiss runs on that thread.
     */
    final android.os.Handler handler = new Handler();

    public TMSNewMessageView(Context context) {
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popUpView = layoutInflater.inflate(R.layout.view_new_message_layout, null, false);
        popupWindow = new PopupWindow(popUpView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(popUpView);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.MessageNotificationAnimationStyle);
        popupWindow.setTouchable(true);
    }

    public void showAtLocation(View view) {
        if (popupWindow != null) {
            popupWindow.showAsDropDown(view);
            // Each call posts its own dismiss; a second show within three seconds is closed when
            // the first call's timer fires.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    popupWindow.dismiss();
                }
            }, DELAY);
        }
    }
}
