/*
 * Robolectric tests of push registration and delivery against the local test server. Each test
 * drives the Push service with registration or receive intents through onHandleIntent, then reads
 * back the notifications it posted. setUp starts the server, points MpxConnector at its port and
 * syncs the app before the service is created. Push turns every alert and error text into a
 * notification, so shown() sees exactly what the service chose to display.
 */
package dk.tallazo.android.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import dk.tallazo.android.c2dm.mediaplex.C2DMReceiverServiceImpl;
import dk.tallazo.android.core.MpxApplication;
import dk.tallazo.android.core.MpxConnector;
import dk.tallazo.android.pnservice.PushNotification;
import dk.tallazo.coop.generic.core.rlz.Properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class C2DMTest {
	// A caller's service, as in the README
	public static class Push extends C2DMReceiverServiceImpl {
		protected void showAlertNotification(PushNotification payload) {
			show(payload.getAlert());
		}
		protected void showErrorNotification(String errorText) {
			show(errorText);
		}
		private void show(String text) {
			// The notification id is the text's hash, so a repeated text replaces its earlier
			// notification instead of adding one.
			Notification notification = new Notification.Builder(this).setSmallIcon(android.R.drawable.stat_notify_chat)
					.setContentTitle("Irma").setContentText(text).build();
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(text.hashCode(), notification);
		}
	}

	private Push push;

	@Before
	public void setUp() throws Exception {
		LocalServer.start();
		MpxConnector.serverPort = LocalServer.PORT;
		MpxApplication.getMpxConnector().syncApp();
		push = Robolectric.setupService(Push.class);
	}

	private List<String> shown() {
		List<String> texts = new ArrayList<String>();
		// Reads back the text of every posted notification from the shadow NotificationManager.
		// Notification.Builder stores the setContentText value under EXTRA_TEXT.
		for (Notification notification : shadowOf((NotificationManager) push.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
		}
		return texts;
	}

	/**
	 * Sets the device's ANDROID_ID first, then delivers a registration intent whose id is derived
	 * from it; for example, "phone-1" gives "reg-phone-1".
	 */
	private void registered(String deviceId) {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		push.onHandleIntent(new Intent(C2DMReceiverService.REGISTRATION_INTENT).putExtra("registration_id", "reg-" + deviceId));
	}

	// L9
	@Test
	public void registrationSignsUpForAlertsAndAMessageIsShown() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
		// The device is made known with initDeviceAppEssential before registering. The next test
		// skips this step and expects the alert signup to fail.
		MpxApplication.getMpxConnector().initDeviceAppEssential();
		registered("phone-1");
		assertEquals(Boolean.TRUE, Properties.getDefaultProperties().get("isRegisteredForAlertsNotification", null));
		assertEquals(Boolean.FALSE, Properties.getDefaultProperties().get("c2dm.setAlert", null));
		push.onHandleIntent(new Intent(C2DMReceiverService.RECEIVE_INTENT).putExtra("alert", "Ugens tilbud"));
		assertEquals(Arrays.asList("Ugens tilbud"), shown());
	}

	@Test
	public void alertSignupOfAnUnknownDeviceFails() {
		registered("never-registered");
		assertEquals(Arrays.asList("APNS signup failed"), shown());
	}

	@Test
	public void eachErrorIdShowsItsOwnText() {
		String[] ids = { "SERVICE_NOT_AVAILABLE", "ACCOUNT_MISSING", "AUTHENTICATION_FAILED", "TOO_MANY_REGISTRATIONS",
				"INVALID_PARAMETERS", "INVALID_SENDER", "PHONE_REGISTRATION_ERROR" };
		for (String id : ids) {
			push.onHandleIntent(new Intent(C2DMReceiverService.REGISTRATION_INTENT).putExtra("error", id));
		}
		List<String> shown = shown();
		// Seven ids must yield seven different texts. A shared text would replace its earlier
		// notification and also collapse in the set.
		assertEquals(ids.length, new HashSet<String>(shown).size());
		assertTrue(shown.contains("Denne telefon understøtter ikke besked service"));
	}
}
