/*
 * Shows Opskrift rows one per page in a detailed gallery, built on ORMLiteFilterAdapter. The
 * constructor creates a DetailedGalleryItemBinder and links it back to the adapter. The binder
 * inflates each page and caches its views in a ViewHolder tag. On every bind it deep-refreshes the
 * Opskrift and fills in the counter, texts, energy data, image, favorite state, arrows and share
 * buttons. The image loader, favorites storage and click dispatcher are static, so every instance
 * shares them. The constructor sets the first two; setArrowOnClickListener must run before pages
 * are created, because ViewHolder.create hands the current dispatcher to the controls it tags.
 */
package dk.tallazo.coop.generic.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.imageloader.ImageLoader;

import dk.tallazo.android.core.LogWrapper;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.FavoritesStorage;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.core.ShareUtils;
import dk.tallazo.coop.generic.data.entities.opskrift.Billed;
import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.ORMLiteFilterAdapter;
import dk.tallazo.coop.generic.db.ORMLiteQueryAdapter;
import dk.tallazo.coop.generic.db.OpskriftFilterBase;
import dk.tallazo.coop.generic.ui.controls.OnClickDispatcher;

import java.sql.SQLException;

public class OpskrifterDetailedGalleryAdapter extends ORMLiteFilterAdapter<Opskrift> {
    private static final String LOG_TAG = OpskrifterDetailedGalleryAdapter.class.getSimpleName();
	private long mRowsCount;
	private DatabaseHelper mDatabaseHelper;
    Activity mContext;
    /**
     * Static and reassigned by each constructor call, so binders of every instance use the loader
     * set last.
     */
    protected static ImageLoader imageLoader;
    
    protected static FavoritesStorage recipesFavoritesStorage;

	public static class DetailedGalleryItemBinder implements ORMLiteQueryAdapter.ListItemBinder<Opskrift> {
		protected Activity mContext;
		/**
		 * Set through setOpskrifterDetailedGalleryAdapter and handed to the image loader's
		 * adapter-aware bind in setItemContent, so it must be set before any page is bound.
		 */
		protected OpskrifterDetailedGalleryAdapter opskrifterDetailedGalleryAdapter;
		
		public DetailedGalleryItemBinder(Activity context) {
			this.mContext = context;
		}
		
		@Override
		public View newView(Context context, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup view = (ViewGroup) inflater.inflate(R.layout.control_recipe_detailed_view, null);
			// create stores the holder as the view's tag, where setItemContent reads it back.
			ViewHolder.create(view);
			return view;
		}
		
