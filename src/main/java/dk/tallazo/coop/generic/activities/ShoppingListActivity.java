/*
 * Shows the saved shopping lists in a ListView through ShoppingListAdapter and lets the user open,
 * create, delete or email them. Tapping a row opens ShoppingListEditActivity with that list's _id.
 * The create button starts ShoppingListPromptForName for a result, and onActivityResult stores a
 * list with the returned name and the current date. A long press opens a context menu whose item
 * ids are indexes into shopping_list_edit_menu. Index 0 deletes the list through the DAO, index 1
 * shares it by email, and each change that alters the lists requeries the adapter.
 */
package dk.tallazo.coop.generic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.dao.Dao;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.adapters.ShoppingListAdapter;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.core.ShareUtils;
import dk.tallazo.coop.generic.data.entities.shoppinglist.ShoppingListItem;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.dao.ShoppingListIntegerDao;
import dk.tallazo.coop.generic.ui.generic.ActivityWithTopBar;

import java.sql.SQLException;
import java.util.Date;

public class ShoppingListActivity extends ActivityWithTopBar {
    private static final String TAG = ShoppingListActivity.class.getSimpleName();

    private ShoppingListAdapter mAdapter;
    private ListView mListView;
    private Button mCreateNewList;

    /**
     * Fetched again at each context menu action and kept in these fields.
     */
    private DatabaseHelper databaseHelper;
    private Dao<ShoppingListItem, ?> dao;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is the one used by OnNewListClickListenerImplementation. Any result
        // other than a cancel creates a list, which expects the name under "shoppinglist.name".
        if (requestCode == ShoppingListPromptForName.PROMPT_LIST_NAME && resultCode != RESULT_CANCELED) {
            String listName = data.getStringExtra(ShoppingListPromptForName.PROMPT_LIST_NAME_PARAM);
            // The new list is stamped with the current date.
            ShoppingListIntegerDao.createShoppingList(listName, new Date());

            // Requeried so the new list shows at once; notifying alone kept the old cursor.
            mAdapter.requery();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shopping_list);

        mCreateNewList = (Button) findViewById(R.id.shopping_list_create_new_button);
        mCreateNewList.setOnClickListener(new OnNewListClickListenerImplementation());

        mListView = (ListView) findViewById(R.id.list);
        mListView.setEmptyView(findViewById(R.id.emptyview));
        mListView.setOnItemClickListener(new OnItemClickListenerImplementation());

        // Without this registration, long-pressing a row opens no context menu.
        registerForContextMenu(mListView);


        try {
            // If the adapter can't be built, the error is only logged and the list view gets no
            // adapter.
            mAdapter = new ShoppingListAdapter(ShoppingListActivity.this, false, mListView);
            mListView.setAdapter(mAdapter);
        } catch (SQLException e) {
            Log.e(TAG, "", e);
        }


        FlurryAgent.logEvent(TAG, null);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_recipes_catalogue, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();
        if (itemId == R.id.menu_main) {
            finish();
        } else if (itemId == R.id.menu_recipes) {
            Intent myIntent = new Intent(this, FavoritsRecipesListActivity.class);
            startActivity(myIntent);
        } else if (itemId == R.id.menu_catalogue) {
            Intent myIntent = new Intent(this, CatalogueActivity.class);
            startActivity(myIntent);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    /*
    *
    * START Context Menu functionality
    *
    * */


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Each menu item's id and order are its index in shopping_list_edit_menu, and
        // onContextItemSelected switches on that index.
        if (v.getId() == R.id.list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ShoppingListItem item = (ShoppingListItem) mAdapter.getItem(info.position);
            // The menu header shows the name of the list that was long-pressed.
            menu.setHeaderTitle(item.name);
            String[] menuItems = getResources().getStringArray(R.array.shopping_list_edit_menu);
            for (int i = 0; i < menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();

        databaseHelper = MyApplication.getInstance().getDatabaseHelper();
        // The pressed list is found from the position carried in the menu info.
        final ShoppingListItem shoppingListItem = (ShoppingListItem) mAdapter.getItem(info.position);
        switch (menuItemIndex) {
            case 0: //"Slet liste",
                try {
                    dao = databaseHelper.getDao(ShoppingListItem.class);
                    dao.delete(shoppingListItem);

                    // The adapter is requeried so the deleted list leaves the view at once.
                    mAdapter.requery();
                } catch (SQLException e) {
                    Log.e(TAG, "", e);
                }
                break;
            case 1: //"Send liste via email"
                ShareUtils.shareShoppingListByEmail(ShoppingListActivity.this, shoppingListItem);
                break;
        }

        // Returns true for every item, including indexes past 1, which do nothing.
        return true;
    } // onContextItemSelected(MenuItem item)

    /*
    *
    * END Context Menu functionality
    *
    * */



    /*
    *
    * START Listeners for buttons and items
    *
    * */

    protected final class OnItemClickListenerImplementation implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list is taken from the adapter at the tapped position, and only its _id is
            // passed to the editor.
            ShoppingListItem item = (ShoppingListItem) parent.getItemAtPosition(position);

            final Intent intent = new Intent(ShoppingListActivity.this, ShoppingListEditActivity.class);

            intent.putExtra(ShoppingListEditActivity.SHOPPING_LIST_ID, item._id);


            startActivity(intent);

        }
    }

    protected final class OnNewListClickListenerImplementation implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ShoppingListActivity.this, ShoppingListPromptForName.class);
            // This request code is what onActivityResult checks before creating the list.
            ShoppingListActivity.this.startActivityForResult(intent, ShoppingListPromptForName.PROMPT_LIST_NAME);
        }
    }

}
