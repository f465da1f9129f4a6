/*
 * Shows one recipe at a time in a CustomGallery whose adapter is built from the filter picked by
 * the FILTER_TYPE extra, starting at the SELECTED_POSITION extra. The user moves between recipes
 * with arrow buttons or swipes, which dispatchTouchEvent feeds to a gesture detector before the
 * views see the touch. The favourites button toggles the shared "favorits.opskrifter" store, and
 * tapping the image overlays a full-screen copy on the content frame until it is long-pressed. The
 * long-press context menu uses the same item ids as the list screen.
 */
package dk.tallazo.coop.generic.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.imageloader.ImageLoader;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.adapters.OpskrifterDetailedGalleryAdapter;
import dk.tallazo.coop.generic.core.FavoritesStorage;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.core.ShareUtils;
import dk.tallazo.coop.generic.data.entities.opskrift.Billed;
import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.OpskriftFilterBase;
import dk.tallazo.coop.generic.db.dao.ShoppingListIntegerDao;
import dk.tallazo.coop.generic.ui.controls.CustomGallery;
import dk.tallazo.coop.generic.ui.controls.IrmaDialogsSuite;
import dk.tallazo.coop.generic.ui.controls.OnClickDispatcher;
import dk.tallazo.coop.generic.ui.generic.ActivityWithTopBar;
import dk.tallazo.coop.generic.ui.generic.IGalleryController;
import dk.tallazo.coop.generic.ui.generic.SwipeGestureDetector;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

public class RecipeDetailedViewGalleryActivity extends ActivityWithTopBar implements IGalleryController {

	protected static final String TAG = RecipeDetailedViewGalleryActivity.class.getSimpleName();
	
	/**
	 * Request code whose result onActivityResult handles by creating a shopping list. The list
	 * activity matches the same value.
	 */
	public static final int DIALOG_LONGCLICK = 1;

	/**
	 * Extra keys read in onCreate. Both default to 0 when absent.
	 */
	public final static String SELECTED_POSITION = "selected_position";
	public final static String FILTER_TYPE = "filter_type";

	private TextView tvTitle;
	private ArrayList<Integer> idsList;
	protected CustomGallery mGallery;
	private DatabaseHelper databaseHelper;
	protected OpskrifterDetailedGalleryAdapter mAdapter;
	private Button listButton;
	
	private FavoritesStorage recipesFavoritesStorage;
	private GestureDetector mGestureDetector;
	
	
	
