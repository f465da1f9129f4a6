/*
 * ORMLite data access object for DelOpskrift rows with Integer ids. The three constructors only
 * forward to BaseDaoImpl, which provides every query and update method used on this table.
 */
package dk.tallazo.coop.generic.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.entities.opskrift.DelOpskrift;

import java.sql.SQLException;

@SuppressWarnings("unused")
public class DelOpskriftIntegerDao extends BaseDaoImpl<DelOpskrift, Integer> {
    protected DelOpskriftIntegerDao(Class<DelOpskrift> dataClass) throws SQLException {
        super(dataClass);
    }

    public DelOpskriftIntegerDao(ConnectionSource connectionSource, Class<DelOpskrift> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Reads the table layout from the given config rather than from annotations on DelOpskrift.
     */
    public DelOpskriftIntegerDao(ConnectionSource connectionSource, DatabaseTableConfig<DelOpskrift> dbTableConfig) throws SQLException {
        super(connectionSource, dbTableConfig);
    }
}
