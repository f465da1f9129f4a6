/*
 * Shows the recipe list with a search bar header and lets the user open a recipe, mark favourites,
 * add it to a shopping list or share it. The adapter reads filter type 0. Typed text and the
 * categories returned by SelectCategoryActivity both re-run the adapter's filter, and a data-set
 * observer keeps the "recipes found" label in the header current. The search term and scroll
 * position go to the "recipeslist.local" preferences in onSaveInstanceState, and restoreState
 * reads them back in onResume and onRestoreInstanceState. Tapping a row or the top-bar button
 * starts RecipeDetailedViewGalleryActivity with the row's index and filter type 0.
 */
package dk.tallazo.coop.generic.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.adapters.OpskriftFilterQueryProvider;
import dk.tallazo.coop.generic.adapters.OpskrifterListAdapter;
import dk.tallazo.coop.generic.core.FavoritesStorage;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.core.ShareUtils;
import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.OpskriftFilterBase;
import dk.tallazo.coop.generic.db.dao.ShoppingListIntegerDao;
import dk.tallazo.coop.generic.ui.controls.IrmaDialogsSuite;
import dk.tallazo.coop.generic.ui.generic.ActivityWithTopBar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

public class MainRecipesListActivity extends ActivityWithTopBar {

	protected static final String TAG = MainRecipesListActivity.class.getSimpleName();

	/**
	 * Request code for startActivityForResult with SelectCategoryActivity. Its value 2 must stay
	 * distinct from the gallery's DIALOG_LONGCLICK (1), which onActivityResult here also handles.
	 */
	public static final int DIALOG_SELECTINGREDIENTS = 2;
	
	private TextView tvTitle;
	private EditText etSearch;
	private ProgressBar pbSearch;
	private Button btnKategorie;
	private Button mSwitchToGalleryButton;
	
	/**
	 * The gallery opens the same "favorits.opskrifter" store, so a toggle made in either screen
	 * decides whether the context menu shows entry 0 or entry 1.
	 */
	private FavoritesStorage recipesFavoritesStorage;

	protected OpskrifterListAdapter opskrifterListAdapter;
	private DatabaseHelper databaseHelper;

