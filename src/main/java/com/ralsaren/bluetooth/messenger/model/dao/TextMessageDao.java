/*
 * Maps TextMessage objects to the text_messages table for greenDAO and resolves the list of
 * messages that belong to one radio. Properties, createTable, both bindValues overloads and both
 * readEntity methods follow the same nineteen-column order: a column's ordinal is its cursor
 * offset and its bind position minus one. Booleans are stored as 0 or 1 and dates as milliseconds.
 * Fields of primitive type have NOT NULL columns and are always bound, while object fields are
 * bound only when non-null. Entities pass through attachEntity, which hands them this DAO's
 * session.
 */
package com.ralsaren.bluetooth.messenger.model.dao;

import java.util.List;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "text_messages".
 */
public class TextMessageDao extends AbstractDao<TextMessage, Long> {

    public static final String TABLENAME = "text_messages";

    /**
     * Properties of entity TextMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Primitive types here (boolean, long, int) mark the NOT NULL columns; the wrapper types
         * Long and Integer mark the nullable ones.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property IsOutgoing = new Property(1, boolean.class, "isOutgoing", false, "IS_OUTGOING");
        public final static Property DialogId = new Property(2, long.class, "dialogId", false, "DIALOG_ID");
        public final static Property DialogName = new Property(3, String.class, "dialogName", false, "DIALOG_NAME");
        public final static Property DialogType = new Property(4, int.class, "dialogType", false, "DIALOG_TYPE");
        public final static Property DialogSystemId = new Property(5, String.class, "dialogSystemId", false, "DIALOG_SYSTEM_ID");
        public final static Property DialogSystemName = new Property(6, String.class, "dialogSystemName", false, "DIALOG_SYSTEM_NAME");
        public final static Property SenderId = new Property(7, Long.class, "senderId", false, "SENDER_ID");
        public final static Property SenderName = new Property(8, String.class, "senderName", false, "SENDER_NAME");
        public final static Property SenderType = new Property(9, int.class, "senderType", false, "SENDER_TYPE");
        public final static Property Subject = new Property(10, String.class, "subject", false, "SUBJECT");
        public final static Property Text = new Property(11, String.class, "text", false, "TEXT");
        /**
         * Declared as a Date but stored as an INTEGER holding the milliseconds from getTime().
         */
        public final static Property Date = new Property(12, java.util.Date.class, "date", false, "DATE");
        public final static Property Read = new Property(13, boolean.class, "read", false, "READ");
        public final static Property SendStatus = new Property(14, int.class, "sendStatus", false, "SEND_STATUS");
        public final static Property ErrorMessage = new Property(15, String.class, "errorMessage", false, "ERROR_MESSAGE");
        public final static Property RequestId = new Property(16, Integer.class, "requestId", false, "REQUEST_ID");
        public final static Property Searcher = new Property(17, String.class, "searcher", false, "SEARCHER");
        /**
         * Links a message to its radio; _queryRadio_TextMessageList selects on this column.
         */
        public final static Property RadioId = new Property(18, Long.class, "radioId", false, "RADIO_ID");
    }

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then passes null to
     * each entity.
     */
    private DaoSession daoSession;

    /**
     * Built once on first use and reused after that; each call works on a per-thread copy of it.
     */
    private Query<TextMessage> radio_TextMessageListQuery;

    public TextMessageDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps the session for attachEntity; the base class receives it as well.
     */
    public TextMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, creating a table that already exists makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match Properties' ordinals; the NOT NULL columns are exactly the
        // ones bindValues binds without a null check.
        db.execSQL("CREATE TABLE " + constraint + "\"text_messages\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"IS_OUTGOING\" INTEGER NOT NULL ," + // 1: isOutgoing
                "\"DIALOG_ID\" INTEGER NOT NULL ," + // 2: dialogId
                "\"DIALOG_NAME\" TEXT," + // 3: dialogName
                "\"DIALOG_TYPE\" INTEGER NOT NULL ," + // 4: dialogType
                "\"DIALOG_SYSTEM_ID\" TEXT," + // 5: dialogSystemId
                "\"DIALOG_SYSTEM_NAME\" TEXT," + // 6: dialogSystemName
                "\"SENDER_ID\" INTEGER," + // 7: senderId
                "\"SENDER_NAME\" TEXT," + // 8: senderName
                "\"SENDER_TYPE\" INTEGER NOT NULL ," + // 9: senderType
                "\"SUBJECT\" TEXT," + // 10: subject
                "\"TEXT\" TEXT," + // 11: text
                "\"DATE\" INTEGER," + // 12: date
                "\"READ\" INTEGER NOT NULL ," + // 13: read
                "\"SEND_STATUS\" INTEGER NOT NULL ," + // 14: sendStatus
                "\"ERROR_MESSAGE\" TEXT," + // 15: errorMessage
                "\"REQUEST_ID\" INTEGER," + // 16: requestId
                "\"SEARCHER\" TEXT," + // 17: searcher
                "\"RADIO_ID\" INTEGER);"); // 18: radioId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists decides whether a missing table is ignored or reported as an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"text_messages\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TextMessage entity) {
        // Cleared because the statement is reused across entities: a skipped null field must bind
        // NULL, not the last entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Booleans go in as 1 or 0; readEntity turns any non-zero value back into true.
        stmt.bindLong(2, entity.getIsOutgoing() ? 1L: 0L);
        // Primitive fields are bound without a null check, matching their NOT NULL columns.
        stmt.bindLong(3, entity.getDialogId());
 
        String dialogName = entity.getDialogName();
        if (dialogName != null) {
            stmt.bindString(4, dialogName);
        }
        stmt.bindLong(5, entity.getDialogType());
 
        String dialogSystemId = entity.getDialogSystemId();
        if (dialogSystemId != null) {
            stmt.bindString(6, dialogSystemId);
        }
 
        String dialogSystemName = entity.getDialogSystemName();
        if (dialogSystemName != null) {
            stmt.bindString(7, dialogSystemName);
        }
 
        Long senderId = entity.getSenderId();
        if (senderId != null) {
            stmt.bindLong(8, senderId);
        }
 
        String senderName = entity.getSenderName();
        if (senderName != null) {
            stmt.bindString(9, senderName);
        }
        stmt.bindLong(10, entity.getSenderType());
 
        String subject = entity.getSubject();
        if (subject != null) {
            stmt.bindString(11, subject);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(12, text);
        }
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            // Stored as milliseconds: a Date whose getTime() is 1500 binds 1500 and reads back as
            // new Date(1500).
            stmt.bindLong(13, date.getTime());
        }
        stmt.bindLong(14, entity.getRead() ? 1L: 0L);
        stmt.bindLong(15, entity.getSendStatus());
 
        String errorMessage = entity.getErrorMessage();
        if (errorMessage != null) {
            stmt.bindString(16, errorMessage);
        }
 
        Integer requestId = entity.getRequestId();
        if (requestId != null) {
            // The Integer widens to long for binding; readEntity reads it back with getInt.
            stmt.bindLong(17, requestId);
        }
 
        String searcher = entity.getSearcher();
        if (searcher != null) {
            stmt.bindString(18, searcher);
        }
 
        Long radioId = entity.getRadioId();
        if (radioId != null) {
            stmt.bindLong(19, radioId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TextMessage entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getIsOutgoing() ? 1L: 0L);
        stmt.bindLong(3, entity.getDialogId());
 
        String dialogName = entity.getDialogName();
        if (dialogName != null) {
            stmt.bindString(4, dialogName);
        }
        stmt.bindLong(5, entity.getDialogType());
 
        String dialogSystemId = entity.getDialogSystemId();
        if (dialogSystemId != null) {
            stmt.bindString(6, dialogSystemId);
        }
 
        String dialogSystemName = entity.getDialogSystemName();
        if (dialogSystemName != null) {
            stmt.bindString(7, dialogSystemName);
        }
 
        Long senderId = entity.getSenderId();
        if (senderId != null) {
            stmt.bindLong(8, senderId);
        }
 
        String senderName = entity.getSenderName();
        if (senderName != null) {
            stmt.bindString(9, senderName);
        }
        stmt.bindLong(10, entity.getSenderType());
 
        String subject = entity.getSubject();
        if (subject != null) {
            stmt.bindString(11, subject);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(12, text);
        }
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(13, date.getTime());
        }
        stmt.bindLong(14, entity.getRead() ? 1L: 0L);
        stmt.bindLong(15, entity.getSendStatus());
 
        String errorMessage = entity.getErrorMessage();
        if (errorMessage != null) {
            stmt.bindString(16, errorMessage);
        }
 
        Integer requestId = entity.getRequestId();
        if (requestId != null) {
            stmt.bindLong(17, requestId);
        }
 
        String searcher = entity.getSearcher();
        if (searcher != null) {
            stmt.bindString(18, searcher);
        }
 
        Long radioId = entity.getRadioId();
        if (radioId != null) {
            stmt.bindLong(19, radioId);
        }
    }

    @Override
    protected final void attachEntity(TextMessage entity) {
        super.attachEntity(entity);
        // greenDAO calls this for entities it loads or inserts; the session handed over is null
        // when the DAO was built without one.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of the id column in the cursor; it is 0 for a query on this table
        // alone.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public TextMessage readEntity(Cursor cursor, int offset) {
        // Each column is read at offset + ordinal; for example, with offset 19 the id is read from
        // column 19 and isOutgoing from column 20.
        TextMessage entity = new TextMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getShort(offset + 1) != 0, // isOutgoing
            cursor.getLong(offset + 2), // dialogId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // dialogName
            cursor.getInt(offset + 4), // dialogType
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // dialogSystemId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // dialogSystemName
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // senderId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // senderName
            cursor.getInt(offset + 9), // senderType
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // subject
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // text
            cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)), // date
            cursor.getShort(offset + 13) != 0, // read
            cursor.getInt(offset + 14), // sendStatus
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // errorMessage
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // requestId
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // searcher
            cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18) // radioId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TextMessage entity, int offset) {
        // Fills an existing entity in place instead of building one, with the same column reads as
        // the constructor call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIsOutgoing(cursor.getShort(offset + 1) != 0);
        entity.setDialogId(cursor.getLong(offset + 2));
        entity.setDialogName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDialogType(cursor.getInt(offset + 4));
        entity.setDialogSystemId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDialogSystemName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSenderId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setSenderName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSenderType(cursor.getInt(offset + 9));
        entity.setSubject(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setText(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setDate(cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)));
        entity.setRead(cursor.getShort(offset + 13) != 0);
        entity.setSendStatus(cursor.getInt(offset + 14));
        entity.setErrorMessage(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setRequestId(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setSearcher(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setRadioId(cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(TextMessage entity, long rowId) {
        // The row id SQLite assigned becomes the entity's id, so hasKey() is true after an insert.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TextMessage entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TextMessage entity) {
        // Expects a non-null entity; a null id means the row has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "textMessageList" to-many relationship of Radio. */
    public List<TextMessage> _queryRadio_TextMessageList(Long radioId) {
        // The lock makes concurrent first calls build the query only once.
        synchronized (this) {
            if (radio_TextMessageListQuery == null) {
                QueryBuilder<TextMessage> queryBuilder = queryBuilder();
                // The null is a placeholder for parameter 0, which each call replaces with the
                // radio's id.
                queryBuilder.where(Properties.RadioId.eq(null));
                // T is the alias greenDAO gives this table in the query; rows come in ascending
                // stored milliseconds, with NULL dates first because SQLite sorts NULL lowest.
                queryBuilder.orderRaw("T.'DATE' ASC");
                radio_TextMessageListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns this thread's own copy, so setting its parameter does not
        // disturb a call on another thread.
        Query<TextMessage> query = radio_TextMessageListQuery.forCurrentThread();
        // A null radioId binds NULL, and RADIO_ID = NULL is true for no row, so the list comes
        // back empty.
        query.setParameter(0, radioId);
        // Runs the query now and returns every matching row as a fully loaded list.
        return query.list();
    }

}
