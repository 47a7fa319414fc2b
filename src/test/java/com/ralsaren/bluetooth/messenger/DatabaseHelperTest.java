/*
 * Works against the message database through TMSManager and DatabaseHelper. It covers seeded quick
 * texts, radio saves that rewrite names on messages already stored, deletion per radio and per
 * message, conversation loading with read marking, conversation headers and the database export.
 * Each test builds a new manager after resetting process state. The incoming() helper makes a
 * message whose ids and names all come from one radio id.
 */
package com.ralsaren.bluetooth.messenger;

import android.os.Environment;

import com.ralsaren.bluetooth.messenger.model.TMSManager;
import com.ralsaren.bluetooth.messenger.model.dao.QuickTextMessage;
import com.ralsaren.bluetooth.messenger.model.dao.Radio;
import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseContstants;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The message store as TMSManager uses it (the manager needs no open session for it).
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private Application mApplication;
    private TMSManager mManager;
    private DatabaseHelper mDatabase;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcessState();
        mApplication = (Application) RuntimeEnvironment.getApplication();
        mManager = new TMSManager(mApplication, 127, 48007, 48016);
        mDatabase = DatabaseHelper.get(mApplication);
    }

    @Test
    public void quickTextsAreSeededAddedAndRemoved() {
        List<String> texts = texts(mDatabase.getQuickTextMessages());
        // A new database comes with seven quick texts, and "Got it!" is one of them.
        assertEquals(7, texts.size());
        assertTrue(texts.contains("Got it!"));

        QuickTextMessage added = new QuickTextMessage(null, "On my way");
        mManager.insertQuickMessage(added);
        assertTrue(texts(mDatabase.getQuickTextMessages()).contains("On my way"));
        mManager.removeQuickMessage(added);
        // The list must return exactly to what it was, order included, because assertEquals
        // compares the lists element by element.
        assertEquals(texts, texts(mDatabase.getQuickTextMessages()));
    }

    @Test
    public void savingARadioRenamesItsMessages() {
        TextMessage in = incoming(5, "hi", 1000);
        mDatabase.insertOrReplace(in);
        // Saving radio 5 as "Truck Five" must rewrite both name fields of the message stored
        // before it. The searcher is built as the lower-cased name, a tab, "#" and the id.
        mManager.insertRadio(new Radio(5, "Truck Five", 1, null, 0.0, 0.0, 5, true, true, false, "", 0));

        TextMessage stored = mDatabase.getTextMessageById(in.getId());
        assertEquals("Truck Five", stored.getDialogName());
        assertEquals("Truck Five", stored.getSenderName());
        assertEquals("truck five\t#5", mDatabase.getRadio(5).getSearcher());
    }

    @Test
    public void deletingARadioTakesItsMessagesAlong() throws Throwable {
        Radio radio = new Radio(6, "Six", 1, null, 0.0, 0.0, 5, true, true, false, "", 0);
        mManager.insertRadio(radio);
        mDatabase.insertOrReplace(incoming(6, "a", 1000));
        mDatabase.insertOrReplace(incoming(7, "other radio", 1000));

        // Deletion runs asynchronously and is awaited here. The message of radio 7 must survive
        // it.
        TestSupport.await(mManager.deleteAllByRadio(mDatabase.getRadio(6)));
        assertNull(mDatabase.getRadio(6));
        assertTrue(mDatabase.getTextMessageList(6).isEmpty());
        assertEquals(1, mDatabase.getTextMessageList(7).size());
    }

    @Test
    public void loadingAConversationMarksItRead() throws Throwable {
        // The messages are inserted newest first, so the expected order shows the list is sorted
        // by time, oldest first. Loading the conversation also clears the unread messages of radio
        // 3.
        mDatabase.insertOrReplace(incoming(3, "second", 2000));
        mDatabase.insertOrReplace(incoming(3, "first", 1000));

        List<TextMessage> list = TestSupport.await(mManager.loadTextMessageList(3));
        assertEquals("first", list.get(0).getText());
        assertEquals("second", list.get(1).getText());
        assertTrue(mDatabase.getUnreadMessagesByRadioId(3L).isEmpty());
    }

    @Test
    public void headersGiveOneRowAConversation() throws Throwable {
        mDatabase.insertOrReplace(incoming(3, "a", 1000));
        mDatabase.insertOrReplace(incoming(3, "b", 2000));
        mDatabase.insertOrReplace(incoming(4, "c", 1500));

        // Radios 3 and 4 form two conversations, so three messages collapse to two headers with
        // distinct dialog ids.
        List<TextMessage> headers = TestSupport.await(mManager.loadTextMessageHeaders(null));
        assertEquals(2, headers.size());
        assertEquals(2, headers.stream().map(TextMessage::getDialogId).distinct().count());
    }

    @Test
    public void deletingAMessage() throws Throwable {
        TextMessage message = incoming(3, "gone", 1000);
        mDatabase.insertOrReplace(message);
        TestSupport.await(mManager.deleteTextMessage(message));
        assertNull(mDatabase.getTextMessageById(message.getId()));
    }

    @Test
    public void exportCopiesTheDatabaseToExternalStorage() {
        mDatabase.insertOrReplace(incoming(3, "kept", 1000));
        File copy = new File(Environment.getExternalStorageDirectory(), "tms_messenger_copy.db");
        // Any copy left by an earlier run is deleted first, so its existence afterwards proves
        // this export wrote it. Matching the length of the "ralsaren-db" file checks that the
        // whole database was copied.
        copy.delete();
        DatabaseHelper.exportDatabse(mApplication);
        assertTrue(copy.exists());
        assertEquals(mApplication.getDatabasePath("ralsaren-db").length(), copy.length());
    }

    /**
     * The id starts null and is read back after insertOrReplace, so tests rely on the insert
     * filling it in. The same time value serves as the date in milliseconds and, narrowed, as an
     * int field.
     */
    private static TextMessage incoming(long radioId, String text, long time) {
        return new TextMessage(null, false, radioId, String.valueOf(radioId), DatabaseContstants.TYPE_RADIO, null, null,
                radioId, String.valueOf(radioId), DatabaseContstants.TYPE_RADIO, "", text, new Date(time), false,
                DatabaseContstants.MSG_NO_STATUS, null, (int) time, null, radioId);
    }

    private static List<String> texts(List<QuickTextMessage> list) {
        List<String> texts = new ArrayList<>();
        for (QuickTextMessage message : list) {
            texts.add(message.getText());
        }
        return texts;
    }
}
