package dk.tallazo.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import dk.tallazo.android.core.ui.SimpleAsyncTask;
import dk.tallazo.coop.generic.core.rlz.TallazoException;

import java.io.IOException;
import java.util.Map;

/**
 * Set of wrappers for MPX server connector functions specific for launcher
 * sequence.
 */
public final class MpxLauncher {
	
	private static final String LOG_TAG = MpxLauncher.class.getSimpleName();

	/**
	 * Helper method to invoke init routines and start an Activity. The init
	 * routines run in a background task.
	 * 
	 * Start an Activity when it has been initialized. Init routines
	 * syncApp and initDeviceApp are performed if needed.
	 * 
	 * Note that the startUpTask is run before the nextActivity is invoked.
	 * 
	 * @param launcherActivity
	 *            Activity which invokes this routine
	 * @param deviceAppIsInitialized
	 *            if true, do not invoke initDeviceApp as part of this routine
	 * @param nextActivity
	 *            Activity to start after the initialize sequence has run.
	 */
	public static synchronized void syncToServerAndStartNextActivity(
			Activity launcherActivity, boolean deviceAppIsInitialized, Class<? extends Activity> nextActivity,
			Runnable startUpTask) {
		syncToServerAndStartNextActivity(launcherActivity,
				deviceAppIsInitialized, nextActivity, startUpTask, null, null);
	}

	/**
	 * Helper method to invoke init routines and start an Activity. The init
	 * routines run in a background task.
	 * 
	 * Start an Activity when it has been initialized. Init routines
	 * syncApp and initDeviceApp are performed if needed.
	 * 
	 * @param launcherActivity
	 *            Activity which invokes this routine
	 * @param deviceAppIsInitialized
	 *            if true, do not invoke initDeviceApp as part of this routine
	 * @param nextActivity
	 *            Activity to start after the initialize sequence has run.
	 */
	public static synchronized void syncToServerAndStartNextActivity(
			Activity launcherActivity, boolean deviceAppIsInitialized, Class<? extends Activity> nextActivity) {
		syncToServerAndStartNextActivity(launcherActivity,
				deviceAppIsInitialized, nextActivity, null, null, null);
	}
	
	public static synchronized void syncToServerAndStartNextActivity(
			Activity launcherActivity, boolean deviceAppIsInitialized,
			Intent nextActivityIntent, Runnable startUpTask) {
		syncToServerAndStartNextActivity(launcherActivity,
				deviceAppIsInitialized, nextActivityIntent, startUpTask, null, null);
	}
	
	public static synchronized void syncToServerAndStartNextActivity(
			Activity launcherActivity, boolean deviceAppIsInitialized, Class<? extends Activity> nextActivity,
			Runnable startUpTask, Class<? extends Activity> profileCreationActivity,
			Profile profileBean) {
		Intent nextActivityIntent = null;
		Intent profileCreationActivityIntent = null;
		// The intents are built with the application context. A null activity class leaves the
		// matching intent null.
		Context ctx = launcherActivity.getApplicationContext();
		if(null != nextActivity){
			nextActivityIntent = new Intent(ctx,nextActivity);
		}
		if(null != profileCreationActivity){
			profileCreationActivityIntent = new Intent(ctx, profileCreationActivity);
		}
		syncToServerAndStartNextActivity(launcherActivity, deviceAppIsInitialized, nextActivityIntent, startUpTask, 
				profileCreationActivityIntent, profileBean);
	}

	/**
	 * Version of the route to be used to used in apps with a Create Profile
	 * screen. Executes in a background task.
	 * 
	 * Functionality: Loads the stored profile if any, and launches
	 * the responsible activity accordingly:
	 * <ul>
	 * <li>If a profile is available: Load the profile and
	 * launch nextActivityIntent.</li>
	 * <li>If no profile is available: Launch
	 * profileCreationActivity</li>
	 * </ul>
	 */
	public static synchronized void syncToServerAndStartNextActivity(
			final Activity launcherActivity, final boolean deviceAppIsInitialized,
			final Intent nextActivityIntent, final Runnable startUpTask,
			final Intent profileCreationActivity, final Profile profileBean) {
		// A null delegate here means the launcher starts the next activity itself instead of
		// handing the result to a delegate.
		syncToServerAndStartNextActivity(launcherActivity,
				deviceAppIsInitialized, nextActivityIntent, startUpTask,
				profileCreationActivity, profileBean, null);
	}

	public static synchronized void syncToServerAndStartNextActivity(
			Activity launcherActivity, boolean deviceAppIsInitialized,
			Intent nextActivityIntent, Runnable runBeforeStartNextActivity,
			MpxInitDelegate delegate) {
		syncToServerAndStartNextActivity(launcherActivity, deviceAppIsInitialized,
				nextActivityIntent, runBeforeStartNextActivity, null, null, delegate);
	}
	
	public static synchronized void syncToServerAndStartNextActivity(
			final Activity launcherActivity, final boolean deviceAppIsInitialized,
			final Intent nextActivityIntent, final MpxInitDelegate delegate) {
		syncToServerAndStartNextActivity(launcherActivity, deviceAppIsInitialized,
				nextActivityIntent, null, null, null, delegate);
	}
	
