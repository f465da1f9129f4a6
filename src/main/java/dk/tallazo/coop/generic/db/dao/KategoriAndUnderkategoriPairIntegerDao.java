/*
 * ORMLite data access object for KategoriAndUnderkategoriPair rows with Integer ids. The
 * constructors forward to BaseDaoImpl, and queryForIdsList adds a lookup that loads every pair
 * whose id column matches one of the given values.
 */
package dk.tallazo.coop.generic.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.entities.opskrift.KategoriAndUnderkategoriPair;

import java.sql.SQLException;
import java.util.List;

@SuppressWarnings("unused")
public class KategoriAndUnderkategoriPairIntegerDao extends BaseDaoImpl<KategoriAndUnderkategoriPair, Integer> {
    protected KategoriAndUnderkategoriPairIntegerDao(Class<KategoriAndUnderkategoriPair> dataClass) throws SQLException {
        super(dataClass);
    }

    public KategoriAndUnderkategoriPairIntegerDao(ConnectionSource connectionSource, Class<KategoriAndUnderkategoriPair> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public KategoriAndUnderkategoriPairIntegerDao(ConnectionSource connectionSource, DatabaseTableConfig<KategoriAndUnderkategoriPair> dbTableConfig) throws SQLException {
        super(connectionSource, dbTableConfig);
    }

    /**
     * @param kukPairIds a list of ids from the database table KategoriAndUnderkategoriPair
     */
    public List<KategoriAndUnderkategoriPair> queryForIdsList(List<Integer> kukPairIds) {
        // Stays null if building or running the query throws, so on a database error the caller
        // gets null rather than an empty list.
        List<KategoriAndUnderkategoriPair> list = null;

        try {
            QueryBuilder<KategoriAndUnderkategoriPair, Integer> queryBuilder = queryBuilder();
            Where<KategoriAndUnderkategoriPair, Integer> kukWhere = queryBuilder.where();
            // Matches rows whose id column equals any value in kukPairIds, so ids 3 and 8 give the
            // pairs stored under 3 and 8.
            kukWhere.in("id", kukPairIds);

            PreparedQuery<KategoriAndUnderkategoriPair> kukQuery = queryBuilder.prepare();
            // Runs the prepared select through BaseDaoImpl.query, which maps each row to a pair
            // object.
            list = query(kukQuery);
        } catch (SQLException e) {
            // The SQLException is only printed and not rethrown, so this method never throws it.
            e.printStackTrace();
        }

        return list;
    }
}
