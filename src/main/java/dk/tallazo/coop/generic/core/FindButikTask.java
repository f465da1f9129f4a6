/*
 * Searches the web service for stores around a coordinate, either all stores or only open ones.
 * The constructor fixes the URL from the coordinates, radius and count. doInBackground fetches the
 * response and returns its store list, or, on any exception, sets the error flag and returns a
 * "ExceptionName: message" string that BaseDialogTask routes to onError.
 */
package dk.tallazo.coop.generic.core;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import dk.tallazo.android.core.LogWrapper;
import dk.tallazo.coop.generic.core.rlz.TallazoException;
import dk.tallazo.coop.generic.core.webservice.COOPResponse;
import dk.tallazo.coop.generic.core.webservice.COOPWebService;
import dk.tallazo.coop.generic.core.webservice.FindButikResponse;

import java.lang.reflect.Type;
import java.util.Locale;

public class FindButikTask extends BaseDialogTask {
	private static final String TAG = FindButikTask.class.getSimpleName();

	public static final int SEARCH_FOR_BUTIKS_ALL = 0;
	public static final int SEARCH_FOR_BUTIKS_OPEN = 1;
	
	private static final int BUTIK_SEARCH_COUNT = 10;
	private static final int BUTIK_SEARCH_RADIUS = 100000;
	
	private String mLocationString;
	private double mLatitude;
	private double mLongitude;
	private final int mSearchForButikType;
	private String url;

	public FindButikTask (	Activity caller,
							OnTaskFinishedListener onFinished,
							boolean hasDialog,
							String title, 
							String message, 
							boolean indeterminate,
							boolean cancellable,
							String locationString,
							Location currentLocation, 
							int searchForButikType,
							int searchRadius,
							int searchCount
			) {
		super(caller, onFinished, hasDialog, title, message, indeterminate, cancellable);
		this.mLocationString = locationString;
		this.mSearchForButikType = searchForButikType;
		// Without a location, the app's current location is used; if that is also null, the search
		// is centred on 0,0.
		if (currentLocation == null) {
			currentLocation = MyApplication.getCurrentLocation();
		}
		if (currentLocation != null) {
			mLatitude = currentLocation.getLatitude();
			mLongitude = currentLocation.getLongitude();
		} else {
			mLatitude = 0.0;
			mLongitude = 0.0;
		}
		
		// Six decimals give about 0.1 m of latitude, always with a decimal point.
		String stringLongitude = String.format(Locale.US, "%.6f", mLongitude);
		String stringLatitude = String.format(Locale.US, "%.6f", mLatitude);
		// The template receives latitude, longitude, radius and count in that order; any type
		// other than SEARCH_FOR_BUTIKS_OPEN uses the all-stores template.
		String formattedUrl = String.format(
				(mSearchForButikType == SEARCH_FOR_BUTIKS_OPEN ?
						COOPWebService.DOWNLOAD_FINDOPENBUTIK_LIST :
						COOPWebService.DOWNLOAD_FINDBUTIK_LIST),
				stringLatitude,
				stringLongitude, 
				searchRadius, 
				searchCount);
		this.setUrl(formattedUrl);
	}
	
	@Override
	protected Object doInBackground(String... params) {
		Object result;
		try {
			// The anonymous TypeToken subclass keeps the generic type, so the response can be
			// parsed as COOPResponse<FindButikResponse>.
			Type responseType = new TypeToken<COOPResponse<FindButikResponse>>() {
			}.getType();
			FindButikResponse findButikObject = COOPWebService
					.getEntity(getActivityOrThrow(), getUrl(),
							responseType);

			result = findButikObject.butikListe;
		} catch (TallazoException ex) {
			setErrorCondition(true);
			result = String.format("%s: %s", ex.getClass().getSimpleName(),
					ex.getMessage());
		} catch (Exception ex) {
			Log.e(TAG, "exception while loading butik", ex);
			setErrorCondition(true);
			result = String.format("%s: %s", ex.getClass().getSimpleName(),
					ex.getMessage());
		}
		return result;
	}



	public void setUrl(String url) {
		LogWrapper.e(TAG, url);
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}

}
