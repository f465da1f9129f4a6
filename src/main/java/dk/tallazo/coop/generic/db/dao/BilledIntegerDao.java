/*
 * ORMLite data access object for Billed rows keyed by Integer ids. Each constructor only passes
 * its arguments to BaseDaoImpl, which supplies all querying and updating.
 */
package dk.tallazo.coop.generic.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.entities.opskrift.Billed;

import java.sql.SQLException;

@SuppressWarnings("unused")
public class BilledIntegerDao extends BaseDaoImpl<Billed, Integer> {
    /**
     * No ConnectionSource is given here, so one has to be set and initialize called before this
     * DAO can run anything.
     */
    protected BilledIntegerDao(Class<Billed> dataClass) throws SQLException {
        super(dataClass);
    }

    public BilledIntegerDao(ConnectionSource connectionSource, Class<Billed> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public BilledIntegerDao(ConnectionSource connectionSource, DatabaseTableConfig<Billed> dbTableConfig) throws SQLException {
        super(connectionSource, dbTableConfig);
    }
}
