/*
 * Maps SPRecipeEntity objects to rows of the SQLite table T_Recipe through greenDAO's AbstractDao.
 * Properties fixes each column's ordinal, createTable and dropTable manage the schema, bindValues
 * writes an entity into a statement, and readKey and the two readEntity methods turn cursor rows
 * back into entities. The ordinal is the shared contract: for column n, the n-th column in CREATE
 * TABLE, statement parameter n+1 and cursor index offset+n must all refer to the same field.
 * Several columns map to entity accessors with other names, such as _id to getLocalId and
 * RECIPE_ID to getId.
 */
package com.rallarel.android.models.db;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "T_Recipe".
 */
public class SPRecipeEntityDao extends AbstractDao<SPRecipeEntity, Long> {

    /**
     * createTable and dropTable write the table name as a literal instead of using this constant,
     * so renaming the table means changing all three places.
     */
    public static final String TABLENAME = "T_Recipe";

    /**
     * Properties of entity SPRecipeEntity, mapping its fields to column names.
     */
    public static class Properties {
        /**
         * The fourth argument, true, marks _id as the primary key. The first argument is the
         * column ordinal, which must match the column's position in createTable and the indexes
         * used in bindValues and readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AccessTime = new Property(1, Long.class, "accessTime", false, "ACCESS_TIME");
        public final static Property Author = new Property(2, String.class, "author", false, "AUTHOR");
        public final static Property AuthorAvatar = new Property(3, String.class, "authorAvatar", false, "AUTHOR_AVATAR");
        public final static Property AuthorId = new Property(4, Long.class, "authorId", false, "AUTHOR_ID");
        public final static Property Buzhou = new Property(5, String.class, "buzhou", false, "BUZHOU");
        public final static Property Cailiao = new Property(6, String.class, "cailiao", false, "CAILIAO");
        public final static Property CommentScore = new Property(7, Float.class, "commentScore", false, "COMMENT_SCORE");
        public final static Property CoverUrl = new Property(8, String.class, "coverUrl", false, "COVER_URL");
        public final static Property Desc = new Property(9, String.class, "desc", false, "DESC");
        public final static Property FavCount = new Property(10, Long.class, "favCount", false, "FAV_COUNT");
        public final static Property RecipeId = new Property(11, Long.class, "recipeId", false, "RECIPE_ID");
        /**
         * A Boolean column that bindValues stores as INTEGER 1 or 0.
         */
        public final static Property IsFav = new Property(12, Boolean.class, "isFav", false, "IS_FAV");
        public final static Property Name = new Property(13, String.class, "name", false, "NAME");
        public final static Property StepUrl = new Property(14, String.class, "stepUrl", false, "STEP_URL");
        public final static Property Tip = new Property(15, String.class, "tip", false, "TIP");
        /**
         * TYPE holds an Integer; bindValues writes it with bindLong and readEntity reads it with
         * getInt.
         */
        public final static Property Type = new Property(16, Integer.class, "type", false, "TYPE");
        public final static Property ViewsCount = new Property(17, Long.class, "viewsCount", false, "VIEWS_COUNT");
        /**
         * RELATED_1 to RELATED_6 map to the entity's related0 to related5 accessors, so each
         * number is shifted down by one.
         */
        public final static Property Related1 = new Property(18, String.class, "related_1", false, "RELATED_1");
        public final static Property Related2 = new Property(19, String.class, "related_2", false, "RELATED_2");
        public final static Property Related3 = new Property(20, String.class, "related_3", false, "RELATED_3");
        public final static Property Related4 = new Property(21, String.class, "related_4", false, "RELATED_4");
        public final static Property Related5 = new Property(22, String.class, "related_5", false, "RELATED_5");
        public final static Property Related6 = new Property(23, String.class, "related_6", false, "RELATED_6");
    }


    /**
     * Both constructors pass the config to AbstractDao; this one passes no SPDaoSession.
     */
    public SPRecipeEntityDao(DaoConfig config) {
        super(config);
    }

