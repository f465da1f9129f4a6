/*
 * ORMLite data access object for KUKPairToOpskriftMap rows with Integer ids. It declares no
 * queries of its own, and each constructor simply forwards to BaseDaoImpl.
 */
package dk.tallazo.coop.generic.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.entities.opskrift.KUKPairToOpskriftMap;

import java.sql.SQLException;

@SuppressWarnings("unused")
public class KUKPairToOpskriftMapIntegerDao extends BaseDaoImpl<KUKPairToOpskriftMap, Integer> {
    protected KUKPairToOpskriftMapIntegerDao(Class<KUKPairToOpskriftMap> dataClass) throws SQLException {
        super(dataClass);
    }

    public KUKPairToOpskriftMapIntegerDao(ConnectionSource connectionSource, Class<KUKPairToOpskriftMap> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Takes column mapping from the given table config, so the annotations on KUKPairToOpskriftMap
     * are not read for it.
     */
    public KUKPairToOpskriftMapIntegerDao(ConnectionSource connectionSource, DatabaseTableConfig<KUKPairToOpskriftMap> dbTableConfig) throws SQLException {
        super(connectionSource, dbTableConfig);
    }
}