	/**
	 * Receives the arrow, favourites and image clicks the adapter forwards through
	 * setArrowOnClickListener.
	 */
	private OnClickDispatcher mArrowOnClickListener = new OnClickDispatcher() {

		// Holds the most recently inflated overlay so the long-click listener removes that same
		// view from the content frame.
		protected View fullscreenImage;

		@Override
		public void onRightArrow() {
			mGallery.moveToNext();
		}

		@Override
		public void onLeftArrow() {
			mGallery.moveToPrevious();
		}

		@Override
		public void dispatchClick(int target) {
			// The favorites button toggles the favourite state, the image opens full screen
			if (target == OnClickDispatcher.FAVORITES_BUTTON_TAG) {
				int position = mGallery.getSelectedItemPosition();
				// The gallery has no header, so the selected position indexes the adapter
				// directly.
				Opskrift opskrift = (Opskrift) mAdapter.getItem(position);
				addToFavoritesSelectedItem(opskrift);
			} else if (target == OnClickDispatcher.IMAGE_TAG) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				fullscreenImage = inflater.inflate(R.layout.control_fullscreen_imageview, null);
				
				ImageView imageViewRecipeImage = (ImageView) fullscreenImage.findViewById(R.id.image);
				int selectedPosition = mGallery.getSelectedItemPosition();
				// The large image is taken from the gallery's selected item.
				String billedURL = Opskrift.findBilledOfType(((Opskrift)mAdapter.getItem(selectedPosition)).billeder, Billed.TYPE_LARGE_IMAGE);
				MyApplication myApplication = (MyApplication) getApplicationContext();
				ImageLoader imageLoader = myApplication.getImageLoader();

				ImageLoader.BindResult res = imageLoader.bind(imageViewRecipeImage, billedURL,
						new ImageLoader.Callback() {

							public void onImageLoaded(ImageView imageView, String url) {
							}

							public void onImageError(ImageView imageView, String url, Throwable error) {
								imageView.setImageResource(R.drawable.frontpage_recipe_default_portrait_pic);
								error.printStackTrace();
							}
						});

				// While loading or after an error, a placeholder is shown. On a later load error,
				// the callback swaps in the portrait default instead.
				if (res.equals(ImageLoader.BindResult.ERROR) || res.equals(ImageLoader.BindResult.LOADING)) {
					imageViewRecipeImage.setImageResource(R.drawable.default_inspiration);
				}
				
				View.OnLongClickListener onFullScreenImageLongClick = new View.OnLongClickListener(){
					public boolean onLongClick(View v) {
						// Removing the overlay from android.R.id.content, the same frame it was
						// added to, reveals the gallery again.
						FrameLayout layout = (FrameLayout) findViewById(android.R.id.content);
						layout.removeView(fullscreenImage);
						return true;
					}
				};
				
				fullscreenImage.setOnLongClickListener(onFullScreenImageLongClick);
				
				FrameLayout layout = (FrameLayout) findViewById(android.R.id.content);
				layout.addView(fullscreenImage);
				
				String toastMsg = getString(R.string.longclick_to_close);
				Toast toast = Toast.makeText(RecipeDetailedViewGalleryActivity.this, toastMsg, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				// The centred toast tells the user to long-press to close, since nothing else
				// removes the overlay.
				toast.show();
			}
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recipedetails_gallery);

		recipesFavoritesStorage = FavoritesStorage.getFavoritesStorageFor("favorits.opskrifter");
		
		mGallery = (CustomGallery) findViewById(R.id.recipedetails_gallery);
		mGestureDetector = new GestureDetector(this, new SwipeGestureDetector(this));
		
		
		
		Intent intent = getIntent();

		int selectedPosition = intent.getIntExtra(RecipeDetailedViewGalleryActivity.SELECTED_POSITION, 0);
		int filterType = intent.getIntExtra(RecipeDetailedViewGalleryActivity.FILTER_TYPE, 0);

		// Filter type 1 gets no list button. Any other type gets one that finishes back to the
		// previous screen.
		if (filterType != 1) {
			listButton = setRightButtonResource(R.layout.control_topbar_list_button);
			listButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}

		MyApplication myApplication = MyApplication.getInstance();
		DatabaseHelper databaseHelper = myApplication.getDatabaseHelper();

		try {
			// The filter type picks which application filter the adapter reads, so
			// SELECTED_POSITION must have come from a list built on the same filter.
			OpskriftFilterBase opskriftFilter = myApplication.getOpskriftFilter(filterType);
			mAdapter = new OpskrifterDetailedGalleryAdapter(this, databaseHelper, opskriftFilter);
			mAdapter.setArrowOnClickListener(mArrowOnClickListener);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		mGallery.setAdapter(mAdapter);
		// Jumps to the recipe the caller chose. Without this call the gallery opens at index 0.
		mGallery.setSelection(selectedPosition);


		registerForContextMenu(mGallery);
		
		FlurryAgent.logEvent(TAG, null);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == DIALOG_LONGCLICK) {
			// shopping list
			if (resultCode != RESULT_CANCELED) {
				String shoppingListName = data.getStringExtra(ShoppingListPromptForName.PROMPT_LIST_NAME_PARAM);
				ShoppingListIntegerDao.createShoppingList(shoppingListName, new Date());
				// The open destination dialog shows the new list at once, and its observer checks it.
				IrmaDialogsSuite.getSelectDestinationListTypeDialog().shoppingListAdapter.requery();
			}
		}
	}
	
	protected void addToFavoritesSelectedItem(Opskrift opskrift) {
		recipesFavoritesStorage.toggle((int)opskrift.id);
		// Notifying the adapter rebuilds the pages so they reflect the flipped favourite state.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if(v.getId()==R.id.recipedetails_gallery){
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Unlike the list screen, no header offset is needed because the gallery has no header
			// row.
			Opskrift opskrift = (Opskrift) mAdapter.getItem(info.position);
			menu.setHeaderTitle(opskrift.navn);
			
			String[] menuItems = getResources().getStringArray(R.array.recipes_menu);
			if(!this.recipesFavoritesStorage.contains((int)(opskrift.id)))
				menu.add(Menu.NONE, 0, 0, menuItems[0]);
			else
				menu.add(Menu.NONE, 0, 0, menuItems[1]);
				
			
			// Indices 2, 4, 6 and 8 map to item ids 1 through 4, the same scheme as the list
			// activity's menu.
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
			opskrift = (Opskrift) mAdapter.getItem(info.position);
			databaseHelper.getDao(Opskrift.class);

			switch (menuItemIndex) {
			case 0:
				addToFavoritesSelectedItem(opskrift);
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
		// Every item id counts as handled.
		return true;
	}
	
	/**
	 * Each page is a ScrollView that takes the touch, so swipes are seen here, before the views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The detector sees every event first. Its result is ignored, and the event still goes to
		// the views, so scrolling inside a page keeps working.
		mGestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	public boolean onLeftSwipe() {
		// A left swipe moves forward and a right swipe moves back, matching the right and left
		// arrows. Returning true marks each swipe as consumed.
		mGallery.moveToNext();
		return true;
	}

	public boolean onRightSwipe() {
		mGallery.moveToPrevious();
		return true;
	}

	public boolean onSingleTapUp() {
		// Single taps are reported as not consumed.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		return super.onTouchEvent(event);
	}
	
	protected Dialog onCreateDialog(int id, Bundle args) {
		super.onCreateDialog(id, args);
		// The same dialog routing as the list activity, so both screens share one set of dialogs.
		return IrmaDialogsSuite.onCreateDialog(this, id, args);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		IrmaDialogsSuite.onPrepareDialog(this, id, dialog, args);
	}

}
