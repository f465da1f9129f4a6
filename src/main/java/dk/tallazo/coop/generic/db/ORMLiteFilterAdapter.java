/*
 * List adapter whose query comes from an OpskriftFilterBase and is built once, in the constructor.
 * The filter is kept in mFilter, and later changes to it reach the cursor only through a new
 * query.
 */
package dk.tallazo.coop.generic.db;

import android.app.Activity;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;

public class ORMLiteFilterAdapter<T> extends ORMLiteQueryAdapter<T>
{

  @SuppressWarnings("unused")
  private static final String LOG_TAG = ORMLiteFilterAdapter.class.getSimpleName();
  protected OpskriftFilterBase mFilter;

  @SuppressWarnings("unchecked")
  public ORMLiteFilterAdapter(Activity caller, OpskriftFilterBase query, OrmLiteSqliteOpenHelper dbh, ListItemBinder<T> vb, Class<T> clazz) throws SQLException {
    super(caller, (PreparedQuery<T>) query.buildQuery(), dbh, vb, clazz);
    mFilter = query;
  }
}
