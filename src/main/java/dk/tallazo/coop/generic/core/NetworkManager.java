/*
 * Each call makes a new DefaultHttpClient. getStringFromUrl reads the whole body through
 * getInputStreamFromUrl, and safelyConsumeInputStream drains streams that callers no longer need.
 */
package dk.tallazo.coop.generic.core;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plain HTTP GETs through HttpClient for the web service and the image downloads.
 */
public class NetworkManager {

	/**
	 * The caller reads and closes the stream. A status other than 200 ends in an IOException.
	 */
	public static InputStreamDescriptor getInputStreamFromUrl(String url) throws ClientProtocolException, IOException {
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
		HttpEntity entity = response.getEntity();
		int status = response.getStatusLine().getStatusCode();
		if (status != 200) {
			// The body is consumed before throwing, so that the connection is released.
			EntityUtils.consume(entity);
			throw new IOException("HTTP " + status + " for " + url);
		}
		InputStreamDescriptor descriptor = new InputStreamDescriptor();
		descriptor.inputStream = entity.getContent();
		// Negative when the server sends no length.
		descriptor.length = entity.getContentLength();
		return descriptor;
	}

	public static String getStringFromUrl(String url) throws ClientProtocolException, IOException {
		return Util.convertStreamToString(getInputStreamFromUrl(url).inputStream);
	}

	/**
	 * Reads what is left of the stream and closes it. A null stream and any error are ignored.
	 */
	public static void safelyConsumeInputStream(InputStream inputStream) {
		if (inputStream == null) {
			return;
		}
		try {
			byte[] buffer = new byte[8192];
			// Reads in 8 KB chunks until the end of the stream, discarding the data.
			while (inputStream.read(buffer) != -1) {
			}
			inputStream.close();
		} catch (IOException e) {
			// nothing left to do
		}
	}
}
