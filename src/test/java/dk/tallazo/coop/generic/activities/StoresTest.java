/*
 * Exercises the store screens (nearest-store list, detail, more-info page, map and favourite
 * stores) against LocalServer, which is started before each test. The device's last known GPS fix
 * is placed where the store HERE shows as 0 m away. Stores load off the main thread, so tests poll
 * with await, which runs the main looper between checks. Results are read through the activities'
 * package-visible fields and the shared ButikStorage. The AddressBook shadow replaces Geocoder's
 * name lookup, so address searches always have the same outcome.
 */
package dk.tallazo.coop.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.adapters.ButikIdAdapter;
import dk.tallazo.coop.generic.core.ButikStorage;
import dk.tallazo.coop.generic.core.FavoritesStorage;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.data.entities.butik.Aabningstider;
import dk.tallazo.coop.generic.data.entities.butik.Butik;
import dk.tallazo.coop.generic.data.entities.butik.KoordinatSaet;
import dk.tallazo.coop.generic.data.entities.butik.OpeningHours;
import dk.tallazo.coop.generic.data.entities.butik.OpeningHoursExceptions;
import dk.tallazo.coop.generic.maps.ButikItemizedOverlay;
import dk.tallazo.coop.generic.ui.controls.TwoButtonToggle;
import dk.tallazo.coop.generic.ui.generic.ActivityButikCommon.OpeningHoursDayRange;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The stores' jobs against the local stand-in server (stubs/server/data/stores.json), with the
 * device at the Frederiksberg store (kardex 4410).
 */
@RunWith(RobolectricTestRunner.class)
public class StoresTest extends BackgroundWorkEnds {
	/**
	 * Kardex numbers of stores in the server's data. HERE is first from the device's position,
	 * CLOSED is never in the open-now list, ALWAYS_OPEN always is, BALLERUP comes first after the
	 * address search, and FAR_AWAY is the store a row first loads before it is reused.
	 */
	static final int HERE = 4410, CLOSED = 3870, ALWAYS_OPEN = 5002, BALLERUP = 5120, FAR_AWAY = 6001;

