/*
 * Lets the user tick recipe subcategories, grouped under their main categories, and hands the
 * ticked pair ids back to the caller. onCreate builds the rows from the database and copies the
 * application's general filter into a local OpskriftFilterGeneral. It then ticks every row whose
 * id that copy holds. Checkbox listeners keep mLocalCategoriesSelection in step with the ticks and
 * refresh the recipe count read from the local filter. The reset button clears the selection and
 * unticks all rows. Done returns the selection with RESULT_OK and finishes.
 */
package dk.tallazo.coop.generic.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.data.entities.opskrift.Kategori;
import dk.tallazo.coop.generic.data.entities.opskrift.KategoriAndUnderkategoriPair;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.OpskriftFilterBase;
import dk.tallazo.coop.generic.db.OpskriftFilterGeneral;
import dk.tallazo.coop.generic.db.dao.KategoriAndUnderkategoriPairIntegerDao;
import dk.tallazo.coop.generic.db.dao.KategoriIntegerDao;
import dk.tallazo.coop.generic.ui.generic.ActivityWithTopBar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class SelectCategoryActivity extends ActivityWithTopBar {
    private static final String TAG = SelectCategoryActivity.class.getSimpleName();

    public static final int CHOOSE_CATEGORIES = 2;
    public static final String CHOOSEN_CATEGORIES_LIST = "categories.choosen.list";


    /**
     * Ids of the ticked subcategory rows. Row listeners add and remove ids here, reset clears it,
     * and finishActivityWithResult returns it. onCreate replaces it with the list the local filter
     * returns.
     */
    protected ArrayList<Integer> mLocalCategoriesSelection = new ArrayList<Integer>();
    protected LinearLayout svCategoriesList;
    protected Button buttonReset;

    protected Button buttonDone;
    protected TextView tvFilteredCount;

    /**
     * Filter whose cursor updateRecipesCounter counts. It must be set before any checkbox changes
     * state, because every change calls updateRecipesCounter.
     */
    protected OpskriftFilterGeneral mLocalOpskriftFilterGeneral;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kategories_select_list);

        svCategoriesList = (LinearLayout) findViewById(R.id.kategories_list_scrollview);
        buttonDone = (Button) findViewById(R.id.kategories_list_done);
        tvFilteredCount = (TextView) findViewById(R.id.kategories_list_found_total);


        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivityWithResult();
            }
        });


        // The rows must exist before the checks below are applied, since setChecksInCategoriesList
        // only walks rows already added to svCategoriesList.
        createCategoriesList();


        // set checks for categories already selected
        try {

            // Built before setChecksInCategoriesList runs: ticking a row fires its listener, which
            // reads this filter through updateRecipesCounter.
            mLocalOpskriftFilterGeneral = new OpskriftFilterGeneral();
            MyApplication instance = MyApplication.getInstance();
            OpskriftFilterBase filterGeneral = instance.getOpskriftFilterGeneral();
            String queryString = filterGeneral.getQueryString();
            mLocalOpskriftFilterGeneral.setQueryString(queryString);
            List<Integer> ids = filterGeneral.getAllKategoriAndUnderkategoriPairIds();
            ArrayList<Integer> idsArray = new ArrayList<Integer>(ids);
            // The local filter gets its own copy of the shared filter's pair ids, wrapped in a new
            // ArrayList.
            mLocalOpskriftFilterGeneral.setAllKategoriAndUnderkategoriPairByIds(idsArray);

            mLocalCategoriesSelection = (ArrayList<Integer>) mLocalOpskriftFilterGeneral.getAllKategoriAndUnderkategoriPairIds();

            // Ticking a preselected row fires its listener, but the listener's contains check
            // keeps the id from being added a second time.
            setChecksInCategoriesList(mLocalCategoriesSelection);
        } catch (SQLException e) {
            e.printStackTrace();
        }


        // right button
        {
            // Clearing the list and reapplying it unticks every row. Each untick fires that row's
            // listener, which finds nothing left to remove, and the count is then refreshed once
            // more.
            buttonReset = setRightButtonResource(R.layout.control_topbar_reset_button);
            buttonReset.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mLocalCategoriesSelection.clear();
                    setChecksInCategoriesList(mLocalCategoriesSelection);
                    updateRecipesCounter();
                }
            });

        }


        // Listeners fire only when a checkbox changes state, so the count for the initial
        // selection is shown here explicitly.
        updateRecipesCounter();


        FlurryAgent.logEvent(TAG, null);
    }


    /**
     * The caller reads the selection as an integer ArrayList under CHOOSEN_CATEGORIES_LIST.
     */
    protected void finishActivityWithResult() {
        // send the answer
        Intent answer = new Intent();
        Bundle bundle = new Bundle();
        {
            bundle.putIntegerArrayList(CHOOSEN_CATEGORIES_LIST, mLocalCategoriesSelection);
        }
        answer.putExtras(bundle);

        setResult(RESULT_OK, answer);

        // we're done here
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_favorits_shoppinglist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();
        // Leaving through this item finishes without setResult, so the caller receives
        // RESULT_CANCELED and no selection.
        if (itemId == R.id.menu_main) {
            finish();
        } else if (itemId == R.id.menu_favorits) {
            Intent myIntent = new Intent(this, FavoritsRecipesListActivity.class);
            startActivity(myIntent);
        } else if (itemId == R.id.menu_shoppinglist) {
            Intent myIntent = new Intent(this, ShoppingListActivity.class);
            startActivity(myIntent);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    // void() visit(cell)
    public abstract class AbsCellVisitor {
        /**
         * The constructor rejects null, so visit implementations and visitCellCheckBoxes can read
         * this list without checking it.
         */
        List<Integer> list;

        public AbsCellVisitor(List<Integer> idsList) {
            if (idsList == null) {
                throw new IllegalArgumentException("idsList can't be null");
            }
            this.list = idsList;
        }

        /**
         * Called once for each subcategory row, with its checkbox and the pair stored as the row's
         * tag.
         */
        abstract void visit(CheckBox checkBox, KategoriAndUnderkategoriPair kukPair);

        public List<Integer> getList() {
            return list;
        }
    } // abstract class AbsCellVisitor


    // visit all cells with AbsCellVisitor
    protected List<Integer> visitCellCheckBoxes(AbsCellVisitor pVisitor) {

        // Only direct children of svCategoriesList are walked, in the order they were added.
        for (int i = 0; i < svCategoriesList.getChildCount(); i++) {

            View child = svCategoriesList.getChildAt(i);

            if (child != null) {
                View cb = child.findViewById(R.id.underkategori_checkbox);

                if (cb != null && cb instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) cb;

                    Object tag = child.getTag();

                    // Header rows from addKategoriView get no tag, so only subcategory rows reach
                    // the visitor.
                    if (tag != null && tag instanceof KategoriAndUnderkategoriPair) {

                        KategoriAndUnderkategoriPair kukPair = (KategoriAndUnderkategoriPair) tag;
                        pVisitor.visit(checkBox, kukPair);
                    }
                }
            }
        }


        // Returns the visitor's own list, which this walk itself never changes.
        return pVisitor.getList();
    } // visitCellCheckBoxes()


    // set checks of categories in list
    protected void setChecksInCategoriesList(final List<Integer> katsList) {

        AbsCellVisitor aVisitor = new AbsCellVisitor(katsList) {

            @Override
            public void visit(CheckBox checkBox, KategoriAndUnderkategoriPair kukPair) {

                // set check if found id in list
                boolean found = false;
                // Linear search of the ids for each row. With ids [5, 9], the row whose pair _id
                // is 9 is ticked and the row with _id 7 is unticked.
                for (Integer _id : getList()) {
                    if (_id.equals(kukPair._id)) {
                        found = true;
                        checkBox.setChecked(true);
                        break;
                    }
                }

                // not found
                if (!found) {
                    // Setting false on a row that is already unticked fires no listener. On a
                    // ticked row, its listener removes the id.
                    checkBox.setChecked(false);
                }
            }
        };


        visitCellCheckBoxes(aVisitor);

    } // setChecksInCategoriesList()


    // fill list with cells
    protected void createCategoriesList() {

        // load main categories
        try {

            DatabaseHelper databaseHelper = MyApplication.getInstance().getDatabaseHelper();

            KategoriIntegerDao daoKategori = (KategoriIntegerDao) databaseHelper.getDao(Kategori.class);
            KategoriAndUnderkategoriPairIntegerDao daoKatUnderKat = (KategoriAndUnderkategoriPairIntegerDao) databaseHelper.getDao(KategoriAndUnderkategoriPair.class);


            List<Kategori> allMainKategori = daoKategori.queryForAll();

            // Categories are narrowed by the categories_to_show resource before sorting.
            List<Kategori> categories = filterCategories(allMainKategori);

            Collections.sort(categories, new Comparator<Kategori>() {
                @Override
                public int compare(Kategori kategori1, Kategori kategori2) {
                    return kategori1.navn.compareTo(kategori2.navn);
                }
            });

            // The TreeMap keyed by navn yields the headers in ascending name order. Two categories
            // with the same navn leave only the last one put.
            SortedMap<String, Kategori> sortedCategories = new TreeMap<String, Kategori>();

            for (Kategori kat : categories) {
                sortedCategories.put(kat.navn, kat);
            }

            for (Iterator<String> iterator = sortedCategories.keySet().iterator(); iterator.hasNext(); ) {
                String katName = iterator.next();

                Kategori kategori = sortedCategories.get(katName);
                addKategoriView(kategori);

                // get subcategories
                QueryBuilder<KategoriAndUnderkategoriPair, Integer> queryBuilder = daoKatUnderKat.queryBuilder();
                // Subcategory pairs are matched on the category's name, bound through SelectArg as
                // a query argument.
                queryBuilder.where().eq(KategoriAndUnderkategoriPair.KATEGORI_NAVN_FIELD_NAME, new SelectArg(kategori.navn));
                PreparedQuery<KategoriAndUnderkategoriPair> query = queryBuilder.prepare();

                List<KategoriAndUnderkategoriPair> allKomb = daoKatUnderKat.query(query);

                List<KategoriAndUnderkategoriPair> undekats = filterSubcategories(allKomb);

                // Within each header, subcategory rows are ordered by subcategory name.
                Collections.sort(undekats, new Comparator<KategoriAndUnderkategoriPair>() {
                    @Override
                    public int compare(KategoriAndUnderkategoriPair kat1, KategoriAndUnderkategoriPair kat2) {
                        return kat1.underKategori.navn.compareTo(kat2.underKategori.navn);
                    }
                });

                for (KategoriAndUnderkategoriPair kat : undekats) {
                    addUnderKategorieView(kat);
                }

            } // fill subcategories

        } catch (SQLException e) {
            // On a database error only the rows added before it remain, and the selection checks
            // later apply to just those rows.
            Log.e(TAG, "", e);
        }
    }


    /**
     * Keeps only categories named in categories_to_show, in database order. With the array ["A",
     * "B"] and categories A and C, only A remains.
     */
    protected List<Kategori> filterCategories(List<Kategori> pAllMainKategori) {
        List<Kategori> allMainKategori = pAllMainKategori;

        String[] categories = getResources().getStringArray(R.array.categories_to_show);
        // An empty resource array means no filtering: every category is returned.
        if (categories.length != 0) {

            List<Kategori> categoriesToDisplay = new ArrayList<Kategori>();

            for (Kategori kat : allMainKategori) {
                for (String categoryName : categories) {
                    // A name listed twice in the array adds its category twice.
                    if (kat.navn.equals(categoryName)) {
                        categoriesToDisplay.add(kat);
                    }
                }
            }

            allMainKategori = categoriesToDisplay;
        }

        return allMainKategori;
    }

    protected List<KategoriAndUnderkategoriPair> filterSubcategories(
            List<KategoriAndUnderkategoriPair> pAllKomb) {
        List<KategoriAndUnderkategoriPair> allKomb = pAllKomb;

        // Same rule as filterCategories, applied to the subcategory name. An empty array keeps
        // every pair.
        String[] categories = getResources().getStringArray(R.array.subcategories_to_show);
        if (categories.length != 0) {

            List<KategoriAndUnderkategoriPair> categoriesToDisplay = new ArrayList<KategoriAndUnderkategoriPair>();

            for (KategoriAndUnderkategoriPair katUnderkatPair : allKomb) {
                for (String categoryName : categories) {
                    if (katUnderkatPair.underKategori.navn.equals(categoryName)) {
                        categoriesToDisplay.add(katUnderkatPair);
                    }
                }
            }

            allKomb = categoriesToDisplay;
        }


        return allKomb;
    }


    protected void addUnderKategorieView(KategoriAndUnderkategoriPair komb) {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(
                R.layout.control_kategories_list_underkategori_item, null);


        // The pair is set as the tag on both the checkbox and the row view. The listener reads it
        // from the checkbox, and visitCellCheckBoxes reads it from the row.
        CheckBox cb = (CheckBox) view.findViewById(R.id.underkategori_checkbox);

        // set tag
        cb.setTag(komb);

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Object tag = buttonView.getTag();

                if (tag != null && tag instanceof KategoriAndUnderkategoriPair) {
                    KategoriAndUnderkategoriPair kategoriAndUnderkategoriPair = (KategoriAndUnderkategoriPair) tag;

                    if (isChecked) {
                        // add the category to list, once: ticking a preselected row fires this too
                        if (!mLocalCategoriesSelection.contains(kategoriAndUnderkategoriPair._id)) {
                            mLocalCategoriesSelection.add(kategoriAndUnderkategoriPair._id);
                        }
                    } else {
                        // removeAll with a one-element list removes every occurrence of the id by
                        // value, never by index.
                        ArrayList<Integer> arrayToRemove = new ArrayList<Integer>(1);
                        arrayToRemove.add(kategoriAndUnderkategoriPair._id);

                        // remove the category from list
                        mLocalCategoriesSelection.removeAll(arrayToRemove);
                    }


                    // update counter
                    updateRecipesCounter();
                }
            }
        });

        // The checkbox label is the subcategory name. The category name appears only in the header
        // row above it.
        cb.setText(komb.underKategori.navn);
        view.setTag(komb);

        svCategoriesList.addView(view);
    }


    /**
     * Header rows show only the category name. They carry no tag and no listener, so selection
     * ignores them.
     */
    protected void addKategoriView(Kategori kategorie) {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(
                R.layout.control_kategories_list_kategori_item, null);


        TextView textView = (TextView) view.findViewById(R.id.kategori_text);
        textView.setText(kategorie.navn);

        svCategoriesList.addView(view);
    }


    protected void updateRecipesCounter() {
        // get filtered count of recipes
        Cursor cursor = null;
        try {
            // The count is the number of rows in the local filter's cursor. A cursor with 12 rows
            // shows recipes_found formatted with 12.
            cursor = mLocalOpskriftFilterGeneral.getCursor();
            int count = cursor.getCount();

            tvFilteredCount.setText(getString(R.string.recipes_found, count));

            cursor.close();
        } catch (android.database.SQLException e) {
            // On either kind of SQL error the label keeps its previous text. The finally block
            // still closes the cursor if one was obtained.
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


    }


}
