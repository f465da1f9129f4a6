/*
 * A serializable holder of three values set once in the constructor; only the version has a
 * getter.
 */
package dk.tallazo.android.core.cache;

import java.io.Serializable;

/**
 * A named resource kept by AbstractResourceCache: its name, the URL it came from and its version.
 */
public class ResourceStorageItem implements Serializable {

	/**
	 * A fixed id keeps stored items readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	protected String resourceName;
	protected String resourceURL;
	protected int resourceVersion;

	public ResourceStorageItem(String resourceName, String resourceURL, int resourceVersion) {
		this.resourceName = resourceName;
		this.resourceURL = resourceURL;
		this.resourceVersion = resourceVersion;
	}

	public int getResourceVersion() {
		return resourceVersion;
	}
}
