/*
 * Shows either the user's favourite recipes or favourite stores in one ListView, switched by a
 * TwoButtonToggle whose button codes are the two view-state constants. Two FavoritesStorage
 * instances hold the ids. Recipe ids are copied into the application's favourites filter before
 * the recipes adapter is built and on every refresh. Store ids are copied one by one into
 * ButikIdAdapter. mViewState decides which adapter the context menu, item selection and counter
 * text act on. initTopBar must run before any updateCounter call, because it binds the counter
 * TextView and the search field that onResume also uses.
 */
package dk.tallazo.coop.generic.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.adapters.ButikIdAdapter;
import dk.tallazo.coop.generic.adapters.OpskriftFilterQueryProvider;
import dk.tallazo.coop.generic.adapters.OpskrifterListAdapter;
import dk.tallazo.coop.generic.core.BaseDialogTask;
import dk.tallazo.coop.generic.core.FavoritesStorage;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.core.ShareUtils;
import dk.tallazo.coop.generic.data.entities.butik.Butik;
import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.dao.ShoppingListIntegerDao;
import dk.tallazo.coop.generic.ui.controls.IrmaDialogsSuite;
import dk.tallazo.coop.generic.ui.controls.TwoButtonToggle;
import dk.tallazo.coop.generic.ui.generic.ActivityWithTopBar;

import java.sql.SQLException;
import java.util.Date;

public class FavoritsRecipesListActivity extends ActivityWithTopBar {
	
	/**
	 * These values serve both as view states and as the button codes TwoButtonToggle reports, so
	 * the toggle's order must match them.
	 */
	public static final int RECIPES_FAVORITS = 0;
	public static final int STORES_FAVORITS = 1;

    private static final String TAG = FavoritsRecipesListActivity.class.getSimpleName();
    
    protected TextView textViewFavoritsCount;
	protected TwoButtonToggle recipesStoresBar;
	protected View recipesSearchBar;
	protected EditText editTextSearch;
    protected Button buttonKategorie;
    protected ProgressBar progressBarSearch;
    
	/**
	 * Holds the list currently shown and is changed only by OnCheckChangedImplementation; the
	 * switches unbox it, so it must never be null.
	 */
	public Integer mViewState = RECIPES_FAVORITS;
	
	protected ListView listView;
	protected OpskrifterListAdapter recipesAdapter;
	protected OpskriftFilterQueryProvider queryProvider;
	protected ButikIdAdapter butikIdAdapter;
	
    protected OrmLiteBaseActivity<DatabaseHelper> activity;
    protected DatabaseHelper mHelper;
	protected TextView textViewTitle;
	
