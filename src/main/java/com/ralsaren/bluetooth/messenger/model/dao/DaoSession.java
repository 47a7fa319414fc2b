/*
 * Holds one greenDAO session with its own DAO for quick text messages, radios and text messages,
 * each built from the shared config map. Each config is cloned, given the requested identity
 * scope, handed to its DAO, and the DAO is registered under its entity class. Entities that are
 * read or attached through these DAOs get this session, which they use to resolve relations and to
 * run their own update, delete and refresh calls.
 */
package com.ralsaren.bluetooth.messenger.model.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * One config for each DAO; each owns the identity scope that clear empties.
     */
    private final DaoConfig quickTextMessageDaoConfig;
    private final DaoConfig radioDaoConfig;
    private final DaoConfig textMessageDaoConfig;

    private final QuickTextMessageDao quickTextMessageDao;
    private final RadioDao radioDao;
    private final TextMessageDao textMessageDao;

    /**
     * If the map has no entry for one of the three DAO classes, get returns null and the clone
     * call throws NullPointerException.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The scope is set up on the clone, so the shared map entry is not touched and sessions
        // built from the same map stay apart.
        quickTextMessageDaoConfig = daoConfigMap.get(QuickTextMessageDao.class).clone();
        quickTextMessageDaoConfig.initIdentityScope(type);

        radioDaoConfig = daoConfigMap.get(RadioDao.class).clone();
        radioDaoConfig.initIdentityScope(type);

        textMessageDaoConfig = daoConfigMap.get(TextMessageDao.class).clone();
        textMessageDaoConfig.initIdentityScope(type);

        // The configs must be ready before this point, because each DAO is built from its config.
        quickTextMessageDao = new QuickTextMessageDao(quickTextMessageDaoConfig, this);
        radioDao = new RadioDao(radioDaoConfig, this);
        textMessageDao = new TextMessageDao(textMessageDaoConfig, this);

        // Registering by entity class lets the inherited session methods pick the right DAO from
        // an entity's class.
        registerDao(QuickTextMessage.class, quickTextMessageDao);
        registerDao(Radio.class, radioDao);
        registerDao(TextMessage.class, textMessageDao);
    }
    
    /**
     * Empties the identity scopes of all three DAOs, so later reads build fresh entities rather
     * than handing back ones already held in memory.
     */
    public void clear() {
        quickTextMessageDaoConfig.clearIdentityScope();
        radioDaoConfig.clearIdentityScope();
        textMessageDaoConfig.clearIdentityScope();
    }

    public QuickTextMessageDao getQuickTextMessageDao() {
        return quickTextMessageDao;
    }

    public RadioDao getRadioDao() {
        return radioDao;
    }

    public TextMessageDao getTextMessageDao() {
        return textMessageDao;
    }

}
