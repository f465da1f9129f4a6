/*
 * Reads the stored push registration id and passes it, with the alert wish, to the application's
 * server connector, returning the connector's answer.
 */
package dk.tallazo.android.c2dm;

import dk.tallazo.android.core.MpxApplication;
import dk.tallazo.android.core.NoConnectionException;
import dk.tallazo.coop.generic.core.rlz.Properties;
import dk.tallazo.coop.generic.core.rlz.TallazoException;

import java.io.IOException;

/**
 * Tells the sync server which alerts this device wants pushed to it.
 */
public final class APNSRegistrar
{
	/**
	 * Returns whether the server now holds the wish.
	 */
	public static boolean setAPNSDeviceAlerts(String alertId, boolean enabled) throws TallazoException, NoConnectionException, IOException
	{
		// Null when no registration id has been stored.
		String registrationId = Properties.getDefaultProperties().get(C2DMReceiverService.KEY_REGISTRATION_ID, null);
		return MpxApplication.getMpxConnector().setDeviceAlerts(alertId, enabled, registrationId);
	}

	private APNSRegistrar()
	{
	}
}
