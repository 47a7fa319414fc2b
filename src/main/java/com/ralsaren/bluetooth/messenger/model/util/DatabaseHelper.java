/*
 * Wraps one greenDAO session over the SQLite file "ralsaren-db" and provides the app's queries for
 * radios, text messages and quick replies. The single instance is created lazily by get and opens
 * the database. On first creation the database seeds the quick-reply texts, and on a version
 * change it drops and rebuilds every table. Saving a radio also rewrites the dialog and sender
 * names of stored messages tied to it, and text searches run escaped LIKE patterns against
 * lowercased searcher columns. Untyped Object and List overloads dispatch by runtime type to the
 * typed methods.
 */
package com.ralsaren.bluetooth.messenger.model.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.ralsaren.bluetooth.messenger.model.dao.DaoMaster;
import com.ralsaren.bluetooth.messenger.model.dao.DaoSession;
import com.ralsaren.bluetooth.messenger.model.dao.QuickTextMessage;
import com.ralsaren.bluetooth.messenger.model.dao.QuickTextMessageDao;
import com.ralsaren.bluetooth.messenger.model.dao.Radio;
import com.ralsaren.bluetooth.messenger.model.dao.RadioDao;
import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;
import com.ralsaren.bluetooth.messenger.model.dao.TextMessageDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.List;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;
import org.greenrobot.greendao.rx.RxQuery;
import org.slf4j.LoggerFactory;

public class DatabaseHelper {
    private static final String DATABASE_NAME = "ralsaren-db";
    /**
     * Once created, it is kept for the rest of the process.
     */
    private static DatabaseHelper sInstance;

    private final TextMessageDao mTextMessageDao;
    private final RadioDao mRadioDao;
    private final QuickTextMessageDao mQuickTextMessageDao;
    private final Database mSQLiteDatabase;

    private DatabaseHelper(Context context) {
        // getWritableDb opens or creates the file and runs onCreate or onUpgrade of
        // CustomDataBaseHelper before returning.
        DaoMaster.OpenHelper helper = new CustomDataBaseHelper(context, DATABASE_NAME, null);
        mSQLiteDatabase = helper.getWritableDb();
        DaoMaster daoMaster = new DaoMaster(mSQLiteDatabase);
        // With ifNotExists true, existing tables and their rows are kept and only missing tables
        // are created.
        DaoMaster.createAllTables(mSQLiteDatabase, true);

        DaoSession daoSession = daoMaster.newSession();
        mTextMessageDao = daoSession.getTextMessageDao();
        mRadioDao = daoSession.getRadioDao();
        mQuickTextMessageDao = daoSession.getQuickTextMessageDao();
    }

    public static DatabaseHelper get(Context context) {
        // The first call builds the instance from the application context, so no activity is held;
        // later calls return it and ignore their argument.
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public class CustomDataBaseHelper extends DaoMaster.OpenHelper {
        public CustomDataBaseHelper(Context context, String name) {
            super(context, name);
        }

        public CustomDataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        /**
         * Runs when the file is first created; the seed opens its own session on the passed
         * database because this helper's DAO fields are not assigned yet at that point.
         */
        @Override
        public void onCreate(Database database) {
            super.onCreate(database);
            prepopulateQuickMessages(database);
        }

        /**
         * Any version change drops every table together with its data, then rebuilds the tables
         * through onCreate, which seeds the quick replies again.
         */
        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            DaoMaster.dropAllTables(db, true);
            onCreate(db);
        }
    }

    private void prepopulateQuickMessages(Database db) {
        DaoMaster daoMaster = new DaoMaster(db);
        DaoSession daoSession = daoMaster.newSession();

        String[] preQmArray = {
                "Got it!"
                , "Yep!"
                , "No"
                , "Yes"
                , "Decline"
                , "Accept"
                , "OK"
        };

        for (String pre : preQmArray) {
            QuickTextMessage preQM = new QuickTextMessage();
            preQM.setText(pre);
            daoSession.getQuickTextMessageDao().insertOrReplace(preQM);
        }
    }

    private void checkQuickTextMessagesIsEmpty() {
    }

    /**
     * Returns true when the table has at least one row.
     */
    public boolean hasRows(String tableName) {
        // Counts the rows of a full select on the cursor; a null cursor reads as no rows.
        String count = "SELECT * FROM " + tableName;
        Cursor mcursor = mSQLiteDatabase.rawQuery(count, null);
        boolean hasRows = false;
        if (mcursor != null) {
            int icount = mcursor.getCount();
            hasRows = icount > 0;
            mcursor.close();
        }
        return hasRows;
    }

    public void dropDbAll() {
        // Tables are dropped and not recreated, unlike dropAll, which rebuilds them empty.
        DaoMaster.dropAllTables(mSQLiteDatabase, true);
    }

