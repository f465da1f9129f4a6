package dk.tallazo.coop.generic.data.entities.opskrift;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.data.entities.BaseEntity;
import dk.tallazo.coop.generic.db.dao.KUKPairToOpskriftMapIntegerDao;

/**
 * Links an Opskrift to a kategori and an underkategori. The uniqueCombo on those three columns
 * allows each triple only once, so a duplicate insert fails.
 */
@DatabaseTable(tableName = "kukPairToOpskriftMap", daoClass = KUKPairToOpskriftMapIntegerDao.class)
public class KUKPairToOpskriftMap extends BaseEntity {
	/**
	 * Name of the 'opskrift_id' column in the database.
	 */
	public static final String OPSKRIFT_FIELD_NAME = "opskrift_id";

	/**
	 * Name of the 'kategori_id' column in the database.
	 */
	public static final String KATEGORI_FIELD_NAME = "kategori_id";

	/**
	 * Name of the 'underkategori_id' column in the database.
	 */
	public static final String UNDERKATEGORI_FIELD_NAME = "underkategori_id";

	/**
	 * Name of the 'kategoriAndUnderkategoriPair_id' column in the database.
	 */
	public static final String KATEGORIANDUNDERKATEGORIPAIR_FIELD_NAME = "kategoriAndUnderkategoriPair_id";

	@DatabaseField(foreign = true, uniqueCombo = true,
			columnName = OPSKRIFT_FIELD_NAME)
	public Opskrift opskrift;

	/**
	 * With foreignAutoRefresh off, a queried row holds only the Kategori id.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = false, uniqueCombo = true,
			columnName = KATEGORI_FIELD_NAME)
	public Kategori kategori;

	@DatabaseField(foreign = true, foreignAutoRefresh = false, uniqueCombo = true,
			columnName = UNDERKATEGORI_FIELD_NAME)
	public Underkategori underKategori;

	@DatabaseField(foreign = true,
			columnName = KATEGORIANDUNDERKATEGORIPAIR_FIELD_NAME)
	public KategoriAndUnderkategoriPair kategoriAndUnderkategoriPair;


	/**
	 * Copies kategori and underKategori from the pair so the unique columns match it. A null pair
	 * throws.
	 */
	public KUKPairToOpskriftMap(KategoriAndUnderkategoriPair kategoriAndUnderkategori) {
		this.kategoriAndUnderkategoriPair = kategoriAndUnderkategori;
		this.kategori = kategoriAndUnderkategori.kategori;
		this.underKategori = kategoriAndUnderkategori.underKategori;
	}
	/**
	 * Leaves kategoriAndUnderkategoriPair null. Neither constructor sets opskrift.
	 */
	public KUKPairToOpskriftMap(Kategori kategori, Underkategori underKategori) {
		this.kategori = kategori;
		this.underKategori = underKategori;
	}
	public KUKPairToOpskriftMap() {
		// Empty constructor for ORMLite Lib to work correct.
	}

	@Override
	public void preProcessBeforePersisting() {
		// NOP
	}
}
