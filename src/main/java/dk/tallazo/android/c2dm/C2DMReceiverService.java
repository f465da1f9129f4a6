/*
 * Each intent is handled on the IntentService's worker thread. Registration intents are sorted by
 * the extra they carry, and message intents are wrapped for the subclass. The registration id
 * written here is the one APNSRegistrar later sends with each alert wish.
 */
package dk.tallazo.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import dk.tallazo.android.core.LogWrapper;
import dk.tallazo.android.pnservice.PushNotification;
import dk.tallazo.coop.generic.core.rlz.Properties;

/**
 * The library's push service. It receives the platform's registration and message intents and
 * hands them on: a registration id to {@link #onRegistered}, an unregistration to
 * {@link #onUnregistered}, an error id to {@link #onError} and a message, as a
 * {@link PushNotification}, to {@link #onNotification}. The registration id is kept in the default
 * properties under {@link #KEY_REGISTRATION_ID}.
 */
public abstract class C2DMReceiverService extends IntentService
{
	private static final String LOG_TAG = C2DMReceiverService.class.getSimpleName();

	public static final String REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	public static final String KEY_REGISTRATION_ID = "c2dm.registrationId";

	protected final String senderId;

	public C2DMReceiverService(String senderId)
	{
		// String.valueOf turns a null sender id into the worker name "null" instead of failing.
		super(String.valueOf(senderId));
		this.senderId = senderId;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (REGISTRATION_INTENT.equals(intent.getAction()))
		{
			// Order matters: an intent with an error extra reaches only onError, even if it also
			// carries a registration id. A registration intent with none of the three extras, and
			// an intent of any other action, is dropped.
			if (intent.getStringExtra(EXTRA_ERROR) != null)
			{
				onError(this, intent.getStringExtra(EXTRA_ERROR));
			} else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null)
			{
				onUnregistered(this);
			} else if (intent.getStringExtra(EXTRA_REGISTRATION_ID) != null)
			{
				onRegistered(this, intent.getStringExtra(EXTRA_REGISTRATION_ID));
			}
		} else if (RECEIVE_INTENT.equals(intent.getAction()))
		{
			onNotification(new PushNotification(intent.getExtras()));
		}
	}

	public void onRegistered(Context context, String registrationId)
	{
		LogWrapper.i(LOG_TAG, "onRegistered: " + registrationId);
		// Kept so that APNSRegistrar can send it with each alert wish; a later registration
		// overwrites it.
		Properties.getDefaultProperties().put(KEY_REGISTRATION_ID, registrationId, true);
	}

	public void onUnregistered(Context context)
	{
		// Overwrites the stored id with null.
		Properties.getDefaultProperties().put(KEY_REGISTRATION_ID, null, true);
	}

	public void onError(Context context, String errorId)
	{
		LogWrapper.w(LOG_TAG, "onError: " + errorId);
	}

	protected abstract void onNotification(PushNotification payload);

	protected abstract void showErrorNotification(String errorText);
}
