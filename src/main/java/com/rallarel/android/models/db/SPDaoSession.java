/*
 * Builds one DAO per table for a single session, each on its own copy of the master's config, so
 * the identity scope chosen for this session stays apart from other sessions. The DAOs are then
 * registered under their entity classes, so the base session can find the right DAO from an
 * entity.
 */
package com.rallarel.android.models.db;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

/**
 * Session that holds the DAOs of this schema.
 */
public class SPDaoSession extends AbstractDaoSession {

    private final DaoConfig searchConfig;
    private final DaoConfig recipeConfig;

    private final SPSearchEntityDao searchEntityDao;
    private final SPRecipeEntityDao recipeEntityDao;

    public SPDaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone matters: calling initIdentityScope on the shared config would give every
        // session the same entity cache.
        searchConfig = daoConfigMap.get(SPSearchEntityDao.class).clone();
        searchConfig.initIdentityScope(type);

        recipeConfig = daoConfigMap.get(SPRecipeEntityDao.class).clone();
        recipeConfig.initIdentityScope(type);

        searchEntityDao = new SPSearchEntityDao(searchConfig, this);
        recipeEntityDao = new SPRecipeEntityDao(recipeConfig, this);

        registerDao(SPSearchEntity.class, searchEntityDao);
        registerDao(SPRecipeEntity.class, recipeEntityDao);
    }

    public void clearIdentityScopes() {
        // Empties both entity caches, so objects loaded earlier are no longer handed back from the
        // cache.
        searchConfig.getIdentityScope().clear();
        recipeConfig.getIdentityScope().clear();
    }

    public SPSearchEntityDao getSearchEntityDao() {
        return searchEntityDao;
    }

    public SPRecipeEntityDao getRecipeEntityDao() {
        return recipeEntityDao;
    }

}
