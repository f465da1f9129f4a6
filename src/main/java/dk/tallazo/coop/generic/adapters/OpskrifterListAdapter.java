/*
 * Lists Opskrift rows with a thumbnail, a title and an arrow, built on ORMLiteFilterAdapter with
 * OpskrifterListItemBinder as the row binder. The constructor takes the filter for filterType from
 * the application. It also installs an OpskriftFilterQueryProvider for the same type, so later
 * filtering runs through the same type's filter. Each bind reads the cached ViewHolder and sets
 * the title. It then binds the thumbnail through the application's image loader and picks
 * background colors from the immediate bind result, and later from the loader's callbacks.
 */
package dk.tallazo.coop.generic.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import dk.tallazo.android.core.LogWrapper;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.data.entities.opskrift.Billed;
import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.ORMLiteFilterAdapter;
import dk.tallazo.coop.generic.db.ORMLiteQueryAdapter;
import dk.tallazo.coop.generic.db.dao.OpskriftIntegerDao;
import dk.tallazo.coop.generic.ui.controls.OnClickDispatcher;

import java.sql.SQLException;

public class OpskrifterListAdapter extends ORMLiteFilterAdapter<Opskrift> {
    static OnClickDispatcher mArrowOnClickListener;
	public static final String TAG = OpskrifterListAdapter.class.getSimpleName();
    public static final String LOG_TAG = OpskrifterListAdapter.class.getSimpleName();
	private OpskriftIntegerDao mOpskriftDao;
	Activity mContext;
    private DatabaseHelper mHelper;
    private long mRowsCount;
    
    public static class OpskrifterListItemBinder 
    			implements ORMLiteQueryAdapter.ListItemBinder<Opskrift> {
    				
		@Override
		public View newView(Context context, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null root, the layout_* attributes on the row root are not applied at inflate
			// time.
			ViewGroup view = (ViewGroup) inflater.inflate(R.layout.control_recipe_list_item, null);
			ViewHolder.create(view);
			return view;
		}
		
		@Override
		public void setItemContent(View listItem, final int position, int lastPosition, int total,
				boolean isFirst, boolean isLast, Opskrift opskrift) {
	        ViewHolder viewHolder;
			try {
				// Normally the holder stored by create. A failed cast is logged and a fresh holder
				// replaces the tag.
				viewHolder = (ViewHolder)listItem.getTag();			
			} catch (Exception e) {
				Log.e(TAG, "failed to get ViewHolder", e);
				viewHolder = ViewHolder.create(listItem);
			}
			
			viewHolder.tvTitle.setText(opskrift.navn);
			final String billedURL = Opskrift.findBilledOfType(opskrift.billeder, Billed.TYPE_THUMBNAIL_IMAGE);
			LogWrapper.i(LOG_TAG, "Downloading image using url: " + billedURL);
			
	        MyApplication app = (MyApplication) listItem.getContext().getApplicationContext();
	        ImageLoader imageLoader = app.getImageLoader();
	        
	        // The callbacks run when a pending load finishes. They override the loading color set
	        // below: white on success, transparent on error.
	        ImageLoader.BindResult res = imageLoader.bind(viewHolder.ivImage, 
	        				billedURL, new ImageLoader.Callback() {
		
				@Override
				public void onImageLoaded(ImageView imageView, String url) {
					LogWrapper.i(LOG_TAG, "Downloaded image using url: " + url);
					imageView.setBackgroundResource(android.R.color.white);
				}
				
				@Override
				public void onImageError(ImageView imageView, String url, Throwable error) {
					LogWrapper.e(LOG_TAG, "Error occured while Downloading image using url: " + url);
					imageView.setBackgroundResource(android.R.color.transparent);
					error.printStackTrace();
				}
			});	        
	        
	        // OK means the image is set now, so the loaded color is used. LOADING and ERROR both
	        // show the placeholder and loading color, and only ERROR is logged at error level.
	        if (res.equals(ImageLoader.BindResult.OK)) {
				LogWrapper.i(LOG_TAG, res.name());
				viewHolder.ivImage.setBackgroundResource(R.color.recipe_list_item_loaded);
	        } else {
	        	if (res.equals(ImageLoader.BindResult.LOADING)) {
	        		LogWrapper.i(LOG_TAG, res.name());
	        	} else {
	        		LogWrapper.e(LOG_TAG, res.name());
	        	}
	        	viewHolder.ivImage.setImageResource(R.drawable.recipe_list_defailt_pic);
	        	viewHolder.ivImage.setBackgroundResource(R.color.recipe_list_item_loading);
	        }
	        
			// Set visible on every bind, so a recycled row always shows the arrow.
			viewHolder.ivRightArrow.setVisibility(View.VISIBLE);			
		}

		private static class ViewHolder {
	        public ImageView ivImage;
			public TextView tvTitle;
			public ImageView ivRightArrow;
	        
			public static ViewHolder create(View view) {			
				ViewHolder viewHolder = new ViewHolder();
				
				viewHolder.ivImage = (ImageView) view.findViewById(R.id.recipes_list_icon);			
				viewHolder.tvTitle = (TextView) view.findViewById(R.id.recipes_list_title);					
				viewHolder.ivRightArrow = (ImageView) view.findViewById(R.id.arrowright);

	            view.setTag(viewHolder);
				return viewHolder;
			}
	    }
	}
    
    public OpskrifterListAdapter(Activity context, DatabaseHelper helper, int filterType) throws SQLException {
		super(context, MyApplication.getInstance().getOpskriftFilter(filterType), helper, new OpskrifterListItemBinder(), Opskrift.class);
    	mOpskriftDao = (OpskriftIntegerDao) helper.getDao(Opskrift.class);
    	mContext = context;
    	mHelper = helper;
    	
    	// The provider gets the same filterType, so runQuery resolves the filter for the same type
    	// the adapter was built with.
    	setFilterQueryProvider(new OpskriftFilterQueryProvider(mContext, filterType));
    }
    
    @Override
	public Object getItem(int position) {
		Opskrift ops=null;
		try {
			ops = (Opskrift) super.getItem(position);
			Opskrift.deepRefresh(ops);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ops;			
	}  
}
