/*
 * ORMLite data access object for Ingrediens rows with Integer ids. Its constructors only forward
 * to BaseDaoImpl, which does all reading and writing.
 */
package dk.tallazo.coop.generic.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.entities.opskrift.Ingrediens;

import java.sql.SQLException;

@SuppressWarnings("unused")
public class IngrediensIntegerDao extends BaseDaoImpl<Ingrediens, Integer> {
    /**
     * Built without a ConnectionSource, so the DAO cannot query until a connection is set and
     * initialize is called.
     */
    protected IngrediensIntegerDao(Class<Ingrediens> dataClass) throws SQLException {
        super(dataClass);
    }

    public IngrediensIntegerDao(ConnectionSource connectionSource, Class<Ingrediens> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public IngrediensIntegerDao(ConnectionSource connectionSource, DatabaseTableConfig<Ingrediens> dbTableConfig) throws SQLException {
        super(connectionSource, dbTableConfig);
    }
}
