/*
 * Handles push-messaging callbacks: each incoming payload goes to a subclass-supplied alert
 * display, and after the base class accepts a registration the device is signed up for alerts
 * through APNSRegistrar, with the outcome stored in the default Properties. Registration error ids
 * become Danish user messages shown through showErrorNotification. Subclasses only decide how
 * alerts and error texts are displayed.
 */
package dk.tallazo.android.c2dm.mediaplex;

import android.content.Context;

import dk.tallazo.android.c2dm.APNSRegistrar;
import dk.tallazo.android.c2dm.C2DMReceiverService;
import dk.tallazo.android.core.LogWrapper;
import dk.tallazo.android.core.MpxApplication;
import dk.tallazo.android.core.NoConnectionException;
import dk.tallazo.android.pnservice.PushNotification;
import dk.tallazo.coop.generic.core.rlz.Properties;
import dk.tallazo.coop.generic.core.rlz.TallazoException;

import java.io.IOException;

public abstract class C2DMReceiverServiceImpl extends C2DMReceiverService
{
	private static final String LOG_TAG = C2DMReceiverServiceImpl.class.getSimpleName();

	public C2DMReceiverServiceImpl()
	{
		// The sender id is the app constant c2dm.sender; the next line reads it again only to log
		// it.
		super(MpxApplication.getSyncAppConstant("c2dm.sender"));
		LogWrapper.w(LOG_TAG, MpxApplication.getSyncAppConstant("c2dm.sender"));
	}

	@Override
	protected void onNotification(PushNotification payload)
	{
		LogWrapper.w(LOG_TAG, "onNotification: " + payload);

		showAlertNotification(payload);
	}

	@Override
	protected abstract void showErrorNotification(String errorText);

	@Override
	public void onRegistered(Context context, String registrationId)
	{
		// The base class handles the registration id first; the alert sign-up then runs
		// synchronously on the thread that delivered this callback.
		super.onRegistered(context, registrationId);
		registerForAPNS();
	}

	@Override
	public void onUnregistered(Context context)
	{
		super.onUnregistered(context);
		LogWrapper.w(LOG_TAG, "onUnregistered");
	}

	@Override
	public void onError(Context context, String errorId)
	{
		super.onError(context, errorId);

		LogWrapper.w(LOG_TAG, "onError");
		// Each known id maps to one message, and since the ids differ at most one check matches;
		// an unrecognised id produces only the log line.
		if("SERVICE_NOT_AVAILABLE".equals(errorId))
		{
			showErrorNotification("Besked service er ikke tilgængelig. Prøv at aktivere besked service fra applikationens indstillinger");
		}
		if("ACCOUNT_MISSING".equals(errorId))
		{
			showErrorNotification("Prøv at tilføje din google konto under telefonens indstillinger og aktiver besked service fra applikationens indstillinger");
		}
		if("AUTHENTICATION_FAILED".equals(errorId))
		{
			showErrorNotification("Prøv at angive dit password til din google konto under telefonens indstillinger og aktiver besked service fra applikationens indstillinger");
		}
		if("TOO_MANY_REGISTRATIONS".equals(errorId))
		{
			showErrorNotification("Du har registreret for mange applikationer til besked service. Prøv at afinstallere nogle af dem og aktiver besked service fra applikationens indstillinger");
		}
		if("INVALID_PARAMETERS".equals(errorId))
		{
			showErrorNotification("Besked service registrerings, fejl #3");
		}
		if("INVALID_SENDER".equals(errorId))
		{
			showErrorNotification("Afsender konto kan ikke genkendes, fejl #2");
		}
		if("PHONE_REGISTRATION_ERROR".equals(errorId))
		{
			showErrorNotification("Denne telefon understøtter ikke besked service");
		}
	}

	protected abstract void showAlertNotification(PushNotification payload);


	private void registerForAPNS()
	{
		Properties props = Properties.getDefaultProperties();
		try
		{
			// On true, c2dm.setAlert is cleared and the registered flag set; on false only the
			// registered flag is cleared, and c2dm.setAlert keeps its previous value.
			if(APNSRegistrar.setAPNSDeviceAlerts(MpxApplication.getSyncAppConstant("c2dm.alert_id"), true))
			{
				props.put("c2dm.setAlert", Boolean.valueOf(false), true);
				props.put("isRegisteredForAlertsNotification", Boolean.valueOf(true), true);
			}
			else
			{
				props.put("isRegisteredForAlertsNotification", Boolean.valueOf(false), true);
			}
		}
		catch(TallazoException e)
		{
			// After any of these failures no property is written, so
			// isRegisteredForAlertsNotification keeps its old value and the user sees a short
			// English message.
			LogWrapper.w(LOG_TAG, "APNS signup failed", e);
			showErrorNotification("APNS signup failed");
		}
		catch(NoConnectionException e)
		{
			LogWrapper.w(LOG_TAG, "Connection problems", e);
			showErrorNotification("Connection problems");
		}
		catch(IOException e)
		{
			LogWrapper.w(LOG_TAG, "APNS signup failed", e);
			showErrorNotification("APNS signup failed");
		}
	}
}
