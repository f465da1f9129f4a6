/*
 * ORMLite join table that links DelOpskrift rows to Opskrift rows through the delOpskrift_id and
 * opskrift_id foreign columns; it has no Gson mapping and does nothing before persisting.
 */
package dk.tallazo.coop.generic.data.entities.opskrift;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.data.entities.BaseEntity;
import dk.tallazo.coop.generic.db.dao.DelOpskriftToOpskriftMapIntegerDao;

@DatabaseTable(tableName = "delOpskriftToOpskriftMap", daoClass = DelOpskriftToOpskriftMapIntegerDao.class)
public class DelOpskriftToOpskriftMap extends BaseEntity {
	/**
	 * Name of the 'delOpskrift_id' column in the database.
	 */
	public static final String DELOPSKRIFT_FIELD_NAME = "delOpskrift_id";

	/**
	 * Name of the 'opskrift_id' column in the database.
	 */
	public static final String OPSKRIFT_FIELD_NAME = "opskrift_id";

	/**
	 * uniqueCombo on both foreign fields makes the pair unique together, so one DelOpskrift may
	 * link to many Opskrift rows but each pair only once.
	 */
	@DatabaseField(foreign = true, uniqueCombo = true,
			columnName = DELOPSKRIFT_FIELD_NAME)
	public DelOpskrift delOpskrift;
	
	@DatabaseField(foreign = true, uniqueCombo = true,
			columnName = OPSKRIFT_FIELD_NAME)
	public Opskrift opskrift;

	@Override
	public void preProcessBeforePersisting() {
		// NOP
	}
}
