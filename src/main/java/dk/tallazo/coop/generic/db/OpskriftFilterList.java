/*
 * Builds the recipe query for a fixed list of recipe ids. buildQuery opens a where clause only
 * when the id list has entries, keeps just those ids, and sorts by id from highest to lowest.
 */
package dk.tallazo.coop.generic.db;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;

import java.sql.SQLException;
import java.util.Collections;

/**
 * @see dk.tallazo.coop.generic.db.OpskriftFilterBase
 * <p/>
 * Handles filtering by a list of recipe ids
 */
public class OpskriftFilterList extends OpskriftFilterBase {

    public OpskriftFilterList() throws SQLException {
    }

    @Override
    public PreparedQuery<Opskrift> buildQuery() throws SQLException {
        QueryBuilder<Opskrift, Integer> queryBuilder = opskriftIntegerDao.queryBuilder();

        Where<Opskrift, Integer> opsWhere = null;
        boolean firstWhere = true;

        // A null or empty id list adds no where clause, so the prepared query returns every
        // recipe.
        if (mIdsList != null && !mIdsList.equals(Collections.EMPTY_LIST) && !mIdsList.isEmpty()) {
            if (firstWhere) {
                opsWhere = queryBuilder.where();
                firstWhere = false;
            }

            opsWhere.in("id", mIdsList);
        }

        // Passing false sorts descending, so ids 9, 4, 7 come back as 9, 7, 4.
        queryBuilder.orderBy("id", false);

        return queryBuilder.prepare();
    }
}
