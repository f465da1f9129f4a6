/*
 * Gson-mapped exception to regular opening hours, which Aabningstider holds in undtagelser. It
 * carries a year, a day number, a week number and a java.util.Date, plus the same closed flag and
 * from and to time strings as OpeningHours. It does nothing before persisting.
 */
package dk.tallazo.coop.generic.data.entities.butik;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.data.entities.BaseEntity;

import java.util.Date;

public class OpeningHoursExceptions extends BaseEntity {
	@Expose
	@SerializedName("Aar")
	public Integer aar;

	@Expose
	@SerializedName("Dagnummer")
	public Integer dagnummer;

	@Expose
	@SerializedName("Dato")
	public Date dato;

	@Expose
	@SerializedName("ErLukket")
	public Boolean erLukket;

	@Expose
	@SerializedName("FraKlokken")
	public String fraKlokken;

	@Expose
	@SerializedName("TilKlokken")
	public String tilKlokken;

	@Expose
	@SerializedName("UgeNr")
	public Integer ugeNr;

	@Override
	public void preProcessBeforePersisting() {
		// NOP
	}
}
