package dk.tallazo.coop.generic.data.entities.opskrift;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.data.entities.BaseEntity;
import dk.tallazo.coop.generic.db.dao.EnergiFordelingIntegerDao;

/**
 * Both Gson and ORMLite use this entity. A missing numeric key leaves its int field at 0, which
 * looks the same as a real 0.
 */
@DatabaseTable(tableName = "energiFordeling", daoClass = EnergiFordelingIntegerDao.class)
public class EnergiFordeling extends BaseEntity {
	/**
	 * Name of the 'proteinProcent' column in the database.
	 */
	public static final String PROTEINPROCENT_FIELD_NAME = "proteinProcent";

	/**
	 * Name of the 'proteinGram' column in the database.
	 */
	public static final String PROTEINGRAM_FIELD_NAME = "proteinGram";

	/**
	 * Name of the 'kulhydratProcent' column in the database.
	 */
	public static final String KULHYDRATPROCENT_FIELD_NAME = "kulhydratProcent";

	/**
	 * Name of the 'kulhydratGram' column in the database.
	 */
	public static final String KULHYDRATGRAM_FIELD_NAME = "kulhydratGram";

	/**
	 * Name of the 'fedtProcent' column in the database.
	 */
	public static final String FEDTPROCENT_FIELD_NAME = "fedtProcent";

	/**
	 * Name of the 'fedtGram' column in the database.
	 */
	public static final String FEDTGRAM_FIELD_NAME = "fedtGram";

	/**
	 * Name of the 'alkoholProcent' column in the database.
	 */
	public static final String ALKOHOLPROCENT_FIELD_NAME = "alkoholProcent";

	/**
	 * Name of the 'alkoholGram' column in the database.
	 */
	public static final String ALKOHOLGRAM_FIELD_NAME = "alkoholGram";

	/**
	 * Name of the 'energiKJ' column in the database.
	 */
	public static final String ENERGIKJ_FIELD_NAME = "energiKJ";

	/**
	 * Name of the 'fiberProcent' column in the database.
	 */
	public static final String FIBERPROCENT_FIELD_NAME = "fiberProcent";

	/**
	 * Name of the 'fiberGram' column in the database.
	 */
	public static final String FIBERGRAM_FIELD_NAME = "fiberGram";

	/**
	 * Name of the 'energiPrNavn' column in the database.
	 */
	public static final String ENERGIPRNAVN_FIELD_NAME = "energiPrNavn";

	@Expose @SerializedName("ProteinProcent")
	@DatabaseField(columnName = PROTEINPROCENT_FIELD_NAME)
	public int proteinProcent;

	@Expose @SerializedName("ProteinGram")
	@DatabaseField(columnName = PROTEINGRAM_FIELD_NAME)
	public int proteinGram;

	@Expose @SerializedName("KulhydratProcent")
	@DatabaseField(columnName = KULHYDRATPROCENT_FIELD_NAME)
	public int kulhydratProcent;

	@Expose @SerializedName("KulhydratGram")
	@DatabaseField(columnName = KULHYDRATGRAM_FIELD_NAME)
	public int kulhydratGram;

	@Expose @SerializedName("FedtProcent")
	@DatabaseField(columnName = FEDTPROCENT_FIELD_NAME)
	public int fedtProcent;

	@Expose @SerializedName("FedtGram")
	@DatabaseField(columnName = FEDTGRAM_FIELD_NAME)
	public int fedtGram;

	@Expose @SerializedName("AlkoholProcent")
	@DatabaseField(columnName = ALKOHOLPROCENT_FIELD_NAME)
	public int alkoholProcent;

	@Expose @SerializedName("AlkoholGram")
	@DatabaseField(columnName = ALKOHOLGRAM_FIELD_NAME)
	public int alkoholGram;

	@Expose @SerializedName("EnergiKJ")
	@DatabaseField(columnName = ENERGIKJ_FIELD_NAME)
	public int energiKJ;

	@Expose @SerializedName("FiberProcent")
	@DatabaseField(columnName = FIBERPROCENT_FIELD_NAME)
	public int fiberProcent;

	@Expose @SerializedName("FiberGram")
	@DatabaseField(columnName = FIBERGRAM_FIELD_NAME)
	public int fiberGram;

	@Expose @SerializedName("EnergiPrNavn")
	@DatabaseField(columnName = ENERGIPRNAVN_FIELD_NAME)
	public String energiPrNavn;

	@Override
	public void preProcessBeforePersisting() {
		// NOP
	}

	/**
	 * The values are joined with no separator, and energiKJ comes last rather than in declaration
	 * order. Protein 12 % and 3 g give 123, the same as 1 % and 23 g, so the result cannot be
	 * split back. A null energiPrNavn starts the text with null.
	 */
	@Override
	public String toString() {
		return
			energiPrNavn
			+ proteinProcent
			+ proteinGram
			+ kulhydratProcent
			+ kulhydratGram
			+ fedtProcent
			+ fedtGram
			+ alkoholProcent
			+ alkoholGram
			+ fiberProcent
			+ fiberGram
			+ energiKJ;
	}
}
