/*
 * Gson target holding the array of Butik entities found under the JSON key ButikListe.
 */
package dk.tallazo.coop.generic.core.webservice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.data.entities.butik.Butik;

public class FindButikResponse {
	@Expose @SerializedName("ButikListe") public Butik[] butikListe; 


	
}
