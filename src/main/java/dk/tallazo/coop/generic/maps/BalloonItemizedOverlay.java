/*
 * Subclasses supply the items and onBalloonTap. onTap shows one shared balloon view on the map for
 * the tapped item, filled through setData. Clicks on the balloon go to onBalloonTap with that
 * item's index.
 */
package dk.tallazo.coop.generic.maps;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * An ItemizedOverlay that shows a BalloonOverlayView above the tapped item. A tap on the balloon
 * goes to onBalloonTap.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private final MapView mapView;
	private BalloonOverlayView<Item> balloonView;
	private static final int BALLOON_BOTTOM_OFFSET = 10;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	/**
	 * Returns true when the tap is handled.
	 */
	protected abstract boolean onBalloonTap(int index, Item item);

	@Override
	public boolean onTap(final int index) {
		// When the superclass does not handle the tap, no balloon is shown or changed.
		if (!super.onTap(index)) {
			return false;
		}
		final Item item = getItem(index);
		// The balloon is built once and then reused. A reused one is removed from the map first,
		// so it is never added twice.
		if (balloonView == null) {
			balloonView = new BalloonOverlayView<Item>(mapView.getContext(), BALLOON_BOTTOM_OFFSET);
		} else {
			mapView.removeView(balloonView);
		}
		balloonView.setData(item);
		// Each tap sets a new listener that captures this tap's index and item.
		balloonView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBalloonTap(index, item);
			}
		});
		mapView.addView(balloonView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return true;
	}
}
