/*
 * Builds and fills the app's custom dialogs for an Activity that uses managed dialogs: the
 * activity passes its onCreateDialog and onPrepareDialog calls here, and each known id is routed
 * to one of three lazily made factories. A recipe's ingredients are gathered into a Bundle and the
 * ingredient dialog is shown. Its OK button sends the checked ingredients, in the same Bundle, on
 * to the shopping list dialog, which adds them to the chosen list and opens that list for editing.
 * The friend dialog sorts the friends it is given and posts a recipe to the one picked. The
 * factories are static and keep views and arguments in fields, so create must run before prepare,
 * and each prepare replaces the arguments the buttons will read.
 */
package dk.tallazo.coop.generic.ui.controls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.j256.ormlite.dao.CloseableIterator;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.ShoppingListEditActivity;
import dk.tallazo.coop.generic.activities.ShoppingListPromptForName;
import dk.tallazo.coop.generic.adapters.FbFriendsListAdapter;
import dk.tallazo.coop.generic.adapters.ShoppingListAdapter;
import dk.tallazo.coop.generic.adapters.ShoppingListDialogCheckableListAdapter;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.core.ShareUtils;
import dk.tallazo.coop.generic.data.entities.facebook.FbFriends;
import dk.tallazo.coop.generic.data.entities.facebook.FbPerson;
import dk.tallazo.coop.generic.data.entities.opskrift.DelOpskriftToOpskriftMap;
import dk.tallazo.coop.generic.data.entities.opskrift.Ingrediens;
import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;
import dk.tallazo.coop.generic.data.entities.shoppinglist.ShoppingListItem;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.dao.ShoppingListIntegerDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class IrmaDialogsSuite {
	private static final String TAG = IrmaDialogsSuite.class.getSimpleName();

	/**
	 * These ids are passed to Activity.showDialog and come back through the two routing methods
	 * below; an id not listed gets null from onCreateDialog and is ignored by onPrepareDialog.
	 */
	public static final int DIALOG_SELECT_INGREDIENTS = 2;
	public static final int DIALOG_SELECT_DESTINATION_LIST_TYPE = 3;
	public static final int DIALOG_SELECT_FACEBOOK_FRIENDS = 5;

	/**
	 * Static singletons shared by every caller, so their fields hold the views and arguments of
	 * the last create or prepare.
	 */
	private static SelectDestinationListDialogFactory selectDestinationListTypeDialog;
	private static SelectIngredientsDialogFactory selectIngredientsDialog;
	private static SelectFacebookFriendDialogFactory selectFacebookFriend;

	/**
	 * Activity.onCreateDialog calls this once per id; the dialog built here is kept and reused for
	 * later showings.
	 */
	public static Dialog onCreateDialog(Activity caller, int id, Bundle args) {

		Dialog dialog = null;

		switch (id) {
		case DIALOG_SELECT_INGREDIENTS:
			 dialog = getSelectIngredientsDialog().create(caller, id, args);
			break;
		case DIALOG_SELECT_DESTINATION_LIST_TYPE:
			dialog = getSelectDestinationListTypeDialog().create(caller, id, args);
			break;
		case DIALOG_SELECT_FACEBOOK_FRIENDS:
			dialog = getSelectFacebookFriend().create(caller, id, args);
			break;
		default:
			break;
		}

		return dialog;
	}

	/**
	 * Runs before every showing of a managed dialog, so content that changes between showings is
	 * set here rather than in create.
	 */
	public static void onPrepareDialog(Activity caller, int id, Dialog dialog, Bundle args) {

		switch (id) {
		case DIALOG_SELECT_INGREDIENTS:
			getSelectIngredientsDialog().prepare(caller, dialog, args);
			break;
		case DIALOG_SELECT_DESTINATION_LIST_TYPE:
			getSelectDestinationListTypeDialog().prepare(caller, dialog, args);
			break;
		case DIALOG_SELECT_FACEBOOK_FRIENDS:
			getSelectFacebookFriend().prepare(caller, dialog, args);
			break;
		default:
			break;
		}

	};

	/**
	 * Made on first use; the getters are reached from Activity dialog callbacks, which run on the
	 * UI thread.
	 */
	public static IrmaDialogsSuite.SelectIngredientsDialogFactory getSelectIngredientsDialog() {
		if (selectIngredientsDialog == null) {
			selectIngredientsDialog = new SelectIngredientsDialogFactory();
		}
		return selectIngredientsDialog;
	}

	public static IrmaDialogsSuite.SelectDestinationListDialogFactory getSelectDestinationListTypeDialog() {
		if (selectDestinationListTypeDialog == null) {
			selectDestinationListTypeDialog = new SelectDestinationListDialogFactory();
		}
		return selectDestinationListTypeDialog;
	}

	public static IrmaDialogsSuite.SelectFacebookFriendDialogFactory getSelectFacebookFriend() {
		if (selectFacebookFriend == null) {
			selectFacebookFriend = new SelectFacebookFriendDialogFactory();
		}
		return selectFacebookFriend;
	}

	// ----------------------------------------------------------------------------------------------------
	// Generalted methods managing single dialog suite
	// ----------------------------------------------------------------------------------------------------
	/**
	 * Shows the dialog for selecting the recipe ingredients to add to a shopping list
	 */
	public static void addToShoppingListSelectedItem(Activity caller, Opskrift ops) {
		// Flattens the ingredients of every sub-recipe linked to the recipe into one list;
		// Html.fromHtml turns each ingredient's markup into plain text. On SQLException the trace
		// is printed and no dialog is shown.
		try {
			ArrayList<String> ingredientsList = new ArrayList<String>();

			final CloseableIterator<DelOpskriftToOpskriftMap> delOpsMapIt = ops.delOpskrifterToOpskrifterMap.iteratorThrow();

			while (delOpsMapIt.hasNext()) {
				final DelOpskriftToOpskriftMap delOpsMap = delOpsMapIt.next();
				final CloseableIterator<Ingrediens> ingrediensIt = delOpsMap.delOpskrift.ingredienser.iteratorThrow();
				while (ingrediensIt.hasNext()) {
					final Ingrediens ingrediens = ingrediensIt.next();
					Spanned ingredientsAsHtml = Html.fromHtml(ingrediens.toString());
					ingredientsList.add(ingredientsAsHtml.toString());
				}
			}

			Bundle args = new Bundle();

			// SelectIngredientsDialogFactory.prepare reads these two keys; the title travels on
			// and becomes the proposed name for a new shopping list.
			args.putString("title", ops.navn);
			args.putStringArrayList("ingredients", ingredientsList);

			caller.showDialog(IrmaDialogsSuite.DIALOG_SELECT_INGREDIENTS, args);

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the same title and ingredient Bundle as addToShoppingListSelectedItem and opens the
	 * same ingredient selection dialog.
	 */
	public static void shareRecipeEmail(Activity caller, Opskrift opskrift) {

		try {
			ArrayList<String> ingredientsList = new ArrayList<String>();

			final CloseableIterator<DelOpskriftToOpskriftMap> delOpsMapIt = opskrift.delOpskrifterToOpskrifterMap.iteratorThrow();

			while (delOpsMapIt.hasNext()) {
				final DelOpskriftToOpskriftMap delOpsMap = delOpsMapIt.next();
				final CloseableIterator<Ingrediens> ingrediensIterator = delOpsMap.delOpskrift.ingredienser.iteratorThrow();
				while (ingrediensIterator.hasNext()) {
					final Ingrediens ingrediens = ingrediensIterator.next();

					Spanned ingredientsAsHtml = Html.fromHtml(ingrediens.toString());
					ingredientsList.add(ingredientsAsHtml.toString());
				}
			}

			Bundle args = new Bundle();

			args.putString("title", opskrift.navn);
			args.putStringArrayList("ingredients", ingredientsList);

			caller.showDialog(IrmaDialogsSuite.DIALOG_SELECT_INGREDIENTS, args);

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The activity calls create once per dialog id and prepare before each showing, with the
	 * Bundle given to showDialog.
	 */
	public interface IrmaDialogFactory {

		public void prepare(Activity caller, Dialog dialog, Bundle args);

		public Dialog create(Activity caller, int id, Bundle args);

	}

	// ----------------------------------------------------------------------------------------------------
	// Dialog suites
	// ----------------------------------------------------------------------------------------------------

	/**
	 * Use following code to start:
	 * 
	 * Bundle data = new Bundle(); data.putString("title", title);
	 * data.putStringArrayList("ingredients", ingredientsList);
	 * showDialog(DIALOG_SELECT_INGREDIENTS, data);
	 */
	public static final class SelectIngredientsDialogFactory implements IrmaDialogFactory {

		/**
		 * Kept so the OK button can forward the title along with the checked ingredients.
		 */
		protected Bundle mArgs;

		public void prepare(final Activity caller, final Dialog dialog, Bundle args) {
			
			mArgs = args;
			String stringTitle = args.getString("title");
			dialog.setTitle(stringTitle);
			ArrayList<String> ingredients = args.getStringArrayList("ingredients");

			// A fresh adapter is built on every prepare, so the list shows the ingredients of the
			// current showing.
			final ShoppingListDialogCheckableListAdapter adapter = new ShoppingListDialogCheckableListAdapter(caller, ingredients);

			ListView listView = (ListView) dialog.findViewById(R.id.list);
			// Checking is kept in the adapter rather than in ListView choice mode, so a click
			// toggles the row there and notifyDataSetChanged redraws it.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					ShoppingListDialogCheckableListAdapter adapter = (ShoppingListDialogCheckableListAdapter) parent.getAdapter();

					adapter.toggle(position);
					adapter.notifyDataSetChanged();
					
				}
			});
			listView.setAdapter(adapter);

		}

		/**
		 * The buttons fetch the adapter from the list at click time, because prepare sets a new
		 * one for each showing.
		 */
		public Dialog create(final Activity caller, final int id, Bundle args) {
			// bindings
			final Dialog dialog = new Dialog(caller);
			dialog.setContentView(R.layout.control_dialog_recipes_select_ingredients);
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.cell_popup);

			final ListView list = (ListView) dialog.findViewById(R.id.list);

			View selectAllButton = dialog.findViewById(R.id.select_all);
			selectAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShoppingListDialogCheckableListAdapter adapter = (ShoppingListDialogCheckableListAdapter) list.getAdapter();
					adapter.selectAll();
					adapter.notifyDataSetChanged();
				}

			});

			View selectNoneButton = dialog.findViewById(R.id.select_none);
			selectNoneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShoppingListDialogCheckableListAdapter adapter = (ShoppingListDialogCheckableListAdapter) list.getAdapter();
					adapter.selectNone();
					adapter.notifyDataSetChanged();
				}

			});

			View buttonOk = dialog.findViewById(R.id.ok);
			buttonOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ShoppingListDialogCheckableListAdapter adapter = (ShoppingListDialogCheckableListAdapter) list.getAdapter();

					ArrayList<String> ingredients = adapter.getCheckedItemsList();
					
					//pass control to another dialog- That dialog should be used to chose the destination list.
					Bundle destinationArgs;
					// Reusing the prepared Bundle keeps its "title" key for the next dialog;
					// "ingredients" is overwritten with only the checked items, so the full list
					// in that Bundle is replaced.
					if(SelectIngredientsDialogFactory.this.mArgs != null) {
						destinationArgs = SelectIngredientsDialogFactory.this.mArgs;
					} else {
						destinationArgs = new Bundle();
					}
					
					destinationArgs.putStringArrayList("ingredients", ingredients);

					// The next dialog is opened before this one is dismissed.
					caller.showDialog(IrmaDialogsSuite.DIALOG_SELECT_DESTINATION_LIST_TYPE, destinationArgs);
					dialog.dismiss();
				}

			});

			View buttonCancel = dialog.findViewById(R.id.cancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
				}

			});

			return dialog;
		}
	}

	public static final class SelectDestinationListDialogFactory implements IrmaDialogFactory {

		/**
		 * Holds "title" and the checked "ingredients" handed on by the ingredient dialog.
		 */
		protected Bundle mArgs;
		/** Public so that the caller requeries it when it has created a list for this dialog. */
		public ShoppingListAdapter shoppingListAdapter;
		protected ListView listView;
		private Button btnAddList;
		private Button buttonOk;
		private Button buttonCancel;

		/**
		 * Only the title and arguments change here; the list and adapter are made once in create,
		 * so the shopping lists stay as built until the adapter is requeried.
		 */
		public void prepare(final Activity caller, final Dialog dialog, Bundle args) {

			String title = caller.getString(R.string.select_shopping_list);			
			dialog.setTitle(title);
			mArgs = args;
		}

		public Dialog create(final Activity caller, final int id, Bundle args) {
			// bindings
			this.mArgs = args;
			final Dialog dialog = new Dialog(caller);
			dialog.setContentView(R.layout.control_dialog_select_shopping_list);
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.cell_popup);

			btnAddList = (Button) dialog.findViewById(R.id.create);
			buttonOk = (Button) dialog.findViewById(R.id.ok);
			buttonCancel = (Button) dialog.findViewById(R.id.cancel);
			listView = (ListView) dialog.findViewById(R.id.list);

			try {
				shoppingListAdapter = new ShoppingListAdapter(caller, true, listView);
				listView.setAdapter(shoppingListAdapter);
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				
				//click on new ingredient list also selects it
				shoppingListAdapter.registerDataSetObserver(new DataSetObserver() {

					// Each data change selects and checks the last row, so a list just made and
					// appended at the end is picked. Example: with four lists the position is 3;
					// with none it is -1.
					@Override
					public void onChanged() {

						super.onChanged();
						
						int count = shoppingListAdapter.getCount();
						int position = count - 1;  
						listView.setSelection(position);
						listView.setItemChecked(position, true);
					}
				});
			} catch (SQLException e) {
				e.printStackTrace();
			}

			// mArgs is read at click time, so the title comes from the latest prepare.
			btnAddList.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View view) {
					// The result is delivered to the caller's onActivityResult, not to this
					// dialog.
					Intent intent = new Intent(caller, ShoppingListPromptForName.class);
					String stringTitle = mArgs.getString("title"); 
					intent.putExtra(ShoppingListPromptForName.PROMPT_LIST_NAME_PROPOSED, stringTitle);
					// The recipe title is offered as the new list name. The request code is what
					// the caller receives in onActivityResult.
					caller.startActivityForResult(intent, ShoppingListPromptForName.PROMPT_LIST_NAME);
				}

			});

			buttonCancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View view) {
					dialog.dismiss();
				}
			});

			// With no list checked, a toast is shown and the dialog stays open. Otherwise each
			// ingredient is added to the chosen list, the list's edit screen is opened and the
			// dialog is dismissed.
			buttonOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					try {
						int checkedItemPosition = listView.getCheckedItemPosition();
						
						if (checkedItemPosition == ListView.INVALID_POSITION) {
							Context context = view.getContext();
							String stringSelectSomeList = context.getString(R.string.select_some_list);
							Toast.makeText(context, stringSelectSomeList, Toast.LENGTH_SHORT).show();
							// keep the dialog open until a list is chosen
							return;
						} else {
							DatabaseHelper databaseHelper = MyApplication.getInstance().getDatabaseHelper();
							ShoppingListIntegerDao dao = (ShoppingListIntegerDao) databaseHelper.getDao(ShoppingListItem.class);
							// The checked row's _id identifies the shopping list that every
							// ingredient is added to.
							ShoppingListItem item = (ShoppingListItem) shoppingListAdapter.getItem(checkedItemPosition);
							final int listId = item._id;
							
							ArrayList<String> ingredientsList = mArgs.getStringArrayList("ingredients"); 
							
							//add ingredients to shopping list
							for (String ingredient: ingredientsList) {
								// The list row is read again from the database before each
								// addIngredient call.
								ShoppingListItem entity = dao.queryForId(listId);
								ShoppingListIntegerDao.addIngredient(ingredient, entity);
							}
							
							// if all was fine, go to edit list. Otherwise go nowhere.
							Intent intent = new Intent(caller, ShoppingListEditActivity.class);
							intent.putExtra(ShoppingListEditActivity.SHOPPING_LIST_ID, listId);
							caller.startActivity(intent);
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}

					// Also reached after an SQLException, in which case the edit screen is not
					// opened and some ingredients may already have been added.
					dialog.dismiss();
				}
			});

			return dialog;
		}
	}

	/**
	 * prepare needs "friendsObject" holding an FbFriends and uses the list view made in create;
	 * the OK button reads "opskrift_id" from the same Bundle.
	 */
	public static final class SelectFacebookFriendDialogFactory implements IrmaDialogFactory {

		protected Bundle mArgs;
		protected FbFriendsListAdapter fbFriendsListAdapter;
		protected ListView listView;
		private Button buttonOk;
		private Button buttonCancel;

		public void prepare(final Activity caller, final Dialog dialog, Bundle args) {
			
			mArgs = args;
			FbFriends friends = (FbFriends) args.getSerializable("friendsObject");
			// sort ascending
			Arrays.sort(friends.friends, new Comparator<FbPerson>() {
				@Override
				public int compare(FbPerson object, FbPerson object2) {
					return object.name.compareTo(object2.name);
				}
			});
			
			// A new adapter on every prepare, so the list shows the friends passed for this
			// showing.
			fbFriendsListAdapter = new FbFriendsListAdapter(caller, friends.friends, listView);
			listView.setAdapter(fbFriendsListAdapter);
			
		}

		public Dialog create(final Activity caller, final int id, Bundle args) {
			
			final Dialog dialog = new Dialog(caller);
			dialog.setContentView(R.layout.control_dialog_select_fbfriend_list);
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.cell_popup);
			String title = caller.getString(R.string.select_friend);
			dialog.setTitle(title);

			buttonOk = (Button) dialog.findViewById(R.id.ok);
			buttonCancel = (Button) dialog.findViewById(R.id.cancel);
			listView = (ListView) dialog.findViewById(R.id.list);
			// Single choice lets getCheckedItemPosition report the picked friend.
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			buttonOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					Facebook facebook = MyApplication.getInstance().getFacebook();
					int checkedItemPosition = SelectFacebookFriendDialogFactory.this.listView.getCheckedItemPosition();
					// As in the shopping list dialog, the dialog stays open until a friend is chosen.
					if (checkedItemPosition == ListView.INVALID_POSITION) {
						Toast.makeText(view.getContext(), R.string.select_friend, Toast.LENGTH_SHORT).show();
						return;
					}
					FbPerson fbPerson = SelectFacebookFriendDialogFactory.this.fbFriendsListAdapter.getItem(checkedItemPosition);															
					// Bundle.getInt gives 0 when the key is missing.
					int recipeId = mArgs.getInt("opskrift_id");
					// Passes the recipe id and the chosen friend's id to ShareUtils.doPost, then
					// closes the dialog.
					ShareUtils.doPost(caller, facebook, recipeId, fbPerson.id);
					dialog.dismiss();
				}
			});

			buttonCancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View view) {
					dialog.dismiss();
				}
			});

			return dialog;
		}
	}

}
