/*
 * Shows the stores in the application's shared store storage as a list sorted by distance from the
 * storage's location, and lets the user refresh, filter, page and search it. The slider, the more
 * footer, the open/all toggle and location updates while resumed each ask the application to
 * update the storage with the toggle's filter code and one shared finish listener; the geocoding
 * search controller is handed that same listener. On completion the listener rebuilds the adapter
 * through updateAdapter and returns the slider to its normal state, while startProcessIndication
 * puts it in the released state as a request begins. List taps open the store detail screen, the
 * context menu adds a store to favorites, and the top bar button opens the map.
 */
package dk.tallazo.coop.generic.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.adapters.ButikIdAdapter;
import dk.tallazo.coop.generic.core.BaseDialogTask;
import dk.tallazo.coop.generic.core.ButikStorage;
import dk.tallazo.coop.generic.core.FavoritesStorage;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.core.location.GeocodingButikSearchController;
import dk.tallazo.coop.generic.core.location.Refreshable;
import dk.tallazo.coop.generic.data.entities.butik.Butik;
import dk.tallazo.coop.generic.ui.controls.CustomSlider;
import dk.tallazo.coop.generic.ui.controls.TwoButtonToggle;
import dk.tallazo.coop.generic.ui.generic.ActivityWithTopBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ButikListActivity extends ActivityWithTopBar implements IProcessIndicator {

	public static final int findButikSearchCountInitial = 10;
	public static final int searchByAddressCount = 10;
	public static final int findButikRadius = 50000;
	public static final int findButikSearchCount = 1000;
	/**
	 * Radius passed to every storage update started in this class.
	 */
	public static final int searchByAddressRadius = 50000;
	public static final String TAG = ButikListActivity.class.getSimpleName();

	/**
	 * One listener shared by all update paths and the geocoding controller, so any finished update
	 * rebuilds the list the same way.
	 */
	protected UpdateButikStorageInListOnTaskFinishedListenerImplementation updateTaskListener;
	protected ListView butiksListView;
	protected ToggleButton buttonOpen;
	protected ToggleButton buttonAll;
	protected EditText searchText;
	protected ButikIdAdapter butikIdAdapter;
	protected FavoritesStorage favoritesStorage;
	protected Refreshable locationListener;
	protected View moreButtonView;
	protected CustomSlider draggableView;
	protected TwoButtonToggle allOpenBar;
	protected View emptyView;
	protected TextView loadingTitle;
	protected int dragState = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearest_store);

		updateTaskListener = new UpdateButikStorageInListOnTaskFinishedListenerImplementation();
		
		emptyView = findViewById(R.id.emptyview);
		loadingTitle = (TextView)emptyView.findViewById(R.id.loading_text);

		butikIdAdapter = new ButikIdAdapter(this);
		butiksListView = (ListView) findViewById(R.id.stores_list);
		butiksListView.setAdapter(butikIdAdapter);
		// The empty view, holding the loading text, shows while the adapter has no stores, such as
		// before the first update finishes.
		butiksListView.setEmptyView(emptyView);
		allOpenBar = (TwoButtonToggle) findViewById(R.id.allopen_bar);
		allOpenBar.setOnCheckChanged(new OnAllOpenSwitchChangedImplementation());
		searchText = (EditText) findViewById(R.id.search_text);

		searchText.clearFocus();

		// Keyboard search actions go to the geocoding controller, which gets this activity as its
		// process indicator and the shared listener, so its results land in this same list.
		searchText.setOnEditorActionListener(new GeocodingButikSearchController(this, this, updateTaskListener));
		butiksListView.setOnItemClickListener(new OnItemClickListenerImplementation());

		setRightButtonResource(R.layout.control_topbar_map_button).setOnClickListener(new ButikMapButtonOnClickListenerImplementation());

		draggableView = (CustomSlider) findViewById(R.id.stores_update_bar);
		draggableView.setCallback(new CustomSlider.ISliderCallback() {

			@Override
			public void triggerAction() {
				ButikListActivity.this.startProcessIndication();
				// The refresh uses the currently checked filter button, so pulling the slider
				// keeps the open/all choice.
				int buttonCode = allOpenBar.getCheckedButton();
				MyApplication.getInstance().runButikStorageUpdate(ButikListActivity.this, updateTaskListener, buttonCode, null, searchByAddressRadius,
						null);
			}

		});


		// set up context menu for the list items
		registerForContextMenu(butiksListView);

		// Hardcoded key
		favoritesStorage = FavoritesStorage.getFavoritesStorageFor("favorits.butik");

		// Restores the toggle to the filter code the storage was last filled with, so the update
		// in onResume asks for the same set.
		int dataSetCode = MyApplication.getInstance().getButikStorage().getDataSetCode();
		allOpenBar.setCheckedButton(dataSetCode);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once and reused as the list footer; updateAdapter attaches it only while the
		// storage reports more stores.
		moreButtonView = inflater.inflate(R.layout.control_more_button, null);
		moreButtonView.findViewById(R.id.more).setEnabled(true);
		moreButtonView.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ButikListActivity.this.startProcessIndication();
				// Disabled so repeated taps can't start several loads at once; updateAdapter
				// enables it again when more stores remain.
				view.setEnabled(false);
				int buttonCode = allOpenBar.getCheckedButton();
				// Passes true as last argument, where the slider, resume and location paths pass
				// null and the toggle passes false.
				MyApplication.getInstance().runButikStorageUpdate(ButikListActivity.this, updateTaskListener, buttonCode, null, searchByAddressRadius,
						true);
			}
		});
		
		FlurryAgent.logEvent(TAG, null);

	}
	
	@Override
	protected void onResume() {
		 super.onResume();
		 
		 startProcessIndication();
		 
		 // A new listener is made on each resume and kept in the field so onPause unregisters that
		 // same instance; location refreshes reach this screen only between onResume and onPause.
		 locationListener = new Refreshable() {
			 @Override
			 public void refresh() {
				 ButikListActivity.this.startProcessIndication();
				 int buttonCode = allOpenBar.getCheckedButton();
				 MyApplication.getInstance().runButikStorageUpdate(ButikListActivity.this, updateTaskListener, buttonCode, null, searchByAddressRadius, null);
			 }
		 };
		 MyApplication.mLocationHelper.registerRefreshable(locationListener);
		 		 
		 int buttonCode = allOpenBar.getCheckedButton();
		 // Fetches on every resume, including the first one after onCreate, so returning to the
		 // screen reloads the stores.
		 MyApplication.getInstance().runButikStorageUpdate(this, updateTaskListener, buttonCode, null, searchByAddressRadius, null);
		 
		 // Fills the search box with the address string the storage holds, matching the results
		 // the list shows.
		 searchText.setText(MyApplication.getInstance().getButikStorage().getGeocodeString());
		 
	}

	@Override
	protected void onPause() {
		super.onPause();

		MyApplication.mLocationHelper.unregisterRefreshable(locationListener);
	}

	/**
	 * Inflates the favorites / shopping list options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_favorits_shoppinglist, menu);
		return true;
	}
	
	/**
	 * Handles selection of the main, favorites and shopping list menu items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;

		int itemID = item.getItemId();
		if (itemID == R.id.menu_main) {
			finish();
		} else if (itemID == R.id.menu_favorits) {
			Intent intent = new Intent(ButikListActivity.this, FavoritsRecipesListActivity.class);
			startActivity(intent);
		} else if (itemID == R.id.menu_shoppinglist) {
			Intent intent = new Intent(ButikListActivity.this, ShoppingListActivity.class);
			startActivity(intent);
		} else {
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {		
		if(v.getId() == R.id.stores_list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			ButikStorage butikStorage = MyApplication.getInstance().getButikStorage();
			Integer item = butikIdAdapter.getItem(info.position);
			Butik butik = butikStorage.get(item);
			menu.setHeaderTitle(butik.navn);
			String[] menuItems = getResources().getStringArray(R.array.stores_menu);
			for (int i = 0; i < menuItems.length; i++) {
				// Each entry's id is its index in the string array, which onContextItemSelected
				// switches on.
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();

		Integer id = butikIdAdapter.getItem(info.position);

		switch (menuItemIndex) {
		// Index 0 adds the store's id to favorites; any other entry does nothing, yet the method
		// still returns true as handled.
		case 0:
			favoritesStorage.add(id);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Reconstructs and updates listbox and {@link ButikIdAdapter} and overall element states, sorting the stores by distance to the stored
	 * location.
	 */
	public void updateAdapter() {

		// Clearing first and then turning notifications off lets the adds below run without
		// redrawing the list each time; the single notifyDataSetChanged at the end redraws it
		// once.
		butikIdAdapter.clear();
		butikIdAdapter.setNotifyOnChange(false);

		ButikStorage butikStorage = MyApplication.getInstance().getButikStorage();

		// Copies the storage keys so sorting does not touch the storage's own key set.
		ArrayList<Integer> storeListIds = new ArrayList<Integer>(butikStorage.keySet());
		final Location userLocation = butikStorage.getLocation();
		
		// Sorts ascending by distance from the storage's location: distances 1200 and 300 give
		// 1200 - 300 = 900, positive, so the store at 300 comes first.
		Collections.sort(storeListIds, new Comparator<Integer>() {

			@Override
			public int compare(Integer lhs, Integer rhs) {
				Butik b1 = butikStorage.get(lhs);
				Butik b2 = butikStorage.get(rhs);

				long distance1 = Butik.calculateDistance(b1.adrKoordinat, userLocation);
				long distance2 = Butik.calculateDistance(b2.adrKoordinat, userLocation);

				return (int) (distance1 - distance2);
			}
		});

		for (Integer kardex : storeListIds) {
			butikIdAdapter.add(kardex);
		}

		// Removing first keeps the footer from being added twice over repeated updates; it is
		// added back only while hasMore is true, with its button enabled again.
		butiksListView.removeFooterView(moreButtonView);
		if(butikStorage.hasMore()) {
			moreButtonView.findViewById(R.id.more).setEnabled(true);
			butiksListView.addFooterView(moreButtonView);
		}
		
		// Setting the adapter again after changing the footer lets the ListView wrap it with the
		// current footer.
		butiksListView.setAdapter(butikIdAdapter);
		butikIdAdapter.notifyDataSetChanged();
		
		Date lastUpdateDate = butikStorage.getLastUpdateDate();
		// The slider shows when the storage was last filled.
		draggableView.setLastUpdateDate(lastUpdateDate);
		
	}

	/**
	 * Specialized {@link BaseDialogTask.OnTaskFinishedListener} performing simple refresh of list & adapter by using
	 * {@link ButikListActivity#updateAdapter()} method, and stopping the process indication.
	 */
	protected final class UpdateButikStorageInListOnTaskFinishedListenerImplementation implements BaseDialogTask.OnTaskFinishedListener {

		@Override
		public void onTaskCompleted(BaseDialogTask task, Object result) {
			// The list is rebuilt before the indication stops, so the slider returns to normal
			// only once the new stores are in place.
			updateAdapter();
			stopProcessIndication();
		}
		
		@Override
		public void onTaskCancelled(BaseDialogTask task, Object result) {
		}

		@Override
		public void onError(BaseDialogTask baseDialogTask, Object obj) {
			// On error the list keeps its previous contents; only the indication is reset.
			stopProcessIndication();
		}
	}

	/**
	 * Implementation of {@link AdapterView.OnItemClickListener} to show the detailed view of {@link ButikDetailedViewActivity} with the
	 * {@link Butik} record tied to {@link ButikListActivity#butikIdAdapter}.
	 */
	protected final class OnItemClickListenerImplementation implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The item is the store's storage key, passed on as the BUTIK_KARDEX extra for the
			// detail screen to look up.
			Integer kardex = (Integer) parent.getItemAtPosition(position);

			Intent intent = new Intent(ButikListActivity.this, ButikDetailedViewActivity.class);
			intent.putExtra(ButikDetailedViewActivity.BUTIK_KARDEX, kardex);
			startActivity(intent);
		}
	}

	/**
	 * The "opening hours" switch implementation which reruns the store storage update with the selected filter code using
	 * {@link MyApplication#runButikStorageUpdate} method.
	 */
	protected final class OnAllOpenSwitchChangedImplementation implements TwoButtonToggle.OnCheckChanged {

		@Override
		public void onCheckChanged(CompoundButton v, int id) {
			// Uses the id from the event as the filter code, with false as last argument, and then
			// starts the indication.
			MyApplication.getInstance().runButikStorageUpdate(ButikListActivity.this, updateTaskListener, id, null, searchByAddressRadius, false);
			
			startProcessIndication();
		}
	}

	/**
	 * Map button implementation for right activity topbar to start new {@link ButikMapActivity}.
	 */
	public final class ButikMapButtonOnClickListenerImplementation implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ButikListActivity.this, ButikMapActivity.class);
			startActivity(intent);
		}
	}
	


	@Override
	public void startProcessIndication() {
		// The released slider state marks an update in progress; stopProcessIndication sets it
		// back to normal.
		draggableView.setThumbViewState(CustomSlider.SLIDE_STATE_RELEASED);
	}

	@Override
	public void stopProcessIndication() {
		// The normal state is the one start indication leaves.
		draggableView.setThumbViewState(CustomSlider.SLIDE_STATE_NORMAL);
	}
}
