/*
 * Gson-mapped geometry part of a geocoder result, with bounds, location, location type and
 * viewport all held as plain strings under their snake_case keys; nothing happens before
 * persisting.
 */
package dk.tallazo.coop.generic.data.entities.butik;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.data.entities.BaseEntity;

public class Geometry extends BaseEntity {
	@Expose
	@SerializedName("bounds")
	public String bounds;

	@Expose
	@SerializedName("location")
	public String location;

	@Expose
	@SerializedName("location_type")
	public String locationType;
	
	@Expose
	@SerializedName("viewport")
	public String viewport;

	@Override
	public void preProcessBeforePersisting() {
		// NOP
	}
}
