package dk.tallazo.android.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Object representation of a URL. Used to build URLs in a convenient way.
 */
public class URLHolder {

	private String host;

	private String path;

	private int port;

	private String protocol;

	/**
	 * Insertion order is kept, so query parameters come out in the order they were first added.
	 */
	private LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>(
			10);

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * This is the live map, so changes made through it affect the generated URL.
	 */
	public Map<String, Object> getParameters() {
		return parameters;
	}

	/**
	 * Adds a key/value pair to the parameter list. If key already exists, the
	 * value is appended to it (might be a new collection as a result)
	 */
	public void putParameter(String paramName, Object paramValue) {
		// A null value removes every value stored under the key.
		if (paramValue != null) {
			if (!parameters.containsKey(paramName)) {
				// most used case - we just add the value
				parameters.put(paramName, paramValue);
			} else {
				// there's already something in there.
				Object value = parameters.get(paramName);
				// If the first value was a Collection, later values are added to that same object.
				if (value instanceof Collection) {
					((Collection) value).add(paramValue);
				} else {
					List<Object> list = new ArrayList<Object>();
					list.add(value);
					list.add(paramValue);
					parameters.put(paramName, list);
				}
			}
		} else {
			// if value is null, remove field
			parameters.remove(paramName);
		}
	}

	public List<NameValuePair> getNameValuePairList() {
		ArrayList<NameValuePair> theList = new ArrayList<NameValuePair>(
				parameters.size());
		for (String paramName : parameters.keySet()) {
			Object paramValue = parameters.get(paramName);
			HttpUtils.putObjectIntoHttpParams(theList, paramName, paramValue);
		}
		return theList;
	}

	@Override
	public String toString() {
		String s;
		try {
			List<NameValuePair> params = getNameValuePairList();
			String paramsStr = null;
			// With no parameters the query stays null, so the URI gets no '?'.
			if (params.size() > 0) {
				paramsStr = URLEncodedUtils.format(getNameValuePairList(),
						"UTF-8");
			}
			s = URIUtils.createURI(protocol, host, port, path, paramsStr, null)
					.toString();
		} catch (Exception e) {
			// The fallback drops all parameters. A port of -1 is left out, but the default of 0 is
			// printed.
			s = protocol + "://" + host + (port == -1 ? "" : ":" + port) + path;
		}
		return s;
	}
}
