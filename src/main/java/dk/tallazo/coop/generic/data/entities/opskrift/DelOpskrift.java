package dk.tallazo.coop.generic.data.entities.opskrift;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.data.entities.BaseEntity;
import dk.tallazo.coop.generic.db.dao.DelOpskriftIntegerDao;

@DatabaseTable(tableName = "delOpskrifter", daoClass = DelOpskriftIntegerDao.class)
public class DelOpskrift extends BaseEntity {
	/**
	 * Name of the 'id' column in the database.
	 */
	public static final String ID_FIELD_NAME = "id";

	/**
	 * Name of the 'navn' column in the database.
	 */
	public static final String NAVN_FIELD_NAME = "navn";

	/**
	 * Name of the 'tekst' column in the database.
	 */
	public static final String TEKST_FIELD_NAME = "tekst";

	/**
	 * Name of the 'opskrift_id' column in the database.
	 */
	public static final String OPSKRIFT_ID_FIELD_NAME = "opskrift_id";

	/**
	 * Name of the 'ingredienser' column in the database.
	 */
	public static final String INGREDIENSER_FIELD_NAME = "ingredienser";

	/**
	 * This column is unique, so inserting a second row with the same Id fails.
	 */
	@Expose @SerializedName("Id")
	@DatabaseField(columnName = ID_FIELD_NAME, unique = true)
	public Integer id;

	@Expose @SerializedName("Navn")
	@DatabaseField(columnName = NAVN_FIELD_NAME)
	public String navn;

	@Expose @SerializedName("Tekst")
	@DatabaseField(columnName = TEKST_FIELD_NAME, dataType = DataType.LONG_STRING)
	public String tekst;

	/**
	 * Gson fills this and it is not persisted; stored ingredients are read through ingredienser.
	 */
	@Expose @SerializedName("Ingredienser")
	@DatabaseField(persisted = false)
	public Ingrediens[] _gson_ingredienser;

	/**
	 * Loaded eagerly with the parent, through the delOpskrift_id column of Ingrediens.
	 */
	@ForeignCollectionField(eager = true)
	public ForeignCollection<Ingrediens> ingredienser;
	
	@Override
	public void preProcessBeforePersisting() {
		// NOP
	}
}
