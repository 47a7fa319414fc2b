package com.ralsaren.bluetooth.messenger.model.dao;

import java.io.Serializable;
import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * Entity mapped to table "radios".
 */
public class Radio implements Serializable {

    /**
     * A primitive long, so a new radio always has an id (0 by default); it is bound as the primary
     * key on insert instead of being left to the database.
     */
    private long id;
    /** Not-null value. */
    private String displayName;
    private int radioType;
    private String iconUUID;
    private Double lat;
    private Double lng;
    private int validity;
    private boolean online;
    private boolean gpsEnabled;
    private boolean alarm;
    private String searcher;
    /**
     * Boxed types here stay null when the column is NULL, while the primitive fields can never be
     * null.
     */
    private Integer messagesCount;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient RadioDao myDao;

    private List<TextMessage> textMessageList;

    public Radio() {
    }

    public Radio(long id) {
        this.id = id;
    }

    public Radio(long id, String displayName, int radioType, String iconUUID, Double lat, Double lng, int validity, boolean online, boolean gpsEnabled, boolean alarm, String searcher, Integer messagesCount) {
        this.id = id;
        this.displayName = displayName;
        this.radioType = radioType;
        this.iconUUID = iconUUID;
        this.lat = lat;
        this.lng = lng;
        this.validity = validity;
        this.online = online;
        this.gpsEnabled = gpsEnabled;
        this.alarm = alarm;
        this.searcher = searcher;
        this.messagesCount = messagesCount;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getRadioDao() : null;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** Not-null value. */
    public String getDisplayName() {
        return displayName;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getRadioType() {
        return radioType;
    }

    public void setRadioType(int radioType) {
        this.radioType = radioType;
    }

    public String getIconUUID() {
        return iconUUID;
    }

    public void setIconUUID(String iconUUID) {
        this.iconUUID = iconUUID;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public int getValidity() {
        return validity;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    public boolean getOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean getGpsEnabled() {
        return gpsEnabled;
    }

    public void setGpsEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public boolean getAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public String getSearcher() {
        return searcher;
    }

    public void setSearcher(String searcher) {
        this.searcher = searcher;
    }

    public Integer getMessagesCount() {
        return messagesCount;
    }

    public void setMessagesCount(Integer messagesCount) {
        this.messagesCount = messagesCount;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<TextMessage> getTextMessageList() {
        // Unsynchronized first check: two threads may both run the query, but the synchronized
        // block keeps the first result and drops the other.
        if (textMessageList == null) {
            // A radio that is not attached throws here rather than querying with a null session.
            __throwIfDetached();
            TextMessageDao targetDao = daoSession.getTextMessageDao();
            // Loads every text message whose radio reference equals this radio's id.
            List<TextMessage> textMessageListNew = targetDao._queryRadio_TextMessageList(id);
            synchronized (this) {
                if(textMessageList == null) {
                    textMessageList = textMessageListNew;
                }
            }
        }
        return textMessageList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTextMessageList() {
        // Synchronized with the assignment in getTextMessageList so a reset cannot be lost between
        // the check and the set.
        textMessageList = null;
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        __throwIfDetached();
        myDao.delete(this);
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        __throwIfDetached();
        myDao.update(this);
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        __throwIfDetached();
        myDao.refresh(this);
    }

    private void __throwIfDetached() {
        // myDao is set only by __setDaoSession, so entities built with a constructor must be
        // attached before delete, update or refresh.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

}