	protected TextView textRecipesFound;
	protected ListView listView;
	OrmLiteBaseActivity<DatabaseHelper> activity;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recipes_list);

		recipesFavoritesStorage = FavoritesStorage.getFavoritesStorageFor("favorits.opskrifter");

		listView = (ListView) findViewById(R.id.recipes_list_list);

		// Render search control
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because addHeaderView attaches it as the list's first row, so
		// the search bar and count label scroll with the recipes.
		View searchBarView = inflater.inflate(R.layout.control_searchbar, null);
		textRecipesFound = (TextView)searchBarView.findViewById(R.id.search_recipes_found);
		
		mSwitchToGalleryButton = setRightButtonResource(R.layout.control_topbar_recipe_view_button);
		
		mSwitchToGalleryButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainRecipesListActivity.this, RecipeDetailedViewGalleryActivity.class);
				// the list has a search bar header, so list positions are shifted by one
				int listPosition = listView.getFirstVisiblePosition();
				int position = listPosition == 0 ? 0 : listPosition - 1;
				
				View child = listView.getChildAt(0);
				if(listPosition != 0 && child != null){
					int top = child.getTop();
					int height = child.getHeight();
					// A row scrolled more than a third of its height off the top counts as passed.
					// With height 100 and top -40, -40 < -33, so the gallery opens at the next
					// recipe (5 instead of 4). When the header is first, the gallery opens at
					// recipe 0.
					if(top <  -1 * 0.33d * height)
						position++;
				}
				
				
				intent.putExtra(RecipeDetailedViewGalleryActivity.SELECTED_POSITION, position);
				// Filter type 0 matches the type this list's adapter was built with, so the index
				// refers to the same ordering.
				intent.putExtra(RecipeDetailedViewGalleryActivity.FILTER_TYPE, 0);
				
				startActivity(intent);
				
			}
		});
	
		// The header is added before setAdapter below. Older platform versions accept
		// addHeaderView only before an adapter is set. The header is not selectable, so a tap on it
		// opens no recipe.
		listView.addHeaderView(searchBarView, null, false);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent = new Intent(MainRecipesListActivity.this, RecipeDetailedViewGalleryActivity.class);
				
				// The header sits at position 0 and is not selectable, so the clicked position is
				// at least 1. Subtracting one gives the 0-based recipe index.
				intent.putExtra(RecipeDetailedViewGalleryActivity.SELECTED_POSITION, position-1);
				intent.putExtra(RecipeDetailedViewGalleryActivity.FILTER_TYPE, 0);

				startActivity(intent);

			}

		});

		databaseHelper = MyApplication.getInstance().getDatabaseHelper();

		try {
			// Clears the id list of the general filter before the adapter for filter type 0 is
			// built from it.
			MyApplication.getInstance().getOpskriftFilterGeneral().clearIdsList();
			
			opskrifterListAdapter = new OpskrifterListAdapter(this, databaseHelper, 0);

			// Runs whenever the adapter reports new data, for example after a search or category
			// filter completes, so the header count follows the filtered result.
			opskrifterListAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					super.onChanged();

					int recipesFound = opskrifterListAdapter.getCount();
					// A count of exactly 1 uses its own string. Every other count, including 0,
					// goes through the formatted plural string.
					if (recipesFound == 1) {
						textRecipesFound.setText(getString(R.string.one_recipe_found));
					} else {
						textRecipesFound.setText(getString(R.string.recipes_found, recipesFound));
					}
				}
			});

		} catch (SQLException e) {
			e.printStackTrace();
		}

		listView.setAdapter(opskrifterListAdapter);

		registerForContextMenu(listView);

		initSearchBar();

		// Writes an empty term, position 0 and top 0 to the same keys restoreState later reads.
		saveState("", 0, 0);
		
		FlurryAgent.logEvent(TAG, null);

	}
	
	/**
	 * The bundle is ignored. State comes from the shared preferences instead. Setting the text
	 * fires the TextWatcher, so the list is re-filtered with the stored term. A position of -1 (no
	 * key stored) leaves the scroll untouched, and the stored position counts the header as row 0.
	 */
	private void restoreState(Bundle savedInstanceState){
		MyApplication.getInstance().setImageLoader(null);
		// Uses the application context so the preferences file is the same one saveState writes.
		SharedPreferences savedLocalState = MyApplication.getInstance().getApplicationContext().getSharedPreferences("recipeslist.local", MODE_PRIVATE);
		String filter = savedLocalState.getString("searchterm", "");
		etSearch.setText(filter);
		int savedListPosition = savedLocalState.getInt("listpos", -1);
		int savedListTop = savedLocalState.getInt("listtop", -1);
		if(savedListPosition>=0)
			listView.setSelectionFromTop(savedListPosition, savedListTop);
	}
	@Override
	protected void onResume() {

		super.onResume();
		restoreState(null);
		
		int size = opskrifterListAdapter.getCount();
		String recipesFound = getString(R.string.recipes_found, size);
		// Refreshes the label from the current adapter count, since the observer only fires on
		// data changes.
		textRecipesFound.setText(recipesFound);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.getInstance().setImageLoader(null);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// The first visible position counts the header as 0. listTop is that row's pixel offset,
		// which is negative when the row is partly scrolled off. setSelectionFromTop in
		// restoreState reapplies both values.
		int listPosition = listView.getFirstVisiblePosition();
		View child = listView.getChildAt(0);
		int listTop = child != null ? child.getTop() : 0;
		
		String searchTerm = etSearch.getText().toString();
		
		saveState(searchTerm, listPosition, listTop);
	}
	
	private void saveState(String unfilteredSearchTerm, int listPosition, int listTop){
		SharedPreferences savedLocalState = MyApplication.getInstance().getApplicationContext().getSharedPreferences("recipeslist.local", MODE_PRIVATE);
		
		SharedPreferences.Editor editor = savedLocalState.edit();
		editor.putString("searchterm", unfilteredSearchTerm);
		editor.putInt("listpos", listPosition);
		editor.putInt("listtop", listTop);
		// commit() writes synchronously, so the values are on disk before the activity can be
		// stopped.
		editor.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==DIALOG_SELECTINGREDIENTS){
			if(resultCode == RESULT_OK){
				try {
					ArrayList<Integer> categories_choosen_list = data.getIntegerArrayListExtra(SelectCategoryActivity.CHOOSEN_CATEGORIES_LIST);

					StringBuilder stringBuilder = new StringBuilder();
					// The loop builds a comma-joined string of the chosen ids, which nothing
					// afterwards reads.
					for(Integer id : categories_choosen_list){
						stringBuilder.append(id);
						stringBuilder.append(",");

					}

					OpskriftFilterBase opskriftFilterGeneral = MyApplication.getInstance().getOpskriftFilterGeneral();
					// Replaces the category pairs on the general filter. The filter call below
					// then re-runs the adapter with the marker constant in place of the search
					// text, so the new categories apply.
					opskriftFilterGeneral.setAllKategoriAndUnderkategoriPairByIds(categories_choosen_list);
					opskrifterListAdapter.getFilter().filter(OpskriftFilterQueryProvider.DONT_CHANGE_CONSTRAINT);

				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		else if (requestCode == RecipeDetailedViewGalleryActivity.DIALOG_LONGCLICK) {
			// shopping list
			if (resultCode != RESULT_CANCELED) {
				String shoppingListName = data.getStringExtra(ShoppingListPromptForName.PROMPT_LIST_NAME_PARAM);
				// Creates a shopping list named from the prompt's result, dated now.
				ShoppingListIntegerDao.createShoppingList(shoppingListName, new Date());
				// The open destination dialog shows the new list at once, and its observer checks it.
				IrmaDialogsSuite.getSelectDestinationListTypeDialog().shoppingListAdapter.requery();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_favorits_shoppinglist, menu);
        return true;
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;
		boolean ret = true;

		int itemId = item.getItemId();
		// menu_main just finishes, returning to whatever screen started this list.
		if (itemId == R.id.menu_main) {
			finish();
		} else if (itemId == R.id.menu_shoppinglist) {
			intent = new Intent(this, ShoppingListActivity.class);
			startActivity(intent);
		} else if (itemId == R.id.menu_favorits) {
			intent = new Intent(this, FavoritsRecipesListActivity.class);
			startActivity(intent);
		} else {
			// Unhandled ids go to the superclass, whose return value is passed back.
			ret = super.onOptionsItemSelected(item);
		}

		return ret;

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		
		if(v.getId()==R.id.recipes_list_list){
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			
			// Position 0 is the search bar header, so no menu is built for it.
			if(info.position==0)
				return;
			// Shifted by one for the header, as in the item click listener.
			Opskrift ops = (Opskrift) opskrifterListAdapter.getItem(info.position-1);
			menu.setHeaderTitle(ops.navn);
	
			
			String[] menuItems = getResources().getStringArray(R.array.recipes_menu);
			// Favourites are keyed by the recipe id narrowed to int. Not-yet-favourite shows entry
			// 0, already-favourite shows entry 1, and both use item id 0.
			if(!this.recipesFavoritesStorage.contains((int)(ops.id)))
				menu.add(Menu.NONE, 0, 0, menuItems[0]);
			else
				menu.add(Menu.NONE, 0, 0, menuItems[1]);
				
			
			// Indices 2, 4, 6 and 8 become item ids 1, 2, 3 and 4, matching the cases in
			// onContextItemSelected. Odd indices after 1 are skipped.
			for (int i = 2; i<menuItems.length; i+=2) { // every second entry gets the next menu id
				menu.add(Menu.NONE, i/2, i/2, menuItems[i]);
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		int menuItemIndex = item.getItemId();
		Opskrift opskrift;
		try {
			databaseHelper = MyApplication.getInstance().getDatabaseHelper();
			// The same header offset as in onCreateContextMenu, so the chosen item is the recipe
			// the menu was built for.
			opskrift = (Opskrift) opskrifterListAdapter.getItem(info.position-1);
			databaseHelper.getDao(Opskrift.class);

			switch (menuItemIndex) {
			case 0:
				recipesFavoritesStorage.toggle((int)(opskrift.id));
				// Notifying the adapter redraws the rows after the favourite state flips.
				opskrifterListAdapter.notifyDataSetChanged();
				break;
			case 1:
				IrmaDialogsSuite.addToShoppingListSelectedItem(this, opskrift);
				break;
			case 2:
				ShareUtils.shareRecipeByEmail(this, opskrift._id);
				break;
			case 3:
				ShareUtils.shareRecipeToMyWallOnFacebook(this, opskrift._id);
				break;
			case 4:
				ShareUtils.shareRecipeToFriendsWallOnFacebook(this, opskrift._id);
				break;
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Returns true for every item id, so the selection is treated as handled even for ids
		// outside 0–4.
		return true;
	}

	private void initSearchBar() {
		etSearch = (EditText) findViewById(R.id.search_text);
		btnKategorie = (Button) findViewById(R.id.search_kategorie);
		pbSearch = (ProgressBar) findViewById(R.id.search_progress);

		btnKategorie.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(MainRecipesListActivity.this, SelectCategoryActivity.class);
				// The result returns through onActivityResult under DIALOG_SELECTINGREDIENTS.
				startActivityForResult(intent, DIALOG_SELECTINGREDIENTS);
				
			}
		});

		etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		etSearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke re-filters with the full current text, and the adapter's observer
				// then updates the count label.
				opskrifterListAdapter.getFilter().filter(s);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// Returning false lets the default editor action still run after the keyboard is
				// hidden.
				return false;
			}
		});
	}

	protected Dialog onCreateDialog(int id, Bundle args) {
		super.onCreateDialog(id, args);
		// Dialog creation and preparation are handed to the shared dialog suite, which receives
		// this activity.
		return IrmaDialogsSuite.onCreateDialog(this, id, args);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		IrmaDialogsSuite.onPrepareDialog(this, id, dialog, args);
	}
}
