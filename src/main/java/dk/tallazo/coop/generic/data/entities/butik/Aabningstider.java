/*
 * Gson-mapped opening hours holding arrays of current and general OpeningHours plus an array of
 * exceptions. Gson leaves an array null when its key is absent from the payload.
 */
package dk.tallazo.coop.generic.data.entities.butik;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.data.entities.BaseEntity;

public class Aabningstider extends BaseEntity {
	@Expose
	@SerializedName("Aktuelle")
	public OpeningHours[] aktuelle;

	@Expose
	@SerializedName("Generelle")
	public OpeningHours[] generelle;

	@Expose
	@SerializedName("Undtagelser")
	public OpeningHoursExceptions[] undtagelser;

	@Override
	public void preProcessBeforePersisting() {
		// NOP
	}
}
