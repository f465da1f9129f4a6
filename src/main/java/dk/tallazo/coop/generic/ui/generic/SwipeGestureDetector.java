/*
 * Turns fast, mostly horizontal flings into onLeftSwipe or onRightSwipe calls on the controller,
 * and passes single taps to onSingleTapUp.
 */
package dk.tallazo.coop.generic.ui.generic;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

    public static final String LOG_TAG = SwipeGestureDetector.class.getSimpleName();

    private static final int SWIPE_MIN_DISTANCE = 20;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;
    
    private IGalleryController galleryController;
    
	public SwipeGestureDetector(IGalleryController controller) {
		this.galleryController = controller;
	}
    
    @Override
	public boolean onSingleTapUp(MotionEvent e) {
		return galleryController.onSingleTapUp();
	}

	@Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // A fling that drifts more than 250 pixels vertically is not a swipe.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                return false;
            
            float absVelocityX = Math.abs(velocityX);
            
            // For example, moving from x=300 to x=250 gives dx2=50, which at a speed above 100
            // counts as a left swipe.
            float dx1 = e2.getX() - e1.getX();
            float dx2 = e1.getX() - e2.getX();
            
            // right to left
            if(dx2 > SWIPE_MIN_DISTANCE && absVelocityX > SWIPE_THRESHOLD_VELOCITY) {
            	galleryController.onLeftSwipe();
            }
            
            // left to right swipe
            else if (dx1 > SWIPE_MIN_DISTANCE && absVelocityX > SWIPE_THRESHOLD_VELOCITY) {
            	galleryController.onRightSwipe();
            }
            
        } catch (Exception e) {
            // ignore failures while handling the fling
        }
        // Returns false whatever the controller returns, so a fling is never reported as consumed.
        return false;
    }
}
