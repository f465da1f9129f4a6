/*
 * ORMLite data access object for Maerke rows keyed by Integer ids. Its constructors only forward
 * to BaseDaoImpl, which does all querying and updating.
 */
package dk.tallazo.coop.generic.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.entities.opskrift.Maerke;

import java.sql.SQLException;

@SuppressWarnings("unused")
public class MaerkeIntegerDao extends BaseDaoImpl<Maerke, Integer> {
    /**
     * Leaves the DAO without a connection, so a ConnectionSource must be set and initialize called
     * first.
     */
    protected MaerkeIntegerDao(Class<Maerke> dataClass) throws SQLException {
        super(dataClass);
    }

    public MaerkeIntegerDao(ConnectionSource connectionSource, Class<Maerke> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public MaerkeIntegerDao(ConnectionSource connectionSource, DatabaseTableConfig<Maerke> dbTableConfig) throws SQLException {
        super(connectionSource, dbTableConfig);
    }
}
