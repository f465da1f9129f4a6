/*
 * ORMLite DAO for ShoppingListIngredient rows keyed by Integer; it has only the three base
 * constructors, so every operation comes from BaseDaoImpl.
 */
package dk.tallazo.coop.generic.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.entities.shoppinglist.ShoppingListIngredient;

import java.sql.SQLException;

public class ShoppingListIngredientIntegerDao extends BaseDaoImpl<ShoppingListIngredient, Integer> {
    /**
     * Leaves the connection source unset; it must be supplied and the DAO initialized before use.
     */
    protected ShoppingListIngredientIntegerDao(Class<ShoppingListIngredient> dataClass) throws SQLException {
        super(dataClass);
    }

    public ShoppingListIngredientIntegerDao(ConnectionSource connectionSource, Class<ShoppingListIngredient> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public ShoppingListIngredientIntegerDao(ConnectionSource connectionSource, DatabaseTableConfig<ShoppingListIngredient> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }
}
