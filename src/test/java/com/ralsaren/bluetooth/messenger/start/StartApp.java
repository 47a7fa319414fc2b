package com.ralsaren.bluetooth.messenger.start;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsaren.bluetooth.messenger.Application;
import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.TestSupport;
import com.ralsaren.bluetooth.messenger.preferences.Preferences;
import com.ralsaren.bluetooth.messenger.view.activities.TMSChatListActivity;
import com.ralsaren.bluetooth.messenger.view.activities.TMSLoginActivity;
import com.ralsaren.radio.RadioStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app started as the phone would start it, under Robolectric: Bluetooth on, the radio's PAN
 * network connected, CAI network 127 stored. It presses connect, lets radio 2 (127.0.0.2) send a
 * text, opens that conversation, and prints each screen (with a PNG of it in target/screens).
 * Not part of the tests: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Throwable {
        Application app = (Application) RuntimeEnvironment.getApplication();
        TestSupport.connectBluetoothNetwork(app);
        Preferences.putCAINetwork(app, 127);
        // The port is read back from preferences so the RadioStandIn below talks on the same port
        // as the app.
        int port = Preferences.getTMSPort(app);
        TestSupport.startService(app);

        TMSLoginActivity login = Robolectric.buildActivity(TMSLoginActivity.class).setup().get();
        ((WifiManager) login.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        show(login, "login");

        // peekNextStartedActivity only looks at the queue, and getNextStartedActivity below takes
        // the intent off it, so the chat list activity is built with the same intent and extras
        // the login started it with.
        login.findViewById(R.id.login_connect).performClick();
        TestSupport.waitUntil("the login", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        TMSChatListActivity main = Robolectric.buildActivity(TMSChatListActivity.class, next).setup().get();
        TestSupport.waitUntil("the conversations", () -> main.findViewById(R.id.textViewEmptyText) != null);
        show(main, "conversations-empty");

        // Try-with-resources closes the RadioStandIn before the finally block closes the TMS
        // client.
        try (RadioStandIn radio = new RadioStandIn(InetAddress.getByName("127.0.0.2"), port)) {
            radio.sendText(new InetSocketAddress("127.0.0.1", port), 1, "Hello from radio 2");
            RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView1);
            // The adapter can still be null right after the screen opens, so it is checked before
            // its count.
            TestSupport.waitUntil("the text", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            // Laid out again after the new row arrives, so the row has a size and a view holder
            // before the picture and the click on position 0.
            TestSupport.layout(main.getWindow().getDecorView());
            show(main, "conversations");

            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            TestSupport.waitUntil("the conversation", () -> main.getSupportFragmentManager().findFragmentByTag("chat") != null);
            // The chat fragment is looked up again on each check, because its view and message
            // adapter exist only some time after the fragment is added.
            TestSupport.waitUntil("its messages", () -> {
                RecyclerView messages = (RecyclerView) main.getSupportFragmentManager().findFragmentByTag("chat")
                        .getView().findViewById(R.id.recyclerView1);
                return messages.getAdapter() != null && messages.getAdapter().getItemCount() > 0;
            });
            TestSupport.layout(main.getWindow().getDecorView());
            show(main, "conversation");
        } finally {
            app.closeTmsClient();
        }
    }

    /**
     * Prints the shown texts, lays out the decor view, draws it into an ARGB_8888 bitmap of the
     * view's size and writes target/screens/<name>.png. A RuntimeException or UnsatisfiedLinkError
     * while drawing only prints a note, so the run goes on. For example, a decor view of width 0
     * makes createBitmap throw IllegalArgumentException, which is caught here. An IOException from
     * opening the file is not caught and leaves show.
     */
    private static void show(Activity activity, String name) throws Exception {
        System.out.println("=== screen: " + name + " (" + activity.getClass().getSimpleName() + ")");
        print(activity.getWindow().getDecorView());
        TestSupport.layout(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            // The mkdirs result is ignored; if the folder can't be made, the FileOutputStream
            // below throws FileNotFoundException.
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                // PNG is lossless, so the quality value 100 has no effect on the file.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            System.out.println("(no picture: " + e + ")");
        }
    }

    /**
     * Walks the view tree depth first and skips any view that is not shown, together with all of
     * its children. Each TextView with non-empty text is printed indented by two spaces, and that
     * includes buttons and EditTexts because they extend TextView.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
