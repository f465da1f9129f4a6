/*
 * Feeds recipes from the application's current-recipes filter into a gallery, one item per recipe
 * with a thumbnail, a title and left and right arrows. The adapter creates an
 * AktueltGalleryItemBinder and gives it a back reference. The binder inflates each item view,
 * caches its children in a ViewHolder stored as the view tag, and fills them for each position.
 * Click listeners for items and arrows live in static fields that the holder copies onto views
 * when it creates them, so setOnClickListener and setOnArrowClickListener must be called before
 * views are built.
 */
package dk.tallazo.coop.generic.adapters;

import android.app.Activity;
import android.content.Context;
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
import dk.tallazo.coop.generic.ui.controls.FramedImageView;
import dk.tallazo.coop.generic.ui.controls.OnClickDispatcher;

import java.sql.SQLException;

public class AktueltGalleryAdapter extends ORMLiteFilterAdapter<Opskrift> {
    public static final String TAG = AktueltGalleryAdapter.class.getSimpleName();

    public static final int TAG_RESOURCE_URL = 1;
    public static final int TAG_ID = 2;

    Activity mContext; 
    /**
     * These fields are static, so every instance shares one item listener and one arrow listener.
     * A later setter call replaces them for all adapters, yet views already built keep the
     * listener they were given.
     */
    static View.OnClickListener mItemListener;
    static OnClickDispatcher mArrowOnClickListener;

    public AktueltGalleryAdapter(Activity context, DatabaseHelper helper) throws SQLException {
        super(context, MyApplication.getInstance().getOpskriftFilterAktuelt(), helper, null, Opskrift.class);
        
        // The binder needs a back reference because setItemContent passes this adapter to the
        // image loader's bind.
        mVb = new AktueltGalleryItemBinder();
        
        // Bind to the views for this adapter.
        ((AktueltGalleryItemBinder)mVb).setAktueltGalleryAdapter(this);

        mContext = context;
    }


    public static class AktueltGalleryItemBinder implements ORMLiteQueryAdapter.ListItemBinder<Opskrift> {
        AktueltGalleryAdapter aktueltGalleryAdapter;
        @Override
        public View newView(Context context, ViewGroup parent) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup viewGroup = (ViewGroup)vi.inflate(R.layout.control_aktueltgallery_item, null);
            ViewHolder.create(viewGroup);

            return viewGroup;
        }

        public void setAktueltGalleryAdapter(AktueltGalleryAdapter aktueltGalleryAdapter) {
            this.aktueltGalleryAdapter = aktueltGalleryAdapter;
        }

        @Override
        public void setItemContent(View listItem, int position, int lastPosition, int total, boolean isFirst, final boolean isLast, final Opskrift item) {
            LogWrapper.i(TAG, "setItemContent()");

            ViewHolder viewHolder = null;
            // A tag of another type makes the cast throw, and the holder is then rebuilt on this
            // view.
            try {
                viewHolder = (ViewHolder)listItem.getTag();
            } catch(Exception e) {
                viewHolder = ViewHolder.create(listItem);
            }

            viewHolder.tvName.setText(item.navn);
            // Both views that take the item listener carry the position under the recipe_id key,
            // which gives a click handler the index of the recipe.
            viewHolder.tvName.setTag(R.id.recipe_id, Integer.valueOf(position));
            viewHolder.ivThumbnail.setTag(R.id.recipe_id, Integer.valueOf(position));

            // Picks, from the recipe's billeder, the URL of the image of the large type.
            String billedURL = Opskrift.findBilledOfType(item.billeder, Billed.TYPE_LARGE_IMAGE);

            MyApplication myApplication = (MyApplication) listItem.getContext().getApplicationContext();
            ImageLoader imageLoader = myApplication.getImageLoader();

            // Bind image to the View, the bitmap will automatically be set after image has been loaded.
            ImageLoader.BindResult bindResult = imageLoader.bind(aktueltGalleryAdapter, viewHolder.ivThumbnail, billedURL);
            // Only an OK result hides the placeholder; for any other result its visibility is left
            // as it was.
            if(bindResult.equals(ImageLoader.BindResult.OK)) {
                LogWrapper.i(TAG, "Successfully loaded image using url " + billedURL);

                viewHolder.imageViewStub.setVisibility(View.INVISIBLE);
            }

            // The first item hides its left arrow and the last item hides its right arrow, so a
            // gallery with a single item shows neither.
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
        }

        private static class ViewHolder {
            public ImageView ivLeftArrow;
            public ImageView ivRightArrow;
            public FramedImageView ivThumbnail;
            public ImageView imageViewStub;
            public TextView tvName;

            public static ViewHolder create(View view) {
                ViewHolder holder = new ViewHolder();
                holder.ivThumbnail = (FramedImageView)view.findViewById(R.id.aktueltgallery_image);
                // Listeners are read from the static fields at this moment, and a null field
                // leaves the view without a handler.
                holder.ivThumbnail.setOnClickListener(mItemListener);
                holder.imageViewStub = (ImageView)view.findViewById(R.id.aktueltgallery_image_stub);

                holder.tvName = (TextView)view.findViewById(R.id.aktueltgallery_title_text);
                holder.tvName.setOnClickListener(mItemListener);
                holder.ivLeftArrow = (ImageView)view.findViewById(R.id.aktueltgallery_arrowleft);
                holder.ivRightArrow = (ImageView)view.findViewById(R.id.aktueltgallery_arrowright);

                // The tags tell the arrows apart, so one listener serves both.
                holder.ivLeftArrow.setTag(OnClickDispatcher.LEFT_ARROW_TAG);
                holder.ivRightArrow.setTag(OnClickDispatcher.RIGHT_ARROW_TAG);
                holder.ivLeftArrow.setOnClickListener(mArrowOnClickListener);
                holder.ivRightArrow.setOnClickListener(mArrowOnClickListener);

                // Storing the holder as the tag lets setItemContent reuse the looked-up children
                // instead of searching the view again.
                view.setTag(holder);

                return holder;
            }
        }
    }

    public void setOnArrowClickListener(OnClickDispatcher arrowOnClickListener) {
        mArrowOnClickListener = arrowOnClickListener;        
    }


    public void setOnClickListener(View.OnClickListener onItemListener) {
        mItemListener = onItemListener;
    }
}
