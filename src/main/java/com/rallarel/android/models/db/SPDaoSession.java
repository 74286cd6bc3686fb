package com.rallarel.android.models.db;

import a.a.a.c_2;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

/**
 * Session that holds the DAOs of this schema.
 */
public class SPDaoSession extends c_2 {

    private final a.a.a.c.a_2 searchConfig;
    private final a.a.a.c.a_2 recipeConfig;

    private final SPSearchEntityDao searchEntityDao;
    private final SPRecipeEntityDao recipeEntityDao;

    public SPDaoSession(SQLiteDatabase db, a.a.a.b.d type, Map<Class<? extends a.a.a.a_2<?, ?>>, a.a.a.c.a_2>
            daoConfigMap) {
        super(db);

        // The map must hold an entry for both DAO classes. If one is missing, get returns null and
        // this constructor throws NullPointerException.
        searchConfig = daoConfigMap.get(SPSearchEntityDao.class).a();
        searchConfig.a(type);

        recipeConfig = daoConfigMap.get(SPRecipeEntityDao.class).a();
        recipeConfig.a(type);

        // Both DAOs are built from their own configs and kept in final fields for the getters
        // below.
        searchEntityDao = new SPSearchEntityDao(searchConfig, this);
        recipeEntityDao = new SPRecipeEntityDao(recipeConfig, this);

        a(SPSearchEntity.class, searchEntityDao);
        a(SPRecipeEntity.class, recipeEntityDao);
    }

    public void clearIdentityScopes() {
        searchConfig.b().a();
        recipeConfig.b().a();
    }

    public SPSearchEntityDao getSearchEntityDao() {
        return searchEntityDao;
    }

    public SPRecipeEntityDao getRecipeEntityDao() {
        return recipeEntityDao;
    }

}
