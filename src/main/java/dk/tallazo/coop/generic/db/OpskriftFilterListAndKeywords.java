package dk.tallazo.coop.generic.db;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;

import java.sql.SQLException;
import java.util.Collections;

/**
 * @see dk.tallazo.coop.generic.db.OpskriftFilterBase
 * <p/>
 * Handles filtering by a list of recipe ids,
 * also filters by adding keywords to the list shown
 */
public class OpskriftFilterListAndKeywords extends OpskriftFilterBase {

    public OpskriftFilterListAndKeywords() throws SQLException {
    }

    @Override
    public PreparedQuery<Opskrift> buildQuery() throws SQLException {
        QueryBuilder<Opskrift, Integer> queryBuilder = opskriftIntegerDao.queryBuilder();

        Where<Opskrift, Integer> opsWhere = null;
        boolean firstWhere = true;

        // The name filter only narrows a non-empty id list; it never applies on its own.
        if (mIdsList != null && !mIdsList.equals(Collections.EMPTY_LIST) && !mIdsList.isEmpty()) {
            if (firstWhere) {
                opsWhere = queryBuilder.where();
                firstWhere = false;
            }

            opsWhere.in("id", mIdsList);

            if (mFilter != null && !mFilter.equals("")) {
                // Substring match on navn, so a filter of ost becomes LIKE '%ost%'; the pattern is
                // bound as an argument.
                opsWhere.and().like("navn", new SelectArg("%" + mFilter + "%"));
            }
        } else {
            // Unlike OpskriftFilterList, a null or empty id list yields no recipes rather than all
            // of them.
            if (firstWhere) {
                opsWhere = queryBuilder.where();
                firstWhere = false;
            }

            // when we have an empty list of ids, we need to return no results
            opsWhere.in("id", Collections.EMPTY_LIST);
        }

        queryBuilder.orderBy("id", false);

        return queryBuilder.prepare();
    }
}
