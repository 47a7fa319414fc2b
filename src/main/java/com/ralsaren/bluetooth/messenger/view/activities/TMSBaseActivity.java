/*
 * Shared base for the app's screens. It binds to TMSService from onStart to onStop for screens
 * whose usesService() returns true, and wires the buttons of a custom toolbar passed to
 * setCustomToolbar. Each press of the menu button builds the popup anew from the items a subclass
 * adds in initTmsPopuButtons with the add…Button helpers. Popup items close the popup first and
 * then act: they show the about dialog, open the store page, or switch the stored text size and
 * announce it on RxBus.
 */
package com.ralsaren.bluetooth.messenger.view.activities;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsaren.bluetooth.messenger.BuildConfig;
import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.TMSService;
import com.ralsaren.bluetooth.messenger.eventbus.RxBus;
import com.ralsaren.bluetooth.messenger.eventbus.events.FontSizeChangedEvent;
import com.ralsaren.bluetooth.messenger.preferences.Preferences;
import com.ralsaren.bluetooth.messenger.view.dialogs.TMSBaseDialogFragment;
import com.ralsaren.bluetooth.messenger.view.misc.resizers.ViewResizer;
import com.ralsaren.bluetooth.messenger.view.views.TMSBluetoothStateButton;
import com.ralsaren.bluetooth.messenger.view.views.TMSPopupWindowsManager;

/**
 * Base of the app's screens: the toolbar with its title, icon, Bluetooth state button,
 * connection-lost button and the menu button that opens the screen's popup menu.
 */
public abstract class TMSBaseActivity extends AppCompatActivity {

    private static final String TAG_ABOUT = "about";

    protected Toolbar mToolBar;
    protected TextView mToolBarTitle;
    protected ImageView mToolBarIcon;
    protected ImageButton mToolBarMenuButton;
    protected TMSBluetoothStateButton mBluetoothStateButton;
    protected View mConnectionLostButton;

    /** The service, while a screen that uses it is started and bound to it. */
    protected TMSService mService;

    /**
     * The last popup built, kept so that its items can close it.
     */
    private TMSPopupWindowsManager mTmsPopupWindowsManager;

    /**
     * Binding is asynchronous: mService stays null from the bindService call in onStart until this
     * callback runs.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((TMSService.LocalBinder) binder).getService();
            // The service is told the screen is visible before the subclass hook receives it;
            // onStop reverses this with onActivityUnVisible.
            mService.onActivityVisible();
            onServiceBound(mService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection to the service is lost, not on
            // unbindService, which is why onStop clears mService itself.
            mService = null;
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // every screen's views follow the text size: at once when it changes, and from the start
        ViewResizer.attach(getWindow().getDecorView());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if it is not running; this bind is paired with the
        // unbind in onStop.
        if (usesService()) {
            bindService(new Intent(this, TMSService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        if (usesService()) {
            // Null when the connection has not come up yet, in which case there is no visibility
            // to undo.
            if (mService != null) {
                mService.onActivityUnVisible();
            }
            // Guarded by the same usesService() test as the bind, since unbinding a connection
            // that was never bound throws.
            unbindService(mServiceConnection);
            mService = null;
        }
        super.onStop();
    }

    /** Whether the screen binds to the service while it is started. */
    protected boolean usesService() {
        // Off by default; a screen that needs the service returns true.
        return false;
    }

    /**
     * Called from onServiceConnected, so once per bind and again if the connection is
     * re-established.
     */
    protected void onServiceBound(TMSService service) {
    }

