/*
 * Routes clicks by the view's Integer tag. Tags 0 and 1 call onLeftArrow and onRightArrow, and any
 * other Integer tag, including the favorites and image tags, goes to dispatchClick. A view with no
 * tag, or a tag that is not an Integer, is ignored.
 */
package dk.tallazo.coop.generic.ui.controls;

import android.view.View;

public abstract class OnClickDispatcher implements View.OnClickListener {
	
	public static final int LEFT_ARROW_TAG = 0;
	public static final int RIGHT_ARROW_TAG = 1;
	public static final int FAVORITES_BUTTON_TAG = 2;
	public static final int IMAGE_TAG = 3;

	public abstract void onLeftArrow();
	public abstract void onRightArrow();
	public abstract void dispatchClick(int tag);

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if (tag == null || !(tag instanceof Integer))
			return;
		Integer tagInteger = (Integer) tag;
		
		switch (tagInteger) {
			case LEFT_ARROW_TAG:
				onLeftArrow();
				break;
			case RIGHT_ARROW_TAG:
				onRightArrow();
				break;
			case FAVORITES_BUTTON_TAG:
			case IMAGE_TAG:
			default:
				dispatchClick(tagInteger);
		}
	}

}
