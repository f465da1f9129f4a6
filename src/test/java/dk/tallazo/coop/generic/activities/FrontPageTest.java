/*
 * Robolectric tests of the app's entry screens. The first test reads the launcher Activity from
 * the package manager's launch intent and checks that it is the front page. It then clicks the
 * front page's six menu buttons in turn and checks which Activity each one starts. The second test
 * clicks the contact button on the more screen and checks the send intent it builds. Robolectric
 * records each started intent, so every click is read back with getNextStartedActivity before the
 * next click is made.
 */
package dk.tallazo.coop.generic.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import dk.tallazo.coop.generic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrontPageTest extends BackgroundWorkEnds {

	@Test
	public void launcherOpensFrontPageWhoseButtonsStartTheirScreens() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest's launcher component, so the test follows the manifest
		// instead of assuming a class, and asSubclass fails at once if that component is not an
		// Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity front = Robolectric.buildActivity(launcher, launch).setup().get();
		assertEquals(FrontPageActivity.class, front.getClass());

		int[] buttons = { R.id.frontpage_mainmenu_recipes_button, R.id.frontpage_mainmenu_favorits_button,
				R.id.frontpage_mainmenu_nearest_store_button, R.id.frontpage_mainmenu_shopping_list_button,
				R.id.frontpage_mainmenu_catalogue_button, R.id.frontpage_mainmenu_more_button };
		Class<?>[] screens = { MainRecipesListActivity.class, FavoritsRecipesListActivity.class,
				ButikListActivity.class, ShoppingListActivity.class, CatalogueActivity.class, MoreActivity.class };
		// buttons and screens are parallel arrays where button i must start screens[i], so
		// reordering one array means reordering the other.
		for (int i = 0; i < buttons.length; i++) {
			front.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(front).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void contactButtonWritesAnEmailToTheDefaultAddress() {
		Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.contact_irma_button).performClick();
		Intent email = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		// The recipients extra must be a String array holding exactly one entry, the default_email
		// string.
		assertArrayEquals(new String[] { more.getString(R.string.default_email) }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(more.getString(R.string.email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
