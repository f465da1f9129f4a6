/*
 * Underkategori holds an id and navn, read by Gson from the JSON keys Id and Navn and stored in
 * the underkategorier table, where id is unique. It arrives nested under a Kategori and is linked
 * to it in storage only through KategoriAndUnderkategoriPair.
 */
package dk.tallazo.coop.generic.data.entities.opskrift;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.data.entities.BaseEntity;
import dk.tallazo.coop.generic.db.dao.UnderkategoriIntegerDao;

@DatabaseTable(tableName = "underkategorier", daoClass = UnderkategoriIntegerDao.class)
public class Underkategori extends BaseEntity {

	public static final String ID_FIELD_NAME = "id";
	public static final String NAVN_FIELD_NAME = "navn";

	public static final String KATEGORI_FIELD_NAME = "kategori_id";

	@Expose
	@SerializedName("Id")
	@DatabaseField(columnName = ID_FIELD_NAME, unique = true)
	public Integer id;

	@Expose
	@SerializedName("Navn")
	@DatabaseField(columnName = NAVN_FIELD_NAME)
	public String navn;

	public Underkategori() {
	}

	@Override
	public void preProcessBeforePersisting() {
		// NOP
	}

}
