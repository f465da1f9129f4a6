/*
 * Gson-mapped reply entity whose fields bind to the JSON keys Id, Navn, Tekst, KampagneType and
 * Opskrifter, the last holding an array of Opskrift entities.
 */
package dk.tallazo.coop.generic.core.webservice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;

public class Kampagne {
	@Expose @SerializedName("Id") public long id; 	
	@Expose @SerializedName("Navn") public String navn; 	
	@Expose @SerializedName("Tekst") public String tekst; 	
	@Expose @SerializedName("KampagneType") public long kampagneType;
	@Expose @SerializedName("Opskrifter") public Opskrift[] opskrifter; 	

	
}
