/*
 * Maps Radio entities to and from the "radios" table for greenDAO. The Properties ordinals, the
 * column order in createTable, the 1-based bind indexes and the cursor offsets all follow the same
 * order, from id at 0 to messagesCount at 11, so a column can only be added or moved by changing
 * all four together. Writes go through bindValues and reads through readEntity. attachEntity gives
 * each loaded entity the session, so its lazy message list and its own update, delete and refresh
 * calls can reach the database.
 */
package com.ralsaren.bluetooth.messenger.model.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "radios".
 */
public class RadioDao extends AbstractDao<Radio, Long> {

    /**
     * Used by greenDAO when it builds the SQL for this DAO; it must match the table name written
     * in createTable and dropTable.
     */
    public static final String TABLENAME = "radios";

    /**
     * Properties of entity Radio.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument of each Property is its column position, so it serves as the cursor
         * offset, and adding one gives the bind index. For example, Lat has ordinal 4, is read at
         * offset+4 and is bound at index 5.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property DisplayName = new Property(1, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property RadioType = new Property(2, int.class, "radioType", false, "RADIO_TYPE");
        public final static Property IconUUID = new Property(3, String.class, "iconUUID", false, "ICON_UUID");
        public final static Property Lat = new Property(4, Double.class, "lat", false, "LAT");
        public final static Property Lng = new Property(5, Double.class, "lng", false, "LNG");
        public final static Property Validity = new Property(6, int.class, "validity", false, "VALIDITY");
        public final static Property Online = new Property(7, boolean.class, "online", false, "ONLINE");
        public final static Property GpsEnabled = new Property(8, boolean.class, "gpsEnabled", false, "GPS_ENABLED");
        public final static Property Alarm = new Property(9, boolean.class, "alarm", false, "ALARM");
        public final static Property Searcher = new Property(10, String.class, "searcher", false, "SEARCHER");
        public final static Property MessagesCount = new Property(11, Integer.class, "messagesCount", false, "MESSAGES_COUNT");
    }

    /**
     * Stays null when the single-argument constructor is used, so attachEntity then hands entities
     * a null session and they remain detached.
     */
    private DaoSession daoSession;


    /**
     * Used without a session; entities handled this way cannot resolve their message list or call
     * their own update, delete or refresh.
     */
    public RadioDao(DaoConfig config) {
        super(config);
    }
    
    public RadioDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Passing true lets the call run on a database that already has the table without failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The NOT NULL columns match the primitive fields and the non-null display name; the
        // nullable columns match the reference-typed fields.
        db.execSQL("CREATE TABLE " + constraint + "\"radios\" (" +
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"DISPLAY_NAME\" TEXT NOT NULL ," + // 1: displayName
                "\"RADIO_TYPE\" INTEGER NOT NULL ," + // 2: radioType
                "\"ICON_UUID\" TEXT," + // 3: iconUUID
                "\"LAT\" REAL," + // 4: lat
                "\"LNG\" REAL," + // 5: lng
                "\"VALIDITY\" INTEGER NOT NULL ," + // 6: validity
                "\"ONLINE\" INTEGER NOT NULL ," + // 7: online
                "\"GPS_ENABLED\" INTEGER NOT NULL ," + // 8: gpsEnabled
                "\"ALARM\" INTEGER NOT NULL ," + // 9: alarm
                "\"SEARCHER\" TEXT," + // 10: searcher
                "\"MESSAGES_COUNT\" INTEGER);"); // 11: messagesCount
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Passing true lets the call run when the table does not exist without failing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"radios\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Radio entity) {
        // The statement may be reused, so clearing it stops a value from the previous entity
        // staying bound at a nullable index that this entity leaves unset.
        stmt.clearBindings();
        // Binding the id makes an insert use the entity's own key; id is a primitive, so a new
        // Radio has 0 unless it is set.
        stmt.bindLong(1, entity.getId());
        stmt.bindString(2, entity.getDisplayName());
        stmt.bindLong(3, entity.getRadioType());
 
        // Nullable fields are bound only when present, and an unbound index is written as SQL NULL
        // after clearBindings.
        String iconUUID = entity.getIconUUID();
        if (iconUUID != null) {
            stmt.bindString(4, iconUUID);
        }
 
