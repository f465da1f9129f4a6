/*
 * Robolectric test of the favourites screen, run after recipes are loaded. One recipe is
 * favourited through the all-recipes list and one store directly through FavoritesStorage. The
 * recipe tab is then counted, searched, opened and emptied, and the store tab is opened and
 * emptied. Filtering and removal in the recipe list finish later, so those steps wait with
 * waitFor. The class extends BackgroundWorkEnds so that any started work ends with the test.
 */
package dk.tallazo.coop.generic.activities;

import static dk.tallazo.coop.generic.activities.RecipeActionsTest.startAppAndLoadRecipes;
import static dk.tallazo.coop.generic.activities.RecipesTest.waitFor;
import static dk.tallazo.coop.generic.activities.ShoppingListsTest.contextItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.FavoritesStorage;
import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest extends BackgroundWorkEnds {


	@Test
	public void favouritedRecipeIsFoundSearchedOpenedAndRemovedAndStoresOpenAndRemove() throws Exception {
		List<Opskrift> recipes = startAppAndLoadRecipes();
		// The new name gives the recipe an apostrophe for the search below to match.
		recipes.get(1).navn += " à la mormor's";
		RecipesTest.recipes().update(recipes.get(1));
		MainRecipesListActivity all = Robolectric.buildActivity(MainRecipesListActivity.class).setup().get();
		contextItem(all, 0, 2); // the second recipe, below the search bar row
		// Store 3105 is favourited directly in storage, as the stores tab later expects.
		FavoritesStorage.getFavoritesStorageFor(FavoritesStorage.BUTIK_FAVORITES_STORAGE).add(3105);

		FavoritsRecipesListActivity activity = Robolectric.buildActivity(FavoritsRecipesListActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.recipes_list_list);
		TextView count = (TextView) activity.findViewById(R.id.favorits_count);
		assertEquals(1, list.getCount());
		assertEquals(recipes.get(1).navn, ((Opskrift) list.getItemAtPosition(0)).navn);
		// The count label uses the count-one string, filled with 1.
		assertEquals(activity.getString(R.string.favorits_recipes_count_1, 1), count.getText().toString());

		EditText search = (EditText) activity.findViewById(R.id.search_text);
		search.setText("zzz");
		waitFor(() -> list.getCount() == 0);
		search.setText("mormor's");
		waitFor(() -> list.getCount() == 1);
		search.setText(recipes.get(1).navn.substring(0, 3));
		waitFor(() -> list.getCount() == 1);

		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(RecipeDetailedViewGalleryActivity.class.getName(), open.getComponent().getClassName());
		// Opening a recipe from the favourites list is expected to pass filter type 2 and the
		// clicked position 0.
		assertEquals(2, open.getIntExtra(RecipeDetailedViewGalleryActivity.FILTER_TYPE, -1));
		assertEquals(0, open.getIntExtra(RecipeDetailedViewGalleryActivity.SELECTED_POSITION, -1));

		contextItem(activity, 0, 0);
		waitFor(() -> list.getCount() == 0);
		assertEquals(activity.getString(R.string.favorits_recipes_count_0), count.getText().toString());

		// Switching to the second toggle shows the stores, and the list and label change at once.
		activity.findViewById(R.id.toggle_button_two).performClick();
		assertEquals(1, list.getCount());
		assertEquals(activity.getString(R.string.favorits_stores_count_1, 1), count.getText().toString());
		list.performItemClick(null, 0, 0);
		open = shadowOf(activity).getNextStartedActivity();
		assertEquals(ButikDetailedViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(3105, open.getIntExtra("butik.kardex", -1));
		contextItem(activity, 0, 0);
		// Removing the store empties the list at once, without waitFor, and removes 3105 from
		// storage.
		assertEquals(0, list.getCount());
		assertFalse(FavoritesStorage.getFavoritesStorageFor(FavoritesStorage.BUTIK_FAVORITES_STORAGE).contains(3105));
	}
}
