/*
 * Lists the ingredients of one shopping list, each row a checkbox and a text whose strike-through
 * follows the ingredient's state. The static query method selects ingredients whose shopping list
 * id column equals listId. The constructor hands that query, the database helper and a
 * ShoppingListIngredientBinder to ORMLiteQueryAdapter. The binder inflates a checkbox row and
 * caches its views in a tagged ViewHolder. On each bind it sets the text, the checkbox and the
 * paint flags from the item.
 */
package dk.tallazo.coop.generic.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.data.entities.shoppinglist.ShoppingListIngredient;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.ORMLiteQueryAdapter;

import java.sql.SQLException;

public class ShoppingListIngredientsAdapter extends ORMLiteQueryAdapter<ShoppingListIngredient> {

    public ShoppingListIngredientsAdapter(Activity caller, Integer listId) throws SQLException {
        super(caller, getShoppingListAdapterQuery(listId), MyApplication.getInstance().getDatabaseHelper(), new ShoppingListIngredientBinder(), ShoppingListIngredient.class);
    }

    private static PreparedQuery<ShoppingListIngredient> getShoppingListAdapterQuery(Integer listId) throws SQLException {
        DatabaseHelper helper = MyApplication.getInstance().getDatabaseHelper();
        Dao<ShoppingListIngredient, ?> ingredientDao = helper.getDao(ShoppingListIngredient.class);
        // Uses the DAO's own builder, cast to an Integer id type, and keeps only rows whose
        // shopping list id equals listId.
        QueryBuilder<ShoppingListIngredient, Integer> queryBuilder = (QueryBuilder<ShoppingListIngredient, Integer>)ingredientDao.queryBuilder();
        Where<ShoppingListIngredient, Integer> where = queryBuilder.where();
        where.eq(ShoppingListIngredient.SHOPPINGLIST_ID_FIELD_NAME, listId);
        return queryBuilder.prepare();
    }

    public static class ShoppingListIngredientBinder implements ListItemBinder<ShoppingListIngredient> {

        @Override
        public View newView(Context context, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.control_checkbox, null);

            // The holder is kept only through the view's tag, which setItemContent reads back.
            ViewHolder.create(view);
			
            return view;
        }

        @Override
        public void setItemContent(View listItem, int position, int lastPosition, int total, boolean isFirst, boolean isLast, ShoppingListIngredient item) {
            ViewHolder viewHolder;
            // A tag of another type throws on the cast, and a new holder is built. An untagged
            // view gives null, so rows should come from newView.
            try {
                viewHolder = (ViewHolder) listItem.getTag();
            } catch (Exception e) {
                viewHolder = ViewHolder.create(listItem);
            }

            String text = item.name;

            viewHolder.etText.setText(text);
            viewHolder.cbCheckBox.setChecked(item.state);

            // The current flags are read first so that only the strike-through bit changes. OR
            // sets it for a true state, and AND with its complement clears it for false, while
            // other flags such as anti-aliasing keep their values. Both branches are needed
            // because recycled rows carry over their last flags.
            int viewFlags = viewHolder.etText.getPaintFlags();

            // checked ingredients are shown struck through
            viewHolder.etText.setPaintFlags(item.state ? (viewFlags | Paint.STRIKE_THRU_TEXT_FLAG) : (viewFlags & (~Paint.STRIKE_THRU_TEXT_FLAG)));
            
        }

        private static class ViewHolder {
            public int _id;

            protected CheckBox cbCheckBox;
            protected TextView etText;
            
            public static ViewHolder create(View view) {
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.cbCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
                viewHolder.etText = (TextView) view.findViewById(R.id.text);

                view.setTag(viewHolder);

                return viewHolder;

            }

        }
    }
}
