/*
 * Drives the shopping-list screens under Robolectric: the list of lists, the prompt that names a
 * new list, the edit screen of one list, and the options menus that link screens. Each test builds
 * its activity, acts through clicks or by calling the activity's callbacks directly, and then
 * checks both the adapter's rows and the rows stored through the database helper's DAOs. The
 * static helpers stand for gestures the tests cannot make: a long press on a row, a row as it is
 * drawn, and the round trip through the name prompt's result.
 */
package dk.tallazo.coop.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.data.entities.shoppinglist.ShoppingListIngredient;
import dk.tallazo.coop.generic.data.entities.shoppinglist.ShoppingListItem;
import dk.tallazo.coop.generic.db.dao.ShoppingListIntegerDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;
import java.util.List;

/**
 * Runs on Robolectric's simulated Android, so activities, views and the main looper all run
 * in-process on the test thread.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListsTest extends BackgroundWorkEnds {

	/**
	 * The app keeps its database helper in a static, which outlives each test's application: each
	 * test starts without it and releases its own.
	 */

	/** Picks entry id of a row's context menu, as a long press and a tap on the entry do. */
	static void contextItem(Activity activity, int id, final int position) {
		// Calls the activity's handler directly instead of opening a real context menu. The
		// anonymous item carries the entry id, and its menu info carries the row position.
		activity.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// Only the position is filled in, with a null target view and row id 0, so this
				// works only with handlers that find the row by its position.
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		});
	}

	/** Binds row position of the list as it shows on screen. */
	static View row(ListView list, int position) {
		// Passes no recycled view, so each call builds a new row from the adapter's current data.
		// This is why the tick loop below fetches the row again after every click.
		return list.getAdapter().getView(position, null, list);
	}

	/** Names a new list in the prompt that the activity started, and hands the result back. */
	static void answerNamePrompt(Activity caller, String name) {
		// Takes the pending startActivityForResult call that the caller made. If none was made,
		// the result is null and the next line throws a NullPointerException.
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		// Builds the prompt from the very intent the caller sent and runs it through create, start
		// and resume.
		ShoppingListPromptForName prompt = Robolectric.buildActivity(ShoppingListPromptForName.class, request.intent).setup().get();
		((EditText) prompt.findViewById(R.id.shopping_list_name)).setText(name);
		// The confirm button is looked up inside the top bar's left container rather than from the
		// prompt's root view.
		prompt.findViewById(R.id.topbar_left_side_container).findViewById(R.id.the_button).performClick();
		// Checks that the click closed the prompt before its result is handed back.
		assertTrue(prompt.isFinishing());
		// Delivers the prompt's result code and data to the caller's onActivityResult. It is keyed
		// by the original request intent so that the request code matches.
		shadowOf(caller).receiveResult(request.intent, shadowOf(prompt).getResultCode(), shadowOf(prompt).getResultIntent());
	}

	@Test
	public void listIsCreatedWithANameShownAtOnceOpenedEmailedAndDeleted() throws Exception {
		// setup() runs the whole start-up lifecycle, so the list is laid out, and with no lists
		// stored the empty view is showing.
		ShoppingListActivity activity = Robolectric.buildActivity(ShoppingListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyview).getVisibility());

		// The button only starts the prompt. The list gains its row when the prompt's result comes
		// back.
		activity.findViewById(R.id.shopping_list_create_new_button).performClick();
		answerNamePrompt(activity, "Weekend");
		// A count of 1 straight after the result shows the new list appears without a reload of
		// the screen.
		assertEquals(1, list.getAdapter().getCount());
		View row = row(list, 0);
		assertEquals("Weekend", ((TextView) row.findViewById(R.id.shopping_list_item_title)).getText().toString());
		// Only the start of the text is compared, so the row may show more after the day's date.
		assertTrue(((TextView) row.findViewById(R.id.shopping_list_item_date)).getText().toString().startsWith(
				android.text.format.DateFormat.format("dd.MM.yyyy", new Date()).toString()));

		ShoppingListItem item = (ShoppingListItem) list.getAdapter().getItem(0);
		// Adds an ingredient straight through the DAO so the e-mail body checked below has a line
		// to contain.
		ShoppingListIntegerDao.addIngredient("2 liter mælk", item);
		// A tap on the row opens the edit screen. The list's id arrives as an int extra, and -1
		// means the extra is missing.
		list.performItemClick(row, 0, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShoppingListEditActivity.class.getName(), open.getComponent().getClassName());
		assertEquals((int) item._id, open.getIntExtra(ShoppingListEditActivity.SHOPPING_LIST_ID, -1));

		// Context entry 1 shares the list as an ACTION_SEND intent: the subject holds the list's
		// name and the text holds its ingredient lines.
		contextItem(activity, 1, 0);
		Intent email = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains("Weekend"));
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("2 liter mælk"));

		// Context entry 0 deletes the list. Both the adapter and the stored table must be empty,
		// so the deletion has to reach the database and not only the view.
		contextItem(activity, 0, 0);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, MyApplication.getInstance().getDatabaseHelper().getDao(ShoppingListItem.class).countOf());
	}

	@Test
	public void itemIsAddedTickedAndUntickedAndDeleted() throws Exception {
		// The list is stored first and its id read back, because the edit screen needs an existing
		// list id in its intent.
		ShoppingListIntegerDao.createShoppingList("Fest", new Date());
		ShoppingListItem parent = (ShoppingListItem) MyApplication.getInstance().getDatabaseHelper()
				.getDao(ShoppingListItem.class).queryForAll().get(0);
		Intent intent = new Intent().putExtra(ShoppingListEditActivity.SHOPPING_LIST_ID, parent._id);
		ShoppingListEditActivity activity = Robolectric.buildActivity(ShoppingListEditActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		EditText name = (EditText) activity.findViewById(R.id.item_name);

		// Pressing add while the field is empty must leave the list empty.
		activity.findViewById(R.id.shopping_list_add_button).performClick();
		assertEquals("empty text adds nothing", 0, list.getAdapter().getCount());
		name.setText("Smør");
		activity.findViewById(R.id.shopping_list_add_button).performClick();
		assertEquals(1, list.getAdapter().getCount());
		// A successful add clears the field for the next item.
		assertEquals("", name.getText().toString());

		// Two taps on the same row: the first ticks it and the second unticks it. Each pass checks
		// that the stored state, the checkbox and the strike-through agree.
		for (boolean ticked : new boolean[] { true, false }) {
			list.performItemClick(row(list, 0), 0, 0);
			List<?> stored = MyApplication.getInstance().getDatabaseHelper().getDao(ShoppingListIngredient.class).queryForAll();
			assertEquals(ticked, ((ShoppingListIngredient) stored.get(0)).state);
			View row = row(list, 0);
			TextView text = (TextView) row.findViewById(R.id.text);
			assertEquals("Smør", text.getText().toString());
			assertEquals(ticked, ((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
			// Strike-through is read from the paint flags because it is a drawing style of the
			// TextView, not part of its text.
			assertEquals(ticked, (text.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		}

		contextItem(activity, 0, 0);
		assertEquals(0, list.getAdapter().getCount());
		// Runs any work the delete posted to the main looper before the empty view is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyview).getVisibility());
	}

	@Test
	public void optionsMenusMoveBetweenScreens() {
		// The favourites screen's menu leads to the recipes and the shopping lists. The shopping
		// lists' menu leads to the favourites and the catalogue.
		menuStarts(FavoritsRecipesListActivity.class, MainRecipesListActivity.class, ShoppingListActivity.class);
		menuStarts(ShoppingListActivity.class, FavoritsRecipesListActivity.class, CatalogueActivity.class);
	}

	/** The first item returns to the front page; the others start the given screens. */
	static void menuStarts(Class<? extends Activity> screen, Class<?>... targets) {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// A menu with n targets has n + 1 items; item 0 is the return to the front page.
		assertEquals(targets.length + 1, menu.size());
		for (int i = 0; i < targets.length; i++) {
			// Items after the first are matched to targets by position, so the menu's order is
			// part of what is checked.
			activity.onOptionsItemSelected(menu.getItem(i + 1));
			assertEquals(targets[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		// Selected last because it finishes the activity.
		activity.onOptionsItemSelected(menu.getItem(0));
		assertTrue(activity.isFinishing());
	}
}
