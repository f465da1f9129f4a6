/*
 * Gson-mapped shop record with address, coordinates, departments, opening hours and contact
 * fields, plus two static helpers. calculateDistance measures from a shop's KoordinatSaet to an
 * Android Location. getTodaysOpeningHours picks today's entry out of the current hours of an
 * Aabningstider.
 */
package dk.tallazo.coop.generic.data.entities.butik;

import android.location.Location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.data.entities.BaseEntity;

import java.util.Calendar;

public class Butik extends BaseEntity {
	@Expose
	@SerializedName("Aabningstider")
	public Aabningstider aabningstider;

	@Expose
	@SerializedName("Adresse")
	public String addresse;

	@Expose
	@SerializedName("AdrKoordinat")
	public KoordinatSaet adrKoordinat;

	@Expose
	@SerializedName("Afdelinger")
	public Afdelinger[] afdelinger;

	@Expose
	@SerializedName("Afstand")
	public Integer afstand;

	@Expose
	@SerializedName("By")
	public String by;

	@Expose
	@SerializedName("Fax")
	public String fax;

	@Expose
	@SerializedName("Formand")
	public String formand;

	@Expose
	@SerializedName("Id")
	public long id;

	@Expose
	@SerializedName("IsOpen")
	public Boolean isOpen;

	@Expose
	@SerializedName("KaedeId")
	public Integer kaedeId;

	@Expose
	@SerializedName("Kardex")
	public Integer kardex;

	@Expose
	@SerializedName("Markeringer")
	public String[] markeringer;

	@Expose
	@SerializedName("Navn")
	public String navn;

	@Expose
	@SerializedName("PostNummer")
	public Integer postNummer;

	@Expose
	@SerializedName("Smiley")
	public String smiley;

	@Expose
	@SerializedName("Telefon")
	public String telefon;

	@Expose
	@SerializedName("Uddeler")
	public String uddeler;

	@Override
	public void preProcessBeforePersisting() {
		// NOP
	}

	/**
	 * Unboxes the Float latitude and longitude of adrK, so a KoordinatSaet with either value unset
	 * throws a NullPointerException. The arc in degrees times 60 gives nautical miles, times
	 * 1.1515 gives statute miles, and times 1.609344 gives kilometres.
	 */
	public static long calculateDistance(KoordinatSaet adrK, Location currentLocation) {
		final float startLat = adrK.latitude;
		final float startLong = adrK.longitude;
		final double endLat = currentLocation.getLatitude();
		final double endLong = currentLocation.getLongitude();

		// Spherical law of cosines; the result is converted from degrees to kilometres
		double distance = Math.acos(Math.sin(Math.PI * endLat / 180.0)
				* Math.sin(Math.PI * startLat / 180.0) + Math.cos(Math.PI * endLat / 180.0)
				* Math.cos(Math.PI * startLat / 180.0) * Math.cos((endLong - startLong) * Math.PI / 180.0))
				* 180.0 / Math.PI * 60.0 * 1.1515 * 1.609344;

		// Kilometres times 1000, rounded, gives whole metres; for example 1.2345 km becomes 1235.
		return Math.round(1000 * distance);
	}

	/**
	 * Returns null when aktuelle is null or no entry matches today, and if several entries share
	 * today's dagnummer the last one wins.
	 */
	public static OpeningHours getTodaysOpeningHours(Aabningstider aabningstider) {
		OpeningHours oh = null;
		// A payload without the current-hours key leaves aktuelle null: no entry for today.
		if (aabningstider.aktuelle == null) {
			return oh;
		}
		int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		for (OpeningHours openingHours : aabningstider.aktuelle) {
			// DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, so subtracting 1 matches dagnummer 0
			// for Sunday through 6 for Saturday. A null dagnummer throws when it is unboxed for
			// the comparison.
			if (openingHours.dagnummer == dayOfWeek - 1) {
				oh = openingHours;
			}
		}
		return oh;
	}
}
