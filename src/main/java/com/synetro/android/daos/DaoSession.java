/*
 * Builds the one DAO this session exposes. It clones the shared configuration for AssetUploadDao,
 * gives the clone an identity scope of the requested type, and registers the DAO for AssetUpload
 * entities.
 */
package com.synetro.android.daos;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final AssetUploadDao assetUploadDao;

    private final DaoConfig assetUploadDaoConfig;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Because the scope is set on the clone, it belongs to this session and not to the shared
        // map entry.
        assetUploadDaoConfig = daoConfigMap.get(AssetUploadDao.class).clone();
        assetUploadDaoConfig.initIdentityScope(type);

        assetUploadDao = new AssetUploadDao(assetUploadDaoConfig, this);

        registerDao(AssetUpload.class, assetUploadDao);
    }
    
    /**
     * Empties only the identity scope's cached entities.
     */
    public void clear() {
        assetUploadDaoConfig.getIdentityScope().clear();
    }

    public AssetUploadDao getAssetUploadDao() {
        return assetUploadDao;
    }

}
