/*
 * Maerke carries a maerkeNavn read from the JSON key MaerkeNavn and stored in the maerker table,
 * together with a foreign key to its Ingrediens.
 */
package dk.tallazo.coop.generic.data.entities.opskrift;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.data.entities.BaseEntity;
import dk.tallazo.coop.generic.db.dao.MaerkeIntegerDao;

@DatabaseTable(tableName = "maerker", daoClass = MaerkeIntegerDao.class)
public class Maerke extends BaseEntity {

	public static final String MAERKENAVN_FIELD_NAME = "maerkeNavn";

	public static final String INGREDIENS_FIELD_NAME = "ingrediens_id";

	@Expose
	@SerializedName("MaerkeNavn")
	@DatabaseField(columnName = MAERKENAVN_FIELD_NAME)
	public String maerkeNavn;

	/**
	 * Not filled from JSON and not auto-refreshed, so on a loaded Maerke this Ingrediens holds
	 * only its id until it is refreshed through its DAO.
	 */
	@DatabaseField(columnName = INGREDIENS_FIELD_NAME, foreign = true)
	public Ingrediens ingrediens;

	public Maerke() {
	}

	@Override
	public void preProcessBeforePersisting() {
		// NOP
	}

}
