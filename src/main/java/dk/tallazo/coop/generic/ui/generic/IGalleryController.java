/*
 * Callbacks that SwipeGestureDetector forwards swipes and taps to.
 */
package dk.tallazo.coop.generic.ui.generic;

public interface IGalleryController {
	
	boolean onRightSwipe();
	boolean onLeftSwipe();
	boolean onSingleTapUp();
	
}
