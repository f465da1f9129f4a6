/*
 * Reply envelope that Gson fills from the keys Errors, HasErrors and Response, where Response is
 * parsed as type T.
 */
package dk.tallazo.coop.generic.core.webservice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class COOPResponse<T> {
	@Expose @SerializedName("Errors") public COOPError[] errors;
	@Expose @SerializedName("HasErrors") public Boolean hasErrors;
	@Expose @SerializedName("Response") public T response;
	
}