		@Override
		public void setItemContent(View listItem, int position, int lastPosition, int total,
				boolean isFirst, boolean isLast, Opskrift opskrift) {

			ViewHolder viewHolder;
			try {
                viewHolder = (ViewHolder)listItem.getTag();
                // The refresh runs before any field is read below. If it throws SQLException, the
                // rest of this page's binding is skipped.
                Opskrift.deepRefresh(opskrift);            

                // Activity implements the context-menu listener, so long-pressing the scroll root
                // opens the activity's context menu.
                viewHolder.llScrollRoot.setOnCreateContextMenuListener(mContext);
                
                // The position is zero-based, so the first of 12 pages reads "1/12".
                String stringCounter = String.format("%d/%d", position + 1, total);
                viewHolder.tvCounter.setText(stringCounter);
                
                
                // Set Opskriftens description
                viewHolder.tvDescription.setText(Html.fromHtml(opskrift.tekst));
                
                // Set Opskriftens ingredients
                String ingredients = Opskrift.makeIngredientsString(opskrift.delOpskrifterToOpskrifterMap);
                viewHolder.tvIngredients.setText(Html.fromHtml(ingredients));
                
                // Opskriftens tilberedning, without trailing line breaks
                String tilberedning = Opskrift.getTilberedningString(opskrift.delOpskrifterToOpskrifterMap);
                // Strips any run of trailing "<br>" tags, so "Bland<br><br>" becomes "Bland". Only
                // the exact lowercase form is matched.
                tilberedning = tilberedning.replaceAll("((<br>)*)$", "");
                viewHolder.tvTilberedning.setText(Html.fromHtml(tilberedning));
                
                // Set title
                viewHolder.tvTitle.setText(opskrift.navn);
                
                // Set Opskriftens personAntal
                String stringPersonsNumber = mContext.getString(R.string.til_personer, opskrift.personAntal);
                viewHolder.tvTilPersonen.setText(stringPersonsNumber);
                
                // Called on every bind, so a recycled page either gets new energy values or has
                // them cleared.
                addEnergyInformation(opskrift, viewHolder);
				
				String billedURL = Opskrift.findBilledOfType(opskrift.billeder, Billed.TYPE_LARGE_IMAGE);				
				// This variant of bind receives the adapter as well as the view and the URL.
				ImageLoader.BindResult bindResult = imageLoader.bind(opskrifterDetailedGalleryAdapter, viewHolder.ivImage, billedURL);
                if (bindResult.equals(ImageLoader.BindResult.OK)) {
                	// The border stub is hidden only when the image is already available at bind
                	// time; a reused page shows it again while its image loads.
                	viewHolder.imageViewBorder.setVisibility(View.INVISIBLE);
                } else {
                	viewHolder.imageViewBorder.setVisibility(View.VISIBLE);
                }               
                
                // The long id is cast to int for the favorites lookup. Both branches set the
                // toggle, so a recycled page never keeps an old state.
                if(recipesFavoritesStorage.contains((int) opskrift.id)){
                	viewHolder.tbFavoritesButton.setChecked(true);
                }
				else{
					viewHolder.tbFavoritesButton.setChecked(false);
				}
                
				// The first page hides the left arrow and the last page hides the right one. A
				// single-item list hides both.
				if (isFirst) {
					viewHolder.ivLeftArrow.setVisibility(View.INVISIBLE);
				} else {
					viewHolder.ivLeftArrow.setVisibility(View.VISIBLE);
				}
				if (isLast) {
					viewHolder.ivRightArrow.setVisibility(View.INVISIBLE);
				} else {
					viewHolder.ivRightArrow.setVisibility(View.VISIBLE);
				}
				
				// Each listener reads the _id back from the clicked view's tag instead of
				// capturing opskrift. New listeners are attached on every bind.
				viewHolder.btnEmail.setTag(opskrift._id);
				viewHolder.btnFacebook.setTag(opskrift._id);
				
				viewHolder.btnFacebook.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Integer _id = (Integer) v.getTag();
						ShareUtils.shareRecipeToMyWallOnFacebook(mContext, _id);
					}
				});
				
