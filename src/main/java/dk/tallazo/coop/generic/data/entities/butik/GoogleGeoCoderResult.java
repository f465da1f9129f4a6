/*
 * Gson-mapped single geocoder result that nests an AddressComponent array and a Geometry under
 * address_components and geometry, beside the formatted address string and a types array.
 */
package dk.tallazo.coop.generic.data.entities.butik;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.data.entities.BaseEntity;

public class GoogleGeoCoderResult extends BaseEntity {
	@Expose
	@SerializedName("address_components")
	public AddressComponent[] addressComponents;

	@Expose
	@SerializedName("formatted_address")
	public String formattedAddress;

	@Expose
	@SerializedName("geometry")
	public Geometry geometry;

	@Expose
	@SerializedName("types")
	public String[] types;

	@Override
	public void preProcessBeforePersisting() {
		// NOP
	}
}
