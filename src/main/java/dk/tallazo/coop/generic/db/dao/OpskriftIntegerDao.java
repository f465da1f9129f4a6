/*
 * Works out which rows of the opskrifter table must be deleted, updated or added to match an
 * incoming set of MD5ListItem ids, and builds ORMLite queries that load recipes. Each diff comes
 * in two forms: one compares an existing id list with md5Array in memory, and the other runs the
 * same comparison in SQL against the md5List table. Every raw SQL query goes through
 * makeListFromQuery, which reads the first column of each row as an Integer. The query helpers
 * that catch SQLException print it and return null, so callers must check for null.
 */
package dk.tallazo.coop.generic.db.dao;

import android.database.Cursor;
import android.util.Log;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.entities.opskrift.KUKPairToOpskriftMap;
import dk.tallazo.coop.generic.data.entities.opskrift.MD5ListItem;
import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OpskriftIntegerDao extends BaseDaoImpl<Opskrift, Integer> {


    private static final String TAG = OpskriftIntegerDao.class.getSimpleName();
    /**
     * Has no elements, so one shared instance serves every compileStatement call and maps no
     * column types.
     */
    private static final FieldType[] noFieldTypes = new FieldType[0];

    /**
     * Takes no connection source, so under ORMLite one must be set and the DAO initialized before
     * use.
     */
    protected OpskriftIntegerDao(Class<Opskrift> dataClass) throws SQLException {
        super(dataClass);
    }

    public OpskriftIntegerDao(ConnectionSource connectionSource, Class<Opskrift> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public OpskriftIntegerDao(ConnectionSource connectionSource, DatabaseTableConfig<Opskrift> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    //what ids are already stored in the opskriftDatabase?
    public List<Integer> getAllPersistedIdsList() throws SQLException {
        // Reads the id column, not _id, of every opskrifter row; an empty table gives an empty
        // list.
        List<Integer> itemsIds = new ArrayList<>();

        String query = "SELECT id FROM opskrifter";
        OpskriftIntegerDao.makeListFromQuery(this, itemsIds, query);

        return itemsIds;
    }

    public List<Integer> getItemsToDeleteList(List<Integer> existingIds, MD5ListItem[] md5Array) throws SQLException {
        // Works on a copy so existingIds is not changed; removeAll drops every occurrence of each
        // incoming id. For example, existing [1, 2, 3] and incoming [2, 3, 4] leave [1].
        List<Integer> listOfIdsToBeDeleted = new ArrayList<>(existingIds);

        List<Integer> incomeIds = new ArrayList<>(md5Array.length);
        for (MD5ListItem item : md5Array) {
            incomeIds.add(item.id);
        }
        //remove all incomeIds
        listOfIdsToBeDeleted.removeAll(incomeIds);


        //get dash Ids
        List<Integer> listOfDashIdsToBeDeleted = new ArrayList<>(listOfIdsToBeDeleted.size());
        // List.toString turns [1, 5] into "[1, 5]", and removing the brackets gives "1, 5" for the
        // IN list. The query then maps these id values to _id values, so the method returns _id
        // values, not ids.
        String listOfIdsToBeDeletedString = listOfIdsToBeDeleted.toString();
        //cut off braces
        String substring = listOfIdsToBeDeletedString.substring(1, listOfIdsToBeDeletedString.length() - 1);
        String deleted_IdsQuery = String.format("SELECT %s FROM %s WHERE %s IN (%s)",
                "_id", "opskrifter", "id", substring);
        OpskriftIntegerDao.makeListFromQuery(this, listOfDashIdsToBeDeleted, deleted_IdsQuery);
        return listOfDashIdsToBeDeleted;
    }

    /**
     * Gets the same kind of result from the md5List table: opskrifter ids EXCEPT md5List ids, with
     * duplicates merged. The outer query then maps them to _id values.
     */
    public List<Integer> getItemsToDeleteList() throws SQLException {
        List<Integer> deletedItemsIds = new ArrayList<>();

        //make comparison of ids
        String fieldsToSelectMain = String.format("%s.%s",
                "opskrifter",
                "id");

        String fieldsToSelectSecondary = String.format("%s.%s",
                "md5List",
                "id");

        String subQuery = String.format("SELECT %s FROM %s",
                fieldsToSelectSecondary,
                "md5List");

        String deletedIdsQuery = String.format("SELECT %s FROM %s EXCEPT %s ",
                fieldsToSelectMain,
                "opskrifter",
                subQuery);

        String deleted_IdsQuery = String.format("SELECT %s FROM %s WHERE %s IN (%s)",
                "_id", "opskrifter", "id", deletedIdsQuery);

        OpskriftIntegerDao.makeListFromQuery(this, deletedItemsIds, deleted_IdsQuery);

        return deletedItemsIds;
    }

    public List<Integer> getItemsToModifyList(List<Integer> existingIds, MD5ListItem[] md5Array) {
        // Keeps the ids found on both sides, in existingIds order: [1, 2, 3] against [2, 3, 4]
        // gives [2, 3]. No md5 values are compared, so every shared id counts.
        List<Integer> ids = new ArrayList<>(existingIds);

        List<Integer> incomeIds = new ArrayList<>(md5Array.length);
        for (MD5ListItem item : md5Array) {
            incomeIds.add(item.id);
        }

        ids.retainAll(incomeIds);
        return ids;
    }

    /**
     * Joins on id and keeps rows whose stored md5 differs from md5Value. Only the first column,
     * opskrifter.id, is read, so the selected md5 column does not reach the result.
     */
    public List<Integer> getItemsToModifyList() throws SQLException {
        List<Integer> updatedItemsIds = new ArrayList<>();

        String fieldsToSelect = String.format("%s.%s, %s.%s",
                "opskrifter", "id",
                "opskrifter", "md5");

        String onClause = String.format("(%s.%s = %s.%s)",
                "opskrifter", "id",
                "md5List", "id");

        String whereClause = String.format("%s.%s != %s.%s",
                "opskrifter", "md5",
                "md5List", "md5Value");

        String modifiedQuery = String.format("SELECT %s FROM %s JOIN %s ON %s WHERE %s",
                fieldsToSelect,
                "opskrifter", "md5List",
                onClause,
                whereClause);

        OpskriftIntegerDao.makeListFromQuery(this, updatedItemsIds, modifiedQuery);


        return updatedItemsIds;
    }

    public List<Integer> getItemsToAddList(List<Integer> existingIds, MD5ListItem[] md5Array) {
        // Removes the stored ids from a copy of the incoming ids, keeping md5Array order: existing
        // [1, 2, 3] with incoming [2, 3, 4] gives [4].
        List<Integer> incomeIds = new ArrayList<>(md5Array.length);
        for (MD5ListItem item : md5Array) {
            incomeIds.add(item.id);
        }

        List<Integer> listOfIdsToBeAdded = new ArrayList<>(incomeIds);
        listOfIdsToBeAdded.removeAll(existingIds);

        return listOfIdsToBeAdded;
    }

    /**
     * Returns md5List ids EXCEPT opskrifter ids, meaning ids offered but not yet stored, with
     * duplicates merged.
     */
    public List<Integer> getItemsToAddList() throws SQLException {
        List<Integer> newItemsIds = new ArrayList<>();

        String subQueryAllIdsFromOpskrift = String.format("SELECT %s FROM %s",
                "id",
                "opskrifter");

        String subQueryIdsToAdd = String.format("SELECT %s FROM %s EXCEPT %s",
                "id",
                "md5List",
                subQueryAllIdsFromOpskrift);


        OpskriftIntegerDao.makeListFromQuery(this, newItemsIds, subQueryIdsToAdd);

        return newItemsIds;
    }

    public static void makeListFromQuery(Dao<Opskrift, Integer> opsDao, List<Integer> destinationIdsList, String modifiedQuery) throws SQLException {
        // queryRaw returns each row as strings and only index 0 is read, so the query's first
        // selected column must be the id.
        GenericRawResults<String[]> modifiedItemIdsRawResults = opsDao.queryRaw(modifiedQuery);
        for (String[] modifiedItem : modifiedItemIdsRawResults) {
            // A null or unparsable cell is logged and still added as 0, so the list has one entry
            // per row.
            Integer value = 0;
            try{
                value = Integer.parseInt(modifiedItem[0]);
            }catch (Exception e){
                Log.e(TAG, "error parsing id from md5list "+modifiedItem[0],e);
            }
            destinationIdsList.add(value);
        }
        modifiedItemIdsRawResults.closeableIterator().close();
    }

    public Cursor cursorForSQLString(DatabaseConnection dbConn, String statement) {
        Cursor cursor = null;

        try {
            // The cast works only with ORMLite's Android connection. On SQLException this returns
            // null, and the caller must close the returned Cursor.
            AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) dbConn.compileStatement(statement, StatementBuilder.StatementType.SELECT, noFieldTypes);
            cursor = compiledStatement.getCursor();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return cursor;
    }


    /**
     * Prepares a query for recipes whose id is in the list but does not run it; returns null if
     * building fails.
     */
    public static PreparedQuery<Opskrift> queryForIdsList(Dao<Opskrift, Integer> opsDao, List<Integer> opskrifterIdsList) {
        PreparedQuery<Opskrift> query = null;
        try {
            QueryBuilder<Opskrift, Integer> queryBuilder = opsDao.queryBuilder();
            queryBuilder.where().in("id", opskrifterIdsList);
            query = queryBuilder.prepare();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return query;
    }

    public static PreparedQuery<Opskrift> queryForAllAsPreparedQuery(Dao<Opskrift, Integer> opsDao) {
        PreparedQuery<Opskrift> query = null;
        try {
            QueryBuilder<Opskrift, Integer> queryBuilder = opsDao.queryBuilder();
            query = queryBuilder.prepare();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return query;
    }

    /**
     * Returns the first row whose id column matches, or null if none matches or the query fails.
     */
    public Opskrift queryForOpskriftId(Integer id) {
        Opskrift opskrift = null;
        try {
            QueryBuilder<Opskrift, Integer> queryBuilder = this.queryBuilder();
            queryBuilder.where().eq("id", id);
            PreparedQuery<Opskrift> query = queryBuilder.prepare();
            opskrift = this.queryForFirst(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return opskrift;
    }

    /**
     * The map query keeps rows whose kategoriAndUnderkategoriPair_id is in the list and is placed
     * as a subquery in the IN clause on id, so it all runs as one SQL statement.
     */
    public PreparedQuery<Opskrift> getOpskriftsForCategoriesList(Dao<KUKPairToOpskriftMap, Integer> kukMapDao,
                                                                 List<Integer> kategoriAndUndercategoriIdsList) {
        PreparedQuery<Opskrift> query = null;
        try {
            //select Opskrift where id is in the matching map entries
            QueryBuilder<Opskrift, Integer> queryBuilder = this.queryBuilder();
            QueryBuilder<KUKPairToOpskriftMap, Integer> kukMapQueryBuilder = kukMapDao.queryBuilder();
            kukMapQueryBuilder.where().in("kategoriAndUnderkategoriPair_id"
                                                                  , kategoriAndUndercategoriIdsList);
            queryBuilder.where().in("id"
                                           , kukMapQueryBuilder);
            query = queryBuilder.prepare();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return query;
    }

    public List<Integer> getFilteredList(){
        // Returns the shared immutable empty list, so adding to the result throws
        // UnsupportedOperationException.
        return Collections.EMPTY_LIST;
    }


}
