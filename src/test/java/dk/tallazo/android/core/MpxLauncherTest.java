/*
 * Robolectric tests of MpxLauncher against the local server: the sync, the splash wait, the
 * delegate callbacks, the no-connection dialog and the profile step. The launcher's results arrive
 * later, so tests poll with idleUntil, which idles the main looper between checks. Setting
 * MpxConnector.serverPort to 1 is how these tests make the sync fail.
 */
package dk.tallazo.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import dk.tallazo.coop.generic.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MpxLauncherTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Collects the delegate's callbacks in order: the next intent on success, or the exception on
	 * error.
	 */
	private final List<Object> heard = new ArrayList<Object>();
	private final MpxInitDelegate delegate = new MpxInitDelegate() {
		public void onSyncAppSuccess(Intent nexti) {
			heard.add(nexti);
		}
		public void onSyncAppError(Exception exception) {
			heard.add(exception);
		}
	};
	private final Intent next = new Intent(ctx, Activity.class);

	@Before
	public void setUp() throws Exception {
		LocalServer.start();
		MpxConnector.serverPort = LocalServer.PORT;
	}

	private static Activity launcher() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Polls up to 200 times at 25 ms each, about five seconds, and idles the main looper every
	 * round so posted work runs. It returns quietly on timeout, and the next assertion reports the
	 * failure.
	 */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// L8
	@Test
	public void launcherSyncsThenStartsTheNextActivityAfterTheSplashTime() throws Exception {
		final Activity launcher = launcher();
		long start = System.currentTimeMillis();
		MpxLauncher.syncToServerAndStartNextActivity(launcher, false, Activity.class);
		idleUntil(launcher::isFinishing);
		// At least 2000 ms must pass, which matches the synced splashExposureTimeSecs of 2
		// asserted below.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertEquals(Activity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, MpxApplication.getSyncAppConstantAsInt("splashExposureTimeSecs", 0));
	}

	@Test
	public void delegateHearsSuccessAndWithTheServerDownTheError() throws Exception {
		MpxLauncher.syncToServerAndStartNextActivity(launcher(), true, next, delegate);
		idleUntil(() -> heard.size() == 1);
		MpxConnector.serverPort = 1;
		MpxLauncher.syncToServerAndStartNextActivity(launcher(), true, next, delegate);
		idleUntil(() -> heard.size() == 2);
		assertSame(next, heard.get(0));
		// The refused connection to port 1 reaches the delegate as an IOException.
		assertTrue(heard.get(1) instanceof IOException);
	}

	@Test
	public void withTheServerDownTheErrorIsShownThenNextStartsOnlyIfSettingsWereSyncedBefore() throws Exception {
		for (boolean syncedBefore : new boolean[] { false, true }) {
			if (syncedBefore) {
				MpxApplication.getMpxConnector().syncApp();
			}
			MpxConnector.serverPort = 1;
			Activity launcher = launcher();
			MpxLauncher.syncToServerAndStartNextActivity(launcher, true, Activity.class);
			idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(ctx.getString(R.string.noConnectionMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			// The launcher stays open while the dialog shows. It finishes only after the dialog is
			// dismissed and the looper has run.
			assertFalse(launcher.isFinishing());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(launcher.isFinishing());
			// The next activity starts only in the round where syncApp ran before the failing
			// sync.
			assertEquals(syncedBefore, shadowOf(launcher).getNextStartedActivity() != null);
			// Clears the dialog and restores the port, so the second round starts like the first.
			ShadowAlertDialog.reset();
			MpxConnector.serverPort = LocalServer.PORT;
		}
	}

	@Test
	public void profileCreationStartsWithoutAProfileAndTheStoredProfileFillsTheBean() throws Exception {
		final List<Map<String, String>> profiles = new ArrayList<Map<String, String>>();
		// Profile is filled through a single method that takes the stored map, so a method
		// reference records each call.
		Profile bean = profiles::add;
		Intent create = new Intent("create");
		// With nothing stored under PROFILE_PREFERENCES, the routine returns the create intent and
		// the bean gets nothing.
		assertSame(create, MpxLauncher.runInitSequenceRoutine(ctx, true, next, create, bean));
		ctx.getSharedPreferences(MpxUtils.PROFILE_PREFERENCES, 0).edit().putString("name", "Ida").commit();
		assertSame(next, MpxLauncher.runInitSequenceRoutine(ctx, true, next, create, bean));
		// The bean was filled exactly once, on the second call, with the stored name.
		assertEquals(Collections.singletonList(Collections.singletonMap("name", "Ida")), profiles);
	}
}
