/*
 * Stores recent search keywords and viewed recipes in a local SQLite file through one greenDAO
 * session, and converts between stored rows and the API models. init must run before getInstance,
 * which otherwise returns null; the constructor opens or creates the file and builds the session
 * that every method below shares. Writes that touch rows run inside runInTx so they commit
 * together. A recipe row flattens its step images into one comma-joined string and up to six
 * related recipes into six fields joined by "&*&", and toRecipeEntity and toDetailModel must keep
 * the same format.
 */
package com.rallarel.android.models.db;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.rallarel.android.models.api.model.RecipeDetailModel;
import com.rallarel.android.models.api.model.RecipeModel;
import com.rallarel.android.utils.AppConfig;
import com.rallarel.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SPDbManager {

    private static final String DB_NAME = "sp.db";

    /**
     * Stays null until init runs; calling init again replaces it with a new manager, a new helper
     * and a new session.
     */
    private static SPDbManager instance;
    public static SPDbManager getInstance() {
        return instance;
    }
    public static void init(Context context) {
        instance = new SPDbManager(context);
    }

    private SPDaoMaster daoMaster;
    private SPDaoSession daoSession;

    private SPDbManager(Context context) {
        // SQL text and bound values are logged only when AppConfig.DEBUG_MODE is set.
        QueryBuilder.LOG_SQL = AppConfig.DEBUG_MODE;
        QueryBuilder.LOG_VALUES = AppConfig.DEBUG_MODE;
        SPDaoMaster.CreateHelper helper = new SPDaoMaster.CreateHelper(context, DB_NAME, null) {

            @Override
            public void onCreate(SQLiteDatabase db){
                // ifNotExists is true here, unlike the stock CreateHelper, so creating over tables
                // that already exist does not fail.
                SPDaoMaster.createAllTables(db, true);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // ifExists false means the drop fails if a table is missing; after it both tables
                // are created empty, so stored searches and recipes are lost on upgrade.
                SPDaoMaster.dropAllTables(db, false);
                SPDaoMaster.createAllTables(db, false);
            }
        };
        // getWritableDatabase opens the file and runs onCreate or onUpgrade as needed before the
        // master is built.
        daoMaster = new SPDaoMaster(helper.getWritableDatabase());
        // One session kept for the manager's lifetime, with Session identity scope, so all methods
        // share its entity cache.
        daoSession = daoMaster.createSession();
    }

    public void clearAll() {
        // Only search types 0 and 1 are cleared; rows with any other type stay.
        deleteSearchByType(0);
        deleteSearchByType(1);
        clearRecipes();
    }

    public void deleteSearchByType(int type) {
        // The rows are read before the transaction starts, then deleted one by one inside it, so
        // either all of them are removed or none.
        final List<SPSearchEntity> entities = querySearchByType(type);
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                SPSearchEntityDao searchDao = daoSession.getSearchEntityDao();
                for (SPSearchEntity entity : entities) {
                    searchDao.delete(entity);
                }
            }
        });
    }

    public List<SPSearchEntity> querySearchByType(int type) {
        // Filters by type and sorts by time descending, so the most recent keyword comes first.
        return daoSession.getSearchEntityDao().queryBuilder()
                .where(SPSearchEntityDao.Properties.Type.eq(type))
                .orderDesc(SPSearchEntityDao.Properties.Time).build().list();
    }

    /**
     * 保存搜索词
     */
    public void saveSearch(int type, String keyword) {
        // The new row carries the current time in milliseconds, so it sorts first in
        // querySearchByType.
        final SPSearchEntity entity = new SPSearchEntity();
        entity.setType(type);
        entity.setKeyword(keyword);
        entity.setTime(System.currentTimeMillis());

        Query<SPSearchEntity> query = daoSession.getSearchEntityDao().queryBuilder()
                .where(SPSearchEntityDao.Properties.Type.eq(type),
                        SPSearchEntityDao.Properties.Keyword.eq(keyword)).build();
        // Only the first row with the same type and keyword is picked; when there is none this is
        // null and the transaction below just inserts.
        final SPSearchEntity existingEntity = (query.list() != null && query.list().size() > 0) ? query.list().get(0) : null;

        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                SPSearchEntityDao searchDao = daoSession.getSearchEntityDao();
                // Deleting the old row and inserting a fresh one moves a repeated keyword to the
                // top: saving "soup" twice leaves one "soup" row with the later time.
                if (existingEntity != null) {
                    searchDao.delete(existingEntity);
                }
                searchDao.insert(entity);
            }
        });
    }

    public void clearRecipes() {
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                // Removes every recipe row, whatever its type.
                daoSession.getRecipeEntityDao().deleteAll();
            }
        });
    }

    public List<RecipeModel> getRecipeModels() {
        // At most 100 rows, ordered by AccessTime descending.
        List<SPRecipeEntity> entities = daoSession.getRecipeEntityDao().queryBuilder()
                .orderDesc(SPRecipeEntityDao.Properties.AccessTime)
                .limit(100).build().list();
        ArrayList<RecipeModel> models = new ArrayList<RecipeModel>();
        if (entities != null) {
            for (SPRecipeEntity recipe : entities) {
                // Only list fields are copied (id, name, image, user name, user image, user id);
                // steps, ingredients and related recipes are not.
                RecipeModel model = new RecipeModel();
                model.id = recipe.getId();
                model.shipuName = recipe.getShipuName();
                model.shipuImage = recipe.getImage();
                model.userName = recipe.getUserName();
                model.userImage = recipe.getUserImage();
                model.userId = recipe.getUserId();
                models.add(model);
            }
        }
        return models;
    }

    public SPRecipeEntity findRecipe(long recipeId) {
        Query<SPRecipeEntity> query = daoSession.getRecipeEntityDao().queryBuilder()
                .where(SPRecipeEntityDao.Properties.RecipeId.eq(recipeId)).build();
        // Returns the first row whose RecipeId matches, or null when none does.
        return (query.list() != null && query.list().size() > 0) ? query.list().get(0) : null;
    }

    public void saveRecipe(RecipeDetailModel model) {
        // The entity is built outside the transaction; only the insert runs inside it.
        final SPRecipeEntity recipeEntity = toRecipeEntity(model);
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                daoSession.getRecipeEntityDao().insert(recipeEntity);
            }
        });
    }

    public void updateRecipe(SPRecipeEntity entity) {
        // updateTime is in seconds, milliseconds divided by 1000, so 1700000000123 becomes
        // 1700000000, unlike the millisecond time of search rows.
        entity.setUpdateTime( System.currentTimeMillis() / 1000 );
        daoSession.getRecipeEntityDao().update(entity);
    }

    /**
     * Reverses toRecipeEntity. For example, stepImages "a.jpg,b.jpg" gives ImageCount 2,
     * stepImage0 "a.jpg" and stepImage1 "b.jpg". Pieces after index 12 are counted but not stored.
     */
    public static RecipeDetailModel toDetailModel(SPRecipeEntity entity) {
        RecipeDetailModel model = new RecipeDetailModel();
        model.shipu = new RecipeModel();
        model.shipu.id = entity.getId();
        model.shipu.shipuName = entity.getShipuName();
        model.shipu.userName = entity.getUserName();
        model.shipu.userImage = entity.getUserImage();
        model.shipu.userId = entity.getUserId();
        model.shipu.buzhou = entity.getSteps();
        model.shipu.cailiao = entity.getIngredients();
        model.shipu.shipuImage = entity.getImage();
        model.shipu.description = entity.getDescription();
        model.shipu.browserTimes = entity.getBrowserTimes();
        model.shipu.saved = entity.getSaved();
        model.shipu.tip = entity.getTip();
        model.shipu.pingfen = entity.getRating();
        model.shipu.type = entity.getType();
        // String.split drops trailing empty pieces, so "a.jpg,," gives ImageCount 1, and an empty
        // string gives one empty piece, also ImageCount 1.
        String[] images = entity.getStepImages().split(",");
        model.shipu.ImageCount = images.length;
        for (int i = 0; i < images.length; i++) {
            if (i == 0) {
                model.shipu.stepImage0 = images[i];
            } else if (i == 1) {
                model.shipu.stepImage1 = images[i];
            } else if (i == 2) {
                model.shipu.stepImage2 = images[i];
            } else if (i == 3) {
                model.shipu.stepImage3 = images[i];
            } else if (i == 4) {
                model.shipu.stepImage4 = images[i];
            } else if (i == 5) {
                model.shipu.stepImage5 = images[i];
            } else if (i == 6) {
                model.shipu.stepImage6 = images[i];
            } else if (i == 7) {
                model.shipu.stepImage7 = images[i];
            } else if (i == 8) {
                model.shipu.stepImage8 = images[i];
            } else if (i == 9) {
                model.shipu.stepImage9 = images[i];
            } else if (i == 10) {
                model.shipu.stepImage10 = images[i];
            } else if (i == 11) {
                model.shipu.stepImage11 = images[i];
            } else if (i == 12) {
                model.shipu.stepImage12 = images[i];
            }
        }

        for (int i = 0; i < 6; i++) {
            String related = "";
            if (i == 0) {
                related = entity.getRelated0();
            } else if (i == 1) {
                related = entity.getRelated1();
            } else if (i == 2) {
                related = entity.getRelated2();
            } else if (i == 3) {
                related = entity.getRelated3();
            } else if (i == 4) {
                related = entity.getRelated4();
            } else if (i == 5) {
                related = entity.getRelated5();
            }
            // The first empty slot ends the loop and later slots are never read; toRecipeEntity
            // fills slots from 0 with no gaps.
            if (TextUtils.isEmpty(related)) {
                break;
            }
            // The literal "&*&" is escaped for the regex split takes;
            // "12&*&Soup&*&s.jpg&*&u&*&u.jpg&*&30&*&4" gives id 12, name Soup, browserTimes 30 and
            // saved 4.
            String[] values = related.split("\\&\\*\\&");
            RecipeModel recipe = new RecipeModel();
            // The seven pieces are read by fixed index, in the order toRecipeEntity writes them.
            recipe.id = StringUtils.toLongSafe(values[0]);
            recipe.shipuName = values[1];
            recipe.shipuImage = values[2];
            recipe.userName = values[3];
            recipe.userImage = values[4];
            recipe.browserTimes = StringUtils.toLongSafe(values[5]);
            recipe.saved = StringUtils.toLongSafe(values[6]);
            model.leisi.add(recipe);
        }
        return model;
    }

    private static SPRecipeEntity toRecipeEntity(RecipeDetailModel model) {
        SPRecipeEntity entity = new SPRecipeEntity();
        entity.setId(model.shipu.id);
        entity.setShipuName(model.shipu.shipuName);
        entity.setUserName(model.shipu.userName);
        entity.setUserImage(model.shipu.userImage);
        entity.setUserId(model.shipu.userId);
        entity.setSteps(model.shipu.buzhou);
        entity.setIngredients(model.shipu.cailiao);
        entity.setImage(model.shipu.shipuImage);
        entity.setDescription(model.shipu.description);
        entity.setSaved(model.shipu.saved);
        entity.setTip(model.shipu.tip);
        entity.setBrowserTimes(model.shipu.browserTimes);
        // pingfen is narrowed to float because the entity keeps rating as a Float.
        entity.setRating((float) model.shipu.pingfen);
        entity.setType(model.shipu.type);
        // Stamped in seconds, the same unit updateRecipe uses.
        entity.setUpdateTime(System.currentTimeMillis() / 1000);
        String[] images = {
                model.shipu.stepImage0,
                model.shipu.stepImage1,
                model.shipu.stepImage2,
                model.shipu.stepImage3,
                model.shipu.stepImage4,
                model.shipu.stepImage5,
                model.shipu.stepImage6,
                model.shipu.stepImage7,
                model.shipu.stepImage8,
                model.shipu.stepImage9,
                model.shipu.stepImage10,
                model.shipu.stepImage11,
                model.shipu.stepImage12,
        };
        // Joins the first ImageCount step images with commas: ImageCount 3 with a, b and c gives
        // "a,b,c", while ImageCount 0 or 1 stores only stepImage0; a null image after the first is
        // written as the text "null".
        String steps = model.shipu.stepImage0;
        if (model.shipu.ImageCount > 1) {
            for (int i = 1; i < model.shipu.ImageCount;i++) {
                steps += ("," + images[i]);
            }
        }

        entity.setStepImages(steps);
        // Slots 0 to relatedCount-1 get encoded recipes and the rest get "", which toDetailModel
        // reads as the end of the list; recipes after the sixth are not stored.
        int relatedCount = model.leisi.size();

        for (int i = 0; i < 6; i++) {

            String related = "";
            if (i < relatedCount) {
                RecipeModel recipe = model.leisi.get(i);
                // Seven fields joined by "&*&" in the order toDetailModel reads them; any null
                // field becomes the text "null".
                related = recipe.id + "&*&"
                        + recipe.shipuName + "&*&"
                        + recipe.shipuImage + "&*&"
                        + recipe.userName + "&*&"
                        + recipe.userImage + "&*&"
                        + recipe.browserTimes + "&*&"
                        + recipe.saved;
            }

            if (i == 0) {
                entity.setRelated0(related);
            } else if (i == 1) {
                entity.setRelated1(related);
            } else if (i == 2) {
                entity.setRelated2(related);
            } else if (i == 3) {
                entity.setRelated3(related);
            } else if (i == 4) {
                entity.setRelated4(related);
            } else if (i == 5) {
                entity.setRelated5(related);
            }
        }
        return entity;
    }
}
