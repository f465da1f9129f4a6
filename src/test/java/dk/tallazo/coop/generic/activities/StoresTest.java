package dk.tallazo.coop.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.ButikStorage;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.data.entities.butik.Butik;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
	/** The device's position: at the Frederiksberg store of stores.json. */
	static final double LAT = 55.6790, LON = 12.5400;

	@Before
	public void setUp() throws Exception {
		LocalServer.start();
		// Each test has a new Application, but the app keeps the first one's LocationManager.
		java.lang.reflect.Field lm = MyApplication.class.getDeclaredField("mLocationManager");
		lm.setAccessible(true);
		lm.set(null, null);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LON);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void nearestStoresListSortedByDistance() throws Exception {
		final ButikListActivity list = Robolectric.buildActivity(ButikListActivity.class, new Intent()).setup().get();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return list.butikIdAdapter.getCount() > 0;
			}
		});
		ButikStorage storage = MyApplication.getInstance().getButikStorage();
		long last = -1;
		for (int i = 0; i < list.butikIdAdapter.getCount(); i++) {
			Butik b = storage.get(list.butikIdAdapter.getItem(i));
			long d = Butik.calculateDistance(b.adrKoordinat, storage.getLocation());
			System.out.println(b.kardex + " " + b.navn + " " + d + " " + b.isOpen);
			assertTrue(d >= last);
			last = d;
		}
		assertEquals(4410, (int) list.butikIdAdapter.getItem(0));
	}
}
