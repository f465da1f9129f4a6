/*
 * Front screen with six buttons, each starting another activity. It also runs a gallery-loading
 * task. On success, the loaded recipe ids are appended to the application's
 * getOpskriftFilterAktuelt filter and an AktueltGalleryAdapter is installed. Only after that does
 * it start the shared database-update task, whose result message is toasted. On a load error it
 * shows an alert plus a gallery error view whose retry runs the same task with the same listener.
 */
package dk.tallazo.coop.generic.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.adapters.AktueltGalleryAdapter;
import dk.tallazo.coop.generic.core.BaseDialogTask;
import dk.tallazo.coop.generic.core.LoadAktueltGalleryDataAndImages;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.core.UpdateOpskriftDBTask;
import dk.tallazo.coop.generic.data.presentation.KampagneWithBitmaps;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.ui.controls.AktueltGallery;
import dk.tallazo.coop.generic.ui.generic.ActivityWithTopBar;

public class FrontPageActivity extends ActivityWithTopBar {
	protected static final String TAG = FrontPageActivity.class.getSimpleName();

	Handler handler;
	
    AktueltGallery aktueltGallery;
    
	KampagneWithBitmaps galleryItems;
	DatabaseHelper databaseHelper;

	Button btnFavorits, btnRecipes, btnNearestStore, btnShoppingList, btnCatalogue,
    btnMore;

	public FrontPageActivity() {
		super();
        handler = new Handler();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frontpage);

        initMainMenu();
        
        //
        // Set gallery adapter
        //
        aktueltGallery = (AktueltGallery) findViewById(R.id.frontpage_aktueltgallery);
        // The task reports through onTaskLoadAktueltGalleryDataAndImagesFinished, which expects a
        // KampagneWithBitmaps on success and a String message on error.
        LoadAktueltGalleryDataAndImages loadAktueltGalleryDataAndImagesTask =
            new LoadAktueltGalleryDataAndImages(this, onTaskLoadAktueltGalleryDataAndImagesFinished,
            			false, "Loading...", "Aktuelt Gallery Data and Images", false, false);
        loadAktueltGalleryDataAndImagesTask.execute();
        
        FlurryAgent.logEvent(TAG, null);
	}

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Each button starts its screen on top of this one without finishing the front page.
     */
    private void initMainMenu() {
        btnRecipes = (Button) findViewById(R.id.frontpage_mainmenu_recipes_button);
        btnNearestStore = (Button) findViewById(R.id.frontpage_mainmenu_nearest_store_button);
        btnFavorits = (Button) findViewById(R.id.frontpage_mainmenu_favorits_button);
        btnShoppingList = (Button) findViewById(R.id.frontpage_mainmenu_shopping_list_button);
        btnCatalogue = (Button) findViewById(R.id.frontpage_mainmenu_catalogue_button);
        btnMore = (Button) findViewById(R.id.frontpage_mainmenu_more_button);
        
        btnRecipes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				Intent i = new Intent(FrontPageActivity.this, MainRecipesListActivity.class);
				startActivity(i);
            }
		});

        btnFavorits.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		Intent i = new Intent(FrontPageActivity.this, FavoritsRecipesListActivity.class);
        		startActivity(i);
            }
		});

        btnNearestStore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(FrontPageActivity.this, ButikListActivity.class);
                startActivity(i);
            }
        });

        btnShoppingList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(FrontPageActivity.this, ShoppingListActivity.class);
                startActivity(i);
            }
        });

        btnMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(FrontPageActivity.this, MoreActivity.class);
                startActivity(i);
            }
        });

        btnCatalogue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(FrontPageActivity.this, CatalogueActivity.class);
                startActivity(i);
            }
        });
	}
	
    /**
     * Listener for the database-update task: both the completion object and the error object are
     * cast to String and shown as a short toast.
     */
    protected final BaseDialogTask.OnTaskFinishedListener onTaskLoadMD5ListFinished =
        new BaseDialogTask.OnTaskFinishedListener() {
        @Override
        public void onTaskCompleted(BaseDialogTask task, Object obj) {
            String finishResponse = (String) obj;
            Toast.makeText(FrontPageActivity.this, finishResponse, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onTaskCancelled(BaseDialogTask task, Object obj) {
        }

        @Override
        public void onError(final BaseDialogTask task, final Object obj) {
            Toast.makeText(FrontPageActivity.this, (String) obj, Toast.LENGTH_SHORT).show();
        }
    };
    
    protected final BaseDialogTask.OnTaskFinishedListener onTaskLoadAktueltGalleryDataAndImagesFinished =
        new BaseDialogTask.OnTaskFinishedListener() {
        @Override
        public void onTaskCompleted(BaseDialogTask task, Object obj) {
            galleryItems = (KampagneWithBitmaps) obj;
            
            try {
                databaseHelper = MyApplication.getInstance().getDatabaseHelper();
                
                // The ids are appended without clearing the filter first, unlike the favourites
                // screen, which clears before adding.
                MyApplication.getInstance().getOpskriftFilterAktuelt().
                	addAllIdsList(galleryItems.ids);

                AktueltGalleryAdapter adapter = new AktueltGalleryAdapter(FrontPageActivity.this,
                		databaseHelper);
                adapter.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The view tag under R.id.recipe_id is sent as SELECTED_POSITION with
							// filter type 1, while the favourites screen sends a list position
							// with type 2.
							int _id = (Integer) v.getTag(R.id.recipe_id);

		                	Intent i = new Intent(FrontPageActivity.this, RecipeDetailedViewGalleryActivity.class);
		                	i.putExtra(RecipeDetailedViewGalleryActivity.SELECTED_POSITION, _id);
		        			i.putExtra(RecipeDetailedViewGalleryActivity.FILTER_TYPE, 1);
		        			startActivity(i);
						}
                });
                aktueltGallery.setAdapter(adapter);

                // The database update is started only after the gallery is set up; getInstance may
                // return null, in which case no update runs.
                UpdateOpskriftDBTask updateDBTask = UpdateOpskriftDBTask.getInstance(FrontPageActivity.this,
                                    onTaskLoadMD5ListFinished, false, "Loading...",
                                    "Updating DB...", false, false);
                if (updateDBTask != null) {
                    updateDBTask.execute();
                }
            } catch (Exception e) {
                // Any failure here is only logged, so the gallery may stay without an adapter.
                Log.e(TAG, "", e);
            }
        }

        @Override
        public void onTaskCancelled(BaseDialogTask task, Object obj) {
        }

        @Override
        public void onError(final BaseDialogTask baseDialogTask, final Object obj) {
            final String errorMessage = (String) obj;
            
            // The alert uses the task's activity rather than this listener's outer instance.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(baseDialogTask.getActivityOrThrow());
            dialogBuilder.setMessage(errorMessage).setTitle(R.string.errordialog_title).
                          setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
            }).create().show();
            
            aktueltGallery.showErrorView(errorMessage, new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The retry control is disabled before the reload starts, so repeated taps
                    // cannot start parallel loads. Success or another error re-enters this same
                    // listener.
                    v.setEnabled(false);
                    
                    LoadAktueltGalleryDataAndImages loadAktueltGalleryDataAndImagesTask =
                        new LoadAktueltGalleryDataAndImages(FrontPageActivity.this, onTaskLoadAktueltGalleryDataAndImagesFinished,
                                false, "Loading...", "Aktuelt Gallery Data and Images", false, false);
                    loadAktueltGalleryDataAndImagesTask.execute();
                }
            });
        }
    };
}
