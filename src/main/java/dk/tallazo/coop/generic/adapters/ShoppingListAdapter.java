/*
 * Builds a list adapter over every stored shopping list item and supplies the binder that inflates
 * and fills each row. The static query method prepares an unfiltered select on the item table. The
 * constructor passes that query, the database helper and a ShoppingListItemBinder to
 * ORMLiteQueryAdapter. The binder shows or hides each row's radio button by the checkable flag
 * given at construction, and takes each row's checked state from the given ListView rather than
 * from the item.
 */
package dk.tallazo.coop.generic.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableInfo;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.data.entities.shoppinglist.ShoppingListItem;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.ORMLiteQueryAdapter;

import java.sql.SQLException;

public class ShoppingListAdapter extends ORMLiteQueryAdapter<ShoppingListItem> {

	private final boolean mIsItemsCheckable;

	public ShoppingListAdapter(Activity caller, boolean isItemsCheckable, ListView listView) throws SQLException {
		super(caller, getShoppingListAdapterQuery(), MyApplication.getInstance().getDatabaseHelper(), new ShoppingListItemBinder(isItemsCheckable, listView), ShoppingListItem.class);
		mIsItemsCheckable = isItemsCheckable;
	}

	/**
	 * Builds the query by hand from the DAO's table info and the connection's database type; with
	 * no where clause it selects all rows. The cast to BaseDaoImpl throws ClassCastException if
	 * the helper returns another Dao implementation.
	 */
	private static PreparedQuery<ShoppingListItem> getShoppingListAdapterQuery() throws SQLException {
		DatabaseHelper helper = MyApplication.getInstance().getDatabaseHelper();
		Dao<ShoppingListItem, ?> shoppingListDao = helper.getDao(ShoppingListItem.class);

		ConnectionSource connectionSource = helper.getConnectionSource();
		DatabaseType databaseType = connectionSource.getDatabaseType();

		BaseDaoImpl<ShoppingListItem, Integer> baseDao = (BaseDaoImpl<ShoppingListItem, Integer>) shoppingListDao;
		TableInfo<ShoppingListItem, Integer> tableInfo = baseDao.getTableInfo();

		Dao<ShoppingListItem, Integer> dao = (Dao<ShoppingListItem, Integer>) shoppingListDao;

		return new QueryBuilder<ShoppingListItem, Integer>(databaseType, tableInfo, dao).prepare();
	}

	public static class ShoppingListItemBinder implements ListItemBinder<ShoppingListItem> {

		private final boolean mIsItemsCheckable;
		private final ListView mListView;

		public ShoppingListItemBinder(boolean isItemsCheckable, ListView listView) {
			mIsItemsCheckable = isItemsCheckable;
			mListView = listView;
		}

		@Override
		public View newView(Context context, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ViewGroup view = (ViewGroup) inflater.inflate(R.layout.control_shopping_list_item, null);

			ViewHolder viewHolder = ViewHolder.create(view);

			// Visibility is fixed once per inflated view, since setItemContent never changes it.
			if (mIsItemsCheckable)
				viewHolder.rbMark.setVisibility(View.VISIBLE);
			else
				viewHolder.rbMark.setVisibility(View.GONE);

			return view;
		}

		@Override
		public void setItemContent(View listItem, int position, int lastPosition, int total, boolean isFirst, boolean isLast, ShoppingListItem item) {
			ViewHolder viewHolder;
			// A tag of another type makes the cast throw, and a new holder is built from the view.
			// An untagged view passes the cast as null, so rows are expected to come from newView.
			try {
				viewHolder = (ViewHolder) listItem.getTag();
			} catch (Exception e) {
				viewHolder = ViewHolder.create(listItem);
			}

			// Checked state lives in the ListView's choice state for this position, so a recycled
			// view is reset to match the row it now shows.
			boolean isItemChecked = mListView.isItemChecked(position);

			viewHolder.rbMark.setChecked(isItemChecked);
			viewHolder.tvTitle.setText(item.name);
			// The pattern uses a 24-hour hour, so 14:05 shows as 14:05.
			CharSequence date = DateFormat.format("dd.MM.yyyy HH:mm", item.date);
			viewHolder.tvDate.setText(date);
		}

		private static class ViewHolder {
			public int _id;

			public TextView tvTitle;
			public TextView tvDate;
			public RadioButton rbMark;

			public static ViewHolder create(View view) {
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.tvTitle = (TextView) view.findViewById(R.id.shopping_list_item_title);
				viewHolder.tvDate = (TextView) view.findViewById(R.id.shopping_list_item_date);
				viewHolder.rbMark = (RadioButton) view.findViewById(R.id.shopping_list_item_radiobutton);

				view.setTag(viewHolder);

				return viewHolder;
			}

		}
	}
}