	protected FavoritesStorage recipesFavoritesStorage;
	protected FavoritesStorage storesFavoritesStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_favorits_list);
        
        // Two separately named storages: the recipe one is keyed by the recipe's int id, and the
        // store one holds the store ids later sent as BUTIK_KARDEX.
        recipesFavoritesStorage = FavoritesStorage.getFavoritesStorageFor("favorits.opskrifter");
        storesFavoritesStorage = FavoritesStorage.getFavoritesStorageFor("favorits.butik");
        
	    listView = (ListView) findViewById(R.id.recipes_list_list);
		// The recipe click listener is installed first because recipes are the default view; the
		// toggle swaps it for the store listener.
		listView.setOnItemClickListener(new OnRecipeItemClickListenerImplementation());
		
        butikIdAdapter = new ButikIdAdapter(this);

        try {
            mHelper = MyApplication.getInstance().getDatabaseHelper();
            
            // The filter is cleared before the ids are added, so it holds exactly the current
            // favourites and no ids left over from an earlier fill.
            MyApplication.getInstance().getOpskriftFilterFavorits().clearIdsList();
            MyApplication.getInstance().getOpskriftFilterFavorits().addAllIdsList(recipesFavoritesStorage.getAll());

            recipesAdapter = new OpskrifterListAdapter(this, mHelper, 2);
    	    listView.setAdapter(recipesAdapter);
        } catch (SQLException e) {
            // A database failure is only printed, which leaves recipesAdapter null for the rest of
            // the activity.
            e.printStackTrace();
        }

        // Long presses on the list open the menu built in onCreateContextMenu, which first checks
        // the view id.
        registerForContextMenu(listView);
        
        // Must precede updateCounter at the end of onCreate, since this call assigns
        // textViewFavoritsCount.
        initTopBar();

        recipesStoresBar = (TwoButtonToggle) findViewById(R.id.recipesstores_bar);
        recipesStoresBar.setOnCheckChanged(new OnCheckChangedImplementation());
	    recipesStoresBar.setCheckedButton(RECIPES_FAVORITS);
	    recipesStoresBar.invalidate();
        recipesSearchBar = findViewById(R.id.recipes_search_bar);
        
        // Starts a store-storage update with the store list's search radius; the listener ignores
        // every outcome, and the context menu later reads store names from that storage.
        MyApplication.getInstance().runButikStorageUpdate(this,
                new OnTaskFinishedListenerImplementation(), 0, null, ButikListActivity.searchByAddressRadius, false);

        updateCounter(getCounter());
        FlurryAgent.logEvent(TAG, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both lists are rebuilt from storage on every resume, and each rebuild sets the counter.
        // The call after them then makes the counter match whichever adapter the list actually
        // shows.
        refreshRecipesAdapter();
        refreshButikAdapter();
        updateCounter(getCounter());

        // Dropping focus and hiding the keyboard keeps the search field from leaving the soft
        // keyboard open on return.
        editTextSearch.clearFocus();

        InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.recipes_list_list) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			
			switch (mViewState) {
			case RECIPES_FAVORITS:
				// The adapter item at the long-pressed position is the recipe the menu will act
				// on.
				Opskrift ops = (Opskrift) recipesAdapter.getItem(info.position);		
				menu.setHeaderTitle(ops.navn);
	            String[] menuItems = getResources().getStringArray(R.array.recipes_menu);
	            
	            // The first entry gets item id 0 either way. It uses array text 0 when the recipe
	            // is not a favourite and text 1 when it is, and selecting it toggles the
	            // favourite.
	            if (!recipesFavoritesStorage.contains((int)ops.id)) {
					menu.add(Menu.NONE, 0 , 0, menuItems[0]);
	            } else {
					menu.add(Menu.NONE, 0 , 0, menuItems[1]);
	            }

	            // The rest take every second array entry from index 2 and give it id i/2. For
	            // example, indexes 2, 4, 6 and 8 become ids 1 to 4, which match cases 1 to 4 in
	            // onContextItemSelected. Odd indexes from 3 on are never shown.
	            for (int i=2; i<menuItems.length; i+=2) {
					menu.add(Menu.NONE, i/2 , i/2, menuItems[i]);	            	
	            }
				break;

			case STORES_FAVORITS:
				Integer butikId = butikIdAdapter.getItem(info.position);
				Butik item = MyApplication.getInstance().getButikStorage().get(butikId);
				// A store id with no entry in the store storage still gets a menu, just without a
				// header title.
				if (item != null) {
				    menu.setHeaderTitle(item.navn);
				}
	            menuItems = getResources().getStringArray(R.array.favorites_stores_menu);
	            
	            // Each entry gets its own id, but onContextItemSelected ignores the id in store
	            // view, so every entry removes the store.
	            for (int i=0; i<menuItems.length; i++) {
					menu.add(Menu.NONE, i , i, menuItems[i]);
	            }
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();

		try {
			switch (mViewState) {
			case RECIPES_FAVORITS:
                mHelper = MyApplication.getInstance().getDatabaseHelper();
                Opskrift obj = (Opskrift) recipesAdapter.getItem(info.position);
                
	            mHelper.getDao(Opskrift.class);
	            switch (menuItemIndex) {
		            case 0:
		            	// The favourite is toggled by id, then the filter and adapter are rebuilt
		            	// so the list and counter follow the change.
		            	recipesFavoritesStorage.toggle((int) obj.id);
		                refreshRecipesAdapter();
		            	break;
		            case 1:
		            	IrmaDialogsSuite.addToShoppingListSelectedItem(this, obj);
		            	break;
		            case 2:
		            	// Sharing passes _id, while favourites are keyed by id; the two fields are
		            	// used for different purposes here.
		            	ShareUtils.shareRecipeByEmail(this, obj._id);
		            	break;
		            case 3:
		            	ShareUtils.shareRecipeToMyWallOnFacebook(this, obj._id);
		            	break;
		            case 4:
		            	ShareUtils.shareRecipeToFriendsWallOnFacebook(this, obj._id);
		            	break;
	            }
				break;

			case STORES_FAVORITS:
				Integer butikId = butikIdAdapter.getItem(info.position);
		        // Any selected item removes the long-pressed store from favourites, and the
		        // rebuilt adapter drops it from the list.
		        storesFavoritesStorage.remove(butikId);
                refreshButikAdapter();
				break;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// The selection is always reported as consumed, whatever the view state or item id.
		return true;
	}

	/**
	 * Refills the favourites filter from storage. It then re-runs the adapter filter with
	 * OpskriftFilterQueryProvider.DONT_CHANGE_CONSTRAINT, notifies and requeries, and sets the
	 * counter from the recipe count even when the store view is showing. Any exception, including
	 * one from a null adapter, is logged and swallowed.
	 */
	protected void refreshRecipesAdapter() {
	    try {
		    MyApplication.getInstance().getOpskriftFilterFavorits().clearIdsList();
	        MyApplication.getInstance().getOpskriftFilterFavorits().addAllIdsList(recipesFavoritesStorage.getAll());
	
	    	recipesAdapter.getFilter().filter(OpskriftFilterQueryProvider.DONT_CHANGE_CONSTRAINT);
	        recipesAdapter.notifyDataSetChanged();
	        recipesAdapter.requery();
		    updateCounter(recipesAdapter.getCount());
		} catch (Exception e) {
			Log.e(TAG, "refreshRecipesAdapter", e);
		}
    }

	/**
	 * Rebuilds the store adapter in the order storage returns the ids; the counter then counts
	 * whichever adapter the list shows.
	 */
	protected void refreshButikAdapter() {
		butikIdAdapter.clear();
        for (Integer id : storesFavoritesStorage.getAll()) {
            butikIdAdapter.add(id);
        }
	    updateCounter(getCounter());
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A new list named in the destination dialog's prompt, as on the other recipe screens.
		if (requestCode == RecipeDetailedViewGalleryActivity.DIALOG_LONGCLICK && resultCode != RESULT_CANCELED) {
			// Any result other than cancelled creates the list with the returned name, stamped
			// with the current time.
			ShoppingListIntegerDao.createShoppingList(data.getStringExtra(ShoppingListPromptForName.PROMPT_LIST_NAME_PARAM), new Date());
			// The open destination dialog shows the new list at once, and its observer checks it.
			IrmaDialogsSuite.getSelectDestinationListTypeDialog().shoppingListAdapter.requery();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Dialog creation and preparation are both delegated to IrmaDialogsSuite; preparation
		// calls super first.
		return IrmaDialogsSuite.onCreateDialog(this, id, args);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		IrmaDialogsSuite.onPrepareDialog(this, id, dialog, args);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_recipes_shoppinglist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the three known item ids are handled here; every other id falls through to the
		// superclass result.
		boolean handled = true;
		
		int itemId = item.getItemId();
		
		if (itemId == R.id.menu_main) {
			finish();
		} else if (itemId == R.id.menu_recipes) {
			Intent i = new Intent(this, MainRecipesListActivity.class);
			startActivity(i);
		} else if (itemId == R.id.menu_shoppinglist) {
			Intent i = new Intent(this, ShoppingListActivity.class);
			startActivity(i);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	
    protected int getCounter() {
    	// Counts whichever adapter listView currently holds, so the result depends on the active
    	// view state.
    	return listView.getAdapter().getCount();
    }
    
	/**
	 * Chooses a zero, one or many string for the current view and formats it with the count. For
	 * example, 3 favourite stores uses favorits_stores_count formatted with 3, and 1 recipe uses
	 * favorits_recipes_count_1.
	 */
	protected void updateCounter(int count) {
		int stringResId = 0;

		if (mViewState == RECIPES_FAVORITS) {
		    if (count == 0) {
		        stringResId = R.string.favorits_recipes_count_0;
		    } else if (count == 1) {
		        stringResId = R.string.favorits_recipes_count_1;
		    } else {
		        stringResId = R.string.favorits_recipes_count;
		    }
	    } else if (mViewState == STORES_FAVORITS) {
            if (count == 0) {
                stringResId = R.string.favorits_stores_count_0;
            } else if (count == 1) {
                stringResId = R.string.favorits_stores_count_1;
            } else {
                stringResId = R.string.favorits_stores_count;
            }
		}
		
		String str = getString(stringResId, count);
		textViewFavoritsCount.setText(str);
	}
	
	protected void initTopBar() {
        // Binds the search widgets and the counter view that updateCounter writes to.
        editTextSearch = (EditText) findViewById(R.id.search_text);
        buttonKategorie = (Button) findViewById(R.id.search_kategorie);
        progressBarSearch = (ProgressBar) findViewById(R.id.search_progress);
        
        textViewFavoritsCount = (TextView) findViewById(R.id.favorits_count);
        
        editTextSearch.addTextChangedListener(new TextWatcher(){
            public void onTextChanged(CharSequence s, int start, int before, int count) {
        		// Every keystroke filters recipesAdapter directly; the search bar is hidden in
        		// store view, so only recipe filtering is reached through it.
        		recipesAdapter.getFilter().filter(s);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            public void afterTextChanged(Editable s) {
            }
        });
        
        editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                
                // Returning false after hiding the keyboard leaves the editor action to the
                // default handling.
                return false;
            }
        });
	}

	/**
	 * Passed to the store-storage update; all three callbacks are empty, so completion,
	 * cancellation and errors have no effect on this screen.
	 */
	protected final class OnTaskFinishedListenerImplementation implements BaseDialogTask.OnTaskFinishedListener {
        @Override
        public void onTaskCompleted(BaseDialogTask task, Object obj) {
        }

        @Override
        public void onTaskCancelled(BaseDialogTask task, Object obj) {
        }

        @Override
        public void onError(BaseDialogTask baseDialogTask, Object obj) {
        }
	}

	protected final class OnCheckChangedImplementation implements TwoButtonToggle.OnCheckChanged {
        @Override
        public void onCheckChanged(CompoundButton v, int buttonCode) {
             switch(buttonCode) {
             case RECIPES_FAVORITS:
                 mViewState = RECIPES_FAVORITS;
                 recipesSearchBar.setVisibility(View.VISIBLE);
            	 listView.setAdapter(recipesAdapter);
                 listView.setOnItemClickListener(new OnRecipeItemClickListenerImplementation());
                 break;
             case STORES_FAVORITS:
                 mViewState = STORES_FAVORITS;
                 recipesSearchBar.setVisibility(View.GONE);
                 butikIdAdapter.clear();
                 for (Integer id : storesFavoritesStorage.getAll()) {
                     butikIdAdapter.add(id);
                 }
            	 listView.setAdapter(butikIdAdapter);
                 listView.setOnItemClickListener(new OnButikItemClickListenerImplementation());
                 break;
             }
        	 updateCounter(getCounter());
        }
    }
	
	protected final class OnButikItemClickListenerImplementation implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Items of the store adapter are Integer store ids, which the detail screen receives
            // as BUTIK_KARDEX.
            Integer kardex = (Integer) parent.getItemAtPosition(position);
            Intent intent  = new Intent(FavoritsRecipesListActivity.this, ButikDetailedViewActivity.class);
            intent.putExtra(ButikDetailedViewActivity.BUTIK_KARDEX, kardex);
            startActivity(intent);
        }
	}
	
	protected final class OnRecipeItemClickListenerImplementation implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Integer recipeId = (int) parent.getItemIdAtPosition(position);
            Intent intent  = new Intent(FavoritsRecipesListActivity.this, RecipeDetailedViewGalleryActivity.class);
			// Sends the list position, not the recipe id, together with filter type 2, the same
			// type the recipes adapter was built with.
			intent.putExtra(RecipeDetailedViewGalleryActivity.SELECTED_POSITION, position);
			intent.putExtra(RecipeDetailedViewGalleryActivity.FILTER_TYPE, 2);
			startActivity(intent);
        }
	}
}
