package com.ralsaren.android.bt.messenger.model.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig radioDaoConfig;
    private final DaoConfig textMessageDaoConfig;

    private final RadioDao radioDao;
    private final TextMessageDao textMessageDao;

    /**
     * The config map must hold entries for both RadioDao and TextMessageDao, or the lookup throws
     * a NullPointerException.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Each config is cloned so that this session's identity scope is not shared with other
        // sessions built from the same map.
        radioDaoConfig = daoConfigMap.get(RadioDao.class).clone();
        radioDaoConfig.initIdentityScope(type);

        textMessageDaoConfig = daoConfigMap.get(TextMessageDao.class).clone();
        textMessageDaoConfig.initIdentityScope(type);

        radioDao = new RadioDao(radioDaoConfig, this);
        textMessageDao = new TextMessageDao(textMessageDaoConfig, this);

        registerDao(Radio.class, radioDao);
        registerDao(TextMessage.class, textMessageDao);
    }
    
    /**
     * Empties both identity scopes, so later loads build fresh entity instances instead of
     * returning cached ones.
     */
    public void clear() {
        radioDaoConfig.clearIdentityScope();
        textMessageDaoConfig.clearIdentityScope();
    }

    public RadioDao getRadioDao() {
        return radioDao;
    }

    public TextMessageDao getTextMessageDao() {
        return textMessageDao;
    }

}
