/*
 * Robolectric tests of the recipe features against the local HTTP server on port 8765: the front
 * page's campaign gallery, the error dialog and retry, the recipe database update, the searchable
 * recipe list, category filtering, the detail gallery and the catalogue web page. Most tests first
 * call startApp. It clears the update task singleton, starts the server, launches the front page
 * and polls until the update's summary toast appears. The tests then read or change the stored
 * recipes through recipes() and stored(), or through raw SQL. waitFor is the polling helper they
 * share: background results reach the UI through the main looper, so it idles that looper between
 * checks instead of only sleeping.
 */
package dk.tallazo.coop.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.FavoritesStorage;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.core.NetworkManager;
import dk.tallazo.coop.generic.core.UpdateOpskriftDBTask;
import dk.tallazo.coop.generic.core.webservice.COOPResponse;
import dk.tallazo.coop.generic.core.webservice.COOPWebService;
import dk.tallazo.coop.generic.data.entities.BaseEntity;
import dk.tallazo.coop.generic.data.entities.opskrift.Billed;
import dk.tallazo.coop.generic.data.entities.opskrift.EnergiFordeling;
import dk.tallazo.coop.generic.data.entities.opskrift.Kategori;
import dk.tallazo.coop.generic.data.entities.opskrift.KategoriAndUnderkategoriPair;
import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;
import dk.tallazo.coop.generic.db.OpskriftFilterBase;
import dk.tallazo.coop.generic.db.OpskriftFilterGeneral;
import dk.tallazo.coop.generic.ui.controls.AktueltGallery;
import dk.tallazo.coop.generic.ui.controls.CustomGallery;
import dk.tallazo.coop.generic.ui.controls.DotsPageIndicator;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/** The recipe jobs A2 to A6 and A15, run against the local stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RecipesTest extends BackgroundWorkEnds {

	/**
	 * Checks the condition up to 300 times, idling the main looper and sleeping 30 ms after each
	 * failed check, so the wait lasts about nine seconds at most; the final assert fails the test
	 * if the condition never became true.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Starts the launcher Activity and waits until its campaign load and database update end. */
	static FrontPageActivity startApp() throws Exception {
		// A new process: no database helper or update task left from an earlier test.
		ReflectionHelpers.setStaticField(UpdateOpskriftDBTask.class, "instance", null);
		// The server has to be running before the front page is built, because the page starts its
		// campaign load as soon as it is created.
		LocalServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		FrontPageActivity front = (FrontPageActivity) Robolectric.buildActivity(FrontPageActivity.class, launch).setup().get();
		// The update's summary toast marks the end of the loading, so callers can query the
		// database as soon as this method returns.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return front;
	}

	static Dao<Opskrift, Integer> recipes() throws Exception {
		return MyApplication.getInstance().getDatabaseHelper().getDao(Opskrift.class);
	}

	/** The stored recipes by id, with their MD5s. */
	static TreeMap<Long, String> stored() throws Exception {
		// A TreeMap keeps the ids sorted, so keySet lists them in order, and two snapshots are
		// equal only when every id has the same md5.
		TreeMap<Long, String> md5s = new TreeMap<Long, String>();
		for (Opskrift o : recipes().queryForAll()) {
			md5s.put(o.id, o.md5);
		}
		return md5s;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A finger on the middle of a view, through the window: a tap, or a quick swipe by dx pixels. */
	static void touch(Activity activity, View over, int dx) {
		int[] at = new int[2];
		over.getLocationInWindow(at);
		// x starts dx/2 away from the view's centre, so the stroke is centred on the view; for
		// example, with width 400 and dx -200, x starts 300 px into the view and ends at 100.
		float x = at[0] + (over.getWidth() - dx) / 2f, y = at[1] + over.getHeight() / 2f;
		long start = SystemClock.uptimeMillis();
		// Five events 10 ms apart: DOWN at i 0, MOVE at 1 to 3 and UP at 4, each a quarter of dx
		// further along; with dx 0 every event is at the centre, which makes a tap.
		for (int i = 0; i <= 4; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(start, start + 10 * i, action, x + dx * i / 4f, y, 0);
			// The events go through the window's decor view, so ordinary hit testing decides which
			// view receives them.
			activity.getWindow().getDecorView().dispatchTouchEvent(event);
			event.recycle();
		}
		// Idling runs the click or fling handling that the touch events posted, so callers can
		// read the result straight away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void frontPageGalleryShowsTheCampaignAndOpensARecipe() throws Exception {
		FrontPageActivity front = startApp();
		AktueltGallery gallery = (AktueltGallery) front.findViewById(R.id.frontpage_aktueltgallery);
		CustomGallery pages = (CustomGallery) gallery.findViewById(R.id.aktueltgallery_gallery);
		// The campaign holds three recipes, and the next loop checks them in gallery order.
		assertEquals(3, pages.getCount());
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < pages.getCount(); i++) {
			titles.add(((Opskrift) pages.getAdapter().getItem(i)).navn);
		}
		assertEquals(Arrays.asList("Frugtsalat", "Laks med spinat", "Lasagne"), titles);
		// Dots cut below the selected one: the selection moves to the last dot and can step back.
		DotsPageIndicator dots = (DotsPageIndicator) gallery.findViewById(R.id.aktueltgallery_dotsIndicator);
		dots.setSelectedItem(2);
		dots.setItemsCount(2);
		// With three dots and dot 2 selected, cutting the count to 2 leaves index 1 as the last
		// valid dot, so the selection moves there, and dot 0 is still available to step back to.
		assertEquals(1, dots.getSelectedItem());
		assertTrue(dots.moveSelectionBack());
		View page = pages.getSelectedView();
		assertEquals("Frugtsalat", text(page, R.id.aktueltgallery_title_text));
		// The first page hides its left arrow, since no page comes before it.
		assertEquals(View.INVISIBLE, page.findViewById(R.id.aktueltgallery_arrowleft).getVisibility());
		page.findViewById(R.id.aktueltgallery_title_text).performClick();
		Intent open = shadowOf(front).getNextStartedActivity();
		assertEquals(RecipeDetailedViewGalleryActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(0, open.getIntExtra(RecipeDetailedViewGalleryActivity.SELECTED_POSITION, -1));
		// Filter type 1 gives the three-recipe set, as the 1/3 counter below shows, while filter
		// type 0 in later tests gives all six recipes.
		assertEquals(1, open.getIntExtra(RecipeDetailedViewGalleryActivity.FILTER_TYPE, -1));
		RecipeDetailedViewGalleryActivity detail = Robolectric.buildActivity(RecipeDetailedViewGalleryActivity.class, open).setup().get();
		// Idling lets the gallery finish its posted layout before its selected view is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1/3", text(detail.mGallery.getSelectedView(), R.id.recipes_details_counter));
		assertEquals("Frugtsalat", text(detail.mGallery.getSelectedView(), R.id.recipes_details_title));
	}

	@Test
	public void serverDownShowsTheErrorDialogAndRetryLoadsOnceItIsUp() throws Exception {
		// The server is stopped before the front page is built, so the page's first campaign load
		// fails.
		LocalServer.stop();
		FrontPageActivity front = Robolectric.buildActivity(FrontPageActivity.class).setup().get();
		View error = front.findViewById(R.id.aktueltgallery_error);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The server is started again before update is pressed, so the retried load can succeed.
		LocalServer.start();
		error.findViewById(R.id.update).performClick();
		CustomGallery pages = (CustomGallery) front.findViewById(R.id.aktueltgallery_gallery);
		waitFor(() -> pages.getAdapter() != null && pages.getCount() == 3);
		assertEquals(View.GONE, error.getVisibility());
		// After a successful retry the database update also runs, and it ends with its toast.
		waitFor(() -> ShadowToast.getLatestToast() != null);
	}

	@Test
	public void databaseUpdateStoresTheServersRecipes() throws Exception {
		FrontPageActivity front = startApp();
		// The campaign stored three of the six recipes; the update adds the other three.
		assertEquals(front.getString(R.string.update_summary, 3, 0, 0), ShadowToast.getTextOfLatestToast());
		// The ids 1 to 6 confirm that all six of the server's recipes are stored.
		assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), new ArrayList<Long>(stored().keySet()));
		Opskrift laks = recipes().queryForEq("id", 2L).get(0);
		// The recipe is refreshed before its nested part-recipes and energy data are read.
		Opskrift.deepRefresh(laks);
		assertTrue(Opskrift.makeIngredientsString(laks.delOpskrifterToOpskrifterMap).contains("400 g  laksefilet"));
		assertEquals(2100, laks.energiFordeling.energiKJ);

		// A downloaded recipe's texts with apostrophes are stored as they are.
		Type type = new TypeToken<COOPResponse<Opskrift[]>>() {}.getType();
		// Recipe 2 is fetched straight from the server; the anonymous TypeToken subclass keeps the
		// generic response type that Gson needs to parse the reply.
		Opskrift changed = ((Opskrift[]) COOPWebService.getEntity(front, "http://localhost:8765/recipes?ids=2", type))[0];
		changed.navn = "Mormor's laks";
		changed._gson_delOpskrifter[0].tekst = "Mormor's råd.";
		// The edited copy is written back over the stored recipe, so its apostrophe texts pass
		// through the same persistence call that is used for downloaded entities.
		BaseEntity.persistEntitiesRecursively(MyApplication.getInstance().getDatabaseHelper(), 1, null, null, Opskrift.class, changed);
		laks = Opskrift.deepRefresh(recipes().queryForEq("id", 2L).get(0));
		assertEquals("Mormor's laks", laks.navn);
		assertTrue(Opskrift.getTilberedningString(laks.delOpskrifterToOpskrifterMap).contains("Mormor's råd."));
	}

	@Test
	public void updateAddsNewDownloadsChangedAndDeletesRemovedRecipes() throws Exception {
		FrontPageActivity front = startApp();
		// This snapshot of ids and md5s is taken right after a full update, so it matches the
		// server and can be compared after the next update.
		TreeMap<Long, String> server = stored();
		Opskrift changed = recipes().queryForEq("id", 2L).get(0);
		// A different md5 makes recipe 2 count as changed.
		changed.md5 = "old";
		recipes().update(changed);
		// Recipe 3 goes missing locally, so the update has to add it back.
		recipes().delete(recipes().queryForEq("id", 3L));
		Opskrift removed = recipes().queryForEq("id", 4L).get(0);
		// Clearing _id lets create insert a new row, and id 99 is not on the server, so the update
		// has to delete it.
		removed._id = null;
		removed.id = 99;
		removed.md5 = "gone";
		recipes().create(removed);

		ShadowToast.reset();
		// A new update is run straight away, and the download notification is read below before
		// the update finishes, while it is still showing.
		UpdateOpskriftDBTask.getInstance(front, front.onTaskLoadMD5ListFinished, false, "", "", false, false).execute();
		NotificationManager notifications = (NotificationManager) front.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(R.layout.notification_download_progress, shadowOf(notifications).getAllNotifications().get(0).contentView.getLayoutId());
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// Each of the three counts is one: recipe 3 added, recipe 2 changed and recipe 99 removed.
		assertEquals(front.getString(R.string.update_summary, 1, 1, 1), ShadowToast.getTextOfLatestToast());
		// Equal snapshots show that the stored ids and md5s match the server's again.
		assertEquals(server, stored());
		// No notification is left once the update has finished.
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void storedRowsThatDifferFromTheServersAreFoundByTheirUniqueColumns() throws Exception {
		startApp();
		// An older version of the campaign's recipe 2: another MD5 and image, and another name of a category.
		SQLiteDatabase db = MyApplication.getInstance().getDatabaseHelper().getWritableDatabase();
		// Raw SQL with bound arguments changes the stored rows directly, outside the DAO, so they
		// hold values the server no longer sends.
		db.execSQL("UPDATE opskrifter SET md5 = ? WHERE id = ?", new Object[] { "old", 2 });
		db.execSQL("UPDATE billeder SET billedURL = ? WHERE billedURL = ?", new Object[] { "http://localhost:8765/images/old.png", "http://localhost:8765/images/2-stor.png" });
		db.execSQL("UPDATE kategorier SET navn = ? WHERE navn = ?", new Object[] { "Fisk og kød", "Hovedret" });
		ShadowToast.reset();
		// A second start runs the campaign load and the update against these altered rows.
		startApp();
		// The campaign keeps the stored recipe and gives its new image to it; the update renames the category.
		Dao<Billed, Integer> images = MyApplication.getInstance().getDatabaseHelper().getDao(Billed.class);
		// No image row may be left with a null opskrift_id, which would mean the campaign's image
		// went to a row without a recipe.
		assertTrue(images.queryBuilder().where().isNull("opskrift_id").query().isEmpty());
		Dao<Kategori, Integer> categories = MyApplication.getInstance().getDatabaseHelper().getDao(Kategori.class);
		// The category is looked up by its id, 1, and must carry the server's name again.
		assertEquals("Hovedret", categories.queryForEq("id", 1).get(0).navn);
	}

	@Test
	public void recipeListSearchesAsYouTypeAndOpensARecipe() throws Exception {
		startApp();
		MainRecipesListActivity list = Robolectric.buildActivity(MainRecipesListActivity.class).setup().get();
		assertEquals(6, list.opskrifterListAdapter.getCount());
		assertEquals(list.getString(R.string.recipes_found, 6), list.textRecipesFound.getText().toString());
		// A search term with an apostrophe is matched as text.
		Opskrift laks = recipes().queryForEq("id", 2L).get(0);
		// The term is appended to the stored search text together with a trailing space, so only
		// recipe 2 matches it.
		laks._searchString += "mormor's ";
		recipes().update(laks);
		((EditText) list.findViewById(R.id.search_text)).setText("mormor's");
		// The search runs after each text change, so each new count is polled for instead of being
		// read at once.
		waitFor(() -> list.opskrifterListAdapter.getCount() == 1);
		((EditText) list.findViewById(R.id.search_text)).setText("kage");
		waitFor(() -> list.opskrifterListAdapter.getCount() == 2);
		assertEquals(list.getString(R.string.recipes_found, 2), list.textRecipesFound.getText().toString());
		((EditText) list.findViewById(R.id.search_text)).setText("laksefilet");
		waitFor(() -> list.opskrifterListAdapter.getCount() == 1);
		// A single match uses its own one_recipe_found string rather than recipes_found with 1.
		assertEquals(list.getString(R.string.one_recipe_found), list.textRecipesFound.getText().toString());

		FavoritesStorage favourites = FavoritesStorage.getFavoritesStorageFor(FavoritesStorage.OPSKRIFT_FAVORITES_STORAGE);
		// The favourite is removed first, so the next assertion shows that the context action
		// added it back.
		favourites.remove(2);
		ShoppingListsTest.contextItem(list, 0, 1);
		assertTrue(favourites.contains(2));
		// List position 1 is sent as selected position 0, one less than the list position.
		list.listView.performItemClick(null, 1, 1);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(RecipeDetailedViewGalleryActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(0, open.getIntExtra(RecipeDetailedViewGalleryActivity.SELECTED_POSITION, -1));
		list.findViewById(R.id.the_button).performClick();
		// The list's button opens the detail gallery with filter type 0.
		assertEquals(0, shadowOf(list).getNextStartedActivity().getIntExtra(RecipeDetailedViewGalleryActivity.FILTER_TYPE, -1));
		shadowOf(list).clickMenuItem(R.id.menu_favorits);
		assertEquals(FavoritsRecipesListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	/** Opens the category screen with the list's button, once the list has run its first query. */
	static SelectCategoryActivity openCategories(MainRecipesListActivity list) throws Exception {
		// Polls the shared general filter until it has a query string.
		OpskriftFilterBase general = MyApplication.getInstance().getOpskriftFilterGeneral();
		waitFor(() -> general.getQueryString() != null);
		list.findViewById(R.id.search_kategorie).performClick();
		// The category screen is started for a result, and its recorded intent is used to build
		// that screen.
		Intent choose = shadowOf(list).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SelectCategoryActivity.class, choose).setup().get();
	}

	/** Ticks the boxes of the named sub-categories on the category screen. */
	static void tick(SelectCategoryActivity select, String... names) {
		LinearLayout rows = (LinearLayout) select.findViewById(R.id.kategories_list_scrollview);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Rows without this checkbox give null and are skipped.
			CheckBox box = (CheckBox) rows.getChildAt(i).findViewById(R.id.underkategori_checkbox);
			// Boxes are matched by their shown text, so each name must equal a label exactly.
			if (box != null && Arrays.asList(names).contains(box.getText().toString())) {
				box.setChecked(true);
			}
		}
	}

	@Test
	public void categoryChoiceFiltersTheListAndShowsAgainAsTicked() throws Exception {
		startApp();
		// Pair ids above 127, as a long-used database has them.
		Dao<KategoriAndUnderkategoriPair, Integer> pairs = MyApplication.getInstance().getDatabaseHelper().getDao(KategoriAndUnderkategoriPair.class);
		for (KategoriAndUnderkategoriPair pair : pairs.queryForAll()) {
			// Only ids below 1000 are moved, each by 1000, so an id already moved is never moved a
			// second time; for example, 5 becomes 1005.
			if (pair._id < 1000) {
				pairs.updateId(pair, pair._id + 1000);
			}
		}
		MainRecipesListActivity list = Robolectric.buildActivity(MainRecipesListActivity.class).setup().get();
		SelectCategoryActivity select = openCategories(list);
		// The starting intent is kept, both to send the result back to the list and to reopen the
		// screen later.
		Intent choose = select.getIntent();
		tick(select, "Kød", "Fisk");
		assertEquals(select.getString(R.string.recipes_found, 2), ((TextView) select.findViewById(R.id.kategories_list_found_total)).getText().toString());
		select.findViewById(R.id.kategories_list_done).performClick();
		// Robolectric does not pass the result back by itself, so the result is delivered to the
		// list by hand, together with the intent that started the screen.
		shadowOf(list).receiveResult(choose, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		waitFor(() -> list.opskrifterListAdapter.getCount() == 2);

		// Reopened with the same intent, the screen must show both ticks and the count of 2 again.
		select = Robolectric.buildActivity(SelectCategoryActivity.class, choose).setup().get();
		assertEquals(select.getString(R.string.recipes_found, 2), ((TextView) select.findViewById(R.id.kategories_list_found_total)).getText().toString());
		LinearLayout rows = (LinearLayout) select.findViewById(R.id.kategories_list_scrollview);
		int ticked = 0;
		for (int i = 0; i < rows.getChildCount(); i++) {
			View box = rows.getChildAt(i).findViewById(R.id.underkategori_checkbox);
			ticked += box != null && ((CheckBox) box).isChecked() ? 1 : 0;
		}
		assertEquals(2, ticked);
		// After the_button is pressed, the count goes back to all six recipes.
		select.findViewById(R.id.the_button).performClick();
		assertEquals(select.getString(R.string.recipes_found, 6), ((TextView) select.findViewById(R.id.kategories_list_found_total)).getText().toString());
	}

	static int count(OpskriftFilterGeneral filter) throws Exception {
		// The cursor is closed right after counting, so repeated counts do not leave cursors open.
		Cursor cursor = filter.getCursor();
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	@Test
	public void filterUnitesSubCategoriesAndIntersectsCategories() throws Exception {
		startApp();
		// A category name with an apostrophe still shows its sub-categories.
		SQLiteDatabase db = MyApplication.getInstance().getDatabaseHelper().getWritableDatabase();
		db.execSQL("UPDATE kategorier SET navn = ? WHERE navn = ?", new Object[] { "Mormor's retter", "Hovedret" });
		// The name is changed in both tables that hold it, so the categories and their pairs still
		// match each other.
		db.execSQL("UPDATE kategoriAndUnderkategoriPair SET kategori_navn = ? WHERE kategori_navn = ?", new Object[] { "Mormor's retter", "Hovedret" });
		SelectCategoryActivity select = openCategories(Robolectric.buildActivity(MainRecipesListActivity.class).setup().get());
		tick(select, "Kød", "Fisk");
		// The screen's own filter follows every tick, so counting its cursor checks the query that
		// the ticks build.
		OpskriftFilterGeneral filter = select.mLocalOpskriftFilterGeneral;
		assertEquals(2, count(filter));
		tick(select, "Sommer");
		// Ticking Sommer leaves one of the two recipes, which shows that a second category narrows
		// the result.
		assertEquals(1, count(filter));
		assertEquals(select.getString(R.string.recipes_found, 1), ((TextView) select.findViewById(R.id.kategories_list_found_total)).getText().toString());
		select.findViewById(R.id.the_button).performClick();
		// After the reset, Kage together with Sommer matches no recipe, so the count is 0.
		tick(select, "Kage", "Sommer");
		assertEquals(0, count(filter));
	}

	@Test
	public void detailGalleryShowsARecipeAndTogglesItsFavourite() throws Exception {
		startApp();
		// Position 4 with filter type 0 is the fifth of all six recipes, which is why the counter
		// reads 5/6.
		Intent intent = new Intent().putExtra(RecipeDetailedViewGalleryActivity.SELECTED_POSITION, 4)
				.putExtra(RecipeDetailedViewGalleryActivity.FILTER_TYPE, 0);
		RecipeDetailedViewGalleryActivity detail = Robolectric.buildActivity(RecipeDetailedViewGalleryActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View page = detail.mGallery.getSelectedView();
		assertEquals("Laks med spinat", text(page, R.id.recipes_details_title));
		assertEquals("5/6", text(page, R.id.recipes_details_counter));
		assertEquals(detail.getString(R.string.til_personer, 2), text(page, R.id.recipes_details_til_personer));
		assertTrue(text(page, R.id.recipes_details_ingredients).contains("200 g skyllet spinat"));
		assertTrue(text(page, R.id.recipes_details_energyInfoTitle).contains("2100"));
		assertTrue(text(page, R.id.recipes_details_energyInfoSummary).contains("Protein: 40 g"));
		// A swipe to the left over the text shows the next recipe, one to the right the previous.
		touch(detail, page.findViewById(R.id.recipes_details_title), -200);
		assertEquals("Lasagne", text(detail.mGallery.getSelectedView(), R.id.recipes_details_title));
		touch(detail, detail.mGallery.getSelectedView().findViewById(R.id.recipes_details_title), 200);
		page = detail.mGallery.getSelectedView();
		assertEquals("Laks med spinat", text(page, R.id.recipes_details_title));

		FavoritesStorage favourites = FavoritesStorage.getFavoritesStorageFor(FavoritesStorage.OPSKRIFT_FAVORITES_STORAGE);
		favourites.remove(2);
		page.findViewById(R.id.recipes_details_favorites_button).performClick();
		assertTrue(favourites.contains(2));
		shadowOf(Looper.getMainLooper()).idle();
		// Idling lets the page's toggle refresh, so it shows the new favourite as checked.
		assertTrue(((ToggleButton) detail.mGallery.getSelectedView().findViewById(R.id.recipes_details_favorites_button)).isChecked());
		FrameLayout content = (FrameLayout) detail.findViewById(android.R.id.content);
		detail.mGallery.getSelectedView().findViewById(R.id.recipes_details_image).performClick();
		// The full-size image is added as a second child of the content frame, and a long click on
		// it must leave only one child.
		View full = content.getChildAt(1);
		assertTrue(full.findViewById(R.id.image) instanceof ImageView);
		assertEquals(detail.getString(R.string.longclick_to_close), ShadowToast.getTextOfLatestToast());
		full.performLongClick();
		assertEquals(1, content.getChildCount());
		// With dx 0 this is a tap on the right arrow, which moves to the next recipe.
		touch(detail, detail.mGallery.getSelectedView().findViewById(R.id.arrowright), 0);
		assertEquals("Lasagne", text(detail.mGallery.getSelectedView(), R.id.recipes_details_title));
		// The toggle follows the recipe now shown, and that recipe is not a favourite.
		assertFalse(((ToggleButton) detail.mGallery.getSelectedView().findViewById(R.id.recipes_details_favorites_button)).isChecked());

		// A recipe without energy data, shown in a page that showed some, shows none.
		View reused = detail.mAdapter.getView(4, null, detail.mGallery);
		EnergiFordeling none = ((Opskrift) detail.mAdapter.getItem(5)).energiFordeling;
		// energiKJ is set to 0 and stored, which gives recipe 5 no energy data.
		none.energiKJ = 0;
		MyApplication.getInstance().getDatabaseHelper().getDao(EnergiFordeling.class).update(none);
		detail.mAdapter.getView(5, reused, detail.mGallery);
		assertEquals("Lasagne", text(reused, R.id.recipes_details_title));
		// Both energy texts must be cleared instead of keeping what position 4 had shown.
		assertEquals("", text(reused, R.id.recipes_details_energyInfoTitle));
		assertEquals("", text(reused, R.id.recipes_details_energyInfoSummary));
	}

	@Test
	public void catalogueLoadsTheCataloguePageAndItsMenuMovesOn() throws Exception {
		startApp();
		CatalogueActivity catalogue = Robolectric.buildActivity(CatalogueActivity.class).setup().get();
		WebView web = (WebView) catalogue.findViewById(R.id.catalogue_webview);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("http://localhost:8765/catalogue", url);
		// The URL is fetched directly to check that the server answers it with the catalogue page.
		assertTrue(NetworkManager.getStringFromUrl(url).contains("tilbudsavis"));
		assertEquals(View.VISIBLE, catalogue.mLoadingView.getVisibility());
		// The client's callbacks are called by hand here, so onPageFinished is what hides the
		// loading view.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(View.INVISIBLE, catalogue.mLoadingView.getVisibility());
		// A failed link shows its error; the next link that loads shows its page again.
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, url + "/missing", null);
		// An error reported between start and finish keeps the loading view visible even after the
		// page finishes.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url + "/missing");
		client.onPageFinished(web, url + "/missing");
		assertEquals(View.VISIBLE, catalogue.mLoadingView.getVisibility());
		// A return of true means the client takes over the link instead of leaving it to the
		// WebView.
		assertTrue(client.shouldOverrideUrlLoading(web, url));
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
		assertEquals(View.INVISIBLE, catalogue.mLoadingView.getVisibility());
		shadowOf(catalogue).clickMenuItem(R.id.menu_neareststore);
		assertEquals(ButikListActivity.class.getName(), shadowOf(catalogue).getNextStartedActivity().getComponent().getClassName());
		shadowOf(catalogue).clickMenuItem(R.id.menu_recipes);
		assertEquals(MainRecipesListActivity.class.getName(), shadowOf(catalogue).getNextStartedActivity().getComponent().getClassName());
	}
}
