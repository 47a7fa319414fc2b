/*
 * Checks the contacts tab of TMSChatListActivity against the app's database and a RadioStandIn.
 * Each test resets the process, seeds radios and messages through DatabaseHelper, opens the main
 * screen and switches to the contacts tab, and tearDown closes the TMS client. The helpers find
 * fragments by tag (radio_list, add_contact, edit_contact, radio_edit, chat) and read the list as
 * "name #number" strings, laying the RecyclerView out first so its view holders exist. Sorting,
 * adding, editing, deleting and picking are each checked both on screen and in the stored data.
 */
package com.ralsaren.bluetooth.messenger.view;

import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsaren.bluetooth.messenger.Application;
import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.TestSupport;
import com.ralsaren.bluetooth.messenger.model.dao.Radio;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseHelper;
import com.ralsaren.bluetooth.messenger.preferences.Preferences;
import com.ralsaren.bluetooth.messenger.view.activities.TMSChatListActivity;
import com.ralsaren.bluetooth.messenger.view.fragments.TMSChatFragment;
import com.ralsaren.radio.RadioStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The contact jobs on the main screen's contacts tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Port shared by the app and the RadioStandIn in this class; openMainScreen also gets PORT +
     * 9, which is 51016.
     */
    private static final int PORT = 51007;

    private Application mApplication;
    private DatabaseHelper mDatabase;
    private TMSChatListActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The tests rely on this leaving no radios or messages behind, as emptyListShowsItsText
        // and the exact row lists in listShowsStoredRadiosAndOnesThatTexted show.
        TestSupport.resetProcessState();
        mApplication = (Application) RuntimeEnvironment.getApplication();
        mDatabase = DatabaseHelper.get(mApplication);
    }

    @After
    public void tearDown() {
        // @After runs after failed tests too, so the client is closed whatever a test did.
        mApplication.closeTmsClient();
    }

    /**
     * Tests insert their data before calling this. Each call replaces mActivity with a new main
     * screen on PORT and PORT + 9.
     */
    private void open() throws Throwable {
        mActivity = TestSupport.openMainScreen(PORT, PORT + 9);
        showContacts();
    }

    private void showContacts() {
        mActivity.findViewById(R.id.chat_list_tab_contacts).performClick();
        // list() returns null until the radio_list fragment has a view, so it is checked before
        // its adapter.
        TestSupport.waitUntil("the contacts", () -> list() != null && list().getAdapter() != null);
    }

    @Test
    public void listShowsStoredRadiosAndOnesThatTexted() throws Throwable {
        mDatabase.insertOrReplace(radio(5, "Truck Five"));
        open();
        // rows() joins the name text and the number text, which already carries its '#', so radio
        // 5 named Truck Five reads "Truck Five #5".
        assertEquals(Arrays.asList("Truck Five #5"), rows());

        try (RadioStandIn radio = new RadioStandIn(InetAddress.getByName("127.0.0.2"), PORT)) {
            radio.sendText(new InetSocketAddress("127.0.0.1", PORT), 1, "hi");
            // A radio that texted but was never stored is listed with its number as the name, so
            // radio 2 reads "2 #2".
            TestSupport.waitUntil("radio 2 listed", () -> rows().contains("2 #2"));
        }
    }

    @Test
    public void emptyListShowsItsText() throws Throwable {
        open();
        assertEquals(View.VISIBLE, contacts().getView().findViewById(R.id.textViewEmptyText).getVisibility());
    }

    @Test
    public void sortByNameAndDateBothWaysIsKept() throws Throwable {
        mDatabase.insertOrReplace(radio(1, "Bravo"));
        mDatabase.insertOrReplace(radio(2, "Alpha"));
        mDatabase.insertOrReplace(radio(3, "Charlie"));
        // Charlie texted last, Bravo before it, Alpha never
        mDatabase.insertOrReplace(ConversationsTest.incoming(1, "b", 1000));
        mDatabase.insertOrReplace(ConversationsTest.incoming(3, "c", 2000));
        open();

        // A second click on a sort button reverses the order, and the direction of the first click
        // is not fixed, so either pair of opposite orders passes. By date, Alpha, which has no
        // text, sorts against Bravo at 1000 and Charlie at 2000.
        click(R.id.chat_actionbar_sort_alphabet);
        List<String> first = names();
        click(R.id.chat_actionbar_sort_alphabet);
        List<String> second = names();
        assertTrue(first.equals(Arrays.asList("Alpha", "Bravo", "Charlie")) && second.equals(Arrays.asList("Charlie", "Bravo", "Alpha"))
                || first.equals(Arrays.asList("Charlie", "Bravo", "Alpha")) && second.equals(Arrays.asList("Alpha", "Bravo", "Charlie")));

        click(R.id.chat_actionbar_sort_date);
        List<String> byDate = names();
        click(R.id.chat_actionbar_sort_date);
        List<String> reversed = names();
        assertTrue(byDate.equals(Arrays.asList("Alpha", "Bravo", "Charlie")) && reversed.equals(Arrays.asList("Charlie", "Bravo", "Alpha"))
                || byDate.equals(Arrays.asList("Charlie", "Bravo", "Alpha")) && reversed.equals(Arrays.asList("Alpha", "Bravo", "Charlie")));

        // the choice is stored and the next start sorts the same way
        assertEquals(0, Preferences.getRadioContactsSortType(mApplication));
        // The stored direction decides which of the two orders the last date click must have
        // shown.
        boolean ascending = Preferences.isRadioContactsSortAsc(mApplication);
        assertEquals(ascending ? Arrays.asList("Alpha", "Bravo", "Charlie") : Arrays.asList("Charlie", "Bravo", "Alpha"), reversed);
        // A fresh activity, built without the openMainScreen steps, has only the stored
        // preferences to go on and must show the same order.
        mActivity = Robolectric.buildActivity(TMSChatListActivity.class).setup().get();
        showContacts();
        assertEquals(reversed, names());
    }

    @Test
    public void addChecksTheNumberAndStoresTheRadio() throws Throwable {
        open();
        // Empty, zero and 16776416 are each refused with the invalid-number toast. The toasts are
        // reset before each OK, so toastText reads this round's toast. The dialog is cancelled and
        // waited closed before the next round opens a new one.
        for (String bad : new String[]{"", "0", "16776416"}) {
            Fragment dialog = openAddDialog();
            fill(dialog, "Base", bad, false);
            ShadowToast.reset();
            dialog.getView().findViewById(R.id.btn_ok).performClick();
            assertEquals(mActivity.getString(R.string.error_invalid_radio_number), toastText());
            dialog.getView().findViewById(R.id.btn_cancel).performClick();
            TestSupport.waitUntil("closed", () -> fragment("add_contact") == null);
        }
        Fragment dialog = openAddDialog();
        // With the group box checked, radio 77 is stored with type 0; unchecked, as for 78 below,
        // it gets type 1.
        fill(dialog, "Base", "77", true);
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        TestSupport.waitUntil("closed", () -> fragment("add_contact") == null);
        Radio stored = mDatabase.getRadio(77);
        assertEquals("Base", stored.getDisplayName());
        assertEquals(0, stored.getRadioType());
        assertTrue(rows().contains("Base #77"));

        dialog = openAddDialog();
        // An empty name falls back to the number, so radio 78 is stored as "78".
        fill(dialog, "", "78", false);
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        TestSupport.waitUntil("stored", () -> mDatabase.getRadio(78) != null);
        assertEquals("78", mDatabase.getRadio(78).getDisplayName());
        assertEquals(1, mDatabase.getRadio(78).getRadioType());
    }

    @Test
    public void editRenamesTheRadioAndItsConversations() throws Throwable {
        mDatabase.insertOrReplace(radio(5, "Old"));
        mDatabase.insertOrReplace(ConversationsTest.incoming(5, "hello", 1000));
        open();
        // The only row is radio 5. Its long press opens the radio_edit menu, whose edit button
        // opens the edit_contact fragment.
        longPress(0);
        fragment("radio_edit").getView().findViewById(R.id.btn_edit).performClick();
        TestSupport.waitUntil("the editor", () -> fragment("edit_contact") != null);
        Fragment editor = fragment("edit_contact");
        EditText name = (EditText) editTexts(editor.getView()).get(0);
        assertEquals("Old", name.getText().toString());
        name.setText("New");
        editor.getView().findViewById(R.id.btn_ok).performClick();
        TestSupport.waitUntil("saved", () -> "New".equals(mDatabase.getRadio(5).getDisplayName()));
        // The rename also reaches the stored messages: radio 5's message now carries the dialog
        // name "New".
        assertEquals("New", mDatabase.getTextMessageList(5).get(0).getDialogName());
        TestSupport.waitUntil("the row", () -> rows().contains("New #5"));
    }

    @Test
    public void deleteTakesTheMessagesAlong() throws Throwable {
        mDatabase.insertOrReplace(radio(5, "Gone"));
        mDatabase.insertOrReplace(radio(6, "Stays"));
        mDatabase.insertOrReplace(ConversationsTest.incoming(5, "hello", 1000));
        mDatabase.insertOrReplace(ConversationsTest.incoming(6, "kept", 1000));
        open();
        click(R.id.chat_actionbar_sort_alphabet);
        // names().indexOf finds Gone's row whichever direction the name sort took.
        int row = names().indexOf("Gone");
        longPress(row);
        fragment("radio_edit").getView().findViewById(R.id.btn_delete).performClick();
        TestSupport.waitUntil("deleted", () -> mDatabase.getRadio(5) == null && names().equals(Arrays.asList("Stays")));
        // Radio 5's message is removed with it, and radio 6's one message stays.
        assertTrue(mDatabase.getTextMessageList(5).isEmpty());
        assertEquals(1, mDatabase.getTextMessageList(6).size());
    }

    @Test
    public void pickingARadioOpensItsConversation() throws Throwable {
        mDatabase.insertOrReplace(radio(5, "Five"));
        open();
        View row = list().findViewHolderForAdapterPosition(0).itemView;
        TestSupport.tap(list(), row);
        TestSupport.waitUntil("the conversation", () -> fragment("chat") != null);
        // The chat fragment gets the picked Radio as a Serializable argument under
        // EXTRA_SUBSCRIBER, here with id 5.
        assertEquals(5L, ((Radio) fragment("chat").getArguments().getSerializable(TMSChatFragment.EXTRA_SUBSCRIBER)).getId());

        // Back, then the same contact again
        mActivity.onBackPressed();
        TestSupport.waitUntil("the contacts", () -> fragment("chat") == null && list() != null);
        // Laid out again after coming back, so row 0 has a view holder for the second tap.
        TestSupport.layout(list());
        TestSupport.tap(list(), list().findViewHolderForAdapterPosition(0).itemView);
        TestSupport.waitUntil("the conversation again", () -> fragment("chat") != null);
    }

    /**
     * The plus button inside the contacts fragment opens the fragment tagged add_contact.
     */
    private Fragment openAddDialog() {
        click(R.id.chat_actionbar_sort_plus);
        TestSupport.waitUntil("the dialog", () -> fragment("add_contact") != null);
        return fragment("add_contact");
    }

    /**
     * Takes the dialog's first EditText in tree order as the name and the second as the number,
     * and sets the first AppCompatCheckBox found. If the dialog has no check box, find returns
     * null and setChecked throws a NullPointerException.
     */
    private static void fill(Fragment dialog, String name, String number, boolean group) {
        List<View> fields = editTexts(dialog.getView());
        ((EditText) fields.get(0)).setText(name);
        ((EditText) fields.get(1)).setText(number);
        ((AppCompatCheckBox) find(dialog.getView(), AppCompatCheckBox.class)).setChecked(group);
    }

    private void longPress(int position) {
        // Lays out first so the row at position has a view holder, then long-presses it and waits
        // for the radio_edit menu.
        TestSupport.layout(list());
        TestSupport.longPress(list(), list().findViewHolderForAdapterPosition(position).itemView);
        TestSupport.waitUntil("the menu", () -> fragment("radio_edit") != null);
    }

    private void click(int id) {
        contacts().getView().findViewById(id).performClick();
        TestSupport.waitUntil("the click", () -> true);
    }

    private static String toastText() {
        // Reads the message TextView inside the custom toast layout, not the toast's plain text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_message)).getText().toString();
    }

    private Fragment contacts() {
        return fragment("radio_list");
    }

    private RecyclerView list() {
        Fragment contacts = contacts();
        // Returns null while the contacts fragment or its view is missing, so waitUntil conditions
        // can poll it.
        return contacts != null && contacts.getView() != null ? (RecyclerView) contacts.getView().findViewById(R.id.recyclerView1) : null;
    }

    private Fragment fragment(String tag) {
        return TestSupport.fragment(mActivity, tag);
    }

    /**
     * Builds one string per adapter item. Every position must have a view holder after layout, so
     * the rows read here are the ones laid out on screen.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        TestSupport.layout(list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            rows.add(((TextView) row.findViewById(R.id.message_radio_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.message_radio_id)).getText());
        }
        return rows;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (String row : rows()) {
            // Cuts at the last " #", so a name that itself holds " #" stays whole: "A #1 #7" gives
            // "A #1".
            names.add(row.substring(0, row.lastIndexOf(" #")));
        }
        return names;
    }

    private static List<View> editTexts(View root) {
        List<View> found = new ArrayList<>();
        collect(root, EditText.class, found);
        return found;
    }

    private static View find(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        collect(root, type, found);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Depth first and pre-order, so a matching view is added before its children. That keeps
     * editTexts and find in layout tree order.
     */
    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /**
     * Only the id and the name vary; the other constructor values are the same for every radio
     * these tests store.
     */
    private static Radio radio(long id, String name) {
        return new Radio(id, name, 1, null, 0.0, 0.0, 5, true, true, false, "", 0);
    }
}
