/*
 * Gson-mapped department nested in Butik.afdelinger, holding its numeric id, its name and its own
 * Aabningstider; nothing is done to it before persisting.
 */
package dk.tallazo.coop.generic.data.entities.butik;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.data.entities.BaseEntity;

public class Afdelinger extends BaseEntity {
	@Expose
	@SerializedName("Aabningstider")
	public Aabningstider aabningstider;

	@Expose
	@SerializedName("Id")
	public Long id;

	@Expose
	@SerializedName("Navn")
	public String navn;

	@Override
	public void preProcessBeforePersisting() {
		// NOP
	}
}