	/**
	 * Google's geocoder can't be had here: the address search finds the Ballerup store's address,
	 * and another name nothing, which Google's service may give as null.
	 */
	@Implements(Geocoder.class)
	public static class AddressBook {
		/**
		 * Returns a single address whose coordinates the list is then sorted around, and ignores
		 * max.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// Other names give null rather than an empty list, so the activity's handling of null
			// is exercised.
			if (!name.startsWith("Mosestien")) {
				return null;
			}
			Address address = new Address(null);
			address.setAddressLine(0, "Mosestien 3, 2750 Ballerup");
			address.setLatitude(55.73);
			address.setLongitude(12.36);
			return Arrays.asList(address);
		}
	}

	@Before
	public void setUp() throws Exception {
		// Started before any activity is built, because the screens begin loading as soon as they
		// start.
		LocalServer.start();
		// Each test has a new Application, but the app keeps the first one's services in statics.
		ReflectionHelpers.setStaticField(MyApplication.class, "mLocationManager", null);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(55.679);
		here.setLongitude(12.54);
		// A last known fix is set rather than sending updates, so the position is there as soon as
		// the app asks for it.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/**
	 * Polls the condition for up to 10 s. Between polls it runs the main looper's queued tasks, so
	 * results posted from background threads are applied, then sleeps 20 ms to let those threads
	 * progress.
	 */
	static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			// The assertion inside the loop makes a timeout fail with "timed out" instead of
			// hanging.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static ButikStorage storage() {
		return MyApplication.getInstance().getButikStorage();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Each call takes one started intent off the queue, so two calls in a row read two different
	 * starts.
	 */
	static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Carries only id 0 and the row position; the caller hands it to the handler itself.
	 */
	static RoboMenuItem contextItem(final int position) {
		return new RoboMenuItem(0) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	/** The list's stores, checking that they run nearest first from the stored location. */
	static int[] shownNearestFirst(ButikListActivity list) {
		// Each store's distance is measured from storage().getLocation(). Starting last at -1 lets
		// the first always pass.
		int[] kardex = new int[list.butikIdAdapter.getCount()];
		long last = -1;
		for (int i = 0; i < kardex.length; i++) {
			kardex[i] = list.butikIdAdapter.getItem(i);
			long d = Butik.calculateDistance(storage().get(kardex[i]).adrKoordinat, storage().getLocation());
			// Equal distances are allowed, so stores at the same distance may show in either
			// order.
			assertTrue(d >= last);
			last = d;
		}
		return kardex;
	}

	static boolean contains(int[] all, int one) {
		for (int k : all) {
			if (k == one) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The Danish qualifier makes the row texts show in their Danish wording, such as the distance
	 * line.
	 */
	@Test
	@Config(qualifiers = "da-rDK", shadows = AddressBook.class)
	public void nearestStores() throws Exception {
		final ButikListActivity list = Robolectric.buildActivity(ButikListActivity.class, new Intent()).setup().get();
		// The first page arrives off the main thread.
		await(() -> list.butikIdAdapter.getCount() > 0);
		// 12 stores lie within the radius: the first 10 show, and "more" loads the rest.
		int[] shown = shownNearestFirst(list);
		assertEquals(10, shown.length);
		// HERE is first, at 0 m from the fix set in setUp.
		assertEquals(HERE, shown[0]);
		View row = list.butikIdAdapter.getView(0, null, list.butiksListView);
		assertEquals("Irma Kastanjehaven", text(row, R.id.butik_list_title));
		OpeningHours today = Butik.getTodaysOpeningHours(storage().get(HERE).aabningstider);
		// The expected hours come from the store's own data for today, so the check holds on any
		// weekday.
		assertEquals(today.fraKlokken + " - " + today.tilKlokken, text(row, R.id.butik_time_line_two));
		assertEquals("0 m væk", text(row, R.id.butik_distance_line));
		// A row given another store while its first store still loads shows the store it has now.
		ButikIdAdapter ids = new ButikIdAdapter(list);
		ids.add(FAR_AWAY);
		ids.add(HERE);
		// The view is first bound to FAR_AWAY.
		View recycled = ids.getView(0, null, list.butiksListView);
		finishBackgroundWork();
		// Rebinds the same view to HERE, as a list does when it scrolls.
		ids.getView(1, recycled, list.butiksListView);
		((ViewGroup) list.findViewById(android.R.id.content)).addView(recycled);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Irma Kastanjehaven", text(recycled, R.id.butik_list_title));
		// The more button sits in a footer view the activity keeps; one click loads the remaining
		// two stores.
		list.moreButtonView.findViewById(R.id.more).performClick();
		await(() -> list.butikIdAdapter.getCount() == 12);
		// hasMore is false once the second page is in, so paging ends at 12.
		assertFalse(storage().hasMore());

		// Pull-down refresh: dragged past the threshold and let go.
		View thumb = list.draggableView.getChildAt(0);
		Date before = storage().getLastUpdateDate();
		// Makes the refreshed update time differ from before even at millisecond resolution.
		Thread.sleep(5);
		// Down at y 100 and up at y 200 is a 100-pixel drag, which is past the refresh threshold.
		thumb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
		thumb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 200, 0));
		thumb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 200, 0));
		// The released state shows as soon as the finger lifts, before the refresh is done.
		assertEquals(View.VISIBLE, list.findViewById(R.id.slider_released).getVisibility());
		// Done when the stored update time moves forward and the slider is back to its normal
		// state.
		await(() -> storage().getLastUpdateDate().after(before)
				&& list.findViewById(R.id.slider_normal).getVisibility() == View.VISIBLE);

		// Address search: the list is rebuilt around the address found.
		list.searchText.setText("Mosestien 3");
		// A key-down of Enter starts the search.
		list.searchText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		await(() -> list.butikIdAdapter.getCount() > 0 && list.butikIdAdapter.getItem(0) == BALLERUP);
		// The order is checked against storage().getLocation(), so it must follow the searched
		// point.
		shownNearestFirst(list);
		// The typed text is replaced by the found address line.
		assertEquals("Mosestien 3, 2750 Ballerup", list.searchText.getText().toString());
		// An empty search goes back to the device's position.
		list.searchText.setText("");
		list.searchText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		await(() -> list.butikIdAdapter.getCount() > 0 && list.butikIdAdapter.getItem(0) == HERE);

		// Open now narrows the list to the stores open at this moment.
		list.allOpenBar.setCheckedButton(1);
		await(() -> !contains(shownNearestFirst(list), CLOSED));
		// ALWAYS_OPEN must stay, so the filter cannot pass by emptying the list.
		assertTrue(contains(shownNearestFirst(list), ALWAYS_OPEN));
		for (int kardex : shownNearestFirst(list)) {
			assertTrue(storage().get(kardex).isOpen);
		}

