/*
 * An OverlayItem that also carries an int kardex and a long distance, both given in the
 * constructor. The balloon shows the distance as metres or km, and the overlay passes the kardex
 * to the detail screen.
 */
package dk.tallazo.coop.generic.maps;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class ButikOverlayItem extends OverlayItem 
{
	private int kardex;
	private long distance;
	
	public ButikOverlayItem(GeoPoint point, int kardex, long distance, String title, String snippet) {
		super(point, title, snippet);
		
        this.kardex = kardex;
        this.distance = distance;
    }

	public void setKardex(int kardex) {
		this.kardex = kardex;
	}

	public int getKardex() {
		return kardex;
	}
	
	public void setDistance(int distance) {
		this.distance = distance;
	}
	
	public long getDistance() {
		return distance;
	}
}
