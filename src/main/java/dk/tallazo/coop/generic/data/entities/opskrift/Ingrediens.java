package dk.tallazo.coop.generic.data.entities.opskrift;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.data.entities.BaseEntity;
import dk.tallazo.coop.generic.db.dao.IngrediensIntegerDao;

@DatabaseTable(tableName = "ingredienser", daoClass = IngrediensIntegerDao.class)
public class Ingrediens extends BaseEntity {
	/**
	 * Name of the 'id' column in the database.
	 */
	public static final String ID_FIELD_NAME = "id";

	/**
	 * Name of the 'maengdeFra' column in the database.
	 */
	public static final String MAENGDEFRA_FIELD_NAME = "maengdeFra";

	/**
	 * Name of the 'maengdeTil' column in the database.
	 */
	public static final String MAENGDETIL_FIELD_NAME = "maengdeTil";

	/**
	 * Name of the 'navn' column in the database.
	 */
	public static final String NAVN_FIELD_NAME = "navn";

	/**
	 * Name of the 'enhed' column in the database.
	 */
	public static final String ENHED_FIELD_NAME = "enhed";

	/**
	 * Name of the 'forberedelse' column in the database.
	 */
	public static final String FORBEREDELSE_FIELD_NAME = "forberedelse";

	/**
	 * Name of the 'delOpskrift_id' column in the database.
	 */
	public static final String DELOPSKRIFT_FIELD_NAME = "delOpskrift_id";

	@Expose @SerializedName("Id")
	@DatabaseField(columnName = ID_FIELD_NAME)
	public Integer id;

	@Expose @SerializedName("MaengdeFra")
	@DatabaseField(columnName = MAENGDEFRA_FIELD_NAME)
	public float maengdeFra;

	@Expose @SerializedName("MaengdeTil")
	@DatabaseField(columnName = MAENGDETIL_FIELD_NAME)
	public float maengdeTil;

	@Expose @SerializedName("Navn")
	@DatabaseField(columnName = NAVN_FIELD_NAME)
	public String navn;

	@Expose @SerializedName("Enhed")
	@DatabaseField(columnName = ENHED_FIELD_NAME)
	public String enhed;

	@Expose @SerializedName("Forberedelse")
	@DatabaseField(columnName = FORBEREDELSE_FIELD_NAME)
	public String forberedelse;

	/**
	 * Gson fills this and it is not persisted; stored marks are read through maerke.
	 */
	@Expose @SerializedName("Maerke")
	@DatabaseField(persisted = false)
	public Maerke[] _gson_maerke;

	@ForeignCollectionField(eager = true)
	public ForeignCollection<Maerke> maerke;

	/**
	 * This foreign key ties the row to the DelOpskrift whose eager ingredienser collection loads
	 * it.
	 */
	@DatabaseField(foreign = true, columnName = DELOPSKRIFT_FIELD_NAME)
	public DelOpskrift delOpskrift;

	@Override
	public void preProcessBeforePersisting() {
		// NOP
	}

	/**
	 * Builds e.g. "2 - 3 dl hakket mel" from 2, 3, dl, hakket and mel. Equal amounts print once,
	 * and a zero amount is left out. A null text part prints as null.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (maengdeFra != 0)
		{
			appendFloat(sb, maengdeFra);

			if (maengdeTil != 0 && maengdeFra != maengdeTil) {
				sb.append(" - ");
				appendFloat(sb, maengdeTil);
			}
			sb.append(" ");
		} else if (maengdeTil != 0) {
			appendFloat(sb, maengdeTil);
			sb.append(" ");
		}
		sb.append(enhed);
		sb.append(" ");
		sb.append(forberedelse);
		sb.append(" ");
		sb.append(navn);
		// trim removes the leading or trailing space left when the amount or a text part is empty.
		return sb.toString().trim();
	}

	/**
	 * Takes float f and outputs it into StringBuilder.
	 * If the float does not contain decimals, the output will be a rounded integer, otherwise a rounded floating point will be printed.
	 * @param sb {@link StringBuilder} containing the float values as String.
	 * @param f float to be appended.
	 */
	private void appendFloat(StringBuilder sb, float f) {
		// The cast truncates toward zero, so 2.0 prints 2 and 1.5 prints 1.5, or 1,5 under a
		// comma-decimal default locale.
		long intPart = (long) f;
		sb.append(String.format(f - intPart == 0 ? "%.0f" : "%.1f", f));
	}
}
