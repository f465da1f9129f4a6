/*
 * Displays stores from the shared ButikStorage as map markers: every store, or only one when
 * started with a BUTIK_ID extra. onCreate inflates the map layout into the generic top-bar stub,
 * wires the search box, toggle and refresh button, and draws the map once from the data already
 * stored. onResume and location refreshes start storage updates, and their completion listener
 * redraws the map and hides the progress dialog. Each redraw rebuilds the overlays, grows
 * mapBoundingBox around the markers and the focus point, and derives the zoom from that box. After
 * the first completed update the activity shows all stores from then on.
 */
package dk.tallazo.coop.generic.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.BaseDialogTask;
import dk.tallazo.coop.generic.core.ButikStorage;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.core.location.GeocodingButikSearchController;
import dk.tallazo.coop.generic.core.location.Refreshable;
import dk.tallazo.coop.generic.data.entities.butik.Butik;
import dk.tallazo.coop.generic.maps.ButikItemizedOverlay;
import dk.tallazo.coop.generic.maps.ButikOverlayItem;
import dk.tallazo.coop.generic.ui.controls.TwoButtonToggle;

import java.util.List;
import java.util.Map;

/**
 * Shows the stores (Butik) on a map; the list button goes back to the Butik list.
 */

public class ButikMapActivity extends MapActivity implements IProcessIndicator {
	public static final String TAG = ButikMapActivity.class.getSimpleName();
	/**
	 * Intent extra key for the store to focus on; when it is absent the default -1 means all
	 * stores.
	 */
	public static final String BUTIK_ID = "butik.kardex";
	Drawable markerDrawable;
	Drawable drawable;
	ButikItemizedOverlay itemizedOverlay;
	ButikItemizedOverlay itemizedOverlay2;
	
	private MyLocationOverlay myLocationOverlay = null;
	protected TwoButtonToggle mAllOpenBar;
	
	protected EditText mSearchText;
	protected OnUpdateButikStorageTaskFinishedListenerImplementation mOnStoresUpdate;
	protected boolean isProcessingSearchForAddressRequest = false;
	private ProgressDialog mLoadingDialog;
	private GeocodingButikSearchController mGeocodingButikSearchController;
	private MapView mMapView;
	
	/**
	 * Store number to focus on, or -1 for all stores; read from the intent in onCreate and set
	 * back to -1 after each completed update.
	 */
	private int butikId;

