/*
 * Shows the rows of an ORMLite prepared query in an Android list. The query is compiled on a
 * read-only connection into a raw Cursor that backs this CursorAdapter. Each row is turned back
 * into a T by the same query's mapRow, and a ListItemBinder creates and fills the row views. The
 * calling activity manages the cursor, and every cursor swap passes through changeCursor so that
 * management moves to the new cursor. The activity is held only through a weak reference.
 */
package dk.tallazo.coop.generic.db;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;

import java.lang.ref.WeakReference;
import java.sql.SQLException;

public class ORMLiteQueryAdapter<T> extends CursorAdapter
{

  public static final String TAG = ORMLiteQueryAdapter.class.getSimpleName();
  protected OrmLiteSqliteOpenHelper mDbHelper;
  private WeakReference<Activity> mWeakActivity;
  protected ListItemBinder<T> mVb;
  protected PreparedQuery<T> mQuery;
  protected Class<T> mDataType;
  /**
   * Position of the row bound just before, and -1 until the first bind; binding rows 3 then 4
   * passes 3 as lastPosition for row 4.
   */
  protected int lastPosition = -1;

  public interface ListItemBinder<T> {
    void setItemContent(View listItem, int position, int lastPosition, int count, boolean first, boolean last, T t);
    View newView(Context context, ViewGroup parent);
  }

  public ORMLiteQueryAdapter(Activity caller, PreparedQuery<T> query, OrmLiteSqliteOpenHelper dbh, ListItemBinder<T> vb, Class<T> clazz) throws SQLException
  {
    // The casts assume ORMLite's Android backend; the query runs here, and its cursor becomes the
    // adapter's first cursor.
    super(caller, ((AndroidCompiledStatement)query.compile(dbh.getConnectionSource().getReadOnlyConnection())).getCursor());
    this.mQuery = query;
    mWeakActivity = new WeakReference<Activity>(caller);
    caller.startManagingCursor(getCursor());
    this.mVb = vb;
    mDbHelper = dbh;
    this.mDataType = clazz;
  }

  /**
   * Swaps in a cursor for an Opskrift query but leaves mQuery unchanged, so rows are still mapped
   * by the constructor's query; the same holds for changeQuery.
   */
  public void changeQueryO(PreparedQuery<Opskrift> q) throws SQLException
  {
    ConnectionSource connectionSource = mDbHelper.getConnectionSource();
    DatabaseConnection readOnlyConnection = connectionSource.getReadOnlyConnection();
    changeCursor(((AndroidCompiledStatement)q.compile(readOnlyConnection)).getCursor());
  }

  public void changeQuery(PreparedQuery<T> q) throws SQLException
  {
    ConnectionSource connectionSource = mDbHelper.getConnectionSource();
    DatabaseConnection readOnlyConnection = connectionSource.getReadOnlyConnection();
    changeCursor(((AndroidCompiledStatement)q.compile(readOnlyConnection)).getCursor());
  }

  /**
   * The old cursor is released from the activity before the superclass closes it, and the new one
   * is handed over afterwards. If the activity is gone, the swap happens unmanaged.
   */
  @Override
  public void changeCursor(Cursor cursor)
  {
    Activity caller = mWeakActivity.get();
    if (caller != null) {
      caller.stopManagingCursor(getCursor());
    }
    super.changeCursor(cursor);
    if (caller != null) {
      caller.startManagingCursor(getCursor());
    }
  }


  /**
   * Reruns the current cursor's query in place and returns Cursor.requery's success flag.
   */
  public boolean requery()
  {
    return getCursor().requery();
  }

  /**
   * Returns the mapped T for the row, or null after logging if mapping fails, unlike bindView,
   * which rethrows.
   */
  @Override
  public Object getItem(int position)
  {
    Cursor cursor = (Cursor) super.getItem(position);
    T dto = null;
    try {
      dto = mQuery.mapRow(new AndroidDatabaseResults(cursor));
    } catch (SQLException e) {
      Log.e(TAG, "", e);
    }
    return dto;
  }

  @Override
  public void bindView(View listItem, Context context, Cursor cursor)
  {

    try {
      T dto = mQuery.mapRow(new AndroidDatabaseResults(cursor));
      final int count = cursor.getCount();
      final boolean isFirst = cursor.isFirst();
      final boolean isLast = cursor.isLast();
      mVb.setItemContent(listItem, cursor.getPosition(), lastPosition, count, isFirst, isLast, dto);
      lastPosition = cursor.getPosition();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }


  /**
   * The cursor is ignored; the binder alone builds the view.
   */
  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent)
  {
    return mVb.newView(context, parent);
  }
}