    /**
     * Radio
     */
    public void insertOrReplace(Radio radio) {
        // The searcher is the lowercased display name, a tab, "#" and the id; for example, "Unit
        // 7" with id 42 gives "unit 7\t#42", so a search can match the name or "#42". The display
        // name must not be null.
        radio.setSearcher(radio.getDisplayName().toLowerCase() + "\t#" + radio.getId());
        mRadioDao.insertOrReplace(radio);
        // Every message in a radio dialog with this id takes the new name, with one update per
        // row.
        List<TextMessage> textMessageList = mTextMessageDao.queryBuilder()
                .where(TextMessageDao.Properties.DialogType.eq(DatabaseContstants.TYPE_RADIO),
                        TextMessageDao.Properties.DialogId.eq(radio.getId())).list();
        for (TextMessage textMessage : textMessageList) {
            textMessage.setDialogName(radio.getDisplayName());
            update(textMessage);
        }

        // Every message sent by this radio then takes the name as its sender name.
        textMessageList = mTextMessageDao.queryBuilder()
                .where(TextMessageDao.Properties.SenderType.eq(DatabaseContstants.TYPE_RADIO),
                        TextMessageDao.Properties.SenderId.eq(radio.getId())).list();
        for (TextMessage textMessage : textMessageList) {
            textMessage.setSenderName(radio.getDisplayName());
            update(textMessage);
        }
    }

    public void delete(Radio radio) {
        mRadioDao.delete(radio);
    }

