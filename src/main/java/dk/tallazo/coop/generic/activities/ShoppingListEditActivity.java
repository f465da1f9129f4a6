/*
 * Shows the ingredients of one shopping list, chosen by the id passed in the launching intent, and
 * lets the user add, delete and tick them. onCreate reads the id and builds the list adapter. The
 * add button, item clicks and the context menu each write through the DAOs and then call requery
 * on the adapter, so the list reloads from the database. Without a list id the activity throws at
 * start.
 */
package dk.tallazo.coop.generic.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.adapters.ShoppingListIngredientsAdapter;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.data.entities.shoppinglist.ShoppingListIngredient;
import dk.tallazo.coop.generic.data.entities.shoppinglist.ShoppingListItem;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.dao.ShoppingListIngredientIntegerDao;
import dk.tallazo.coop.generic.db.dao.ShoppingListIntegerDao;
import dk.tallazo.coop.generic.ui.generic.ActivityWithTopBar;

import java.sql.SQLException;

public class ShoppingListEditActivity extends ActivityWithTopBar {
    /** tag */
	private static final String LOG_TAG = ShoppingListEditActivity.class.getSimpleName();

    /**
     * Intent extra key carrying the integer id of the list to edit; onCreate reads it with -1 as
     * the default.
     */
    public static final String SHOPPING_LIST_ID = "shopping.list.id";
    public static final String SHOPPING_LIST_NAME = "shopping.list.name";

    public static final int PROMPT_LIST_NAME = 0;
    public static final String PROMPT_LIST_NAME_PARAM = "shoppinglist.name";

    protected EditText editTextName;
    private Button buttonAdd;

    private ListView mListView;
    protected ShoppingListIngredientsAdapter mAdapter;

    protected Integer mListId;

    protected DatabaseHelper databaseHelper;


    /**
     * Create the context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the ingredient list gets a menu, and its header is the name of the long-pressed
        // ingredient, found by the position in the menu info.
        if(view.getId()==R.id.list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ShoppingListIngredient item = (ShoppingListIngredient) mAdapter.getItem(info.position);

            menu.setHeaderTitle(item.name);

            String[] menuItems = getResources().getStringArray( R.array.shopping_list_edit_item_menu );
            // Each array entry becomes a menu item whose id and order equal its index, so
            // onContextItemSelected can switch on the index: id 0 is the array's first entry.
            for (int i = 0; i<menuItems.length; i++) {
                menu.add(0, i, i, menuItems[i]);
            }
        }
    }

    /**
     * Handle click on context menu items
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        int menuItemIndex = menuItem.getItemId();
        // Any id other than 0 does nothing, yet true is still returned, so the selection counts as
        // handled.
        switch (menuItemIndex) {
        case 0:
            // delete item
            try {
                ShoppingListIngredient item = (ShoppingListIngredient)mAdapter.getItem(info.position);
                ShoppingListIntegerDao.removeIngredient(item);
                // requery reloads the adapter from the database so the removed row disappears; on
                // SQLException only a log entry is written and the list stays as it was.
                mAdapter.requery();

            } catch (SQLException e) {
                Log.e(LOG_TAG, "", e);
            }
            break;
        default:
            break;
        }

        return true;
    }


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_list_edit);

        buttonAdd = (Button)findViewById(R.id.shopping_list_add_button);
        buttonAdd.setOnClickListener(new OnAddButtonClickListenerImplementation());
        editTextName = (EditText)findViewById(R.id.item_name);

        mListView = (ListView)findViewById(R.id.list);
        mListView.setEmptyView(findViewById(R.id.emptyview));

        // getIntExtra gives -1 when the extra is absent, and the next check turns that into a hard
        // failure.
        mListId = getIntent().getIntExtra(SHOPPING_LIST_ID, -1);

        if(mListId == -1) {
            throw new RuntimeException("should pass the list id param!");
        }

        try {
            // If building the adapter throws SQLException, the list gets no adapter, no click
            // listener and no context menu, and the error is only logged.
            mAdapter = new ShoppingListIngredientsAdapter(ShoppingListEditActivity.this, mListId);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new OnItemClickListenerImplementation());
            registerForContextMenu(mListView);

        } catch (SQLException e) {
            Log.e(LOG_TAG, "", e);
        }

        FlurryAgent.logEvent(LOG_TAG, null);
    }

    /**
     * Adds a new ingredient.
     */
    protected final class OnAddButtonClickListenerImplementation implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String text = editTextName.getText().toString();
            // Empty input is ignored. The field is cleared only after the ingredient is stored and
            // the list reloaded, so a failed insert keeps the typed text.
            if(text != null && !text.equals("")) {
                try {
                    databaseHelper = MyApplication.getInstance().getDatabaseHelper();
                    ShoppingListIntegerDao shoppingListIntegerDao = (ShoppingListIntegerDao)
                        databaseHelper.getDao(ShoppingListItem.class);

                    // The parent list row is looked up by mListId on each click and passed to
                    // addIngredient together with the typed text.
                    ShoppingListItem parent = shoppingListIntegerDao.queryForId(mListId);
                    ShoppingListIntegerDao.addIngredient(text, parent);
                    mAdapter.requery();
                    editTextName.setText("");

                } catch (SQLException e) {
                    Log.e(LOG_TAG, "", e);
                }
            }
        }
    } // OnAddButtonClickListenerImplementation


    /**
     * Mark item as purchased.
     */
    public final class OnItemClickListenerImplementation implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> list, View view, int position, long id) {
            try {
                databaseHelper = MyApplication.getInstance().getDatabaseHelper();
                ShoppingListIngredient item = (ShoppingListIngredient)list.getItemAtPosition(position);
                // A click flips the ingredient's state flag, writes the whole item back through
                // its DAO and reloads the list; a second click flips it back.
                item.state = !item.state;
                dao = (ShoppingListIngredientIntegerDao) databaseHelper.getDao(ShoppingListIngredient.class);
                dao.update(item);

                mAdapter.requery();

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    } // OnItemClickListenerImplementation

    /**
     * Set on each item click from the database helper, so it holds the last ingredient DAO
     * fetched.
     */
    protected ShoppingListIngredientIntegerDao dao;
}
