/*
 * ORMLite data access object for DelOpskriftToOpskriftMap rows with Integer ids. It adds no
 * methods of its own, and each constructor hands its arguments straight to BaseDaoImpl for setup.
 */
package dk.tallazo.coop.generic.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.entities.opskrift.DelOpskriftToOpskriftMap;

import java.sql.SQLException;

@SuppressWarnings("unused")
public class DelOpskriftToOpskriftMapIntegerDao extends BaseDaoImpl<DelOpskriftToOpskriftMap, Integer> {
    /**
     * This form leaves the DAO without a connection; a ConnectionSource must be set and initialize
     * called before it is queried.
     */
    protected DelOpskriftToOpskriftMapIntegerDao(Class<DelOpskriftToOpskriftMap> dataClass) throws SQLException {
        super(dataClass);
    }

    public DelOpskriftToOpskriftMapIntegerDao(ConnectionSource connectionSource, Class<DelOpskriftToOpskriftMap> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public DelOpskriftToOpskriftMapIntegerDao(ConnectionSource connectionSource, DatabaseTableConfig<DelOpskriftToOpskriftMap> dbTableConfig) throws SQLException {
        super(connectionSource, dbTableConfig);
    }
}