    /**
     * Makes the toolbar the screen's action bar and wires the buttons it holds.
     */
    protected void setCustomToolbar(Toolbar toolbar) {
        // A screen without a toolbar skips all wiring and leaves the toolbar fields null, which
        // the null checks in the show and hide methods allow for.
        if (toolbar == null) {
            return;
        }
        mToolBar = toolbar;
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The title is drawn by the toolbar's own TextView, so the action bar's title is
            // turned off.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        mToolBarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mToolBarIcon = (ImageView) toolbar.findViewById(R.id.toolbar_icon);
        mToolBarMenuButton = (ImageButton) toolbar.findViewById(R.id.toolbar_menu);
        mBluetoothStateButton = (TMSBluetoothStateButton) toolbar.findViewById(R.id.toolbar_bluetooth);
        mConnectionLostButton = toolbar.findViewById(R.id.toolbar_connection_lost);

        // The menu, Bluetooth and connection-lost buttons are used without null checks, so the
        // toolbar layout must contain all three ids.
        mToolBarMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTmsPopupWindow();
            }
        });
        mBluetoothStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDisconnectButtonClick();
            }
        });
        mConnectionLostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConnectionLostButtonClick();
            }
        });
    }

    public void setToolbarLabelName(String name) {
        if (mToolBarTitle != null) {
            mToolBarTitle.setText(name);
        }
    }

    /** The app's short name with its icon; a screen that titles itself otherwise overrides this. */
    protected void setToolBarTitleDefaultText() {
        setToolbarLabelName(getString(R.string.app_name_short));
        // mToolBarIcon is not null-checked, so this requires setCustomToolbar to have found the
        // icon first.
        mToolBarIcon.setVisibility(View.VISIBLE);
    }

    protected abstract void onDisconnectButtonClick();

    protected abstract void initTmsPopuButtons(TMSPopupWindowsManager.Builder builder);

    /**
     * The connection-lost button takes the user back to log in.
     */
    protected void onConnectionLostButtonClick() {
        Intent intent = new Intent(this, TMSLoginActivity.class);
        // CLEAR_TOP removes the screens above an existing login screen in the task, and finish()
        // closes this one too.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    protected void showConnectionLostButton() {
        if (mConnectionLostButton != null) {
            mConnectionLostButton.setVisibility(View.VISIBLE);
        }
    }

    public void hideConnectionLostButton() {
        if (mConnectionLostButton != null) {
            mConnectionLostButton.setVisibility(View.GONE);
        }
    }

    public void removeBluetoothIndicator() {
        if (mBluetoothStateButton != null) {
            mBluetoothStateButton.setVisibility(View.GONE);
        }
    }

    protected void showTmsPopupWindow() {
        // A fresh popup is built on each press, so its items reflect values read at that moment,
        // such as the current text scale.
        TMSPopupWindowsManager.Builder builder = new TMSPopupWindowsManager.Builder(this)
                .setAnchorView(mToolBarMenuButton);
        initTmsPopuButtons(builder);
        // Replaces the reference to any earlier popup, so closeTmsPopupWindow acts on the newest
        // one.
        mTmsPopupWindowsManager = builder.build();
        mTmsPopupWindowsManager.show();
    }

    public void addTmsPopupButton(TMSPopupWindowsManager.Builder builder, String title, View.OnClickListener listener) {
        builder.addItem(title, listener);
    }

    public void addBuyFullVersionPopupWindow(TMSPopupWindowsManager.Builder builder) {
        addTmsPopupButton(builder, getString(R.string.buy_full_version), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTmsPopupWindow();
                showFullVersionPage();
            }
        });
    }

    protected void addAboutPopupButton(TMSPopupWindowsManager.Builder builder) {
        addTmsPopupButton(builder, getString(R.string.about), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTmsPopupWindow();
                showAboutFragment();
            }
        });
    }

    /**
     * Switches between regular and large text: the scale is stored and every open screen resizes.
     */
    protected void addTextSizePopupButton(TMSPopupWindowsManager.Builder builder) {
        // Both sizes come from string resources parsed as ints; a non-numeric string would throw
        // NumberFormatException here.
        final int regular = Integer.parseInt(getString(R.string.font_size_regular));
        final int large = Integer.parseInt(getString(R.string.font_size_large));
        // Read when the popup is built: if the stored scale equals large, the item is labelled for
        // regular text and a click stores regular; any other stored value offers large.
        final boolean isLarge = Preferences.getTextScale(this) == large;
        addTmsPopupButton(builder, getString(isLarge ? R.string.text_size_regular : R.string.text_size_large),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeTmsPopupWindow();
                        int scale = isLarge ? regular : large;
                        Preferences.putTextScale(TMSBaseActivity.this, scale);
                        // The scale is stored before the event goes out, so a listener that reads
                        // Preferences sees the new value.
                        RxBus.get().getObserver().onNext(new FontSizeChangedEvent(scale));
                    }
                });
    }

    public void closeTmsPopupWindow() {
        if (mTmsPopupWindowsManager != null) {
            mTmsPopupWindowsManager.close();
        }
    }

    public void showAboutFragment() {
        new TMSBaseDialogFragment.Builder(this)
                .setTitle(getString(R.string.app_name_short))
                .setMessage(getString(R.string.about_version, getString(R.string.app_name_free), BuildConfig.VERSION_NAME))
                .setCancelable(true)
                .show(getSupportFragmentManager(), TAG_ABOUT);
    }

    /**
     * Opens the full version's page in the store; nothing is bought or unlocked here.
     */
    public void showFullVersionPage() {
        // The store URL from resources is tried first; if no app handles it, the fallback opens
        // the store's web page with the same encoded query string.
        Uri page = Uri.parse(getString(R.string.full_version_store_url));
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, page));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?" + page.getEncodedQuery())));
        }
    }
}
