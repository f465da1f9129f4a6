/*
 * Links one Kategori to one Underkategori in the kategoriAndUnderkategoriPair table, holding both
 * as foreign keys plus copies of their names. Opskrift.preProcessBeforePersisting builds these
 * pairs from the JSON tree, and preProcessBeforePersisting here has to run before saving so the
 * two name columns are filled.
 */
package dk.tallazo.coop.generic.data.entities.opskrift;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.data.entities.BaseEntity;
import dk.tallazo.coop.generic.db.dao.KategoriAndUnderkategoriPairIntegerDao;

@DatabaseTable(tableName = "kategoriAndUnderkategoriPair", daoClass = KategoriAndUnderkategoriPairIntegerDao.class)
public class KategoriAndUnderkategoriPair extends BaseEntity {

	public static final String KATEGORI_FIELD_NAME = "kategori_id";
	public static final String UNDERKATEGORI_FIELD_NAME = "underkategori_id";

	public static final String OPSKRIFT_FIELD_NAME = "opskrift_id";
	
	public static final String KATEGORI_NAVN_FIELD_NAME = "kategori_navn";
	public static final String UNDERKATEGORI_NAVN_FIELD_NAME = "underkategori_navn";

	@DatabaseField(columnName = KATEGORI_NAVN_FIELD_NAME)
	public String kategori_navn;
	
	@DatabaseField(columnName = UNDERKATEGORI_NAVN_FIELD_NAME)
	public String underKategori_navn;
	
	/**
	 * The two foreign columns form a uniqueCombo: a given Kategori id and Underkategori id may
	 * appear together only once, though either may repeat with another partner. foreignAutoRefresh
	 * loads the full linked object when a pair is read.
	 */
	@DatabaseField(columnName = KATEGORI_FIELD_NAME, uniqueCombo = true, foreign = true, foreignAutoRefresh = true)
	public Kategori kategori;

	@DatabaseField(columnName = UNDERKATEGORI_FIELD_NAME, uniqueCombo = true, foreign = true, foreignAutoRefresh = true)
	public Underkategori underKategori;

	public KategoriAndUnderkategoriPair(final Kategori kat, final Underkategori underKat) {
		super();
		this.kategori = kat;
		this.underKategori = underKat;
	}

	public KategoriAndUnderkategoriPair() {
		super();
	}

	@Override
	public void preProcessBeforePersisting() {
		// Both kategori and underKategori must already be set, as the two-argument constructor
		// does, or this throws NullPointerException.
		kategori_navn = kategori.navn;
		underKategori_navn = underKategori.navn;
	}

}