		int first = list.butikIdAdapter.getItem(0);
		// Context entry 0 on row 0 adds that store to the favourites kept under "favorits.butik".
		list.onContextItemSelected(contextItem(0));
		assertTrue(FavoritesStorage.getFavoritesStorageFor("favorits.butik").contains(first));
		// No view is passed, so the click handler must go by position alone.
		list.butiksListView.performItemClick(null, 0, 0);
		Intent detail = started(list);
		assertEquals(ButikDetailedViewActivity.class.getName(), detail.getComponent().getClassName());
		// The store travels as the int extra "butik.kardex"; 0 is the default when it is missing.
		assertEquals(first, detail.getIntExtra("butik.kardex", 0));
		// On the list screen, the_button opens the map.
		list.findViewById(R.id.the_button).performClick();
		assertEquals(ButikMapActivity.class.getName(), started(list).getComponent().getClassName());
	}

	/**
	 * The loading view turns INVISIBLE (not GONE) once the store is filled in, and that is what
	 * the wait looks for.
	 */
	static ActivityController<ButikDetailedViewActivity> detail(int kardex) throws Exception {
		Intent intent = new Intent().putExtra("butik.kardex", kardex);
		final ActivityController<ButikDetailedViewActivity> c = Robolectric.buildActivity(ButikDetailedViewActivity.class, intent).setup();
		await(() -> c.get().loadingView.getVisibility() == View.INVISIBLE);
		return c;
	}

