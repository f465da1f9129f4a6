/*
 * Base activity that wraps each screen in a fixed top-bar layout. onCreate installs that layout
 * and keeps its ViewStub, and the setContentView overloads put the screen's content in the stub's
 * place, so they need onCreate to have run first and can place content only once. Left and right
 * bar buttons are inflated on request, and each start and stop opens and closes a Flurry session.
 */
package dk.tallazo.coop.generic.ui.generic;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import dk.tallazo.coop.generic.R;

public abstract class ActivityWithTopBar extends Activity {
    
    @SuppressWarnings("unused")
	private static final String LOG_TAG = ActivityWithTopBar.class.getSimpleName();
    
    
    private ViewStub theStub;
    private View theContent;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // inflate the top info/button bar layout (which should be layouted in the XML and nothing else).
        super.setContentView(R.layout.genericlayout_with_topbar);
        
        theStub = (ViewStub)findViewById(R.id.genericlayout_stub);
    }

    /**
     * Here the contents goes.
     */
    @Override
	public void setContentView(int layoutResID) {
    	// theStub is null before onCreate and after content has been placed, so this call is
    	// refused then.
    	if (theStub == null)
    		throw new RuntimeException("can't call setContentView twice");
    	
    	// inflate the layout and insert it in to the view hierarchy
    	theStub.setLayoutResource(layoutResID);
    	theStub.inflate();
    	
    	// An inflated ViewStub has left the hierarchy and cannot inflate again, so the reference
    	// is dropped.
    	theStub = null;
    	
    	theContent = findViewById(R.id.genericlayout_content);
    }
    
    @Override
    public void setContentView(View view) {
        // Reuses the stub's layout params, so the view gets the size and position that the top-bar
        // layout gave the content.
        ViewGroup.LayoutParams saveStubLayoutParams = theStub.getLayoutParams();
        setContentView(view, saveStubLayoutParams);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup stubParent = (ViewGroup)theStub.getParent();
        // The view goes in at the stub's former index, keeping its place among its siblings.
        int stubIdx = stubParent.indexOfChild(theStub);
        stubParent.removeView(theStub);
        theStub = null;
        
        stubParent.addView(view, stubIdx, params);
        theContent = view;
    }
    
    protected Button setRightButtonResource(int resourceId) {
    	RelativeLayout rightContainer = (RelativeLayout) findViewById(R.id.topbar_right_side_container);
    	rightContainer.setVisibility(View.VISIBLE);
        
    	LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    	// With attachToRoot true, inflate returns the container itself, so the_button is looked up
    	// among everything already in it.
    	ViewGroup view = (ViewGroup)inflater.inflate(resourceId, rightContainer, true);
    	
    	Button button = (Button)view.findViewById(R.id.the_button);
    	
    	return button;
    }

    protected Button setLeftButtonResource(int resourceId) {
    	RelativeLayout leftContainer = (RelativeLayout) findViewById(R.id.topbar_left_side_container);
    	leftContainer.setVisibility(View.VISIBLE);
        
    	LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    	ViewGroup view = (ViewGroup)inflater.inflate(resourceId, leftContainer, true);
    	
    	Button button = (Button)view.findViewById(R.id.the_button);
    	
    	return button;
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	String flurryKey = getString(R.string.flurry_key);
		FlurryAgent.onStartSession(this, flurryKey);
    }

    @Override
    protected void onStop() {
    	FlurryAgent.onEndSession(this);
    	super.onStop();
    }

}