    public void deleteRadio(Radio radio) {
        // Deletes by id in one SQL statement; copies of the radio the session already holds stay
        // in memory.
        mRadioDao.queryBuilder()
                .where(RadioDao.Properties.Id.eq(radio.getId())).buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    public void updateRadioById(long radioId) {
        Radio radio = getRadio(radioId);
        if (radio != null) {
            radio.update();
        }
    }

    public void update(Radio radio) {
        // Applies the same searcher rule as insertOrReplace but changes no message names.
        radio.setSearcher(radio.getDisplayName().toLowerCase() + "\t#" + radio.getId());
        mRadioDao.update(radio);
    }

    public void detachRadio() {
        mRadioDao.detachAll();
    }

    public void clearRadios() {
        mRadioDao.deleteAll();
    }

    public Radio getRadio(long radioId) {
        // Returns null when no radio has this id, which the incoming transformer uses to decide to
        // create one.
        return mRadioDao.load(radioId);
    }

    public List<Radio> getRadioList() {
        // Radios in alarm come first, then online ones, and each group is sorted by name.
        List<Radio> radioList = mRadioDao.queryBuilder()
                .orderDesc(RadioDao.Properties.Alarm)
                .orderDesc(RadioDao.Properties.Online)
                .orderAsc(RadioDao.Properties.DisplayName)
                .list();
        return radioList;
    }

    public List<Radio> getRadioList(long min, long max) {
        List<Radio> radioList = mRadioDao.queryBuilder()
                .where(RadioDao.Properties.Id.ge(min), RadioDao.Properties.Id.le(max))
                .orderDesc(RadioDao.Properties.Alarm)
                .orderDesc(RadioDao.Properties.Online)
                .orderAsc(RadioDao.Properties.DisplayName)
                .list();
        return radioList;
    }

    public List<Radio> getRadioListWithGps(String filter) {
        QueryBuilder<Radio> queryBuilder = mRadioDao.queryBuilder();
        if (!TextUtils.isEmpty(filter)) {
            // The filter is lowercased and escaped in betterLike and matched as a substring of the
            // searcher; for example, "#42" also matches "#421".
            queryBuilder.where(betterLike(RadioDao.Properties.Searcher, filter));
        }
        queryBuilder
                .where(RadioDao.Properties.Lat.isNotNull(),
                        RadioDao.Properties.Lat.notEq(0),
                        RadioDao.Properties.Lng.isNotNull(),
                        RadioDao.Properties.Lng.notEq(0))
                .orderDesc(RadioDao.Properties.Alarm)
                .orderDesc(RadioDao.Properties.Online)
                .orderAsc(RadioDao.Properties.DisplayName).build().list();

        List<Radio> radioList = queryBuilder.list();
        return radioList;
    }

    /**
     * Returns the smallest radio id, or null when the table is empty.
     */
    public Long getRadioMinId() {
        List<Radio> userList = mRadioDao.queryBuilder()
                .orderAsc(RadioDao.Properties.Id)
                .limit(1).list();
        if (userList != null && userList.size() > 0) {
            return userList.get(0).getId();
        }
        return null;
    }

    /**
     * Returns the largest radio id, or null when the table is empty.
     */
    public Long getRadioMaxId() {
        List<Radio> userList = mRadioDao.queryBuilder()
                .orderDesc(RadioDao.Properties.Id)
                .limit(1).list();
        if (userList != null && userList.size() > 0) {
            return userList.get(0).getId();
        }
        return null;
    }

    /**
     * TextMessage
     */

    public long insertOrReplace(TextMessage textMessage) {
        return mTextMessageDao.insertOrReplace(textMessage);
    }

    /**
     * Inserts only when no radio-dialog message has the same request id and sender id; otherwise
     * nothing is written.
     */
    public void insertOrReplaceWithRequestCheck(TextMessage textMessage) {
        List<TextMessage> textMessageList = getTextMessagesByRequestId(textMessage);
        if (textMessageList != null) {
            if (textMessageList.size() == 0) {
                insertOrReplace(textMessage);
            }
        }
    }

    public List<TextMessage> getTextMessagesByRequestId(TextMessage textMessage) {
        QueryBuilder<TextMessage> qb = mTextMessageDao.queryBuilder();
        qb.where(TextMessageDao.Properties.RequestId.eq(textMessage.getRequestId()),
                TextMessageDao.Properties.SenderId.eq(textMessage.getSenderId()),
                TextMessageDao.Properties.DialogType.eq(DatabaseContstants.TYPE_RADIO));
        return qb.build().list();
    }

    public void delete(TextMessage textMessage) {
        mTextMessageDao.delete(textMessage);
    }

    public void deleteTextMessagesByRadioId(int readioId) {
        QueryBuilder<TextMessage> qb = mTextMessageDao.queryBuilder();
        // Deletes in one SQL statement without clearing copies the session already holds.
        qb.where(TextMessageDao.Properties.DialogId.eq(readioId),
                TextMessageDao.Properties.DialogType.eq(DatabaseContstants.TYPE_RADIO)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public List<TextMessage> getTextMessageList(int readioId) {
        QueryBuilder<TextMessage> qb = mTextMessageDao.queryBuilder();
        qb.where(TextMessageDao.Properties.DialogId.eq(readioId), TextMessageDao.Properties.DialogType.eq(DatabaseContstants.TYPE_RADIO));
        // The dialog's messages are returned oldest first.
        return qb.orderAsc(TextMessageDao.Properties.Date).build().list();

    }

    public RxQuery<TextMessage> getTextMessageListAsync(int readioId) {
        QueryBuilder<TextMessage> qb = mTextMessageDao.queryBuilder();
        qb.where(TextMessageDao.Properties.DialogId.eq(readioId), TextMessageDao.Properties.DialogType.eq(DatabaseContstants.TYPE_RADIO));
        // Same query as getTextMessageList, returned as a greenDAO RxQuery instead of a list.
        return qb.orderAsc(TextMessageDao.Properties.Date).rx();

    }

    public List<Radio> getRadioList(String query) {
        StringBuilder buf = new StringBuilder();
        return mRadioDao.queryRaw(buf.toString());
    }

    public List<Radio> getRadioListAll() {
        QueryBuilder<Radio> qb = mRadioDao.queryBuilder();
        return qb.list();
    }

    public List<Radio> getRadioListSortedBy(Property property) {
        QueryBuilder<Radio> qb = mRadioDao.queryBuilder();
        return qb.orderAsc(property).build().list();
    }


    public List<TextMessage> getUnreadMessages() {
        QueryBuilder<TextMessage> qb = mTextMessageDao.queryBuilder();
        return qb.where(TextMessageDao.Properties.Read.eq(false)).build().list();
    }

    public List<TextMessage> getUnreadMessagesByRadioId(Long radioId) {
        QueryBuilder<TextMessage> qb = mTextMessageDao.queryBuilder();
        // Filters on dialog id only, so a dialog of another type with the same id is included.
        return qb.where(TextMessageDao.Properties.DialogId.eq(radioId), TextMessageDao.Properties.Read.eq(false)).build().list();
    }

    public TextMessage getTextMessageById(long id) {
        // Returns null when no row has this key.
        return mTextMessageDao.load(id);
    }

    /**
     * The newest outgoing message with the request id: the TMS sequence bytes keep only seven bits
     * of it, so older messages, and incoming ones, share the same ids.
     */
    public TextMessage getTextMessageByRequestId(int requestId) {
        QueryBuilder<TextMessage> qb = mTextMessageDao.queryBuilder();
        return qb.where(TextMessageDao.Properties.RequestId.eq(requestId), TextMessageDao.Properties.IsOutgoing.eq(true))
                .orderDesc(TextMessageDao.Properties.Id).limit(1).build().unique();
    }

    /**
     * Appends a raw clause to the DAO's select, whose table alias is T; grouping by dialog id,
     * type and system id gives one row per conversation, ordered by date ascending.
     */
    public List<TextMessage> getTextMessageHeaders(String query) {
        StringBuilder buf = new StringBuilder();
        if (!TextUtils.isEmpty(query)) {
            final String escapedQuery = escapeSearchTextQuery(query);
            buf.append("WHERE T.'").append(TextMessageDao.Properties.Searcher.columnName);
            // The ESCAPE clause matches the backslashes that escapeSearchTextQuery puts before %
            // and _.
            buf.append("' LIKE '%").append(escapedQuery).append("%' ESCAPE '\\' \n");
        }
        buf.append("GROUP BY T.'").append(TextMessageDao.Properties.DialogId.columnName);
        buf.append("', T.'").append(TextMessageDao.Properties.DialogType.columnName);
        buf.append("', T.'").append(TextMessageDao.Properties.DialogSystemId.columnName);
        buf.append("' ORDER BY ").append(TextMessageDao.Properties.Date.columnName);

        return mTextMessageDao.queryRaw(buf.toString());
    }

    public void update(TextMessage textMessage) {
        mTextMessageDao.update(textMessage);
    }

    public void insertOrReplace(Object object) {
        if (object != null) {
            if (object instanceof TextMessage) {
                // Dispatches by runtime type; objects of any other type are ignored.
                this.insertOrReplace((TextMessage) object);
            } else if (object instanceof Radio) {
                this.insertOrReplace((Radio) object);
            }
        }
    }

    public void insertOrReplace(List objectList) {
        if (objectList != null && objectList.size() > 0) {
            for (Object object : objectList) {
                // Each element goes through the Object overload, so a list mixing messages and
                // radios is handled.
                insertOrReplace(object);
            }
        }
    }

    public void delete(Object object) {
        if (object != null) {
            if (object instanceof TextMessage) {
                // Only text messages are deleted on this untyped path; a Radio passed here is
                // ignored.
                this.delete((TextMessage) object);
            }
        }
    }

    public void delete(List objectList) {
        if (objectList != null && objectList.size() > 0) {
            for (Object object : objectList) {
                delete(object);
            }
        }
    }

    public void update(Object object) {
        if (object != null) {
            if (object instanceof TextMessage) {
                // Only TextMessage is handled; a Radio passed here is not saved.
                this.update((TextMessage) object);
            }
        }
    }

    public void update(List objectList) {
        if (objectList != null && objectList.size() > 0) {
            for (Object object : objectList) {
                update(object);
            }
        }
    }

    public void dropAll() {
        // Recreates every table empty; onCreate does not run, so the quick replies are not seeded
        // again.
        DaoMaster.dropAllTables(mSQLiteDatabase, true);
        DaoMaster.createAllTables(mSQLiteDatabase, true);
    }

    private static String escapeSearchTextQuery(String search) {
        // Lowercases, doubles single quotes for the SQL literal, and escapes backslash before %
        // and _ so the added escapes are not doubled; for example, "A_1%'" becomes "a\_1\%''".
        return search.toLowerCase().replace("'", "''")
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
    }

    private static WhereCondition.PropertyCondition betterLike(Property property, String query) {
        // Builds a raw LIKE condition that puts the escaped text between % wildcards, so it
        // matches anywhere in the column.
        return new WhereCondition.PropertyCondition(property, " LIKE '%" + escapeSearchTextQuery(query) + "%' ESCAPE '\\'");
    }

    public void deleteRadioWithTextmessagesAll(Radio radio) {
        // Messages are deleted before the radio, with the id narrowed to int for that query.
        this.deleteTextMessagesByRadioId((int) radio.getId());
        delete(radio);
    }

    /**
     * QuickTextMessages
     */

    public List<QuickTextMessage> getQuickTextMessages() {
        QueryBuilder<QuickTextMessage> qb = mQuickTextMessageDao.queryBuilder();
        return qb.list();
    }

    public void insertOrReplace(QuickTextMessage qm) {
        mQuickTextMessageDao.insertOrReplace(qm);

    }

    public void delete(QuickTextMessage qm) {
        mQuickTextMessageDao.delete(qm);
    }

    /**
     * Copies the database file to "tms_messenger_copy.db" at the external storage root, replacing
     * an earlier copy. Nothing happens when storage is not writable or the file does not exist,
     * and any error is only logged.
     */
    public static void exportDatabse(Context context) {
        try {
            File sd = Environment.getExternalStorageDirectory();

            if (sd.canWrite()) {
                String backupDBPath = "tms_messenger_copy.db";
                File currentDB = context.getDatabasePath(DATABASE_NAME);
                File backupDB = new File(sd, backupDBPath);
                if (!currentDB.exists()) {
                    return;
                }
                try (FileChannel src = new FileInputStream(currentDB).getChannel();
                     FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(DatabaseHelper.class).error("error while copy the DB: " + e);
        }
    }
}
