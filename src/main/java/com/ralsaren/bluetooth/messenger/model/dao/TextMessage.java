/*
 * A greenDAO entity for one stored text message, holding its dialog, sender, content, status and a
 * foreign key to a Radio. While a DaoSession is attached through __setDaoSession, the entity can
 * delete, update and refresh itself and can load its Radio lazily. Each of those operations first
 * checks for a DAO and throws DaoException if the entity is detached. radioId, the cached radio
 * and radio__resolvedKey are kept in step, so a changed key causes a reload on the next access.
 */
package com.ralsaren.bluetooth.messenger.model.dao;

import java.io.Serializable;
import java.util.Date;

import org.greenrobot.greendao.DaoException;

public class TextMessage implements Serializable {

    private Long id;
    private boolean isOutgoing;
    private long dialogId;
    private String dialogName;
    private int dialogType;
    private String dialogSystemId;
    private String dialogSystemName;
    private Long senderId;
    private String senderName;
    private int senderType;
    private String subject;
    private String text;
    private Date date;
    private boolean read;
    private int sendStatus;
    private String errorMessage;
    private Integer requestId;
    private String searcher;
    /**
     * radioId is the foreign key that getRadio uses to find the related Radio, and setRadio
     * rewrites it.
     */
    private Long radioId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient TextMessageDao myDao;

    /**
     * radio holds the cached Radio, which is valid only while radio__resolvedKey equals radioId.
     */
    private Radio radio;
    /**
     * radio__resolvedKey is the radioId that the cached radio was loaded for, and null means no
     * key has been resolved yet.
     */
    private transient Long radio__resolvedKey;

    public TextMessage() {
    }

    public TextMessage(Long id) {
        this.id = id;
    }

    public TextMessage(Long id, boolean isOutgoing, long dialogId, String dialogName, int dialogType, String dialogSystemId, String dialogSystemName, Long senderId, String senderName, int senderType, String subject, String text, Date date, boolean read, int sendStatus, String errorMessage, Integer requestId, String searcher, Long radioId) {
        this.id = id;
        this.isOutgoing = isOutgoing;
        this.dialogId = dialogId;
        this.dialogName = dialogName;
        this.dialogType = dialogType;
        this.dialogSystemId = dialogSystemId;
        this.dialogSystemName = dialogSystemName;
        this.senderId = senderId;
        this.senderName = senderName;
        this.senderType = senderType;
        this.subject = subject;
        this.text = text;
        this.date = date;
        this.read = read;
        this.sendStatus = sendStatus;
        this.errorMessage = errorMessage;
        this.requestId = requestId;
        this.searcher = searcher;
        this.radioId = radioId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: myDao becomes null, so delete, update and refresh
        // throw until a session is attached again.
        myDao = daoSession != null ? daoSession.getTextMessageDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean getIsOutgoing() {
        return isOutgoing;
    }

    public void setIsOutgoing(boolean isOutgoing) {
        this.isOutgoing = isOutgoing;
    }

    public long getDialogId() {
        return dialogId;
    }

    public void setDialogId(long dialogId) {
        this.dialogId = dialogId;
    }

    public String getDialogName() {
        return dialogName;
    }

    public void setDialogName(String dialogName) {
        this.dialogName = dialogName;
    }

    public int getDialogType() {
        return dialogType;
    }

    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    public String getDialogSystemId() {
        return dialogSystemId;
    }

    public void setDialogSystemId(String dialogSystemId) {
        this.dialogSystemId = dialogSystemId;
    }

    public String getDialogSystemName() {
        return dialogSystemName;
    }

    public void setDialogSystemName(String dialogSystemName) {
        this.dialogSystemName = dialogSystemName;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public int getSenderType() {
        return senderType;
    }

    public void setSenderType(int senderType) {
        this.senderType = senderType;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean getRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }

    public String getSearcher() {
        return searcher;
    }

    public void setSearcher(String searcher) {
        this.searcher = searcher;
    }

    public Long getRadioId() {
        return radioId;
    }

    public void setRadioId(Long radioId) {
        this.radioId = radioId;
    }

    /** To-one relationship, resolved on first access. */
    public Radio getRadio() {
        Long __key = this.radioId;
        // A reload happens when nothing has been resolved or when radioId changed since the last
        // load. For example, if 5 was resolved and setRadioId(7) was called, 5 no longer equals 7
        // and Radio 7 is loaded. When radioId and the resolved key are both null, the condition
        // holds on every call, so a load runs each time.
        if (radio__resolvedKey == null || !radio__resolvedKey.equals(__key)) {
            // The detach check comes only on the reload path, so a detached entity still returns
            // its cached radio when the key has not changed.
            __throwIfDetached();
            RadioDao targetDao = daoSession.getRadioDao();
            Radio radioNew = targetDao.load(__key);
            // The load runs outside the lock. The lock only makes sure radio and its resolved key
            // are replaced together.
            synchronized (this) {
                radio = radioNew;
            	radio__resolvedKey = __key;
            }
        }
        return radio;
    }

    /**
     * Setting the object also sets radioId from its id and marks that id as resolved, so the next
     * getRadio returns this object without a database load. If the object is null, both keys are
     * cleared.
     */
    public void setRadio(Radio radio) {
        synchronized (this) {
            this.radio = radio;
            radioId = radio == null ? null : radio.getId();
            radio__resolvedKey = radioId;
        }
    }

    /**
    * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
    * Entity must attached to an entity context.
    */
    public void delete() {
        __throwIfDetached();
        // The entity must be attached, because the call goes through myDao, which __setDaoSession
        // sets from the session.
        myDao.delete(this);
    }

    /**
    * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
    * Entity must attached to an entity context.
    */
    public void update() {
        __throwIfDetached();
        myDao.update(this);
    }

    /**
    * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
    * Entity must attached to an entity context.
    */
    public void refresh() {
        __throwIfDetached();
        myDao.refresh(this);
    }

    /**
     * Only myDao is checked. __setDaoSession sets it together with daoSession, so a non-null myDao
     * also means getRadio can use daoSession.
     */
    private void __throwIfDetached() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

}
