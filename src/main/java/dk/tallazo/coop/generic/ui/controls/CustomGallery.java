/*
 * A Gallery that consumes scroll gestures, so dragging does not move it. Selection changes only
 * through setSelection, for example from moveToNext and moveToPrevious. Both of those move one
 * step with animation and keep the position within 0 to count minus 1.
 */
package dk.tallazo.coop.generic.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class CustomGallery extends Gallery {
	private static final String TAG = CustomGallery.class.getSimpleName();
	
	public CustomGallery(Context context) {
		super(context);
	}

    public CustomGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
    public CustomGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // scrolling is consumed so dragging does not move the gallery
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
        float distanceY) {
        return true;
    }

    public void moveToNext() {
    	int position = this.getSelectedItemPosition();
    	position++;
    	
    	// For example, with 5 items and position 4 selected, the step gives 5, which is clamped
    	// back to 4, so the last item stays selected.
    	if (position >= this.getCount()) {
    		position = this.getCount() -1;
    	}
    	
    	// The second argument true animates the change instead of jumping.
    	this.setSelection(position, true);
    }
    
    public void moveToPrevious()
    {
    	int position = this.getSelectedItemPosition();
    	position--;
    	
    	// Stepping back from 0 gives -1, which is clamped to 0, so the first item stays selected.
    	if (position < 0) {
    		position = 0;
    	}
    	
    	this.setSelection(position, true);
    }
}
