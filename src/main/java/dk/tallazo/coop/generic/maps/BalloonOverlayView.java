/*
 * Builds the balloon shown for a map item: a padded frame around an inner LinearLayout inflated
 * from a layout resource, holding title, snippet and distance text views and a close image. The
 * close image hides only the inner layout, and setData shows it again and fills it from an overlay
 * item. A null title or snippet hides that text view instead of showing empty text. Distance is
 * filled in only for ButikOverlayItem, formatted as metres or kilometres.
 */
package dk.tallazo.coop.generic.maps;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

import dk.tallazo.coop.generic.R;

/**
 * Balloon shown above a map overlay item with its title, snippet and distance.
 *
 * @param <Item>
 */
public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {
	
	private TextView tvTitle;
	private TextView tvSnippet;
	private TextView tvDistance;
	
	protected LinearLayout layout;

	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		
		// The bottom padding lifts the balloon content balloonBottomOffset pixels above the
		// frame's bottom edge, and the sides get 10 pixels each.
		setPadding(10, 0, 10, balloonBottomOffset);
		
		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// With a non-null root, inflate attaches the inflated views to layout and returns layout,
		// so the lookups below search the inflated tree.
		View view = inflater.inflate(R.layout.balloon_overlay, layout);
		tvTitle = (TextView) view.findViewById(R.id.balloon_item_title);
		tvSnippet = (TextView) view.findViewById(R.id.balloon_item_snippet);
		tvDistance = (TextView) view.findViewById(R.id.balloon_item_distance);

		ImageView close = (ImageView) view.findViewById(R.id.close_img_button);
		
		close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the inner layout is hidden and the frame stays attached, so a later setData
				// call can show the same balloon again.
				layout.setVisibility(View.GONE);
			}
		});
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		params.gravity = Gravity.NO_GRAVITY;
		
		addView(layout, params);
	}

	public void setData(Item item) {
		layout.setVisibility(VISIBLE);
		
		String title = item.getTitle();
		if (title != null) {
			tvTitle.setVisibility(VISIBLE);
			tvTitle.setText(title);
		} else {
			tvTitle.setVisibility(GONE);
		}

		String snippet = item.getSnippet();
		if (snippet != null) {
			tvSnippet.setVisibility(VISIBLE);
			tvSnippet.setText(snippet);
		} else {
			tvSnippet.setVisibility(GONE);
		}
		
		// Items of other types carry no distance, so tvDistance keeps whatever text it had before.
		if(item instanceof ButikOverlayItem) {
			double distInM = ((ButikOverlayItem)item).getDistance();
			
			String distText = "";
			
			// Values above 1000 metres are shown in km with one decimal, e.g. 2500 gives "2.5 km".
			// Values of exactly 1000 and below are truncated to whole metres, e.g. 850 gives "850
			// m".
			if(distInM > 1000) {
				distInM = distInM / 1000;
				distText = String.format("%.1f km", distInM);
			} else {
				distText = String.format("%d m", ((long)distInM));
			}
			
			tvDistance.setText(distText);
		}
	}
}
