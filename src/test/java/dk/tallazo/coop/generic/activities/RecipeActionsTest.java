/*
 * Robolectric tests of the context-menu actions on a favourited recipe in the favourites list:
 * sending chosen ingredients to a new shopping list, emailing the recipe with its cached image,
 * and posting it to the user's own wall and to a friend. The shadow below lets the recipe screens'
 * two-argument onCreateDialog run. Setup starts the app against the local server, loads the
 * server's recipes, favourites the first one and then builds the favourites list. The dialog
 * helpers always act on the latest dialog shown, so each step has to run in the order the screens
 * open their dialogs.
 */
package dk.tallazo.coop.generic.activities;

import static dk.tallazo.coop.generic.activities.ShoppingListsTest.answerNamePrompt;
import static dk.tallazo.coop.generic.activities.ShoppingListsTest.contextItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.FavoritesStorage;
import dk.tallazo.coop.generic.core.IrmaCache;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.data.entities.facebook.FbPerson;
import dk.tallazo.coop.generic.data.entities.opskrift.Billed;
import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;
import dk.tallazo.coop.generic.data.entities.shoppinglist.ShoppingListIngredient;
import dk.tallazo.coop.generic.data.entities.shoppinglist.ShoppingListItem;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecipeActionsTest.PlatformDialogs.class)
public class RecipeActionsTest extends BackgroundWorkEnds {


	/**
	 * Robolectric's showDialog calls onCreateDialog(int) only; the platform calls
	 * onCreateDialog(int, Bundle), which the recipe screens implement. This runs the platform's.
	 */
	@Implements(Activity.class)
	public static class PlatformDialogs extends ShadowActivity {
		/**
		 * Robolectric injects the Activity being shadowed into this field, and the reflector call
		 * below is made on that instance.
		 */
		@RealObject
		Activity activity;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// Through the @Direct interface the reflector calls the real Activity.showDialog(int,
			// Bundle), which bypasses this shadow, so the call does not recurse back into this
			// method.
			return reflector(Platform.class, activity).showDialog(id, args);
		}

