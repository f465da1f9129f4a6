/*
 * Gson-mapped wrapper that reads the JSON data array of FbPerson entries into friends; it is
 * IGSONable and Serializable with a fixed serialVersionUID.
 */
package dk.tallazo.coop.generic.data.entities.facebook;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.db.IGSONable;

import java.io.Serializable;

public class FbFriends implements IGSONable, Serializable {
	private static final long serialVersionUID = 5975609284536055324L;

	@Expose
	@SerializedName("data")
	public FbPerson[] friends;
}
