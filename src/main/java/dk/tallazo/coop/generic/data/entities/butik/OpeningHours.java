/*
 * Gson-mapped opening hours for one day, with a closed flag and from and to times as strings.
 * Butik.getTodaysOpeningHours matches its dagnummer against Calendar's day of week minus one.
 */
package dk.tallazo.coop.generic.data.entities.butik;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.data.entities.BaseEntity;

public class OpeningHours extends BaseEntity {
	@Expose
	@SerializedName("Dagnummer")
	public Integer dagnummer;

	@Expose
	@SerializedName("ErLukket")
	public Boolean erLukket;

	@Expose
	@SerializedName("FraKlokken")
	public String fraKlokken;

	@Expose
	@SerializedName("TilKlokken")
	public String tilKlokken;

	@Override
	public void preProcessBeforePersisting() {
		// NOP
	}
}