	/**
	 * Master method for the different syncToServerAndStartNextActivity.
	 * 
	 * The call to any of the methods will end up here.
	 * @param launcherActivity The current activity
	 * @param deviceAppIsInitialized Whether the current deviceApp is initialized or if it still need to be.
	 * @param nextActivityIntent The nexti intent.
	 * @param runBeforeStartNextActivity Runnable to be run before the nexti intent.
	 * @param profileCreationActivity The activity for creating a profile. Will only be used if no profile is available.
	 */
	public static synchronized void syncToServerAndStartNextActivity(
			final Activity launcherActivity, final boolean deviceAppIsInitialized,
			final Intent nextActivityIntent, final Runnable runBeforeStartNextActivity,
			final Intent profileCreationActivity, final Profile profileBean, final MpxInitDelegate delegate) {
		// Taken before the task starts, so the minimum splash time in completeInitSequenceRoutine
		// also counts the time spent before the background work begins.
		final long loadingStartTime = System.currentTimeMillis();

		// Start the actual handshake
		final Context ctx = launcherActivity.getApplicationContext();
		// The static lock only covers creating and starting this task. The method returns after
		// execute(), so a second call can start a second init sequence while the first is still
		// running.
		new SimpleAsyncTask<Intent>(launcherActivity, -1) {

			@Override
			protected Intent backgroundTask(Void... params) throws Exception {
				// Order matters here. The init runs first, then the caller's runnable, then the
				// splash wait, so the runnable's time counts toward the minimum. If the init
				// throws, the runnable and the wait are both skipped.
				Intent nexti = runInitSequenceRoutine(ctx, deviceAppIsInitialized,
						nextActivityIntent, profileCreationActivity, profileBean);
				if (runBeforeStartNextActivity != null) {
					runBeforeStartNextActivity.run();
				}
				completeInitSequenceRoutine(loadingStartTime);
				return nexti;
			}

			@Override
			protected void onPostExecute(Intent nexti) {
				super.onPostExecute(nexti);
				if (delegate != null){
					// Here we have a delegate for handling the retIntent.
					// A successful init gives a null intent when no next intent and no profile
					// creation intent were given.
					if (exception == null) {
						delegate.onSyncAppSuccess(nexti);	
					} else {
						delegate.onSyncAppError(exception);
					}
				} else {
					if (nexti != null) {
						LogWrapper.i(LOG_TAG, "Starting redirect to " + nexti);
						launcherActivity.startActivity(nexti);
						launcherActivity.finish();
					} else if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								proceedAfterRecoveryFromException();
							}
						});
					} else {
						proceedAfterRecoveryFromException();
					}
				}
			}

			// Called onPostExecute after the user dismisses the error
			// window
			void proceedAfterRecoveryFromException() {
				// After a failed init, the next activity still starts if the connector reports
				// sync settings available. The profile creation intent is never used on this path,
				// and the launcher always finishes.
				if (nextActivityIntent != null && MpxApplication.getMpxConnector().syncAppSettingsAvailable()) {
					launcherActivity.startActivity(nextActivityIntent);
				}
				launcherActivity.finish();
			}
		}.execute();
	}

	/**
	 * The core method for running the Init Sequence Routine.
	 * 
	 * @return the intent to start next
	 */
	protected static Intent runInitSequenceRoutine(final Context ctx, final boolean deviceAppIsInitialized,
			final Intent nextActivityIntent, final Intent profileCreationActivity, final Profile profileBean)
			throws NoConnectionException, IOException, TallazoException {
		// syncApp always runs, even when the device app is already initialized. Any exception it
		// throws skips the remaining steps.
		launchSyncApp();
		Intent nextIntent = nextActivityIntent;
		
		if (!deviceAppIsInitialized) {
			launchInitDeviceApp(ctx);
		}
		// The profile check only happens when a profile creation intent is given. If a profile
		// exists but profileBean is null, the profile is loaded but not applied.
		if (null != profileCreationActivity) {
			if (!MpxUtils.isProfileAvailable()) {
				nextIntent = profileCreationActivity;
			} else {
				launchGetDeviceAppProfile(ctx, profileBean);
			}
		}
		return nextIntent;
	}
	
	/**
	 * Just to separate out the completion routine in the launch sequence.
	 * All ending activity after Synch with server are tasks like:
	 * <ul><li>Making sure the start up splashscreen is shown for at least the synced "splashExposureTimeSecs" constant (default 2 seconds)</li></ul>
	 */
	protected static void completeInitSequenceRoutine(
			final long loadingStartTime) {
		// For example, the default of 2 seconds gives 2000 ms. If the init took 500 ms, the thread
		// sleeps 1500 ms. If the init took longer than the minimum, or the constant is zero or
		// negative, there is no wait.
		final int minimumLaunchTimeSecs = MpxApplication.getSyncAppConstantAsInt(
				"splashExposureTimeSecs", 2);
		final long minimumLaunchTime = minimumLaunchTimeSecs * 1000;
		final long loadingEndTime = System.currentTimeMillis();
		final long executionTime = loadingEndTime - loadingStartTime;
		if (executionTime < minimumLaunchTime) {
			try {
				Thread.sleep(minimumLaunchTime - executionTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private static void launchSyncApp() throws NoConnectionException, IOException, TallazoException {
		LogWrapper.d(LOG_TAG, "Invoking syncApp");
		MpxApplication.getMpxConnector().syncApp();
	}

	private static void launchInitDeviceApp(Context ctx)
			throws TallazoException, NoConnectionException, IOException {
		LogWrapper.d(LOG_TAG, "Invoking initDeviceApp");
		MpxApplication.getMpxConnector().initDeviceAppEssential();
	}

	private static boolean launchGetDeviceAppProfile(Context ctx, Profile profileBean)
			throws TallazoException, NoConnectionException, IOException {
		LogWrapper.d(LOG_TAG, "Invoking initDeviceApp");
		Map<String, String> profileMap = MpxUtils.loadProfile();
		// If there is no stored profile map or no bean, the bean is left unchanged. The method
		// returns true in every case that doesn't throw.
		if(null != profileMap && null != profileBean){
			profileBean.setProfileFromMap(profileMap);
		}
		return true;
	}

	// Utility class, non-instantiable
	private MpxLauncher() {
	}

}