    public SPRecipeEntityDao(DaoConfig config, SPDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // on a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Every name is quoted, which lets the reserved word DESC serve as a column name. Because
        // _id is INTEGER PRIMARY KEY, SQLite treats it as the rowid and assigns a value when the
        // inserted key is NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"T_Recipe\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ACCESS_TIME\" INTEGER," + // 1: accessTime
                "\"AUTHOR\" TEXT," + // 2: author
                "\"AUTHOR_AVATAR\" TEXT," + // 3: authorAvatar
                "\"AUTHOR_ID\" INTEGER," + // 4: authorId
                "\"BUZHOU\" TEXT," + // 5: buzhou
                "\"CAILIAO\" TEXT," + // 6: cailiao
                "\"COMMENT_SCORE\" REAL," + // 7: commentScore
                "\"COVER_URL\" TEXT," + // 8: coverUrl
                "\"DESC\" TEXT," + // 9: desc
                "\"FAV_COUNT\" INTEGER," + // 10: favCount
                "\"RECIPE_ID\" INTEGER," + // 11: recipeId
                "\"IS_FAV\" INTEGER," + // 12: isFav
                "\"NAME\" TEXT," + // 13: name
                "\"STEP_URL\" TEXT," + // 14: stepUrl
                "\"TIP\" TEXT," + // 15: tip
                "\"TYPE\" INTEGER," + // 16: type
                "\"VIEWS_COUNT\" INTEGER," + // 17: viewsCount
                "\"RELATED_1\" TEXT," + // 18: related_1
                "\"RELATED_2\" TEXT," + // 19: related_2
                "\"RELATED_3\" TEXT," + // 20: related_3
                "\"RELATED_4\" TEXT," + // 21: related_4
                "\"RELATED_5\" TEXT," + // 22: related_5
                "\"RELATED_6\" TEXT);"); // 23: related_6
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // When ifExists is false, dropping a table that does not exist makes execSQL raise an
        // SQLite error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"T_Recipe\"";
        db.execSQL(sql);
    }

    /** Binds the entity's non-null values to the statement, one column each. */
    @Override
    protected void bindValues(SQLiteStatement stmt, SPRecipeEntity entity) {
        // Clearing comes first so that each field left null below stays SQL NULL, instead of
        // keeping a value bound for an earlier entity on the same reused statement.
        stmt.clearBindings();

        // Parameter indexes are 1-based and one above the Property ordinal: _id has ordinal 0 and
        // binds at 1. A null local id leaves _id NULL, so SQLite assigns the row id on insert.
        Long id = entity.getLocalId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // ACCESS_TIME is filled from getUpdateTime. Column names and accessor names differ
        // throughout, so the Properties ordinal decides the index, not the name.
        Long accessTime = entity.getUpdateTime();
        if (accessTime != null) {
            stmt.bindLong(2, accessTime);
        }

        String author = entity.getUserName();
        if (author != null) {
            stmt.bindString(3, author);
        }

        String authorAvatar = entity.getUserImage();
        if (authorAvatar != null) {
            stmt.bindString(4, authorAvatar);
        }

        Long authorId = entity.getUserId();
        if (authorId != null) {
            stmt.bindLong(5, authorId);
        }

        String buzhou = entity.getSteps();
        if (buzhou != null) {
            stmt.bindString(6, buzhou);
        }

        String cailiao = entity.getIngredients();
        if (cailiao != null) {
            stmt.bindString(7, cailiao);
        }

        // The Float is widened to double for binding, but both readEntity methods read it back
        // with getFloat, so precision beyond float is not kept.
        Float commentScore = entity.getRating();
        if (commentScore != null) {
            stmt.bindDouble(8, commentScore);
        }

        String coverUrl = entity.getImage();
        if (coverUrl != null) {
            stmt.bindString(9, coverUrl);
        }

        String desc = entity.getDescription();
        if (desc != null) {
            stmt.bindString(10, desc);
        }

        Long favCount = entity.getSaved();
        if (favCount != null) {
            stmt.bindLong(11, favCount);
        }

        // RECIPE_ID, with ordinal 11 and parameter 12, comes from getId, while the table key comes
        // from getLocalId; the two ids are separate values.
        Long recipeId = entity.getId();
        if (recipeId != null) {
            stmt.bindLong(12, recipeId);
        }

        Boolean isFav = entity.getFlag();
        if (isFav != null) {
            // Stored as 1 for true and 0 for false; readEntity treats any non-zero value as true.
            stmt.bindLong(13, isFav ? 1L : 0L);
        }

        String name = entity.getShipuName();
        if (name != null) {
            stmt.bindString(14, name);
        }

        String stepUrl = entity.getStepImages();
        if (stepUrl != null) {
            stmt.bindString(15, stepUrl);
        }

        String tip = entity.getTip();
        if (tip != null) {
            stmt.bindString(16, tip);
        }

        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(17, type);
        }

        Long viewsCount = entity.getBrowserTimes();
        if (viewsCount != null) {
            stmt.bindLong(18, viewsCount);
        }

        // Example for the related columns: getRelated0 binds at parameter 19, which is RELATED_1
        // with ordinal 18, and readEntity reads offset + 18 back into setRelated0.
        String related1 = entity.getRelated0();
        if (related1 != null) {
            stmt.bindString(19, related1);
        }

        String related2 = entity.getRelated1();
        if (related2 != null) {
            stmt.bindString(20, related2);
        }

        String related3 = entity.getRelated2();
        if (related3 != null) {
            stmt.bindString(21, related3);
        }

        String related4 = entity.getRelated3();
        if (related4 != null) {
            stmt.bindString(22, related4);
        }

        String related5 = entity.getRelated4();
        if (related5 != null) {
            stmt.bindString(23, related5);
        }

        String related6 = entity.getRelated5();
        if (related6 != null) {
            stmt.bindString(24, related6);
        }
    }

    /** Reads the primary key of the row at the given offset. */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this table's first column, so _id is at offset + 0. A NULL
        // key is returned as null rather than read as a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Creates a new entity from the row at the given offset. */
    @Override
    public SPRecipeEntity readEntity(Cursor cursor, int offset) {
        // All 24 columns are passed positionally in ordinal order, so the argument order must
        // match the SPRecipeEntity constructor's parameter order. A NULL column becomes a null
        // argument, not a default number or an empty string.
        SPRecipeEntity entity = new SPRecipeEntity(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // accessTime
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // author
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // authorAvatar
                cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // authorId
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // buzhou
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // cailiao
                cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7), // commentScore
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // coverUrl
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // desc
                cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // favCount
                cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // recipeId
                cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // isFav
                cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // name
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // stepUrl
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // tip
                cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // type
                cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17), // viewsCount
                cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // related1
                cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // related2
                cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // related3
                cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // related4
                cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // related5
                cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23) // related6
        );
        return entity;
    }

    /** Fills an existing entity from the row at the given offset. */
    @Override
    public void readEntity(Cursor cursor, SPRecipeEntity entity, int offset) {
        // Refills an existing object using the same column-to-accessor mapping as bindValues.
        // Every mapped field is overwritten, including with null where the row holds NULL, so none
        // of the object's earlier values for these fields survive.
        entity.setLocalId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUpdateTime(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setUserName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserImage(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUserId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setSteps(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIngredients(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRating(cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7));
        entity.setImage(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setDescription(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSaved(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setId(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        // getShort != 0 turns the stored 1 or 0 back into a Boolean. NULL stays null, so an unset
        // flag is not read as false.
        entity.setFlag(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setShipuName(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setStepImages(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setTip(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setType(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setBrowserTimes(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
        entity.setRelated0(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setRelated1(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setRelated2(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setRelated3(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setRelated4(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setRelated5(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
    }

    /** Stores the row id assigned on insert as the entity's key. */
    @Override
    protected Long updateKeyAfterInsert(SPRecipeEntity entity, long rowId) {
        // After an insert, the new rowid becomes the entity's local id. Because _id is an alias of
        // the rowid, this is the value now stored in _id, and later getKey calls return it.
        entity.setLocalId(rowId);
        return rowId;
    }

    /** Returns the entity's key, or null for a null entity. */
    @Override
    public Long getKey(SPRecipeEntity entity) {
        // A null entity gives a null key instead of throwing; an entity that has no local id yet
        // also returns null.
        if (entity != null) {
            return entity.getLocalId();
        }
        else {
            return null;
        }
    }

    /** Entities of this table can be updated. */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
