/*
 * Keeps buttons in a list so that checking one unchecks all others, with the group registered as
 * each button's checked-change listener. When a button becomes checked, onCheckedChanged walks the
 * list, locks that button, records its index in checkedIndex and notifies the optional listener,
 * while every other button is made clickable and unchecked. checkedIndex is the shared state read
 * by the getters and reset by uncheckAll and removals.
 */
package dk.tallazo.android.core.ui;

import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Purpose: A group of toggle buttons of which only one can be toggled at a time<br>
 *
 */
public class ToggleButtonGroup<T extends CompoundButton> implements CompoundButton.OnCheckedChangeListener, Iterable<T>
{
    protected ArrayList<T> buttonList;
    /**
     * Holds -1 until a button is checked, and again after uncheckAll or a removal.
     */
    protected int checkedIndex = -1;
    protected CompoundButton.OnCheckedChangeListener listener;

    /**
	 * Constructor
	 */
	public ToggleButtonGroup()
	{
		super();

		buttonList = new ArrayList<T>();
	}
	
	public void addToggleButton(T button)
	{
		buttonList.add(button);
		// This replaces any checked-change listener the button already had.
		button.setOnCheckedChangeListener(this);
	}
	
    public void addToggleButtonAtPosition(T button, int position)
    {
        buttonList.add(position, button);
        button.setOnCheckedChangeListener(this);
    }

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
	{
		this.listener = listener;
	}

	public T getButtonAtIndex(int index)
	{
		if (index >= 0 && index < buttonList.size())
		{
		    return buttonList.get(index);
		} else
		{
		    return null;
		}
	}
	
    public T getButtonByTag(Object tag)
	{
	    if (tag != null && buttonList.size() > 0)
	    {
    	    for (T button : buttonList)
    	    {
    	        if (tag.equals(button.getTag()))
    	        {
    	            return button;
    	        }
    	    }
	    }
	    return null;
	}
	
	public int getButtonCount()
	{
		return buttonList.size();
	}

	public boolean removeButton(T button)
	{
	    if (button != null)
	    {
	        // Detaching first means later changes to the removed button no longer reach the group.
	        button.setOnCheckedChangeListener(null);
	    }
	    boolean result = buttonList.remove(button); 
	    if (result)
	    {
	        uncheckAll();
	    }
	    return result;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked)
		{
		    int i = 0;
			for (T button : buttonList)
			{
				// uncheckAll passes null here, so no button matches and all are unchecked.
				if (button.equals(buttonView))
				{
					// Because the checked button cannot be clicked, the user cannot uncheck it by
					// tapping it again; it clears only when another button is checked.
					button.setClickable(false);
					if (listener != null)
					{
    					listener.onCheckedChanged(button, true);
					}
					// The index is the list position, so the third button gives 2.
					checkedIndex = i;	
				} else
				{
				    button.setClickable(true);
					// This call re-enters onCheckedChanged with isChecked false, which does
					// nothing.
					button.setChecked(false);
				}
				i++;
			}
		}
	}
	
	public int indexOf(T button)
	{
	    return buttonList.indexOf(button); 
	}
	
	public CompoundButton getCheckedButton()
	{
	    return getButtonAtIndex(checkedIndex);
	}
	
	public int getCheckedIndex()
	{
	    return checkedIndex;
	}

    @Override
    public Iterator<T> iterator()
    {
        return buttonList.iterator();
    }

    public void setCheckedIndex(int i)
    {
        if (i >= 0 && i < buttonList.size())
        {
            // The resulting callback updates checkedIndex and the listener. Indexes other than -1
            // that are out of range are ignored.
            buttonList.get(i).setChecked(true);
        } else if (i == -1)
        {
            uncheckAll();
        }
    }

    public void uncheckAll()
    {
        checkedIndex = -1;
        onCheckedChanged(null, true);   // No button matches null, so every button gets unchecked
    }

    public void removeButtonAtIndex(int index)
    {
        // An out-of-range index throws IndexOutOfBoundsException here.
        buttonList.get(index).setOnCheckedChangeListener(null);
        buttonList.remove(index);
        uncheckAll();
    }

    public void removeAllButtons()
    {
        for (T button : buttonList)
        {
            button.setOnCheckedChangeListener(null);
        }
        buttonList.clear();
        checkedIndex = -1;
    }
}
