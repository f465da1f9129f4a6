/*
 * Kategori is read by Gson from JSON and stored by ORMLite in the kategorier table through
 * KategoriIntegerDao. Its Underkategori array comes only from JSON, and
 * Opskrift.preProcessBeforePersisting pairs each Underkategori with its Kategori so the link is
 * stored as KategoriAndUnderkategoriPair rows.
 */
package dk.tallazo.coop.generic.data.entities.opskrift;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.data.entities.BaseEntity;
import dk.tallazo.coop.generic.db.dao.KategoriIntegerDao;

@DatabaseTable(tableName = "kategorier", daoClass = KategoriIntegerDao.class)
public class Kategori extends BaseEntity {

	public static final String ID_FIELD_NAME = "id";
	public static final String NAVN_FIELD_NAME = "navn";

	public static final String OPSKRIFT_FIELD_NAME = "opskrift_id";

	@Expose
	@SerializedName("Id")
	@DatabaseField(columnName = ID_FIELD_NAME, unique = true)
	public Integer id;

	@Expose
	@SerializedName("Navn")
	@DatabaseField(columnName = NAVN_FIELD_NAME)
	public String navn;

	/**
	 * Filled from the JSON key UnderKategorier, but persisted = false keeps it out of the table,
	 * so it is not set on a Kategori loaded from the database.
	 */
	@Expose
	@SerializedName("UnderKategorier")
	@DatabaseField(persisted = false)
	public Underkategori[] _gson_underKategorier;

	public Kategori() {
	}

	@Override
	public void preProcessBeforePersisting() {
		// NOP
	}

}
