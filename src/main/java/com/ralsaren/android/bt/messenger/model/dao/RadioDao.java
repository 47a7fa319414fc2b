package com.ralsaren.android.bt.messenger.model.dao;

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

    public static final String TABLENAME = "radios";

    /**
     * Properties of entity Radio.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinals 0 to 11 must match both the column order in createTable and the cursor
         * offsets in readEntity.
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

    private DaoSession daoSession;


    public RadioDao(DaoConfig config) {
        super(config);
    }
    
    public RadioDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Passing true keeps the call harmless when the table already exists, for example on
        // repeated setup.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"radios\" (" + //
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
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"radios\"";
        db.execSQL(sql);
    }

    /**
     * Bind indexes are 1-based and equal the property ordinal plus one. For example, searcher is
     * ordinal 10 and binds at 11.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Radio entity) {
        // Clearing first matters because null fields skip their bind; without it a reused
        // statement would keep the previous row's values, while cleared slots bind as NULL.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
        // displayName must not be null; the column is NOT NULL and the value is bound without a
        // null check.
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

    /**
     * Same layout as the DatabaseStatement overload; any change to the columns has to be made in
     * both.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Radio entity) {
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
        // Gives the entity its session so that its relation and active-entity methods work.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    /**
     * Columns are read at offset plus ordinal, so the offset lets this entity be read from a
     * joined cursor whose columns start further along.
     */
    @Override
    public Radio readEntity(Cursor cursor, int offset) {
        Radio entity = new Radio( //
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
     
    /**
     * Overwrites every field in place, which is what refresh relies on.
     */
    @Override
    public void readEntity(Cursor cursor, Radio entity, int offset) {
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
    
    /**
     * Copies the database row id back into the entity after insert.
     */
    @Override
    protected final Long updateKeyAfterInsert(Radio entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Radio entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * The id is a primitive long, so every entity counts as having a key and this check is not
     * supported.
     */
    @Override
    public boolean hasKey(Radio entity) {
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
