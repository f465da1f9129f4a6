package dk.tallazo.coop.generic.db;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.stmt.mapped.MappedPreparedStmt;
import com.j256.ormlite.table.TableInfo;

import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.data.entities.opskrift.KategoriAndUnderkategoriPair;
import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stores the additional constraints that is set for a general query performed by the database
 */
public class OpskriftFilterGeneral extends OpskriftFilterBase {

    private static final String TAG = OpskriftFilterGeneral.class.getSimpleName();

    public OpskriftFilterGeneral() throws SQLException {
    }

    /**
     * prepare the query to be executed, with all the filters set
     */
    @Override
    public PreparedQuery<Opskrift> buildQuery() throws SQLException {
        QueryBuilder<Opskrift, Integer> queryBuilder = opskriftIntegerDao.queryBuilder();

        // Raw type because one branch yields ORMLite's own prepared query and the other a
        // hand-built mapped statement over the same table.
        PreparedQuery realQuery;

        // A null or empty kategori pair list skips all kategori filtering, so every recipe is
        // returned, optionally narrowed by the search text.
        if (mKukIdsList == null || mKukIdsList.equals(Collections.emptyList()) || mKukIdsList.isEmpty()) {
            // no kategori filter: query everything from the opskrifter table, optionally filtered by the search string
            if (mFilter != null && !mFilter.equals("")) {
                Where<Opskrift, Integer> opsWhere = queryBuilder.where();
                // Wildcards on both sides make this a substring match, so a filter of ost matches
                // LIKE '%ost%'; the pattern is bound as an argument.
                opsWhere.like("_searchString", new SelectArg("%" + mFilter + "%"));
            }

            // false means descending, so the highest id comes first, the same order as the ORDER
            // BY id DESC in the kategori branch.
            queryBuilder.orderBy("id", false);

            realQuery = queryBuilder.prepare();
        } else {
            /**
             * One subquery is built per kategori and the subqueries are combined with INTERSECT,
             * so a recipe has to match at least one underkategori in every selected kategori.
             */
            QueryBuilder<KategoriAndUnderkategoriPair, Integer> kukPairQueryBuilder = mKukPairDao.queryBuilder();
            // Only the selected pairs are loaded; their kategori and underkategori ids drive the
            // subqueries built below.
            Where<KategoriAndUnderkategoriPair, Integer> kukPairWhere = kukPairQueryBuilder.where();
            kukPairWhere.in("_id", mKukIdsList);
            // The grouping loop relies on pairs of one kategori being adjacent; without this order
            // a kategori could be split into several intersected subqueries and match fewer
            // recipes.
            kukPairQueryBuilder.orderBy("kategori_id", false);
            List<KategoriAndUnderkategoriPair> kukPairList = kukPairQueryBuilder.query();

            // we now iterate the pairs to create one "INTERSECT"-subquery for each kategoriId
            //
            // (SELECT opskrift_id FROM kukPairToOpskriftMap WHERE underkategori_id IN (1,2,3,63,56)) INTERSECT
            //
            // (SELECT opskrift_id FROM kukPairToOpskriftMap WHERE underkategori_id IN (25,27,31,33,42,46,47,66))
            //
            // we have something like this constructed, when we have
            // [(1,2),(1,3),(1,54),(1,56),(1,63),(2,25),(2,27),(2,31),(2,33),(2,42),(2,46),(2,47),(2,66)]

            kukPairQueryBuilder.selectColumns("_id");

            List<String> subQueriesByKategoriList = new ArrayList<String>();
            // -1 marks that no kategori has been seen yet, so the first pair opens a group without
            // flushing one.
            int currentKategoriId = -1;
            List<Integer> underKat = null;

            for (int i = 0; i < kukPairList.size(); i++) {
                KategoriAndUnderkategoriPair kukPair = kukPairList.get(i);

                if (kukPair.kategori._id != currentKategoriId) {
                    // this is the beginning of a new kategori - we have to "save" the one that we made
                    // this will also be hit when i=0
                    // we do nothing when i == 0, but in all other cases
                    // add the previous underkategori id filter to the subqueries list
                    if (currentKategoriId != -1) {
                        // this will not be hit when i=0

                        String underkategoriIdsString = Util.printList(underKat, ",");

                        String subQuery = String.format(
                                "SELECT opskrift_id FROM kukPairToOpskriftMap WHERE underkategori_id IN (%s)",
                                underkategoriIdsString
                        );

                        subQueriesByKategoriList.add(subQuery);
                    }

                    // underKat is only initialized here - when we start a new list
                    underKat = new ArrayList<Integer>();
                    currentKategoriId = kukPair.kategori._id;
                }

                // in all cases we add the underkategori id
                underKat.add(kukPair.underKategori._id);
            }

            // remember to add the last filter underKat to list
            if (underKat != null && !underKat.isEmpty()) {
                String underkategoriIdsString = Util.printList(underKat, ",");

                String subQuery = String.format(
                        "SELECT opskrift_id FROM kukPairToOpskriftMap WHERE underkategori_id IN (%s)",
                        underkategoriIdsString
                );
                subQueriesByKategoriList.add(subQuery);
            }

            // print using " intersect " as delimiter
            String subqueriesString = Util.printList(subQueriesByKategoriList, " intersect ");

            StringBuilder querySb = new StringBuilder();

            // Ids are inlined as text rather than bound, which is why the statement below gets no
            // arguments.
            querySb.append(String.format("SELECT * FROM opskrifter WHERE _id IN (%s)", subqueriesString));

            if (mFilter != null && !mFilter.equals("")) {
                // Here the filter is matched against navn; a filter of it's adds AND
                // opskrifter.navn LIKE '%it''s%'.
                querySb.append(" AND opskrifter.navn LIKE '%");
                // double the quotes so the filter stays inside the string literal
                querySb.append(mFilter.replace("'", "''"));
                querySb.append("%'");
            }

            // End our sqlExecuteQueryString with an orderBy clause
            querySb.append(" ORDER BY ");
            querySb.append("id");
            querySb.append(" DESC");

            String queryString = querySb.toString();

            // Field types come from the Opskrift table so the rows from SELECT * can be mapped
            // back to Opskrift objects.
            TableInfo<Opskrift, Integer> tableInfo = opskriftIntegerDao.getTableInfo();
            FieldType[] fieldTypes = tableInfo.getFieldTypes();
            // An empty argument array fits a query with no placeholders, since every value is
            // already part of the string.
            realQuery = new MappedPreparedStmt<Opskrift, Integer>(tableInfo, queryString, null, fieldTypes,
                    new ArgumentHolder[0], null, StatementBuilder.StatementType.SELECT);
        }

        return realQuery;
    }
}
