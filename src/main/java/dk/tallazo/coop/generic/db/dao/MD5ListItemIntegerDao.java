/*
 * ORMLite data access object for MD5ListItem rows with Integer ids. It adds nothing to
 * BaseDaoImpl; the constructors only forward their arguments to it.
 */
package dk.tallazo.coop.generic.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.entities.opskrift.MD5ListItem;

import java.sql.SQLException;

@SuppressWarnings("unused")
public class MD5ListItemIntegerDao extends BaseDaoImpl<MD5ListItem, Integer> {
    protected MD5ListItemIntegerDao(Class<MD5ListItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public MD5ListItemIntegerDao(ConnectionSource connectionSource, Class<MD5ListItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Takes the table mapping from the supplied config rather than reading annotations on
     * MD5ListItem.
     */
    public MD5ListItemIntegerDao(ConnectionSource connectionSource, DatabaseTableConfig<MD5ListItem> dbTableConfig) throws SQLException {
        super(connectionSource, dbTableConfig);
    }
}