	/**
	 * Empty sentinel: left and bottom start at Integer.MAX_VALUE and right and top at
	 * Integer.MIN_VALUE, so the first appended point sets all four sides. Top holds the largest
	 * latitude and bottom the smallest, both in microdegrees.
	 */
	private Rect mapBoundingBox = new Rect(Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
	private View mContentBottom;
	private ImageButton mRefreshMap;

	private Animation animation;

	/**
	 * Kept in a field so onPause unregisters the same object that onResume registered.
	 */
	private Refreshable mLocationListener;

	List<Overlay> mapOverlays;
	
	private View theContent;
	/**
	 * Set in onCreate and nulled once inflated, which is how setContentViewInternal detects a
	 * second call.
	 */
	private ViewStub theStub;

	/**
	 * Inflates the given layout into the stub from the generic top-bar layout. theStub must
	 * already be looked up, and because it is nulled afterwards a second call throws.
	 */
	public void setContentViewInternal(int resId) {
		// Inflate ViewStub before get view reference.
		if (theStub == null) {
			throw new RuntimeException("can't call setContentView twice");
		}
		theStub.setLayoutResource(resId);
		theStub.inflate();
		theStub = null;
		theContent = findViewById(R.id.genericlayout_content);
	}

	@Override
	public void startProcessIndication() {
		if (mLoadingDialog == null) {
			mLoadingDialog = new ProgressDialog(this);
			mLoadingDialog.setOwnerActivity(this);
			mLoadingDialog.setCancelable(false);
			mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mLoadingDialog.setMessage(getString(R.string.updating_stores_list));
			mLoadingDialog.setIndeterminate(true);
		}
		mLoadingDialog.show();
	}

	@Override
	public void stopProcessIndication() {
		if (mLoadingDialog != null)
			mLoadingDialog.dismiss();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new listener is made on every resume. On a location change it starts an update with a
		// null location, using the toggle's currently checked data set.
		mLocationListener = new Refreshable() {
			@Override
			public void refresh() {
				startProcessIndication();
				MyApplication.getInstance().runButikStorageUpdate(
						ButikMapActivity.this, mOnStoresUpdate, mAllOpenBar.getCheckedButton(), null, ButikListActivity.searchByAddressRadius, null);
			}
		};
		MyApplication.mLocationHelper.registerRefreshable(mLocationListener);
		mSearchText.setText(MyApplication.getInstance().getButikStorage().getGeocodeString());
		// When a single store was requested no update runs here, so the map keeps showing that
		// store until a refresh, a search or a location change completes an update.
		if (butikId == -1) {
			MyApplication.getInstance().runButikStorageUpdate(this,
        		mOnStoresUpdate, mAllOpenBar.getCheckedButton(), MyApplication
        				.getInstance().getButikStorage().getLocation(),
        				ButikListActivity.searchByAddressRadius, null); }
		// myLocationOverlay is already non-null here because onCreate called updateMap, which
		// creates it.
		myLocationOverlay.enableMyLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.mLocationHelper
				.unregisterRefreshable(mLocationListener);
		myLocationOverlay.disableMyLocation();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		super.setContentView(R.layout.genericlayout_with_topbar);
		theStub = (ViewStub) findViewById(R.id.genericlayout_stub);
		// Must be read before the first updateMap below, which decides from it whether to draw all
		// stores or one.
		butikId = getIntent().getIntExtra(BUTIK_ID, -1);
		setContentViewInternal(R.layout.control_butik_map_view);
		mOnStoresUpdate = new OnUpdateButikStorageTaskFinishedListenerImplementation();
		// Must exist before initTopBars, which installs it as the search field's editor action
		// listener.
		mGeocodingButikSearchController = new GeocodingButikSearchController(this, this, mOnStoresUpdate);
		mMapView = (MapView)findViewById(R.id.butik_map_view);
		mMapView.setBuiltInZoomControls(true);
		initTopBars();
		
		mAllOpenBar = (TwoButtonToggle) findViewById(R.id.allopen_bar);
		mAllOpenBar.setOnCheckChanged(new OnAllOpenSwitchChangedImplementation());
		// The first draw uses whatever the storage already holds, before any update has finished.
		updateMap(MyApplication.getInstance().getButikStorage().getLocation());
		mRefreshMap = (ImageButton)findViewById(R.id.map_refresh);
		mRefreshMap.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
	        	// A refresh drops any address search: the field and the stored geocode string are
	        	// both cleared. The update then starts with a null location and the stored data
	        	// set code.
	        	mSearchText.setText("");
	        	MyApplication.getInstance().getButikStorage().setGeocodeString("");
	        	MyApplication.getInstance().runButikStorageUpdate(
	    				ButikMapActivity.this, mOnStoresUpdate, 
	    				MyApplication.getInstance().getButikStorage().getDataSetCode(), 
	    				null, ButikListActivity.searchByAddressRadius, false);
	        	startProcessIndication();
				}
		});
		FlurryAgent.logEvent(TAG, null);
	}

	/**
	 * Uses the larger of the two spans (microdegrees), floored at minSpanInDegrees. Math.log is the
	 * natural log. For a 0.1 degree span: tiles = 3600, ln(1.875*3600) is about 8.82, ceil gives
	 * 9, zoom = 2 + 9 = 11. A single point gives zero span, so the floor applies: tiles = 2097152,
	 * ln(3932160) is about 15.18, and zoom = 18.
	 */
	private int calculateZoomToFitPointsOnMap(Rect box) {
		// Equals 360 divided by 2^21, so the zoom never exceeds 18 however close together the
		// points are.
		double minSpanInDegrees = 0.000171661376953125;
		double latSpan = box.top - box.bottom;
		double lonSpan = box.right - box.left;
		double spanInDegrees = Math.max(latSpan, lonSpan) / 1e6;
		spanInDegrees = Math.max(spanInDegrees, minSpanInDegrees);
		double tiles = 360.0 / spanInDegrees;
		// calc how many additional levels we need to fit the points on the map
		double numAdditionalZoom = Math.ceil(Math.log(1.875 * tiles));
		int zoom = 2;
		return zoom + (int) numAdditionalZoom;
	}
	
	/**
	 * updateOverlays must refill mapBoundingBox before the zoom is derived from it. The map pans
	 * only when a focus point was found; otherwise only the zoom changes.
	 */
	protected void updateMap(Location currentLoc) {
		MapController mc = mMapView.getController();
		GeoPoint goTo = updateOverlays(currentLoc);
		int zoomLevel = calculateZoomToFitPointsOnMap(mapBoundingBox);
		mc.setZoom(zoomLevel);
		if (goTo != null)
			mc.animateTo(goTo);
	}

	/**
	 * Returns the point to center on. That is the focus store's coordinates when butikId is set
	 * and the store exists, otherwise currentLoc, or null if neither is available.
	 */
	private GeoPoint updateOverlays(Location currentLoc) {
		ButikStorage butikStore = MyApplication.getInstance().getButikStorage();   
		mapBoundingBox = new Rect(Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
		mapOverlays = mMapView.getOverlays();
        // getOverlays gives the map's live list, so clearing it removes the previous markers and
        // the location overlay before they are added again.
        mapOverlays.clear();
		markerDrawable = this.getResources().getDrawable(R.drawable.bi_map_marker);
		itemizedOverlay = new ButikItemizedOverlay(markerDrawable, mMapView);
		boolean addedSomething = false;
		Butik item = null;
		if (butikId == -1) {
		for (Map.Entry<Integer, Butik> entry : butikStore.entrySet()) {
    		item = entry.getValue();
    		if (item != null) {
    			addMapPoint(item);
    			addedSomething = true;
    		}
		}
		} else {
			item = butikStore.get(butikId);
    		if (item != null) {
    			addMapPoint(item);
    			addedSomething = true; }
		}
		// The marker overlay is attached only when it holds at least one store.
		if (addedSomething) {
			mapOverlays.add(itemizedOverlay);
		}
		
		GeoPoint goTo = null;
		if (currentLoc != null) {
			goTo = new GeoPoint((int) (currentLoc.getLatitude()*1E6), (int) (currentLoc.getLongitude()*1E6));
		}
		if (butikId != -1) {
			item = butikStore.get(butikId);
		}
		if (butikId != -1 && item != null) {
			goTo = new GeoPoint((int) (item.adrKoordinat.latitude.floatValue() * 1E6), (int) (item.adrKoordinat.longitude.floatValue() * 1E6));
		}
		// Created once and reused across redraws. Enabling it here covers the first draw in
		// onCreate, which happens before onResume runs.
		if (this.myLocationOverlay == null) {
	        this.myLocationOverlay = new MyLocationOverlay(this, mMapView);
	        this.myLocationOverlay.enableMyLocation();
		}
		mapOverlays.add(myLocationOverlay);
		// Adding goTo to the box makes the zoom fit both the markers and the current location or
		// focus store.
		mapBoundingBox = appendGeoPointToRect(mapBoundingBox, goTo);
		

		return goTo;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		myLocationOverlay.disableMyLocation();
	}

	private void initTopBars() {
		Button listButton = initRightButton(R.layout.control_topbar_list_button);
		listButton.setOnClickListener(new ButikListButtonOnClickListenerImplementation());

		mAllOpenBar = (TwoButtonToggle) findViewById(R.id.allopen_bar);
		mAllOpenBar.setCheckedButton(MyApplication.getInstance().getButikStorage().getDataSetCode());
		mContentBottom = findViewById(R.id.content_bottom);
		
		mSearchText = (EditText) findViewById(R.id.search_text);
		mSearchText.clearFocus();
		mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				showAllOpenBar(hasFocus);
			}
		});
		mSearchText.setOnEditorActionListener(mGeocodingButikSearchController);
	}
	
	/**
	 * If an animation is still running, a call only cancels it and starts nothing new, so the bar
	 * stays where the cancel left it. Otherwise, showing slides the bar down from one bar height
	 * above over 500 ms. Hiding slides it up and sets it GONE when the animation ends.
	 */
	protected void showAllOpenBar(boolean show) {
		mAllOpenBar.setVisibility(View.VISIBLE);
		if (animation != null && !animation.hasEnded()) {
			animation.cancel();
			animation = null;
		} else {
			if (show) {
				animation = new MyTranslateAnimation(0.0f, 0.0f, -mAllOpenBar.getHeight(), 0.0f, 500, mAllOpenBar, mContentBottom, false);
			} else {
				animation = new MyTranslateAnimation(0.0f, 0.0f, 0.0f, -mAllOpenBar.getHeight(), 500, mAllOpenBar, mContentBottom, true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) { }
					
					@Override
					public void onAnimationRepeat(Animation animation) { }
					
					@Override
					public void onAnimationEnd(Animation animation) {
						mAllOpenBar.setVisibility(View.GONE);
					}
				});
			}
			mAllOpenBar.startAnimation(animation);
		}
	}

	/**
	 * Coordinates become microdegrees through float multiplication and truncation; for example,
	 * latitude 55.5 gives 55500000. The marker's distance is measured from MyApplication's current
	 * location at the moment the marker is added.
	 */
	private void addMapPoint(Butik item) {
		GeoPoint point = new GeoPoint((int) (item.adrKoordinat.latitude.floatValue() * 1E6), (int) (item.adrKoordinat.longitude.floatValue() * 1E6));
    	ButikOverlayItem overlayItem = new ButikOverlayItem(point, item.kardex,
        		Butik.calculateDistance(item.adrKoordinat, MyApplication.getCurrentLocation()), 
        		item.navn, Util.fixCaseStartFromUpperOthersLower(item.addresse));
    	itemizedOverlay.addOverlay(overlayItem);
		mapBoundingBox = appendGeoPointToRect(mapBoundingBox, point);
	}
	
	/**
	 * Grows rect in place and returns the same object; a null point leaves it unchanged. Starting
	 * from the sentinel, one point at latitude 55000000 and longitude 12000000 sets left and right
	 * to 12000000 and top and bottom to 55000000, a zero-size box.
	 */
	private Rect appendGeoPointToRect(Rect rect, GeoPoint point) {
		if (point != null) {
			int lon = point.getLongitudeE6();
			if (lon > rect.right)
				rect.right = lon;
			if (lon < rect.left)
				rect.left = lon;
			int lat = point.getLatitudeE6();
			if (lat > rect.top)
				rect.top = lat;
			if (lat < rect.bottom)
				rect.bottom = lat;
		}
		return rect;
	}
	
	protected Button initRightButton(int controlId) {
		RelativeLayout rightContainer = (RelativeLayout) findViewById(R.id.topbar_right_side_container);
		rightContainer.setVisibility(View.VISIBLE);
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns rightContainer itself, so the button is searched
		// for across the whole container.
		ViewGroup view = (ViewGroup) inflater.inflate(controlId, rightContainer, true);
		return (Button) view.findViewById(R.id.the_button);
	}
	
    protected final class ButikListButtonOnClickListenerImplementation implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }    
    
    final class OnUpdateButikStorageTaskFinishedListenerImplementation implements BaseDialogTask.OnTaskFinishedListener {
        public OnUpdateButikStorageTaskFinishedListenerImplementation() { }

		@Override
		public void onTaskCompleted(BaseDialogTask task, Object result) {
			// The task result is cast to a Location and passed to updateMap as the point to center
			// on.
			Location loc = (Location) result;
			if (MyApplication.getInstance().getButikStorage().size() == 0) {
				Toast.makeText(ButikMapActivity.this, getString(R.string.stores_notfound_message),
						Toast.LENGTH_SHORT).show();	
			}
			// Resetting the extra and the field means the map shows all stores from now on.
			if (ButikMapActivity.this.getIntent().getIntExtra(BUTIK_ID, - 1) != - 1)
				ButikMapActivity.this.getIntent().putExtra(BUTIK_ID, -1);
			butikId = -1;
			updateMap(loc);
			stopProcessIndication();
		}

		@Override
		public void onTaskCancelled(BaseDialogTask task, Object result) {
			stopProcessIndication();
		}

		@Override
		public void onError(BaseDialogTask baseDialogTask, Object result) {
			stopProcessIndication();
		}
    }
    
    protected final class OnAllOpenSwitchChangedImplementation implements TwoButtonToggle.OnCheckChanged {
        /**
         * Only records the choice in storage and starts no update itself. Later updates read
         * either the toggle or this stored code.
         */
        public void onCheckChanged(CompoundButton buttonView, int checkedItemId) {
        	MyApplication.getInstance().getButikStorage().setDataSetCode(checkedItemId);
        }
    }    
    
    /**
     * Slides the bar and also shifts the top margin of the content below it, so that content
     * follows the bar instead of being covered. All four margins are captured at construction, and
     * only the top one changes on each frame.
     */
    public class MyTranslateAnimation extends TranslateAnimation{
    	private View mView;
    	private final View mBottom;
		private boolean mVanishAfter;
		private int marginBottom;
		private int marginTop;
		private int marginLeft;
		private int marginRight;
		private FrameLayout.LayoutParams mBottomLayoutParams;
		public MyTranslateAnimation(float fromXDelta, float toXDelta,
				float fromYDelta, float toYDelta, int duration, View view, View bottom, boolean vanishAfter) {
		    super(fromXDelta, toXDelta, fromYDelta, toYDelta);
		    mBottom = bottom;
		    mVanishAfter = vanishAfter;
		    setDuration(duration);
		    mView = view;
			mBottomLayoutParams = (FrameLayout.LayoutParams) bottom.getLayoutParams();
		    marginBottom = mBottomLayoutParams.bottomMargin;
		    marginTop = mBottomLayoutParams.topMargin;
		    marginLeft = mBottomLayoutParams.leftMargin;
		    marginRight = mBottomLayoutParams.rightMargin;
		    
		}
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// The final frame (t == 1) is included, so the margin ends at the bar's final place.
			if (interpolatedTime <= 1.0f) {
				int newMarginTop;
				if (mVanishAfter) {
					// When hiding, the top margin shrinks from its captured value by the bar
					// height: with margin 60 and height 60 it is 30 at time 0.5 and 0 at the end.
					// When showing, the captured top margin is ignored and the margin grows from 0
					// to the bar height.
					newMarginTop = (int)(marginTop - mView.getHeight() * interpolatedTime);
				} else {
					newMarginTop = (int)(mView.getHeight() * interpolatedTime);
				}
				mBottomLayoutParams.setMargins(marginLeft, newMarginTop, marginRight, marginBottom);
				// Requesting layout on the parent each frame makes the new margin take effect
				// during the animation.
				mBottom.getParent().requestLayout();
			}
		}
    }
}