		@ForType(Activity.class)
		interface Platform {
			@Direct
			boolean showDialog(int id, Bundle args);
		}
	}

	/** Starts the app as the launcher does; its database update loads the server's recipes. */
	static List<Opskrift> startAppAndLoadRecipes() throws Exception {
		RecipesTest.startApp();
		List<Opskrift> recipes = RecipesTest.recipes().queryForAll();
		assertTrue(recipes.size() > 1);
		return recipes;
	}

	static ListView dialogList() {
		// Every dialog these tests read must contain a view with R.id.list, because findViewById
		// gives null when there is none.
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
	}

	static void click(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	private List<Opskrift> recipes;
	private FavoritsRecipesListActivity activity;

	@Before
	public void favouriteTheFirstRecipe() throws Exception {
		recipes = startAppAndLoadRecipes();
		// The favourite has to be stored before the list Activity is built on the next line, which
		// is what makes that recipe appear in the list; the id is narrowed to int for the storage.
		FavoritesStorage.getFavoritesStorageFor(FavoritesStorage.OPSKRIFT_FAVORITES_STORAGE).add((int) recipes.get(0).id);
		activity = Robolectric.buildActivity(FavoritsRecipesListActivity.class).setup().get();
	}

	@Test
	public void chosenIngredientsGoIntoANewShoppingList() throws Exception {
		// The context action opens the ingredient-choice dialog that the next line reads through
		// dialogList.
		contextItem(activity, 1, 0);
		ListView ingredients = dialogList();
		// At least three ingredients are needed, because positions 0 and 2 are picked below.
		assertTrue(ingredients.getCount() > 2);
		List<String> chosen = new ArrayList<String>();
		for (int i : new int[] { 0, 2 }) {
			// Each item click toggles that ingredient's choice, and its text is kept in click
			// order so it can be compared with the stored rows later.
			ingredients.performItemClick(null, i, i);
			chosen.add((String) ingredients.getItemAtPosition(i));
		}
		click(R.id.ok);

		// The shopping-list dialog is captured before create is pressed, so its list can still be
		// checked after the name prompt returns.
		ListView lists = dialogList();
		assertEquals(ShadowDialog.getLatestDialog().getContext().getString(R.string.select_shopping_list), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		click(R.id.create);
		// The name prompt is started for a result and proposes the recipe's name as the name of
		// the new list.
		assertEquals(recipes.get(0).navn, shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra(ShoppingListPromptForName.PROMPT_LIST_NAME_PROPOSED));
		answerNamePrompt(activity, "Middag");
		// The new list is the only row and comes back checked, so pressing OK stores the
		// ingredients into it.
		assertEquals(1, lists.getCount());
		assertEquals(0, lists.getCheckedItemPosition());
		click(R.id.ok);

		// Only one shopping list exists, so get(0) is the list just named.
		ShoppingListItem list = (ShoppingListItem) MyApplication.getInstance().getDatabaseHelper().getDao(ShoppingListItem.class).queryForAll().get(0);
		assertEquals("Middag", list.name);
		List<String> stored = new ArrayList<String>();
		for (Object ingredient : MyApplication.getInstance().getDatabaseHelper().getDao(ShoppingListIngredient.class).queryForAll()) {
			stored.add(((ShoppingListIngredient) ingredient).name);
		}
		// The stored ingredient names must equal the chosen texts in the same order, which shows
		// that no unchosen ingredient was added.
		assertEquals(chosen, stored);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShoppingListEditActivity.class.getName(), open.getComponent().getClassName());
		// The default of -1 makes a missing extra fail the comparison against any real id.
		assertEquals((int) list._id, open.getIntExtra(ShoppingListEditActivity.SHOPPING_LIST_ID, -1));
	}

	@Test
	public void recipeIsEmailedWithItsTextAndCachedImage() throws Exception {
		contextItem(activity, 2, 0);
		Intent email = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains(recipes.get(0).navn));
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(recipes.get(0).tekst));
		String imageUrl = Opskrift.findBilledOfType(recipes.get(0).billeder, Billed.TYPE_LARGE_IMAGE);
		// The attachment must be the file URI of the recipe's large image in the cache, looked up
		// by that image's URL.
		assertEquals(Uri.fromFile(IrmaCache.getInstance().getFile(URI.create(imageUrl), null, null, null)),
				email.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void recipeIsPostedToOwnWallAndToAFriendFromTheServersList() throws Exception {
		String success = activity.getString(R.string.facebook_success);
		contextItem(activity, 3, 0);
		assertEquals(success, ShadowToast.getTextOfLatestToast());

		// The toast record is cleared so that the next toast asserted is one this step produced.
		ShadowToast.reset();
		contextItem(activity, 4, 0);
		// The friends list comes from the server in the background, so the test polls until the
		// latest dialog has a list with rows.
		RecipesTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogList() != null && dialogList().getCount() > 0);
		ListView friends = dialogList();
		assertEquals(5, friends.getCount());
		assertEquals("Anders Nielsen", ((FbPerson) friends.getItemAtPosition(0)).name);
		// OK before a friend is chosen asks for one and keeps the dialog open.
		click(R.id.ok);
		// Pressing OK without a chosen friend must show the select_friend toast and leave the
		// dialog showing.
		assertEquals(activity.getString(R.string.select_friend), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		friends.performItemClick(null, 1, 1);
		click(R.id.ok);
		assertEquals(success, ShadowToast.getTextOfLatestToast());

		// A friends list that is not JSON ends in the error toast.
		HttpServer server = ReflectionHelpers.getStaticField(LocalServer.class, "server");
		// HttpServer matches contexts by their longest path prefix, so friends requests come here
		// and get a 200 reply with a six-byte body that is not JSON; the declared length matches
		// "<html>".
		server.createContext("/facebook/me/friends", exchange -> {
			exchange.sendResponseHeaders(200, 6);
			exchange.getResponseBody().write("<html>".getBytes());
			exchange.close();
		});
		try {
			ShadowToast.reset();
			contextItem(activity, 4, 0);
			RecipesTest.waitFor(() -> ShadowToast.getLatestToast() != null);
			// Only the start of the error toast is compared, since the rest of its text can vary.
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fejl ved"));
		} finally {
			// The context is removed in finally, so later tests on the same running server get the
			// normal reply even if an assertion above fails.
			server.removeContext("/facebook/me/friends");
		}
	}
}