        Double lat = entity.getLat();
        if (lat != null) {
            stmt.bindDouble(5, lat);
        }
 
        Double lng = entity.getLng();
        if (lng != null) {
            stmt.bindDouble(6, lng);
        }
        stmt.bindLong(7, entity.getValidity());
        // Booleans are stored as 1 or 0 in INTEGER columns; readEntity turns any non-zero value
        // back into true.
        stmt.bindLong(8, entity.getOnline() ? 1L: 0L);
        stmt.bindLong(9, entity.getGpsEnabled() ? 1L: 0L);
        stmt.bindLong(10, entity.getAlarm() ? 1L: 0L);
 
        String searcher = entity.getSearcher();
        if (searcher != null) {
            stmt.bindString(11, searcher);
        }
 
        Integer messagesCount = entity.getMessagesCount();
        if (messagesCount != null) {
            // messagesCount is unboxed into a long here, so a count of 7 is stored as the integer
            // 7.
            stmt.bindLong(12, messagesCount);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Radio entity) {
        // This overload binds the same indexes as the DatabaseStatement one above, and the two
        // must be kept the same so that both statement types write identical rows.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
        stmt.bindString(2, entity.getDisplayName());
        stmt.bindLong(3, entity.getRadioType());
 
        String iconUUID = entity.getIconUUID();
        if (iconUUID != null) {
            stmt.bindString(4, iconUUID);
        }
 
        Double lat = entity.getLat();
        if (lat != null) {
            stmt.bindDouble(5, lat);
        }
 
        Double lng = entity.getLng();
        if (lng != null) {
            stmt.bindDouble(6, lng);
        }
        stmt.bindLong(7, entity.getValidity());
        stmt.bindLong(8, entity.getOnline() ? 1L: 0L);
        stmt.bindLong(9, entity.getGpsEnabled() ? 1L: 0L);
        stmt.bindLong(10, entity.getAlarm() ? 1L: 0L);
 
        String searcher = entity.getSearcher();
        if (searcher != null) {
            stmt.bindString(11, searcher);
        }
 
        Integer messagesCount = entity.getMessagesCount();
        if (messagesCount != null) {
            stmt.bindLong(12, messagesCount);
        }
    }

    @Override
    protected final void attachEntity(Radio entity) {
        super.attachEntity(entity);
        // With the session set, the entity can load its message list lazily and call its own
        // update, delete and refresh.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block, starting at offset, whatever else the
        // cursor holds before it.
        return cursor.getLong(offset + 0);
    }    

    @Override
    public Radio readEntity(Cursor cursor, int offset) {
        // The offset lets an entity be read from a cursor where its twelve columns do not start at
        // 0; with offset 12, lat is read from column 16.
        Radio entity = new Radio(
            cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // displayName
            cursor.getInt(offset + 2), // radioType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // iconUUID
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // lat
            cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5), // lng
            cursor.getInt(offset + 6), // validity
            cursor.getShort(offset + 7) != 0, // online
            cursor.getShort(offset + 8) != 0, // gpsEnabled
            cursor.getShort(offset + 9) != 0, // alarm
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // searcher
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11) // messagesCount
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Radio entity, int offset) {
        // Fills an existing entity from the cursor instead of creating a new one, using the same
        // offsets and null checks as the constructor path above.
        entity.setId(cursor.getLong(offset + 0));
        entity.setDisplayName(cursor.getString(offset + 1));
        entity.setRadioType(cursor.getInt(offset + 2));
        entity.setIconUUID(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLat(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setLng(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
        entity.setValidity(cursor.getInt(offset + 6));
        entity.setOnline(cursor.getShort(offset + 7) != 0);
        entity.setGpsEnabled(cursor.getShort(offset + 8) != 0);
        entity.setAlarm(cursor.getShort(offset + 9) != 0);
        entity.setSearcher(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setMessagesCount(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Radio entity, long rowId) {
        // The database row id becomes the entity's id, so the in-memory object matches its stored
        // row after an insert.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Radio entity) {
        // A null entity gives a null key; otherwise the primitive id is boxed, so an unsaved
        // entity reports 0, not null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Radio entity) {
        // Every call throws UnsupportedOperationException, whatever entity is passed.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets callers run update and refresh on Radio entities through this DAO.
        return true;
    }
    
}
