package dk.tallazo.coop.generic.core;

import java.io.InputStream;

/**
 * 
 * Wrap stream and content-length of stream
 *
 */
public class InputStreamDescriptor {

	public InputStream inputStream;
	/**
	 * Content length reported for inputStream.
	 */
	public long length;
	
}
