/*
 * Drives the whole app in one Robolectric run. The order of steps matters: the server and a last
 * known position exist before the launcher Activity is built, and the main looper is pumped before
 * the decor view is measured, laid out and drawn. Only then does printTexts walk the same tree the
 * picture shows.
 */
package dk.tallazo.coop.generic.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's host: starts the local stand-in server, runs the manifest's launcher Activity in
 * Robolectric, lets its background work finish, then writes target/screen.png and prints the
 * texts on the screen. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void start() throws Exception {
		LocalServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// The device's last known position: central Copenhagen, near the stores of stores.json.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(55.6761);
		here.setLongitude(12.5683);
		// Set before the Activity is built, so that its first location lookup already finds this
		// position.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// The wait comes from the host.seconds system property, 5 when unset; for example,
		// -Dhost.seconds=10 gives slow answers ten seconds.
		runUntilIdle(Integer.getInteger("host.seconds", 5));

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Measuring with EXACTLY and laying out at 0,0 size the tree to the 480 by 800 bitmap; an
		// unmeasured decor view would draw at zero size.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		System.out.println("Screen: " + activity.getClass().getSimpleName() + " (target/screen.png)");
		printTexts(screen);
	}

	/** Runs the main looper while the app's background tasks post their results. */
	static void runUntilIdle(int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			// idle() runs everything already posted to the main thread; the 50 ms sleep gives
			// background threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/**
	 * Depth first, in child order: a view that is not VISIBLE hides its whole subtree, and only
	 * TextViews with non-empty text are printed, buttons included.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
