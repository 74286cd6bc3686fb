/*
 * Sets up the greenDAO schema for two tables, the search table and the recipe table, and hands out
 * sessions over one open database. The static create and drop methods apply both DAOs' table
 * statements in a fixed order, search first, then recipe. The two helpers call those methods when
 * Android creates or upgrades the database file. The constructor registers both DAO classes so
 * their configs sit in daoConfigMap, which each session reads, so sessions can only be made after
 * construction.
 */
package com.rallarel.android.models.db;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class SPDaoMaster extends AbstractDaoMaster {

    /** Schema version for this {@link SPDaoMaster}. */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, a table that already exists makes execSQL fail, so this form
        // only suits a file known to be empty.
        SPSearchEntityDao.createTable(db, ifNotExists);
        SPRecipeEntityDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        SPSearchEntityDao.dropTable(db, ifExists);
        SPRecipeEntityDao.dropTable(db, ifExists);
    }

    /** Creates all tables when the database is first created. */
    public static abstract class CreateHelper extends SQLiteOpenHelper {

        public CreateHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // Android compares SCHEMA_VERSION with the version stored in the file to decide
            // whether onCreate or onUpgrade runs.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }

    /**
     * Drops all tables and creates them again on upgrade.
     */
    public static class UpgradeHelper extends CreateHelper {

        public UpgradeHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Upgrading discards every stored row; ifExists true lets the drop pass even when a
            // table is missing, and onCreate then rebuilds both tables.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public SPDaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Registering fills daoConfigMap, which SPDaoSession looks up by DAO class; a DAO not
        // registered here would give a null config there.
        registerDaoClass(SPSearchEntityDao.class);
        registerDaoClass(SPRecipeEntityDao.class);
    }

    @Override
    public AbstractDaoSession newSession() {
        return createSession();
    }

    @Override
    public AbstractDaoSession newSession(IdentityScopeType type) {
        return createSession(type);
    }

    public SPDaoSession createSession() {
        // The default identity scope is Session, so entities loaded through this session are
        // cached and reused by key.
        return new SPDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public SPDaoSession createSession(IdentityScopeType type) {
        return new SPDaoSession(db, type, daoConfigMap);
    }

}
