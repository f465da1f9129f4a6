/*
 * ORMLite DAO for ShoppingListItem rows keyed by Integer, plus static helpers that create lists
 * and add or remove ingredients. Each helper gets the application-wide DatabaseHelper from
 * MyApplication and asks it for the DAO it needs, so none of them uses the instance it is called
 * on. MyApplication's instance must exist before any helper runs.
 */
package dk.tallazo.coop.generic.db.dao;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.data.entities.shoppinglist.ShoppingListIngredient;
import dk.tallazo.coop.generic.data.entities.shoppinglist.ShoppingListItem;
import dk.tallazo.coop.generic.db.DatabaseHelper;

import java.sql.SQLException;
import java.util.Date;

public class ShoppingListIntegerDao extends BaseDaoImpl <ShoppingListItem, Integer> {


    private static final String TAG = ShoppingListIntegerDao.class.getSimpleName();

    protected ShoppingListIntegerDao(Class<ShoppingListItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public ShoppingListIntegerDao(ConnectionSource connectionSource, Class<ShoppingListItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public ShoppingListIntegerDao(ConnectionSource connectionSource, DatabaseTableConfig<ShoppingListItem> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public static void createShoppingList(String name, Date date) {
        try {
            DatabaseHelper databaseHelper = MyApplication.getInstance().getDatabaseHelper();
            // The cast needs the helper to return this class for ShoppingListItem. A failed create
            // is logged and not rethrown, so callers cannot tell that it failed.
            ShoppingListIntegerDao dao = (ShoppingListIntegerDao) databaseHelper.getDao(ShoppingListItem.class);
            ShoppingListItem item = new ShoppingListItem();
            item.name = name;
            item.date = date;
            dao.create(item);

        } catch (SQLException e) {
            Log.e(TAG, "", e);
        }
    }

    public static void addIngredient(String text, ShoppingListItem parent) throws SQLException {
        DatabaseHelper mHelper = MyApplication.getInstance().getDatabaseHelper();

        ShoppingListIngredient item = new ShoppingListIngredient();
        // A new ingredient starts with state false and is linked to parent; unlike
        // createShoppingList, this method lets SQLException reach the caller.
        item.state = false;
        item.name = text;
        item.parent = parent;
        Dao<ShoppingListIngredient, ?> dao = mHelper.getDao(ShoppingListIngredient.class);
        dao.create(item);
    }

    /**
     * Deletes the row matching ingredient's id. SQLException propagates.
     */
    public static void removeIngredient(ShoppingListIngredient ingredient) throws SQLException {
        DatabaseHelper mHelper = MyApplication.getInstance().getDatabaseHelper();
        // The DAO is fetched from the helper on each call rather than kept in a field.
        Dao<ShoppingListIngredient, ?> dao = mHelper.getDao(ShoppingListIngredient.class);
        dao.delete(ingredient);
    }


}
