/*
 * Gson-mapped address part of a geocoder result, holding long names, short names and type tags as
 * string arrays under the snake_case keys long_name, short_name and types.
 */
package dk.tallazo.coop.generic.data.entities.butik;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.data.entities.BaseEntity;

public class AddressComponent extends BaseEntity {
	@Expose
	@SerializedName("long_name")
	public String[] longName;

	@Expose
	@SerializedName("short_name")
	public String[] shortName;

	@Expose
	@SerializedName("types")
	public String[] types;

	@Override
	public void preProcessBeforePersisting() {
		// NOP
	}
}
