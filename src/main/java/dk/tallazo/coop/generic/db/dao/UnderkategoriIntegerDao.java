/*
 * ORMLite DAO for Underkategori rows keyed by Integer; it declares only the base constructors, so
 * all its behaviour comes from BaseDaoImpl.
 */
package dk.tallazo.coop.generic.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.entities.opskrift.Underkategori;

import java.sql.SQLException;

public class UnderkategoriIntegerDao extends BaseDaoImpl<Underkategori, Integer> {

    /**
     * A connection source must be set and the DAO initialized before any query runs.
     */
    protected UnderkategoriIntegerDao(Class<Underkategori> dataClass) throws SQLException {
        super(dataClass);
    }

    public UnderkategoriIntegerDao(ConnectionSource connectionSource, Class<Underkategori> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public UnderkategoriIntegerDao(ConnectionSource connectionSource, DatabaseTableConfig<Underkategori> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }


}
