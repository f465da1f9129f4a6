package dk.tallazo.coop.generic.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import dk.tallazo.coop.generic.R;

/**
 * This class uses two ToggleButtons in a group behaving like one button with two states. 
 * The toggle button that is clicked becomes the checked one. The other will be checked off automatically.
 * <br /><br />
 * The control uses the control_twobutton_toggle.xml layout file.
 * @see TwoButtonToggle.OnCheckChanged
 */
public class TwoButtonToggle extends LinearLayout {

	public static final String TAG = TwoButtonToggle.class.getSimpleName();

	public static final int BUTTON_ONE = 0;
	public static final int BUTTON_TWO = 1;
	
	protected ToggleButton buttonOne;
	protected ToggleButton buttonTwo;
	
	Context context;
	
	protected OnCheckChanged onCheckChanged;

	public TwoButtonToggle(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public TwoButtonToggle(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// The order is important here. 
		init();
		// initFromAttributeSet writes text into buttonOne and buttonTwo, which only exist after
		// init has looked them up.
		initFromAttributeSet(attrs);
	}
	
    private void initFromAttributeSet(AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TwoButtonToggle);
		
		// An attribute not set in XML gives null text.
		String buttonOneText = attributes.getString(R.styleable.TwoButtonToggle_oneText);
		String buttonTwoText = attributes.getString(R.styleable.TwoButtonToggle_twoText);
		
		setButtonOneText(buttonOneText);
		setButtonTwoText(buttonTwoText);
		
		attributes.recycle();
		invalidate();
	}
	
	public void setButtonOneText(String text) {
		// The same text for both states keeps the label unchanged when the button toggles.
		buttonOne.setTextOn(text);
		buttonOne.setTextOff(text);
	}
	
	public void setButtonTwoText(String text) {
		buttonTwo.setTextOn(text);
		buttonTwo.setTextOff(text);
	}

	/**
	 * Checks the button represented by the button constants.
	 * @param button Either TwoButtonToggle.BUTTON_ONE or TwoButtonToggle.BUTTON_TWO.
	 */
	public void setCheckedButton(int button) {
		// Any value other than BUTTON_ONE or BUTTON_TWO leaves both buttons unchanged.
		switch (button) {
			case BUTTON_ONE:
				buttonOne.setChecked(true);
				buttonTwo.setChecked(false);
				break;
			case BUTTON_TWO:
				buttonOne.setChecked(false);
				buttonTwo.setChecked(true);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Gets the current checked button as defined by the BUTTON_ONE and BUTTON_TWO constants.
	 * @return The checked button.
	 */
	public int getCheckedButton() {
		// Returns -1 when neither button is checked.
		return buttonOne.isChecked() ? BUTTON_ONE : (buttonTwo.isChecked() ? BUTTON_TWO : -1);
	}

	private void init() {
		inflateControlLayout();
		
		// Add listeners and handlers.
		buttonOne = (ToggleButton)findViewById(R.id.toggle_button_one);
		buttonTwo = (ToggleButton)findViewById(R.id.toggle_button_two);
		// This runs before the listeners are attached, so the initial state fires no
		// OnCheckChanged callback.
		buttonOne.setChecked(true);
		buttonOne.setOnCheckedChangeListener(new OnCheckedChangeListenerImplementation());
		buttonTwo.setOnCheckedChangeListener(new OnCheckedChangeListenerImplementation());
		buttonOne.setOnTouchListener(new OnTouchListenerImplementation());
		buttonTwo.setOnTouchListener(new OnTouchListenerImplementation());
		buttonTwo.setTextOn("");
		buttonTwo.setTextOff("");
		buttonOne.setTextOn("");
		buttonOne.setTextOff("");
	}

	private void inflateControlLayout() {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.control_twobutton_toggle, this);
	}
	
	/**
	 * Sets the listener for the OnCheckChanged event.
	 * @param onCheckChanged The listener for receiving the OnCheckChanged event.
	 */
	public void setOnCheckChanged(OnCheckChanged onCheckChanged) {
		this.onCheckChanged = onCheckChanged;
	}
	
	/**
	 * Gets the listener for the OnCheckChanged event.
	 * @return Returns the listener for receiving the OnCheckChanged event.
	 */
	public OnCheckChanged getOnCheckChanged() {
		return onCheckChanged;
	}
	
	protected final class OnCheckedChangeListenerImplementation implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Behaves like a RadioGroup: checking one button unchecks the other.
			if (buttonView == buttonOne) {
				// Changing the other button runs this listener again for it. The recursion stops
				// because CompoundButton.setChecked only notifies when the state actually changes.
				buttonTwo.setChecked(!isChecked);
				// Only the newly checked side reports, so one switch gives one callback.
				if (isChecked && onCheckChanged != null) {
					onCheckChanged.onCheckChanged(buttonView, BUTTON_ONE);
				}
			} else if (buttonView == buttonTwo) {
				buttonOne.setChecked(!isChecked);
				if (isChecked && onCheckChanged != null) {
					onCheckChanged.onCheckChanged(buttonView, BUTTON_TWO);
				}
			}
		}
		
	}

	public interface OnCheckChanged {
		/**
		 * This function gets called when the check has changed state.
		 * @param buttonView The button of the double button pressed.
		 * @param checked The button that is checked in the two button pair. Either BUTTON_ONE or BUTTON_TWO.
		 */
		void onCheckChanged(CompoundButton buttonView, int checked);
	}

	protected final class OnTouchListenerImplementation implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Behaves like a RadioGroup: pressing the already checked button is consumed.
			ToggleButton button = (ToggleButton)v;
			int action = event.getAction();
			boolean isChecked = button.isChecked();
			// Consuming ACTION_DOWN on the checked button swallows the click, so tapping it cannot
			// uncheck it. An unchecked button handles the touch normally.
			return action == MotionEvent.ACTION_DOWN && isChecked;
		}
	}
	
}
