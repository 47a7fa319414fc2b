/*
 * Exercises the conversations list and the chat fragment of TMSChatListActivity against
 * DatabaseHelper and a RadioStandIn at 127.0.0.2. That radio texts the app at APP and collects the
 * texts and acknowledgements the app sends back. setUp resets the process, takes the database and
 * opens the radio on PORT; tearDown closes the radio and then the TMS client. Tests seed messages
 * with incoming, drive the new-conversation dialog, row clicks, the draft field, quick texts,
 * swipes and speech input, then check both the screen and the stored rows. Views are looked up
 * again on every read through the fragment tags chat_list, chat and quick_text.
 */
package com.ralsaren.bluetooth.messenger.view;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsaren.bluetooth.messenger.Application;
import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.TestSupport;
import com.ralsaren.bluetooth.messenger.model.dao.Radio;
import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseContstants;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseHelper;
import com.ralsaren.bluetooth.messenger.view.activities.TMSChatListActivity;
import com.ralsaren.bluetooth.messenger.view.fragments.TMSChatFragment;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSSimpleTextMessage;
import com.ralsaren.radio.RadioStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The conversation jobs on the main screen, with radio 2 (127.0.0.2) as a stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

    private static final int PORT = 50007;
    private static final InetSocketAddress APP = new InetSocketAddress("127.0.0.1", PORT);

    private Application mApplication;
    private DatabaseHelper mDatabase;
    private RadioStandIn mRadio;
    private TMSChatListActivity mActivity;

    @Before
    public void setUp() throws Throwable {
        TestSupport.resetProcessState();
        mApplication = (Application) RuntimeEnvironment.getApplication();
        mDatabase = DatabaseHelper.get(mApplication);
        mRadio = new RadioStandIn(InetAddress.getByName("127.0.0.2"), PORT);
    }

    @After
    public void tearDown() {
        // The radio is closed before the TMS client, and @After runs after failures too.
        mRadio.close();
        mApplication.closeTmsClient();
    }

    private void open() throws Throwable {
        mActivity = TestSupport.openMainScreen(PORT, PORT + 9);
        // Unlike the contacts tests, list() is not null-guarded, so a missing chat_list fragment
        // throws here instead of waiting.
        TestSupport.waitUntil("the conversations", () -> list().getAdapter() != null);
    }

    @Test
    public void conversationsAreNewestFirstWithCounts() throws Throwable {
        // Radio 4 has two messages with the latest at 3000, so it heads the list with count 2 over
        // radio 3 at 1000. Radio 2's live text later takes the top and makes a third row.
        mDatabase.insertOrReplace(incoming(3, "old", 1000));
        mDatabase.insertOrReplace(incoming(4, "newer", 2000));
        mDatabase.insertOrReplace(incoming(4, "newest", 3000));
        open();
        assertEquals(View.GONE, mActivity.findViewById(R.id.textViewEmptyText).getVisibility());
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("#4", rowText(0, R.id.message_radio_id));
        assertEquals("2", rowText(0, R.id.message_count));
        assertEquals("#3", rowText(1, R.id.message_radio_id));

        // a new text moves its conversation up
        mRadio.sendText(APP, 1, "from two");
        TestSupport.waitUntil("radio 2 on top", () -> list().getAdapter().getItemCount() == 3 && "#2".equals(rowText(0, R.id.message_radio_id)));
    }

    @Test
    public void aRepeatedTextKeepsTheListWorking() throws Throwable {
        open();
        mRadio.sendText(APP, 5, "once");
        TestSupport.waitUntil("the text", () -> list().getAdapter().getItemCount() == 1);
        // the radio repeats it (its acknowledgement got lost), then sends another
        mRadio.sendText(APP, 5, "once");
        // Each poll waits up to five seconds for one acknowledgement, and there is one for each
        // send of the repeated text.
        assertNotNull(mRadio.getReceivedAcknowledgements().poll(5, TimeUnit.SECONDS));
        assertNotNull(mRadio.getReceivedAcknowledgements().poll(5, TimeUnit.SECONDS));
        try (RadioStandIn other = new RadioStandIn(InetAddress.getByName("127.0.0.3"), PORT)) {
            other.sendText(APP, 6, "next");
            TestSupport.waitUntil("the next text", () -> list().getAdapter().getItemCount() == 2);
        }
        assertEquals(1, mDatabase.getTextMessageList(2).size());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void emptyListShowsItsText() throws Throwable {
        open();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.textViewEmptyText).getVisibility());
    }

    @Test
    public void newConversationTakesAValidRadioNumber() throws Throwable {
        open();
        // Empty, zero, 16776416 and a non-number each open no chat, while 16776415 opens one with
        // that id, so 16776415 is the highest number taken here.
        for (String bad : new String[]{"", "0", "16776416", "x"}) {
            enterRadioNumber(bad);
            assertNull(chat());
        }
        enterRadioNumber("16776415");
        assertNotNull(chat());
        assertEquals(16776415L, ((Radio) chat().getArguments().getSerializable(TMSChatFragment.EXTRA_SUBSCRIBER)).getId());
    }

    @Test
    public void openingAConversationShowsItsMessagesInOrderAndMarksThemRead() throws Throwable {
        // Inserted newest first, so the chat must sort by time: "first" at 1000 before "second" at
        // 2000.
        mDatabase.insertOrReplace(incoming(3, "second", 2000));
        mDatabase.insertOrReplace(incoming(3, "first", 1000));
        // a group's text with the same number belongs to another conversation
        TextMessage group = incoming(3, "to group 3", 1500);
        group.setDialogType(DatabaseContstants.TYPE_GROUP);
        group.setRead(true);
        mDatabase.insertOrReplace(group);
        open();
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.waitUntil("the conversation", () -> messages() != null && messages().getAdapter() != null);
        assertEquals(3L, ((Radio) chat().getArguments().getSerializable(TMSChatFragment.EXTRA_SUBSCRIBER)).getId());
        assertEquals(2, messages().getAdapter().getItemCount());
        assertEquals("first", messageText(0));
        assertEquals("second", messageText(1));
        // Marking as read is checked by polling, because it is not tied to the list showing.
        TestSupport.waitUntil("read", () -> mDatabase.getUnreadMessagesByRadioId(3L).isEmpty());
    }

    @Test
    public void sentTextShowsSendingThenDelivered() throws Throwable {
        openChatWith(2);
        EditText draft = (EditText) chat().getView().findViewById(R.id.editText1);
        // A draft of three spaces is sent with the button and must not reach the radio; the real
        // text then goes out through the IME send action.
        draft.setText("   ");
        chat().getView().findViewById(R.id.imageButton1).performClick();
        draft.setText("hello radio");
        draft.onEditorAction(EditorInfo.IME_ACTION_SEND);

        TMSSimpleTextMessage onAir = mRadio.getReceivedTexts().poll(5, TimeUnit.SECONDS);
        assertNotNull(onAir);
        // The text received by the radio has a carriage return and a line feed before the draft
        // text.
        assertEquals("\r\nhello radio", onAir.getMessageText());
        TestSupport.waitUntil("delivered", () -> messages().getAdapter().getItemCount() == 1
                && mActivity.getString(R.string.delivered).equals(messageStatus(0)));
        // Once sent, the draft is cleared, and radio 2 has exactly one stored message.
        assertEquals("", draft.getText().toString());
        // the blank draft was never sent
        assertNull(mRadio.getReceivedTexts().poll(200, TimeUnit.MILLISECONDS));
        assertEquals(1, mDatabase.getTextMessageList(2).size());
    }

    @Test
    public void failedAcknowledgementShowsAnError() throws Throwable {
        // With setAcknowledgeSuccess(false) on the radio, the one sent text must end with the
        // error_sending status instead of delivered.
        mRadio.setAcknowledgeSuccess(false);
        openChatWith(2);
        EditText draft = (EditText) chat().getView().findViewById(R.id.editText1);
        draft.setText("lost text");
        chat().getView().findViewById(R.id.imageButton1).performClick();
        TestSupport.waitUntil("the error", () -> messages().getAdapter().getItemCount() == 1
                && mActivity.getString(R.string.error_sending).equals(messageStatus(0)));
    }

    @Test
    public void textsArriveInTheOpenConversationOrAsAPopup() throws Throwable {
        openChatWith(2);
        mRadio.sendText(APP, 3, "live text");
        TestSupport.waitUntil("the text", () -> messages().getAdapter() != null && messages().getAdapter().getItemCount() == 1);
        assertEquals("live text", messageText(0));

        try (RadioStandIn other = new RadioStandIn(InetAddress.getByName("127.0.0.3"), PORT)) {
            other.sendText(APP, 4, "from three");
            TestSupport.waitUntil("the popup", () -> shadowOf(mApplication).getLatestPopupWindow() != null
                    && shadowOf(mApplication).getLatestPopupWindow().isShowing());
        }
        assertEquals(1, messages().getAdapter().getItemCount());
    }

    @Test
    public void quickTextsArePickedAddedAndDeleted() throws Throwable {
        openChatWith(2);
        EditText draft = (EditText) chat().getView().findViewById(R.id.editText1);
        draft.setText("ab");
        // The cursor sits between "a" and "b", where a picked quick text is inserted.
        draft.setSelection(1);
        chat().getView().findViewById(R.id.btn_quicktext_show).performClick();
        TestSupport.waitUntil("the quick texts", () -> quickTexts() != null);
        ListView texts = quickTexts();
        int seeded = texts.getAdapter().getCount();
        // The quick text dialog starts with seven stored texts; adding one makes eight, and
        // deleting one brings it back to seven.
        assertEquals(7, seeded);

        // add one
        EditText newText = (EditText) fragment("quick_text").getView().findViewById(R.id.et_quick_text).findViewById(R.id.editText1);
        newText.setText("On my way");
        fragment("quick_text").getView().findViewById(R.id.btn_add_new_quicktext).performClick();
        TestSupport.waitUntil("stored", () -> mDatabase.getQuickTextMessages().size() == 8);

        // delete one: a long press shows the row's delete button
        texts.getOnItemLongClickListener().onItemLongClick(texts, null, 1, 1);
        // and keeps it after the list is laid out again
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        texts.requestLayout();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // getChildAt takes an on-screen index, so adapter position 1 is offset by the first
        // visible position.
        View delete = texts.getChildAt(1 - texts.getFirstVisiblePosition()).findViewById(R.id.quicktext_cell_ib_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        TestSupport.waitUntil("removed", () -> mDatabase.getQuickTextMessages().size() == 7);

        // pick one: it goes into the draft at the cursor
        String picked = ((TextView) texts.getAdapter().getView(0, null, texts).findViewById(R.id.quicktext_cell_tv_text)).getText().toString();
        texts.performItemClick(texts.getAdapter().getView(0, null, texts), 0, 0);
        TestSupport.waitUntil("the draft", () -> fragment("quick_text") == null);
        // The picked text goes in at the cursor with a space on each side, giving "a <text> b",
        // and the dialog closes.
        assertEquals("a " + picked + " b", draft.getText().toString());
    }

    @Test
    public void swipingARowDeletesTheMessage() throws Throwable {
        TextMessage message = incoming(2, "swipe me", 1000);
        mDatabase.insertOrReplace(message);
        openChatWith(2);
        TestSupport.waitUntil("the message", () -> messages().getAdapter().getItemCount() == 1);
        RecyclerView messages = messages();
        View row = messages.findViewHolderForAdapterPosition(0).itemView;
        // The swipe runs along the row's vertical middle: a row from 0 to 100 gives y = 50.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down at x 20, two moves to 120 and 400, and up at 400, with events 10 ms apart, make a
        // right swipe of 380 pixels.
        messages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        messages.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, y, 0));
        messages.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400, y, 0));
        messages.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 400, y, 0));
        TestSupport.waitUntil("deleted", () -> mDatabase.getTextMessageById(message.getId()) == null);
        assertEquals(0, messages.getAdapter().getItemCount());
    }

    @Test
    public void voiceInputReplacesTheDraft() throws Throwable {
        // With the model set to Nexus 5 the speak button is visible, as asserted below.
        ShadowBuild.setModel("Nexus 5");
        openChatWith(2);
        View speak = chat().getView().findViewById(R.id.btnSpeak);
        assertEquals(View.VISIBLE, speak.getVisibility());
        speak.performClick();
        // The speak click starts ACTION_RECOGNIZE_SPEECH for a result. Sending back RESULT_OK with
        // one result puts that result in the draft.
        Intent recognize = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());

        ArrayList<String> results = new ArrayList<>();
        results.add("spoken words");
        shadowOf(mActivity).receiveResult(recognize, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        assertEquals("spoken words", ((EditText) chat().getView().findViewById(R.id.editText1)).getText().toString());
    }

    @Test
    public void voiceInputWithoutARecognizerOpensItsStorePage() throws Throwable {
        ShadowBuild.setModel("Nexus 5");
        openChatWith(2);
        // nothing handles the recognizer intent; the store does
        shadowOf(mApplication).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.google.android.googlequicksearchbox"));
        android.content.pm.ResolveInfo market = new android.content.pm.ResolveInfo();
        market.activityInfo = new android.content.pm.ActivityInfo();
        market.activityInfo.packageName = "store";
        market.activityInfo.name = "Store";
        shadowOf(mApplication.getPackageManager()).addResolveInfoForIntent(store, market);

        chat().getView().findViewById(R.id.btnSpeak).performClick();
        assertEquals(store.getDataString(), shadowOf(mActivity).getNextStartedActivity().getDataString());
    }

    /**
     * Opens the chat through the new-conversation dialog, which works for a radio number with
     * nothing stored.
     */
    private void openChatWith(int radioId) throws Throwable {
        open();
        enterRadioNumber(String.valueOf(radioId));
        TestSupport.waitUntil("the conversation", () -> messages() != null && messages().getAdapter() != null);
    }

    private void enterRadioNumber(String number) {
        // The floating button opens an AlertDialog. Its first EditText takes the number and the
        // positive button submits it. An invalid number leaves no chat fragment.
        mActivity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("the dialog", () -> true);
    }

    /**
     * Depth first; returns the first EditText in tree order, or null if there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private RecyclerView list() {
        return (RecyclerView) fragment("chat_list").getView().findViewById(R.id.recyclerView1);
    }

    private TMSChatFragment chat() {
        return (TMSChatFragment) fragment("chat");
    }

    private RecyclerView messages() {
        // Null while the chat fragment or its view is missing, so waitUntil conditions can poll
        // it.
        return chat() != null && chat().getView() != null ? (RecyclerView) chat().getView().findViewById(R.id.recyclerView1) : null;
    }

    private ListView quickTexts() {
        Fragment dialog = fragment("quick_text");
        return dialog != null && dialog.getView() != null ? (ListView) dialog.getView().findViewById(R.id.list) : null;
    }

    private Fragment fragment(String tag) {
        return TestSupport.fragment(mActivity, tag);
    }

    private String rowText(int position, int id) {
        // Lays out before reading so the row at position has a view holder; for example, id
        // message_radio_id on row 0 gives "#4" in the first test.
        TestSupport.layout(list());
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private String messageText(int position) {
        TestSupport.layout(messages());
        return ((TextView) messages().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.message_text)).getText().toString();
    }

    private String messageStatus(int position) {
        TestSupport.layout(messages());
        return ((TextView) messages().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.message_status_text)).getText().toString();
    }

    /**
     * Builds a TextMessage of TYPE_RADIO for radio radioId with MSG_NO_STATUS, dated time
     * milliseconds after the epoch. It is left unread, which the read test relies on and the group
     * case overrides with setRead(true). time is also passed narrowed to int, so values above
     * Integer.MAX_VALUE wrap. The contacts tests use this method as well.
     */
    public static TextMessage incoming(long radioId, String text, long time) {
        return new TextMessage(null, false, radioId, String.valueOf(radioId), DatabaseContstants.TYPE_RADIO, null, null,
                radioId, String.valueOf(radioId), DatabaseContstants.TYPE_RADIO, "", text, new Date(time), false,
                DatabaseContstants.MSG_NO_STATUS, null, (int) time, null, radioId);
    }
}
