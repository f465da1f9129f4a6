/*
 * Collects the inputs of an Opskrift query through setters that return this for chaining: a query
 * string, KategoriAndUnderkategoriPair ids and a list of plain ids. Subclasses build the
 * PreparedQuery from these inputs. The constructor takes the DatabaseHelper from MyApplication's
 * instance and fetches both DAOs, so the application must be set up first. getCursor compiles
 * whatever buildQuery returns at call time on a read-only connection.
 */
package dk.tallazo.coop.generic.db;

import android.database.Cursor;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.data.entities.opskrift.KategoriAndUnderkategoriPair;
import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;
import dk.tallazo.coop.generic.db.dao.KategoriAndUnderkategoriPairIntegerDao;
import dk.tallazo.coop.generic.db.dao.OpskriftIntegerDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class OpskriftFilterBase implements FilterBase<Opskrift> {

  public static final int OPSKRIFTFILTERTYPE_GENERAL = 0;
  public static final int OPSKRIFTFILTERTYPE_AKTUELT = 1;
  public static final int OPSKRIFTFILTERTYPE_FAVORITS = 2;
  protected DatabaseHelper databaseHelper;
  protected OpskriftIntegerDao opskriftIntegerDao;
  protected KategoriAndUnderkategoriPairIntegerDao mKukPairDao;

  public OpskriftFilterBase() throws SQLException {
    super();
    databaseHelper = MyApplication.getInstance().getDatabaseHelper();
    opskriftIntegerDao = (OpskriftIntegerDao) databaseHelper.getDao(Opskrift.class);
    mKukPairDao = (KategoriAndUnderkategoriPairIntegerDao) databaseHelper.getDao(KategoriAndUnderkategoriPair.class);
  }

  /* Query information */
  protected String mFilter;
  protected List<Integer> mKukIdsList = new ArrayList<Integer>();
  protected List<Integer> mIdsList = new ArrayList<Integer>();

  /**
   * constraint must not be null; its text at this moment is copied into mFilter.
   */
  public OpskriftFilterBase setQueryString(CharSequence constraint) {
    this.mFilter = constraint.toString();
    return this;
  }

  public String getQueryString() {
    return this.mFilter;
  }

  public OpskriftFilterBase addKategoriAndUnderkategoriPairById(Integer kukPairId) {
    mKukIdsList.add(kukPairId);
    return this;
  }

  /**
   * The list is cleared before copying, so passing the list from
   * getAllKategoriAndUnderkategoriPairIds, which is this same list, leaves it empty.
   */
  public OpskriftFilterBase setAllKategoriAndUnderkategoriPairByIds(List<Integer> kukPairIds) {
    mKukIdsList.clear();
    mKukIdsList.addAll(kukPairIds);
    return this;
  }

  /**
   * Returns the live list, so changes made through it change the filter.
   */
  public List<Integer> getAllKategoriAndUnderkategoriPairIds() {
    return mKukIdsList;
  }

  public OpskriftFilterBase addId(Integer id) {
    mIdsList.add(id);
    return this;
  }

  public OpskriftFilterBase clearIdsList() {
    mIdsList.clear();
    return this;
  }

  /**
   * Appends the ids and keeps any duplicates.
   */
  public OpskriftFilterBase addAllIdsList(Collection<? extends Integer> idsList) {
    mIdsList.addAll(idsList);
    return this;
  }

  /**
   * Calls buildQuery again on each call, so the cursor reflects the filter's inputs as they are
   * now.
   */
  public Cursor getCursor() throws android.database.SQLException, SQLException {
    ConnectionSource connectionSource = databaseHelper.getConnectionSource();
    DatabaseConnection readOnlyConnection = connectionSource.getReadOnlyConnection();
    return ((AndroidCompiledStatement) buildQuery().compile(readOnlyConnection)).getCursor();
  }

  @Override
  public abstract PreparedQuery<Opskrift> buildQuery() throws SQLException;
}
