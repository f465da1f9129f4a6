package dk.tallazo.coop.generic.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dk.tallazo.coop.generic.R;

/**
 * Row of dot images, one child ImageView per item. Child index equals item index, and only the dot
 * at currentItem shows dotSelected.
 */
public class DotsPageIndicator extends LinearLayout {
	private static final int DOT_MARGIN_LEFT = 5;
	private static final int DOT_MARGIN_RIGHT = 5;
	private static final int DOT_MARGIN_TOP = 5;
	private static final int DOT_MARGIN_BOTTOM = 5;
	
	private static final String TAG = DotsPageIndicator.class.getSimpleName(); 
	private final Context context;
	private final Drawable dotUnselected;
	private final Drawable dotSelected;
	
	private int itemsCount = 0;
	
	private int currentItem = 0;
	private int oldItem = 0;
	
	private boolean isInitialized = false;

	private int dotMarginLeft;

	private int dotMarginRight;

	private int dotMarginTop;

	private int dotMarginBottom;
	
	
	public DotsPageIndicator(Context context) {
		super(context);
		this.context = context;
		Resources resources = context.getResources();
		
		dotUnselected =resources.getDrawable(R.drawable.dot_unselected); 
		dotSelected =resources.getDrawable(R.drawable.dot_selected); 
		
		setDotMargins(DOT_MARGIN_LEFT, DOT_MARGIN_TOP, DOT_MARGIN_RIGHT, DOT_MARGIN_BOTTOM);
		
	}
	public DotsPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		Resources resources = context.getResources();
		
		dotUnselected =resources.getDrawable(R.drawable.dot_unselected); 
		dotSelected =resources.getDrawable(R.drawable.dot_selected); 
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.DotsPageIndicator);
		
		setDotMargins(a.getInt(R.styleable.DotsPageIndicator_dot_MarginLeft, DOT_MARGIN_LEFT), 
				a.getInt(R.styleable.DotsPageIndicator_dot_MarginTop, DOT_MARGIN_TOP), 
				a.getInt(R.styleable.DotsPageIndicator_dot_MarginRight, DOT_MARGIN_RIGHT), 
				a.getInt(R.styleable.DotsPageIndicator_dot_MarginBottom, DOT_MARGIN_BOTTOM));
		
		// Count must be set before the selection: setSelectedItem rejects any index >= itemsCount,
		// so the reverse order would drop the styled selection.
		setItemsCount(a.getInt(R.styleable.DotsPageIndicator_dotsCount, 0));
		setSelectedItem(a.getInt(R.styleable.DotsPageIndicator_selection, 0));
		
		a.recycle();
		
	}
	
	/**
	 * An equal count is a no-op. A count of 0 removes every dot yet still marks the view
	 * initialized. A selection past the new count moves to the last dot. Margin changes take
	 * effect only on the next rebuild.
	 */
	public void setItemsCount(int count) {
		if (itemsCount != count) {
			itemsCount = count;
			if (currentItem >= itemsCount) {
				currentItem = itemsCount == 0? 0:itemsCount-1;
			}
			recreateDotsDisplay();
		}
	}
	
	/**
	 * Sets selected item for DotsIndicator
	 * @param selectedItem
	 * @return false if selectedItem out of range
	 */
	public boolean setSelectedItem(int selectedItem) {
		
		boolean result = false;
		
		if (selectedItem >= 0 && selectedItem < itemsCount) {
			oldItem = currentItem;
			currentItem  = selectedItem;
			if (isInitialized) {
				updateDotsDisplay(currentItem, oldItem);
			}
			result = true;
		}
		
		return result;
		
	}
	/**
	 * 
	 * @return selected item from the dots indicator
	 */
	public int getSelectedItem() {
		return currentItem;
	}
	
	/**
	 * Indicate whether selected item can be moved forward
	 * @return
	 * true if selected item is < itemsCount-1
	 */
	public boolean canMoveSelectionForward() {
		return currentItem < itemsCount - 1;
	}
	
	
	/**
	 * if selection is smaller than itemsCount-1 moves selection one forward
	 * @return 
	 * true if selection was moved forward
	 * 
	 */
	public boolean moveSelectionForward() {
		// Unlike setSelectedItem, a successful move repaints without checking isInitialized, so
		// the dots must already exist. Example: 3 items at index 2 steps to 3, is clamped back to
		// 2 and returns false. oldItem is overwritten either way.
		boolean result = false; 
		oldItem = currentItem;
		currentItem++;
		if (currentItem >= itemsCount) {
			currentItem = itemsCount == 0? 0:itemsCount-1;
		} else {
			updateDotsDisplay(currentItem, oldItem);
			result = true;
		}
		
		return result;
		
	}
	
	/**
	 * Indicate whether selected item can be moved backward
	 * @return
	 * true if selected item is > 0
	 */
	public boolean canMoveSelectionBack() {
		return currentItem > 0;
	}
	
	
	/**
	 * if selection is greater than 0 moves selection one back
	 * @return 
	 * true if selection was moved backwards
	 * 
	 */
	public boolean moveSelectionBack() {
		
		// A move back from 0 leaves currentItem at 0 and returns false. oldItem is overwritten
		// either way.
		boolean result = false; 
		
		oldItem = currentItem;
		currentItem--;
		if (currentItem < 0) {
			currentItem = 0;
		} else {
			updateDotsDisplay(currentItem, oldItem);
			result = true;
		}
		
		return result;
	}
	
	public void setDotMargins(int dotMarginLeft, int dotMarginTop, int dotMarginRight, int dotMarginBottom) {
		this.dotMarginLeft = dotMarginLeft;
		this.dotMarginRight = dotMarginRight;
		this.dotMarginTop = dotMarginTop;
		this.dotMarginBottom = dotMarginBottom;
	}
	
	/**
	 * The old dot is cleared before the new one is set, so when both indexes are equal the dot
	 * ends up selected. Throws if either child is missing.
	 */
	private void updateDotsDisplay(int currentItem, int oldItem) {
		
		ImageView oldView = (ImageView) getChildAt(oldItem);
		
		if (oldView != null) {
			oldView.setImageDrawable(dotUnselected);
		} else {
			throw new RuntimeException("updateDotsDisplay called before View has been fullly initialized");
		}
		ImageView currentView = (ImageView) getChildAt(currentItem);
		
		if (currentView != null) {
			currentView.setImageDrawable(dotSelected);
		} else {
			throw new RuntimeException("updateDotsDisplay called before View has been fullly initialized");
		}

	}
	
	private void recreateDotsDisplay() {

		// Clearing first keeps child index equal to item index, which updateDotsDisplay relies on.
		removeAllViews();
		
		for (int i = 0; i < itemsCount; i++) {
			ImageView dot = new ImageView(context);
			
			Drawable img = dotUnselected;
			if (i == currentItem) {
				img = dotSelected;
			}
					
			dot.setImageDrawable(img);
			// Each dot gets its own LayoutParams built from the current margins.
			dot.setLayoutParams(createLayoutParams());
			addView(dot);
		}
		
		isInitialized = true;
		
	}
	
	private ViewGroup.LayoutParams createLayoutParams() {		
		LinearLayout.LayoutParams childLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		childLayoutParams.setMargins(dotMarginLeft, dotMarginTop, dotMarginRight, dotMarginBottom);
		
		return childLayoutParams;
	}
	
}
