/*
 * ORMLite data access object for Kategori rows keyed by Integer ids. Every constructor passes its
 * arguments on to BaseDaoImpl, which supplies all data access.
 */
package dk.tallazo.coop.generic.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.entities.opskrift.Kategori;

import java.sql.SQLException;

@SuppressWarnings("unused")
public class KategoriIntegerDao extends BaseDaoImpl<Kategori, Integer> {
    /**
     * Without a ConnectionSource the DAO needs one set, and initialize called, before it can be
     * used.
     */
    protected KategoriIntegerDao(Class<Kategori> dataClass) throws SQLException {
        super(dataClass);
    }

    public KategoriIntegerDao(ConnectionSource connectionSource, Class<Kategori> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public KategoriIntegerDao(ConnectionSource connectionSource, DatabaseTableConfig<Kategori> dbTableConfig) throws SQLException {
        super(connectionSource, dbTableConfig);
    }
}
