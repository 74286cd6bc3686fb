package com.rallarel.android.models.db;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "T_Search".
 */
public class SPSearchEntityDao extends AbstractDao<SPSearchEntity, Long> {

    /**
     * The same table name is written out again inside createTable and dropTable, so all three must
     * be changed together.
     */
    public static final String TABLENAME = "T_Search";

    /**
     * Properties of entity SPSearchEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument of each property is its column position (0 to 3). It must match the
         * column order in createTable and the cursor offsets read in readKey and both readEntity
         * methods. Id maps to "_id", the only primary key column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Type = new Property(1, Integer.class, "type", false, "TYPE");
        public final static Property Keyword = new Property(2, String.class, "keyword", false, "KEYWORD");
        public final static Property Time = new Property(3, Long.class, "time", false, "TIME");
    }


    public SPSearchEntityDao(DaoConfig config) {
        super(config);
    }

    public SPSearchEntityDao(DaoConfig config, SPDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true, an existing table is left as it is. When it is false, SQLite
        // reports an error if the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"T_Search\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TYPE\" INTEGER," + // 1: type
                "\"KEYWORD\" TEXT," + // 2: keyword
                "\"TIME\" INTEGER);"); // 3: time
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"T_Search\"";
        db.execSQL(sql);
    }

    /**
     * Statement parameters are 1-based, so the field at column n binds to parameter n+1. Clearing
     * first means a null field is sent as NULL and never as a value left over from an earlier bind
     * of this statement.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, SPSearchEntity entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(2, type);
        }

        String keyword = entity.getKeyword();
        if (keyword != null) {
            stmt.bindString(3, keyword);
        }

        Long time = entity.getTime();
        if (time != null) {
            stmt.bindLong(4, time);
        }
    }

    /**
     * offset is where this entity's columns begin in the cursor row, and the key is the first of
     * them. A NULL column gives a null key.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public SPSearchEntity readEntity(Cursor cursor, int offset) {
        SPSearchEntity entity = new SPSearchEntity(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // type
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // keyword
                cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // time
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SPSearchEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setKeyword(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTime(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }

    /**
     * Writes the new row id back into the entity so that getKey sees it from now on. The same value
     * is returned.
     */
    @Override
    protected Long updateKeyAfterInsert(SPSearchEntity entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * A null entity gives null, and so does an entity whose id has not been set yet.
     */
    @Override
    public Long getKey(SPSearchEntity entity) {
        return entity != null ? entity.getId() : null;
    }

    /** Entities of this table can be updated. */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