	/** The rows of the opening-hours section with the given title, as "days: hours". */
	static String section(Activity a, String title) {
		// Collects rows from every block whose title matches, so two blocks with one title would
		// be joined. If none matches, the result is the empty string.
		ViewGroup top = (ViewGroup) a.findViewById(R.id.butik_openhours_container_top);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < top.getChildCount(); i++) {
			if (text(top.getChildAt(i), R.id.butik_openhours_title).equals(title)) {
				ViewGroup inner = (ViewGroup) top.getChildAt(i).findViewById(R.id.butik_openhours_container_inner);
				for (int j = 0; j < inner.getChildCount(); j++) {
					rows.append(text(inner.getChildAt(j), R.id.days_of_week)).append(": ")
							.append(text(inner.getChildAt(j), R.id.hours)).append("\n");
				}
			}
		}
		return rows.toString();
	}

	@Test
	public void storeDetail() throws Exception {
		ActivityController<ButikDetailedViewActivity> c = detail(HERE);
		final ButikDetailedViewActivity a = c.get();
		assertEquals("Irma Kastanjehaven", text(a.getWindow().getDecorView(), R.id.butik_title));
		assertEquals("31234722", text(a.getWindow().getDecorView(), R.id.butik_details_phone_text));
		// Monday to Friday share their hours and show as one merged row.
		assertEquals("Monday - Friday: 07:00 - 22:00\nSaturday: 08:00 - 20:00\nSunday: 10:00 - 17:00\n",
				section(a, "Normale åbningstider"));
		ViewGroup top = (ViewGroup) a.findViewById(R.id.butik_openhours_container_top);
		int sections = top.getChildCount();
		final Butik first = a.butik;
		// Pausing and resuming reloads the store into a new Butik object. The section count must
		// not change, so a reload replaces the hours rather than adding to them.
		c.pause().resume();
		// An identity check: a.butik changes only once the reload has delivered.
		await(() -> a.butik != first);
		assertEquals(sections, top.getChildCount());

		a.findViewById(R.id.butik_call_phone).performClick();
		// The started intent carries the dial intent in EXTRA_INTENT, which is how a chooser
		// intent is laid out.
		Intent dial = started(a).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:31234722", dial.getDataString());
		a.findViewById(R.id.butik_detailed_view_sekontrol_button).performClick();
		Intent report = started(a).getParcelableExtra(Intent.EXTRA_INTENT);
		// The report link is built from the server's address with the kardex as a query parameter.
		assertEquals("http://localhost:8765/stores/smiley?kardex=4410", report.getDataString());
		a.findViewById(R.id.butik_details_favorites_button).performClick();
		assertTrue(FavoritesStorage.getFavoritesStorageFor("favorits.butik").contains(HERE));
		a.findViewById(R.id.the_button).performClick();
		Intent map = started(a);
		assertEquals(ButikMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(HERE, map.getIntExtra("butik.kardex", 0));
		// The options menu's map entry passes the same kardex as the button does.
		shadowOf(a).clickMenuItem(R.id.menu_map);
		assertEquals(HERE, started(a).getIntExtra("butik.kardex", 0));
	}

	@Test
	public void storeMoreInfo() throws Exception {
		ButikDetailedViewActivity a = detail(HERE).get();
		a.findViewById(R.id.butik_detailed_view_more_button).performClick();
		// The more-info screen is built from the very intent the button started.
		Activity more = Robolectric.buildActivity(ButikDetailedMoreActivity.class, started(a)).setup().get();
		// The first child of the scroll area is the first title and text pair.
		View item = ((ViewGroup) more.findViewById(R.id.scrollable)).getChildAt(0);
		assertEquals("Butikschef", text(item, R.id.title));
		assertEquals("Carla Mørk", text(item, R.id.text));
	}

	/**
	 * Returns null until the store markers have been added, which the map test polls on.
	 */
	static ButikItemizedOverlay stores(ButikMapActivity map) {
		for (Overlay o : ((MapView) map.findViewById(R.id.butik_map_view)).getOverlays()) {
			if (o instanceof ButikItemizedOverlay) {
				return (ButikItemizedOverlay) o;
			}
		}
		return null;
	}

	@Test
	@Config(shadows = AddressBook.class)
	public void storeMap() throws Exception {
		// With no kardex extra, the map shows every stored store.
		final ButikMapActivity map = Robolectric.buildActivity(ButikMapActivity.class, new Intent()).setup().get();
		await(() -> stores(map) != null);
		ButikItemizedOverlay markers = stores(map);
		assertEquals(storage().size(), markers.size());
		MapView view = (MapView) map.findViewById(R.id.butik_map_view);
		// The all-stores view centres on the location, the one-store view on its store.
		Location location = storage().getLocation();
		// GeoPoint holds microdegrees: degrees times 1E6, truncated to an int. An exact match
		// means the centre was set from the stored location in the same way.
		assertEquals((int) (location.getLatitude() * 1E6), view.getController().getCenter().getLatitudeE6());
		assertEquals((int) (location.getLongitude() * 1E6), view.getController().getCenter().getLongitudeE6());
		// Tapping marker 0 adds a balloon as the map's last child view.
		assertTrue(markers.onTap(0));
		View balloon = view.getChildAt(view.getChildCount() - 1);
		assertEquals(markers.getItem(0).getTitle(), text(balloon, R.id.balloon_item_title));
		balloon.performClick();
		Intent detail = started(map);
		assertEquals(ButikDetailedViewActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(markers.getItem(0).getKardex(), detail.getIntExtra("butik.kardex", 0));

		// Open now, then refresh: only open stores get a marker.
		((TwoButtonToggle) map.findViewById(R.id.allopen_bar)).setCheckedButton(1);
		map.findViewById(R.id.map_refresh).performClick();
		// The refresh replaces the stored stores, so the wait needs CLOSED gone and the marker
		// count equal to the storage's size.
		await(() -> stores(map) != null && !storage().containsKey(CLOSED) && stores(map).size() == storage().size());
		for (int i = 0; i < stores(map).size(); i++) {
			assertTrue(storage().get(stores(map).getItem(i).getKardex()).isOpen);
		}
		// An address search that finds nothing says so and closes the loading dialog.
		map.mSearchText.setText("Intetsted 1");
		map.mSearchText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(map.getString(R.string.nothing_is_found), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		map.findViewById(R.id.the_button).performClick();
		assertTrue(map.isFinishing());

		// One store's map shows that store alone.
		ButikMapActivity one = Robolectric.buildActivity(ButikMapActivity.class, new Intent().putExtra("butik.kardex", ALWAYS_OPEN)).setup().get();
		assertEquals(1, stores(one).size());
		assertEquals(ALWAYS_OPEN, stores(one).getItem(0).getKardex());
		GeoPoint centre = ((MapView) one.findViewById(R.id.butik_map_view)).getController().getCenter();
		assertEquals((int) (storage().get(ALWAYS_OPEN).adrKoordinat.latitude.floatValue() * 1E6), centre.getLatitudeE6());
		// A refresh there of all stores shows all the stores found.
		((TwoButtonToggle) one.findViewById(R.id.allopen_bar)).setCheckedButton(0);
		one.findViewById(R.id.map_refresh).performClick();
		await(() -> stores(one).size() > 1 && stores(one).size() == storage().size());
	}

	@Test
	public void favouriteStores() throws Exception {
		// Seeded before the screen is built, so the screen lists HERE.
		FavoritesStorage.getFavoritesStorageFor("favorits.butik").add(HERE);
		final FavoritsRecipesListActivity favs = Robolectric.buildActivity(FavoritsRecipesListActivity.class, new Intent()).setup().get();
		// Button 1 of the recipes/stores bar switches the screen to stores.
		favs.recipesStoresBar.setCheckedButton(1);
		await(() -> storage().get(HERE) != null);
		assertEquals(HERE, (int) favs.butikIdAdapter.getItem(0));
		favs.listView.performItemClick(null, 0, 0);
		assertEquals(HERE, started(favs).getIntExtra("butik.kardex", 0));
		// Context entry 0 removes the favourite, and the adapter empties at once.
		favs.onContextItemSelected(contextItem(0));
		assertEquals(0, favs.butikIdAdapter.getCount());
	}

	/**
	 * dagnummer is Calendar's DAY_OF_WEEK minus one, so 0 is Sunday and 1 is Monday.
	 */
	static OpeningHours day(int dagnummer, String from) {
		OpeningHours oh = new OpeningHours();
		oh.dagnummer = dagnummer;
		oh.fraKlokken = from;
		oh.tilKlokken = "20:00";
		return oh;
	}

	static OpeningHoursExceptions exception(int daysFromNow) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DAY_OF_MONTH, daysFromNow);
		// At the day's start, as the service dates them.
		date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		OpeningHoursExceptions e = new OpeningHoursExceptions();
		e.dato = date.getTime();
		// Uses the same numbering as day(): Calendar's 1-based weekday minus one.
		e.dagnummer = date.get(Calendar.DAY_OF_WEEK) - 1;
		e.fraKlokken = "Lukket";
		e.tilKlokken = "";
		return e;
	}

	@Test
	public void openingHoursRules() throws Exception {
		// A week from Monday to Sunday, each day with its own opening time.
		Aabningstider week = new Aabningstider();
		week.aktuelle = new OpeningHours[] {day(1, "01:00"), day(2, "02:00"), day(3, "03:00"), day(4, "04:00"),
				day(5, "05:00"), day(6, "06:00"), day(0, "07:00")};
		// On a Wednesday, today is 3 and "03:00" is expected. On a Sunday, today is 0 and the
		// opening time is "07:00".
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		assertEquals("0" + (today == 0 ? 7 : today) + ":00", Butik.getTodaysOpeningHours(week).fraKlokken);
		// Opening hours without the current week's days have no hours for today.
		assertNull(Butik.getTodaysOpeningHours(new Aabningstider()));

		// Only create() runs: the layout exists, and the methods below are called on it directly.
		ButikDetailedViewActivity a = Robolectric.buildActivity(ButikDetailedViewActivity.class, new Intent()).create().get();
		// A store with no hours for today shows none in its header, as the store list does.
		Butik noHours = new Butik();
		noHours.isOpen = false;
		noHours.addresse = "Vej 1";
		noHours.aabningstider = new Aabningstider();
		noHours.adrKoordinat = new KoordinatSaet();
		noHours.adrKoordinat.latitude = 55.68f;
		noHours.adrKoordinat.longitude = 12.54f;
		a.fillHeader(noHours);
		assertEquals("", text(a.getWindow().getDecorView(), R.id.butik_time_line_two));

		// Every day has its own opening time, so no two days merge and seven ranges come back,
		// with Sunday last as in the input.
		List<OpeningHoursDayRange> ranges = a.mergeDaysToRanges(week.aktuelle);
		assertEquals(7, ranges.size());
		assertEquals("Sunday", ranges.get(6).label);
		assertEquals("07:00 - 20:00", ranges.get(6).hours);

		// Exceptions: only those from today on are listed.
		LinearLayout section = new LinearLayout(a);
		// The input holds yesterday, today, tomorrow and three days ago in mixed order; only today
		// and tomorrow are kept.
		a.makeViewForOpeningHoursExceptions(section, "x", new OpeningHoursExceptions[] {exception(-1), exception(0), exception(1), exception(-3)});
		ViewGroup rows = (ViewGroup) section.findViewById(R.id.butik_openhours_container_inner);
		assertEquals(2, rows.getChildCount());
		for (int i = 0; i < 2; i++) {
			// The rows run today then tomorrow, each ending in its date as dd.MM.yy. exception(i)
			// rebuilds the same day.
			assertTrue(text(rows.getChildAt(i), R.id.days_of_week).endsWith(
					android.text.format.DateFormat.format("dd.MM.yy", exception(i).dato).toString()));
		}
	}

	@Test
	public void unknownStoreShowsTheServiceError() throws Exception {
		// Kardex 1 is not among the server's stores.
		final ButikDetailedViewActivity a = Robolectric.buildActivity(ButikDetailedViewActivity.class,
				new Intent().putExtra("butik.kardex", 1)).setup().get();
		await(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Butik 1 findes ikke"));
		// The loading view stays visible, because no store was filled in.
		assertEquals(View.VISIBLE, a.loadingView.getVisibility());
	}
}
