/*
 * Gson-mapped person entry with a string id and name; it is IGSONable and Serializable, and its
 * fixed serialVersionUID keeps serialized instances readable while the fields stay the same.
 */
package dk.tallazo.coop.generic.data.entities.facebook;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.db.IGSONable;

import java.io.Serializable;

public class FbPerson implements IGSONable, Serializable {
	private static final long serialVersionUID = -309651366377582667L;
	
	@Expose
	@SerializedName("id")
	public String id;

	@Expose
	@SerializedName("name")
	public String name;
}
