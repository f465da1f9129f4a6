/*
 * One entry of a reply's Errors array; Gson fills its fields from the keys id, ReturnCode,
 * ReasonCode and Message.
 */
package dk.tallazo.coop.generic.core.webservice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class COOPError {
	@Expose @SerializedName("id") public long id;
	@Expose @SerializedName("ReturnCode") public long returnCode;
	@Expose @SerializedName("ReasonCode") public long reasonCode;
	@Expose @SerializedName("Message") public String message;
	
}
