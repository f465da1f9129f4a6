/*
 * ORMLite-persisted and Gson-mapped image row in the billeder table, linked to an Opskrift through
 * the opskrift_id foreign column and holding a size label and a URL. Each constructor call reloads
 * the two static type labels from string resources through MyApplication's context. isStor and
 * isMellem compare billedStoerrelse against those labels, ignoring case.
 */
package dk.tallazo.coop.generic.data.entities.opskrift;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.data.entities.BaseEntity;
import dk.tallazo.coop.generic.db.dao.BilledIntegerDao;

@DatabaseTable(tableName = "billeder", daoClass = BilledIntegerDao.class)
public class Billed extends BaseEntity {
	/**
	 * Shared by all instances and null until the first Billed is constructed, so isStor and
	 * isMellem called before then return false.
	 */
	public static String TYPE_LARGE_IMAGE;
	public static String TYPE_THUMBNAIL_IMAGE;
	
	/**
	 * Name of the 'opskrift_id' column in the database.
	 */
	public static final String OPSKRIFT_ID_FIELD_NAME = "opskrift_id";

	/**
	 * Name of the 'billedStoerrelse' column in the database.
	 */
	public static final String BILLEDSTOERRELSE_FIELD_NAME = "billedStoerrelse";

	/**
	 * Name of the 'billedURL' column in the database.
	 */
	public static final String BILLEDURL_FIELD_NAME = "billedURL";

	@DatabaseField(foreign = true, columnName = OPSKRIFT_ID_FIELD_NAME)
	public Opskrift opskrift;

	@Expose @SerializedName("billedStoerrelse")
	@DatabaseField(columnName = BILLEDSTOERRELSE_FIELD_NAME)
	public String billedStoerrelse;

	@Expose @SerializedName("billedURL")
	@DatabaseField(width = 255, columnName = BILLEDURL_FIELD_NAME)
	public String billedURL;
	
	public Billed() {
		Context mContext = MyApplication.getContext();
		TYPE_LARGE_IMAGE = mContext.getString(R.string.billed_type_large_image);
		TYPE_THUMBNAIL_IMAGE = mContext.getString(R.string.billed_type_thumbnail_image);
	}

	/**
	 * Returns false when billedStoerrelse is null; a stored label that differs only in letter case
	 * still matches.
	 */
	public boolean isOfType(String type) {
		return billedStoerrelse != null && billedStoerrelse.equalsIgnoreCase(type);
	}
	public boolean isStor() {
		return isOfType(TYPE_LARGE_IMAGE);
	}
	public boolean isMellem() {
		return isOfType(TYPE_THUMBNAIL_IMAGE);
	}
	@Override
	public void preProcessBeforePersisting() {
		// NOP
	}
}
