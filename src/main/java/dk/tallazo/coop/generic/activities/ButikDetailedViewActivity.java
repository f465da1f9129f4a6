/*
 * Shows the details of one store, chosen by an integer kardex passed in the launching intent.
 * onCreate sets up the layout, shows the loading view, wires the map button, and creates the task
 * listener and the favorites storage. Every onResume starts a LoadButikTask for that kardex. When
 * it completes, the listener saves the loaded Butik in the butik field, fills the header and the
 * opening hours sections, and hides the loading view. The click listeners read the store either
 * from the Butik set as a view's tag (call, smiley) or from the butik field (more, favorites),
 * while the map actions pass mKardex on to ButikMapActivity.
 */
package dk.tallazo.coop.generic.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.BaseDialogTask;
import dk.tallazo.coop.generic.core.FavoritesStorage;
import dk.tallazo.coop.generic.core.LoadButikTask;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.data.entities.butik.Aabningstider;
import dk.tallazo.coop.generic.data.entities.butik.Butik;
import dk.tallazo.coop.generic.data.entities.butik.OpeningHours;
import dk.tallazo.coop.generic.data.entities.butik.OpeningHoursExceptions;
import dk.tallazo.coop.generic.ui.generic.ActivityButikCommon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ButikDetailedViewActivity extends ActivityButikCommon {

	/**
	 * Intent extra key for the store's kardex. onCreate reads it, and both map actions write it
	 * when they start ButikMapActivity.
	 */
	public static final String BUTIK_KARDEX = "butik.kardex";

	/**
	 * Created once in onCreate and handed to every LoadButikTask started in onResume, so each load
	 * reports back to the same inner listener.
	 */
	private OnTaskFinishedListenerImplementation listener;

	private TextView loadingText;

	/**
	 * The loading view
	 */
	protected View loadingView;

	/**
	 * Kardex of the shown butik, taken from the intent
	 */
	protected int mKardex;

	/**
	 * Tag used for Flurry event logging
	 */
	public static final String TAG = ButikDetailedViewActivity.class
			.getSimpleName();

	/**
	 * The butik being shown
	 */
	protected Butik butik;

	/** Our favorites storage */
	protected FavoritesStorage storesFavoritesStorage;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.control_butik_detailed_view);
		// If the extra is missing, this falls back to 0, and the load task is then started with
		// kardex 0.
		this.mKardex = this.getIntent().getIntExtra(
				ButikDetailedViewActivity.BUTIK_KARDEX, 0);
		this.loadingView = this.findViewById(R.id.loading_screen);
		this.loadingText = (TextView) this.findViewById(R.id.loading_text);
		final String stringLoading = this.getString(R.string.loading);
		this.loadingText.setText(stringLoading);

		// Stays visible until onTaskCompleted sets it INVISIBLE. onError and onTaskCancelled do
		// not touch it.
		this.loadingView.setVisibility(View.VISIBLE);

		// setup the map button
		this.setRightButtonResource(R.layout.control_topbar_map_button)
				.setOnClickListener(
						new ButikDetailedViewActivity.ButikMapButtonOnClickListenerImplementation());
		this.listener = new ButikDetailedViewActivity.OnTaskFinishedListenerImplementation();
		// Looked up by the fixed key "favorits.butik". fillHeader reads it to set the toggle's
		// state, and the toggle's click listener changes it.
		this.storesFavoritesStorage = FavoritesStorage
				.getFavoritesStorageFor("favorits.butik");
		// Logs an event named by the class's simple name, with no parameters.
		FlurryAgent.logEvent(TAG, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not just the first, so the store is loaded again and the screen
		// rebuilt each time the activity returns to the front. Only the kardex comes from state;
		// the other arguments are fixed.
		final LoadButikTask task = new LoadButikTask(this, this.listener,
				false, "", "", false, false, this.mKardex);
		task.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		final MenuInflater inflater = this.getMenuInflater();
		// The items in this menu are handled in onOptionsItemSelected below.
		inflater.inflate(R.menu.menu_favorits_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		final int itemId = item.getItemId();
		// menu_main only closes this screen.
		if (itemId == R.id.menu_main) {
			this.finish();
		} else if (itemId == R.id.menu_favorits) {
			final Intent intent = new Intent(this,
					FavoritsRecipesListActivity.class);
			this.startActivity(intent);
		} else if (itemId == R.id.menu_map) {
			final Intent intent = new Intent(this, ButikMapActivity.class);
			intent.putExtra(ButikDetailedViewActivity.BUTIK_KARDEX, this.mKardex);
			this.startActivity(intent);
		} else {
			// Any other item goes to the superclass, and its answer is returned instead of true.
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * @param item
	 *            The Butik objekt
	 */
	public void fillHeader(final Butik item) {

		// Both buttons get the store as their tag, so their listeners read it from the clicked
		// view.
		final Button btnMore = (Button) this
				.findViewById(R.id.butik_detailed_view_more_button);
		btnMore
				.setOnClickListener(new ButikDetailedViewActivity.MoreOnClickListenerImplementation());
		btnMore.setTag(item);

		final ImageButton ibSeKontrol = (ImageButton) this
				.findViewById(R.id.butik_detailed_view_sekontrol_button);
		ibSeKontrol
				.setOnClickListener(new ButikDetailedViewActivity.SeKontrolOnClickListenerImplementation());
		ibSeKontrol.setTag(item);

		final View vButikCallPhone = this.findViewById(R.id.butik_call_phone);

		final TextView tvButikPhoneNumber = (TextView) this
				.findViewById(R.id.butik_details_phone_text);
		final ImageView ivButikOpenIcon = (ImageView) this
				.findViewById(R.id.butik_open_icon);
		final TextView tvButikListTitle = (TextView) this
				.findViewById(R.id.butik_title);
		final TextView tvButikAddressLineOne = (TextView) this
				.findViewById(R.id.butik_address_line_one);
		final TextView tvButikAddressLineTwo = (TextView) this
				.findViewById(R.id.butik_address_line_two);
		final TextView tvButikTimeLineOne = (TextView) this
				.findViewById(R.id.butik_time_line_one);
		final TextView tvButikTimeLineTwo = (TextView) this
				.findViewById(R.id.butik_time_line_two);
		final TextView tvButikDistanceLine = (TextView) this
				.findViewById(R.id.butik_distance_line);

		final ToggleButton tbFavoritesButton = (ToggleButton) this
				.findViewById(R.id.butik_details_favorites_button);
		// Toggles by the kardex of the butik field rather than item. When fillHeader is called
		// from onTaskCompleted, that field has already been set to the same object. The
		// ToggleButton flips its own checked state, so it stays in step with the storage because
		// its initial state comes from contains below.
		tbFavoritesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ButikDetailedViewActivity.this.storesFavoritesStorage
						.toggle(ButikDetailedViewActivity.this.butik.kardex);
			}
		});

		// Uses the isOpen flag delivered with the loaded store. It is not worked out from the
		// opening hours here.
		if (item.isOpen) {
			ivButikOpenIcon.setImageResource(R.drawable.i_open);
		} else {
			ivButikOpenIcon.setImageResource(R.drawable.i_closed);
		}

		if (this.storesFavoritesStorage.contains(item.kardex)) {
			tbFavoritesButton.setChecked(true);
		} else {
			tbFavoritesButton.setChecked(false);
		}

		// The number is also attached as part of the tag, for CallOnClickListenerImplementation to
		// dial.
		tvButikPhoneNumber.setText(item.telefon);
		vButikCallPhone
				.setOnClickListener(new ButikDetailedViewActivity.CallOnClickListenerImplementation());
		vButikCallPhone.setTag(item);

		// Line two joins postal code and city with a space before the case fix. For example,
		// postNummer 8000 and by "AARHUS C" give "8000 AARHUS C" as the input to Util.
		tvButikAddressLineOne.setText(Util
				.fixCaseStartFromUpperOthersLower(item.addresse));
		tvButikAddressLineTwo.setText(Util
				.fixCaseStartFromUpperOthersLower(String.format("%s %s",
						item.postNummer, item.by)));
		tvButikListTitle.setText(item.navn);
		final OpeningHours hours = Butik.getTodaysOpeningHours(item.aabningstider);

		// Empty when there are no hours for today, as in the store list.
		final String openingHours = (hours == null) ? "" : String.format("%s - %s", hours.fraKlokken,
				hours.tilKlokken);
		tvButikTimeLineTwo.setText(openingHours);

		// The distance from the store's coordinate to the current location, as a long, is inserted
		// into R.string.distance. The unit is whatever Butik.calculateDistance returns.
		final long distance = Butik.calculateDistance(item.adrKoordinat,
				MyApplication.getCurrentLocation());
		final String stringDistance = this.getString(R.string.distance,
				distance);
		tvButikDistanceLine.setText(stringDistance);

	}

	/**
	 * @param butik
	 *            The Butik object
	 */
	public void fillOpeningHoursSection(final Butik butik) {
		// Builds the sections in a fixed order: this week's hours, upcoming exceptions, then
		// general hours.
		final Aabningstider aabningstider = butik.aabningstider;
		final ViewGroup openHoursSection = (ViewGroup) this
				.findViewById(R.id.butik_openhours_container_top);
		// Clears earlier sections first, because this runs after every load on resume. Without it,
		// each return to the screen would append another full copy.
		openHoursSection.removeAllViews();
		final OpeningHours[] aktuelle = aabningstider.aktuelle;
		final List<OpeningHoursDayRange> aktuelleRanges = this
				.mergeDaysToRanges(aktuelle);

		// The week number comes from the default locale's calendar, so it depends on that locale's
		// first day of week and its rule for week one.
		final int weekOfYear = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);

		final String stringWeekOfYear = this.getString(
				R.string.title_aktuelle, weekOfYear);

		this.makeViewForOpeningHours(openHoursSection, stringWeekOfYear,
				aktuelleRanges);

		final OpeningHoursExceptions[] undtagelser = aabningstider.undtagelser;

		final String stringExceptions = this.getString(R.string.title_exceptions);

		this.makeViewForOpeningHoursExceptions(openHoursSection,
				stringExceptions, undtagelser);

		final OpeningHours[] generelle = aabningstider.generelle;
		final List<OpeningHoursDayRange> generelleRanges = this
				.mergeDaysToRanges(generelle);

		final String stringGeneral = this.getString(R.string.title_general);
		this.makeViewForOpeningHours(openHoursSection, stringGeneral,
				generelleRanges);

	}

	/**
	 * Adds a titled section listing the exceptions dated today or later.
	 *
	 * @param openHoursSection
	 * @param title
	 * @param undtagelser
	 */
	public void makeViewForOpeningHoursExceptions(
			final ViewGroup openHoursSection, String title,
			OpeningHoursExceptions[] undtagelser) {
		final LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Makes the titled header get inflated lazily, and at most once: only when the first
		// qualifying exception is found. If there are no exceptions from today on, nothing is
		// added, not even the title.
		boolean isInit = false;

		// Exceptions are dated at 00:00, so they are compared with the start of today.
		final Calendar today = Calendar.getInstance();
		// Building the calendar from year, month and day alone gives midnight of today in the
		// default time zone.
		final Date startOfToday = new GregorianCalendar(today.get(Calendar.YEAR),
				today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).getTime();

		// Stays null until the first qualifying exception runs the isInit branch. That branch
		// always runs before the addView below uses it.
		ViewGroup rangesContainer = null;
		// A null or empty array adds nothing.
		if ((undtagelser != null) && (undtagelser.length != 0)) {
			for (OpeningHoursExceptions except : undtagelser) {
				// Only exceptions dated today or later are listed; one dated 00:00 today is still
				// listed at 10:00 today.
				if (except.dato.after(startOfToday) || except.dato.equals(startOfToday)) {
					if (isInit == false) {
						isInit = true;
						final ViewGroup view = (ViewGroup) inflater.inflate(
								R.layout.control_butik_subtitle,
								openHoursSection, false);
						rangesContainer = (ViewGroup) view
								.findViewById(R.id.butik_openhours_container_inner);
						final TextView titleView = (TextView) view
								.findViewById(R.id.butik_openhours_title);
						titleView.setText(title);
						openHoursSection.addView(view);
					}

					final ViewGroup rangeLayout = (ViewGroup) inflater
							.inflate(R.layout.control_butik_openhours_item,
									rangesContainer, false);
					final TextView tvDays = (TextView) rangeLayout
							.findViewById(R.id.days_of_week);
					final TextView tvHours = (TextView) rangeLayout
							.findViewById(R.id.hours);
					// Exceptions are shown through the same OpeningHoursDayRange type as regular
					// rows, built here from the day number, date and times, so label and hours
					// fill the same two text views.
					OpeningHoursDayRange range = new OpeningHoursDayRange(
							except.dagnummer, except.dato, except.fraKlokken,
							except.tilKlokken);
					tvDays.setText(range.label);
					tvHours.setText(range.hours);
					rangesContainer.addView(rangeLayout);

				}
			}
		}
	}

	/**
	 * @param openHoursSection
	 * @param title
	 * @param rangesList
	 */
	public void makeViewForOpeningHours(final ViewGroup openHoursSection,
			final String title, List<OpeningHoursDayRange> rangesList) {
		final LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A null or empty list adds no section, title included.
		if ((rangesList != null) && (rangesList.size() > 0)) {
			final ViewGroup view = (ViewGroup) inflater.inflate(
					R.layout.control_butik_subtitle, openHoursSection, false);
			final ViewGroup rangesContainer = (ViewGroup) view
					.findViewById(R.id.butik_openhours_container_inner);
			final TextView titleView = (TextView) view
					.findViewById(R.id.butik_openhours_title);
			titleView.setText(title);
			// The title block is added before its rows are filled. The rows go into its inner
			// container, not straight into openHoursSection.
			openHoursSection.addView(view);

			for (OpeningHoursDayRange range : rangesList) {
				final ViewGroup rangeLayout = (ViewGroup) inflater.inflate(
						R.layout.control_butik_openhours_item, rangesContainer,
						false);

				final TextView tvDays = (TextView) rangeLayout
						.findViewById(R.id.days_of_week);

				final TextView tvHours = (TextView) rangeLayout
						.findViewById(R.id.hours);

				tvDays.setText(range.label);
				tvHours.setText(range.hours);
				rangesContainer.addView(rangeLayout);
			}
		}
	}

	/**
	 * Opens the butik's smiley report
	 */
	protected final class SeKontrolOnClickListenerImplementation implements
			View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The tag is set in fillHeader. A view with no Butik tag is ignored.
			final Object obj = view.getTag();
			if ((obj == null) || (!(obj instanceof Butik))) {
				return;
			}
			final Butik item = (Butik) obj;

			// The smiley value is formatted as text and parsed as a URI for ACTION_VIEW. The
			// chooser, given an empty title, lets the user pick which app opens it.
			final String stringSmiley = String.format("%s", item.smiley);

			final Uri uriSmiley = Uri.parse(stringSmiley);

			final Intent openUrl = new Intent(Intent.ACTION_VIEW, uriSmiley);
			ButikDetailedViewActivity.this.startActivity(Intent.createChooser(
					openUrl, ""));
		}
	}

	/**
	 * Opens the detailed "more" screen for the butik
	 */
	protected final class MoreOnClickListenerImplementation implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {

			final Intent intent = new Intent(ButikDetailedViewActivity.this,
					ButikDetailedMoreActivity.class);

			// Unlike the other data, the store is handed over through the application object. It
			// is set before startActivity, so it is in place when the next screen starts.
			MyApplication.getInstance().setCurrentButik(
					ButikDetailedViewActivity.this.butik);

			// Only when the app name differs from the SuperBrugsen constant are the uddeler and
			// markeringer added as extras.
			if (!ButikDetailedViewActivity.this.getString(R.string.app_name)
					.equals(MyApplication.APP_NAME_SUPERBRUGSEN)) {

				intent.putExtra(ButikDetailedMoreActivity.KEY_UDDELER,
						ButikDetailedViewActivity.this.butik.uddeler);
				// The array is copied into an ArrayList because putStringArrayListExtra takes one.
				// Its capacity is sized to the array length.
				final ArrayList<String> list = new ArrayList<String>(
						ButikDetailedViewActivity.this.butik.markeringer.length);
				for (String item : ButikDetailedViewActivity.this.butik.markeringer) {
					list.add(item);
				}
				intent.putStringArrayListExtra(ButikDetailedMoreActivity.KEY_MARKERINGER, list);
			}
			ButikDetailedViewActivity.this.startActivity(intent);
		}
	}

	/**
	 * OnClickListener for the "Map" button
	 */
	protected final class ButikMapButtonOnClickListenerImplementation implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			final Intent intent = new Intent(ButikDetailedViewActivity.this,
					ButikMapActivity.class);
			// Passes mKardex, the id from the intent, not the loaded butik, so this works even
			// before loading finishes.
			intent.putExtra(ButikDetailedViewActivity.BUTIK_KARDEX,
					ButikDetailedViewActivity.this.mKardex);
			ButikDetailedViewActivity.this.startActivity(intent);
		}
	}

	/**
	 * Fills the screen once the butik has been loaded
	 */
	protected final class OnTaskFinishedListenerImplementation implements
			BaseDialogTask.OnTaskFinishedListener {

		@Override
		public void onTaskCompleted(final BaseDialogTask task, Object obj) {
			// Assumes the task delivers a Butik. The field is set before the fill methods run,
			// because the favorites and "more" listeners read the field rather than a tag.
			ButikDetailedViewActivity.this.butik = (Butik) obj;

			ButikDetailedViewActivity.this
					.fillHeader(ButikDetailedViewActivity.this.butik);
			ButikDetailedViewActivity.this
					.fillOpeningHoursSection(ButikDetailedViewActivity.this.butik);

			ButikDetailedViewActivity.this.loadingView.setVisibility(View.INVISIBLE);
			// Requests a redraw of the loading view after its visibility change.
			ButikDetailedViewActivity.this.loadingView.postInvalidate();
		}

		@Override
		public void onTaskCancelled(BaseDialogTask task, Object result) {
		}

		@Override
		public void onError(BaseDialogTask baseDialogTask, Object result) {

			// The toast's context comes from the task rather than from this activity.
			final Activity activity = baseDialogTask.getActivityOrThrow();

			// The message is the error string followed directly by the result's string form, with
			// nothing between them.
			final String errorText = ButikDetailedViewActivity.this
					.getString(R.string.error) + result;
			final Toast toast = Toast.makeText(activity, errorText,
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Call Tap listener implementation
	 */
	protected final class CallOnClickListenerImplementation implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			final Object obj = v.getTag();
			if ((obj == null) || (!(obj instanceof Butik))) {
				return;
			}
			final Butik item = (Butik) obj;
			// Builds a tel: URI. ACTION_DIAL opens a dialer with the number filled in; the call is
			// left for the user to place.
			final String stringPhoneNumber = String.format("tel:%s",
					item.telefon);

			final Intent chooserIntent = Intent.createChooser(new Intent(
					Intent.ACTION_DIAL, Uri.parse(stringPhoneNumber)), "");
			ButikDetailedViewActivity.this.startActivity(chooserIntent);
		}
	}

}
