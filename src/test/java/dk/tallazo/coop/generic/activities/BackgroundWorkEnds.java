/*
 * Runs after each test of a subclass. In up to three rounds it waits for the AsyncTask serial
 * executor and the image loader's executor, then runs what the main looper has queued.
 */
package dk.tallazo.coop.generic.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import dk.tallazo.coop.generic.core.MyApplication;

import org.junit.After;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * For tests of the app's screens: the background work that a test started (the AsyncTasks, which
 * run one at a time, and the image loads) ends, and what it posts runs, while the test's database
 * is open. Work left for the next test would reach this test's closed database.
 */
public abstract class BackgroundWorkEnds {

	@After
	public void finishBackgroundWork() throws Exception {
		// Reads the image loader's executor by reflection from its field named executor.
		ExecutorService loads = ReflectionHelpers.getField(MyApplication.getInstance().getImageLoader(), "executor");
		// A task's result can start another task or load, so this runs a few rounds.
		for (int round = 0; round < 3; round++) {
			// An empty task queued on the serial executor runs only after every task queued before
			// it, so waiting on it waits for all of them.
			FutureTask<Void> tasksDone = new FutureTask<Void>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(tasksDone);
			tasksDone.get(30, TimeUnit.SECONDS);
			loads.submit(() -> { }).get(30, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
