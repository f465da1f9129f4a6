/*
 * Keeps ButikOverlayItems in a list and hands them to the balloon overlay base class through
 * createItem and size. Each addOverlay calls populate so the base class reads the list again.
 * Tapping an item's balloon starts the detail activity with the item's kardex as an extra.
 */
package dk.tallazo.coop.generic.maps;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;

import dk.tallazo.coop.generic.activities.ButikDetailedViewActivity;

import java.util.ArrayList;

/**
 * Overlay object for Butiks to show on a map
 * 
 */
public class ButikItemizedOverlay extends BalloonItemizedOverlay<ButikOverlayItem> {

	private ArrayList<ButikOverlayItem> butikOverlays = new ArrayList<ButikOverlayItem>();

	private Context context;

	public ButikItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		// boundCenter sets the marker drawable's bounds so that the image is centred on each
		// item's point.
		super(boundCenter(defaultMarker), mapView);
		// The map view's context is kept so that onBalloonTap can start an activity.
		this.context = mapView.getContext();
	}

	public void addOverlay(ButikOverlayItem overlay) {
		butikOverlays.add(overlay);
		// populate makes the base overlay re-read every item through size and createItem, so a new
		// item does not appear without it. The whole list is re-read on each add.
		populate();
	}

	@Override
	protected ButikOverlayItem createItem(int index) {
		return butikOverlays.get(index);
	}

	@Override
	public int size() {
		return butikOverlays.size();
	}

	@Override
	protected boolean onBalloonTap(int index, ButikOverlayItem item) {
		Intent intent = new Intent(context, ButikDetailedViewActivity.class);
		int kardex = item.getKardex();
		intent.putExtra(ButikDetailedViewActivity.BUTIK_KARDEX, kardex);
		context.startActivity(intent);

		// Returning true reports the tap as handled.
		return true;
	}
}
