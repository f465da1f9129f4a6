/*
 * Contract for objects that build an ORMLite prepared query of T.
 */
package dk.tallazo.coop.generic.db;

import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;

public interface FilterBase<T>
{
  public PreparedQuery<T> buildQuery() throws SQLException;
}