				viewHolder.btnEmail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Integer _id = (Integer) v.getTag();
						ShareUtils.shareRecipeByEmail(mContext, _id);
					}
				});
				
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {	
				LogWrapper.e(LOG_TAG, "failed to get ViewHolder", e);
				viewHolder = ViewHolder.create(listItem);
			}		
		}

		/**
		 * A title of "0" means no energy data; both energy text views are then emptied. The
		 * summary array must hold at least six entries: gram and percent pairs for protein (0, 1),
		 * kulhydrater (2, 3) and fedt (4, 5).
		 */
		protected void addEnergyInformation(Opskrift opskrift, ViewHolder viewHolder) {
			// Set Opskriftens energiFordelingSummary	
			String energyInformationTitle = opskrift.getEnergyInformationTitleString(opskrift.energiFordeling);
			if (!energyInformationTitle.equals("0")) {
				String stringTitleEnergyPr = mContext.getString(R.string.energy_title_energi_pr);               
				String stringTitleG = mContext.getString(R.string.enery_title_g);
				// With a title of "450", the text is the energi-pr string, a space, "450", then
				// the g string, rendered as HTML.
				String titleStart = stringTitleEnergyPr + " " + energyInformationTitle + stringTitleG;
				viewHolder.tvEnergyTitle.setText(android.text.Html.fromHtml(titleStart));	          
				
				String[] energyInformationSummary = opskrift.getEnergyInformationStringSummary(opskrift.energiFordeling);
				   
				String energyInformation = mContext.getString(R.string.bold_start) +
	                mContext.getString(R.string.energy_information_b_protein_b) +
					mContext.getString(R.string.bold_end);
				// A gram entry of "-1" drops the amount and its unit, leaving only the bold label
				// and the percentage. For example, protein entries "-1" and "20" give the label
				// then "20" plus the percent string. The same rule applies to indices 2 and 4
				// below.
				energyInformation += energyInformationSummary[0].equals("-1") ? 
					"" : energyInformationSummary[0] + mContext.getString(R.string.energy_information__g) + " ";				        
				energyInformation += energyInformationSummary[1] + mContext.getString(R.string.energy_information_percent);
				
				energyInformation += "\n" + mContext.getString(R.string.bold_start) + 	        
					mContext.getString(R.string.energy_information__b_kulhydrater_b) + 
					mContext.getString(R.string.bold_end);                   
				energyInformation += energyInformationSummary[2].equals("-1") ? 
					"" : energyInformationSummary[2] + mContext.getString(R.string.energy_information__g) + " ";				        
				energyInformation += energyInformationSummary[3] +  mContext.getString(R.string.energy_information_percent);
                
				energyInformation += "\n" + mContext.getString(R.string.bold_start) + 	        
					mContext.getString(R.string.energy_information__b_fedt_b)+ 
					mContext.getString(R.string.bold_end);
				energyInformation += energyInformationSummary[4].equals("-1") ? 
					"" : energyInformationSummary[4] + mContext.getString(R.string.energy_information__g) + " ";				        
				energyInformation += energyInformationSummary[5] + mContext.getString(R.string.energy_information_percent);
				
				viewHolder.tvEnergySummary.setText(Html.fromHtml(energyInformation));
			} else {
				// Cleared so a recycled page does not show the previous recipe's energy data.
				viewHolder.tvEnergyTitle.setText("");
				viewHolder.tvEnergySummary.setText("");
			}
		}
		
		/**
		 * The constructor calls this right after creating the binder.
		 */
		public void setOpskrifterDetailedGalleryAdapter(
			OpskrifterDetailedGalleryAdapter opskrifterDetailedGalleryAdapter) {
			this.opskrifterDetailedGalleryAdapter = opskrifterDetailedGalleryAdapter;
		}

		/**
		 * Caches every child view of a page. create also tags the clickable controls and attaches
		 * the dispatcher to them.
		 */
		private static class ViewHolder {
			public ImageView ivImage;
			public ImageView imageViewBorder;
            public ToggleButton tbFavoritesButton;
            public TextView tvCounter;
            public TextView tvTitle;
            public TextView tvTilPersonen;
            public TextView tvDescription;
            public TextView tvIngredients;
            public TextView tvTilberedning;
            
            public TextView tvFavoritesText;
            
            public ScrollView svScrollView;
            
			protected TextView tvEnergyTitle;
			protected TextView tvEnergySummary;

            public Button btnEmail;
            public Button btnFacebook;
            
            public ImageView ivLeftArrow;
            public ImageView ivRightArrow;
	        public LinearLayout llScrollRoot;

			public static ViewHolder create(View view) {			
                ViewHolder viewHolder = new ViewHolder();
                
                viewHolder.tbFavoritesButton = (ToggleButton) view.findViewById(R.id.recipes_details_favorites_button);
    			// Tags identify the clicked control to the shared dispatcher.
    			viewHolder.tbFavoritesButton.setTag(OnClickDispatcher.FAVORITES_BUTTON_TAG);
    			// The dispatcher is read when the page is created. A later setArrowOnClickListener
    			// does not reach pages that already exist.
    			viewHolder.tbFavoritesButton.setOnClickListener(
    					mArrowOnClickListener);
    			
                viewHolder.llScrollRoot = (LinearLayout) view.findViewById(R.id.scroll_root);
    			viewHolder.tvCounter = (TextView) view.findViewById(R.id.recipes_details_counter);
    			viewHolder.svScrollView = (ScrollView) view.findViewById(R.id.recipe_details_scrollview);
    			viewHolder.ivImage = (ImageView) view.findViewById(R.id.recipes_details_image);
    			viewHolder.imageViewBorder = (ImageView) view.findViewById(R.id.recipes_details_image_stub);
    			viewHolder.tvTitle = (TextView) view.findViewById(R.id.recipes_details_title);
    			viewHolder.tvTilPersonen = (TextView) view.findViewById(R.id.recipes_details_til_personer);
    			viewHolder.tvDescription = (TextView) view.findViewById(R.id.recipes_details_description);
    			viewHolder.tvIngredients = (TextView) view.findViewById(R.id.recipes_details_ingredients);
    			viewHolder.tvTilberedning = (TextView) view.findViewById(R.id.recipes_details_tilberedning);
    			viewHolder.tvEnergyTitle = (TextView) view.findViewById(R.id.recipes_details_energyInfoTitle);
    			viewHolder.tvEnergySummary = (TextView) view.findViewById(R.id.recipes_details_energyInfoSummary);
    			
    			viewHolder.btnEmail = (Button) view.findViewById(R.id.email);
    			viewHolder.btnFacebook = (Button) view.findViewById(R.id.facebook);
    			
                viewHolder.ivLeftArrow = (ImageView) view.findViewById(R.id.arrowleft);
    			viewHolder.ivRightArrow = (ImageView) view.findViewById(R.id.arrowright);
				
				// All four clickable controls share one dispatcher, which tells them apart by
				// these tags.
				viewHolder.ivLeftArrow.setTag(OnClickDispatcher.LEFT_ARROW_TAG);
    			viewHolder.ivRightArrow.setTag(OnClickDispatcher.RIGHT_ARROW_TAG);
    			viewHolder.ivImage.setTag(OnClickDispatcher.IMAGE_TAG);
    			
    			viewHolder.ivLeftArrow.setOnClickListener(
    					mArrowOnClickListener);
    			viewHolder.ivRightArrow.setOnClickListener(
    					mArrowOnClickListener);    			
                viewHolder.ivImage.setOnClickListener(
    					mArrowOnClickListener);    			

                view.setTag(viewHolder);
                return viewHolder;
			}
			
        }
		
	}
    
    /**
     * Static, so one dispatcher serves the pages of every instance.
     */
    static OnClickDispatcher mArrowOnClickListener;
    
    public OpskrifterDetailedGalleryAdapter(Activity context, DatabaseHelper helper, 
    								OpskriftFilterBase opskriftsGallerySearchFilter) throws SQLException {
    	// The binder is passed as null and stored in mVb afterwards, because it needs a reference
    	// to this adapter, which cannot be used inside the super call.
    	super(context, opskriftsGallerySearchFilter, helper, null, Opskrift.class);
    	this.mContext = context;
    	this.mDatabaseHelper = helper;

        mVb = new DetailedGalleryItemBinder(context);
        ((DetailedGalleryItemBinder)mVb).setOpskrifterDetailedGalleryAdapter(this);
        
        MyApplication app = (MyApplication) context.getApplication();
        // Overwrites the static loader that all instances' binders use.
        imageLoader = app.getImageLoader();
        
        // Replaces the static storage shared by all instances; every constructor call uses the
        // same key.
        recipesFavoritesStorage = FavoritesStorage.getFavoritesStorageFor("favorits.opskrifter");
        
    	LogWrapper.d(LOG_TAG, "Opskrift rows: " + mRowsCount);
    }

	@Override
	public Object getItem(int position) {
		LogWrapper.i(LOG_TAG, "getItem: " + position);
		
		Opskrift opskrift = null;
		try {
			opskrift = (Opskrift) super.getItem(position);
			Opskrift.deepRefresh(opskrift);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return opskrift;
	}

	/**
	 * Writes the static field, so it affects pages created afterwards in every instance.
	 */
	public void setArrowOnClickListener(OnClickDispatcher onClickListener) {
		mArrowOnClickListener = onClickListener;
	}
}
