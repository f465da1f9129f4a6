/*
 * Builds each row of a friends list from a FbPerson array. A row layout is inflated only when no
 * recycled view is given, and its child views are cached in a ViewHolder kept as the view's tag.
 * Each call then fills in the name, copies the ListView's checked state into the row's radio
 * button, and asks the application's ImageLoader for the person's picture. Check state is not kept
 * in the adapter: it is read from the ListView by position, so the ListView passed in must be the
 * one this adapter serves.
 */
package dk.tallazo.coop.generic.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.data.entities.facebook.FbPerson;

/**
 * List adapter for Facebook friends, with a check mark per row.
 */
public class FbFriendsListAdapter extends ArrayAdapter<FbPerson> {
	private final ListView mListView;
	
	public FbFriendsListAdapter(Context context, FbPerson[] objects, ListView listView) {
		// Resource id 0 is passed because getView inflates its own row layout, so ArrayAdapter's
		// default view creation is never used.
		super(context, 0, objects);
		this.mListView = listView;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
    	
        // view reuse and view holder //
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null root, the layout_* attributes on the item layout's root are not applied
			// at inflate time.
			convertView = inflater.inflate(R.layout.control_fbfriends_list_item, null);
			viewHolder = ViewHolder.create(convertView);
		} else {
			try {
				// A recycled view's tag is normally the holder stored by create. If the cast
				// fails, a fresh holder is built and replaces the tag.
				viewHolder = (ViewHolder)convertView.getTag();
			} catch (Exception e) {
				viewHolder = ViewHolder.create(convertView);
			}
		}

        // fill in values //
        FbPerson man = getItem(position);
        
        viewHolder.tvTitle.setText(man.name);
        // The mark is set on every call, checked or not, so a recycled row never keeps the
        // previous row's state.
        viewHolder.rbMark.setChecked(mListView.isItemChecked(position));
        
        // The picture comes from the graph server that the facebook_url setting names, as
        // <id>/picture beside its me/friends.
        String manPicUrl = getContext().getString(R.string.facebook_url, "").replaceFirst("me/friends\\?.*", man.id + "/picture");

        MyApplication app = (MyApplication) getContext().getApplicationContext();
        ImageLoader il = app.getImageLoader();
        // Both callbacks are empty, so the row's look depends only on the result returned right
        // here.
        ImageLoader.BindResult res = il.bind(viewHolder.ivImage, manPicUrl, new ImageLoader.Callback() {
			public void onImageLoaded(ImageView imageView, String url) {
			}

			public void onImageError(ImageView imageView, String url, Throwable error) {			
			} });
        
        // FIXME: replace with "default profile pic"
        if (res.equals(ImageLoader.BindResult.ERROR) || res.equals(ImageLoader.BindResult.LOADING)) {
        	// For LOADING or ERROR a placeholder drawable is shown. Only OK leaves the image view
        	// as the loader set it.
        	viewHolder.ivImage.setImageResource(R.drawable.recipe_list_defailt_pic);
        }
        
        return convertView;    	
    }

	/**
	 * Holds the row's child views so they are looked up once per inflated view, not on every
	 * getView.
	 */
	private static class ViewHolder {
        public TextView tvTitle;
        public ImageView ivImage;
        public RadioButton rbMark;

		public static ViewHolder create(View view) {
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.ivImage = (ImageView) view.findViewById(R.id.icon);
			
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.title);
			
			viewHolder.rbMark = (RadioButton) view.findViewById(R.id.radiobutton);
            view.setTag(viewHolder);
			return viewHolder;
		}
        
    }
}
