/*
 * Wraps the intent's extras and reads values as strings. A null bundle is replaced by an empty
 * one, so lookups then return null.
 */
package dk.tallazo.android.pnservice;

import android.os.Bundle;

/**
 * A push message, built from the extras of the message intent. The text to show is under "alert";
 * any other data sent along is read with {@link #get(String)}.
 */
public class PushNotification {

	public static final String KEY_ALERT = "alert";

	private final Bundle extras;

	public PushNotification(Bundle extras) {
		this.extras = (extras == null) ? new Bundle() : extras;
	}

	public String getAlert() {
		return get(KEY_ALERT);
	}

	public String get(String key) {
		Object value = extras.get(key);
		// toString keeps non-string extras usable; for example, a number sent along comes back as
		// its text.
		return (value == null) ? null : value.toString();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("PushNotification");
		for (String key : extras.keySet()) {
			text.append(' ').append(key).append('=').append(extras.get(key));
		}
		return text.toString();
	}
}
