/*
 * Gson-mapped latitude and longitude pair as boxed Floats; Butik.calculateDistance unboxes both,
 * so either one missing from the payload makes it throw.
 */
package dk.tallazo.coop.generic.data.entities.butik;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.data.entities.BaseEntity;

public class KoordinatSaet extends BaseEntity {
	@Expose
	@SerializedName("Latitude")
	public Float latitude;

	@Expose
	@SerializedName("Longitude")
	public Float longitude;

	@Override
	public void preProcessBeforePersisting() {
		// NOP
	}
}
