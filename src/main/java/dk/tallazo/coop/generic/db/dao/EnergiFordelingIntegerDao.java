/*
 * ORMLite data access object for EnergiFordeling rows keyed by Integer ids. All behaviour comes
 * from BaseDaoImpl, and the constructors do nothing beyond forwarding their arguments to it.
 */
package dk.tallazo.coop.generic.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.entities.opskrift.EnergiFordeling;

import java.sql.SQLException;

@SuppressWarnings("unused")
public class EnergiFordelingIntegerDao extends BaseDaoImpl<EnergiFordeling, Integer> {
    protected EnergiFordelingIntegerDao(Class<EnergiFordeling> dataClass) throws SQLException {
        super(dataClass);
    }

    public EnergiFordelingIntegerDao(ConnectionSource connectionSource, Class<EnergiFordeling> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Uses the supplied table config for the field mapping instead of scanning EnergiFordeling for
     * annotations.
     */
    public EnergiFordelingIntegerDao(ConnectionSource connectionSource, DatabaseTableConfig<EnergiFordeling> dbTableConfig) throws SQLException {
        super(connectionSource, dbTableConfig);
    }
}
