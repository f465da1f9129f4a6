/*
 * MD5ListItem holds an id and an md5Value string, filled by Gson from the JSON keys Id and
 * MD5Value and stored by ORMLite in the md5List table, where id must be unique. Nothing is derived
 * before saving, so preProcessBeforePersisting does nothing.
 */
package dk.tallazo.coop.generic.data.entities.opskrift;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.data.entities.BaseEntity;
import dk.tallazo.coop.generic.db.dao.MD5ListItemIntegerDao;

@DatabaseTable(tableName = MD5ListItem.TABLE_NAME, daoClass = MD5ListItemIntegerDao.class)
public class MD5ListItem extends BaseEntity {

	public static final String TABLE_NAME = "md5List";

	public static final String ID_FIELD_NAME = "id";
	public static final String MD5VALUE_FIELD_NAME = "md5Value";

	@Expose
	@SerializedName("Id")
	@DatabaseField(columnName = ID_FIELD_NAME, unique = true)
	public Integer id;

	@Expose
	@SerializedName("MD5Value")
	@DatabaseField(columnName = MD5VALUE_FIELD_NAME)
	public String md5Value;

	public MD5ListItem() {
	}

	@Override
	public void preProcessBeforePersisting() {
		// NOP
	}

}
