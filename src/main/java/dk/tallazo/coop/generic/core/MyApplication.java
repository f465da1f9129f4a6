/*
 * Application subclass that records itself in a static field when constructed, so getInstance and
 * getContext return null until then. onCreate builds the image loader, then copies URL-decoded
 * endpoint strings from resources into static fields of other classes, then starts the logger. The
 * database helper, recipe filters, Facebook client and store storage are created lazily on first
 * request. Store searches run through runButikStorageUpdate, which cancels the previous search,
 * updates the shared ButikStorage and starts a new FindButikTask whose results go into that
 * storage before the caller's listener is told.
 */
package dk.tallazo.coop.generic.core;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;

import com.facebook.android.Facebook;
import com.google.android.filecache.FileResponseCache;
import com.google.android.imageloader.BitmapContentHandler;
import com.google.android.imageloader.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import dk.tallazo.android.core.LogWrapper;
import dk.tallazo.android.core.MpxApplication;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.CatalogueActivity;
import dk.tallazo.coop.generic.core.location.LocationHelper;
import dk.tallazo.coop.generic.core.webservice.COOPWebService;
import dk.tallazo.coop.generic.data.entities.butik.Butik;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.OpskriftFilterBase;
import dk.tallazo.coop.generic.db.OpskriftFilterGeneral;
import dk.tallazo.coop.generic.db.OpskriftFilterList;
import dk.tallazo.coop.generic.db.OpskriftFilterListAndKeywords;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.ContentHandler;
import java.net.URLDecoder;
import java.net.URLStreamHandlerFactory;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyApplication extends MpxApplication {

	public static final String APP_NAME_IRMA = "Irma";
	public static final String APP_NAME_SUPERBRUGSEN = "SuperBrugsen";
	public static final String APP_NAME_KVICKLY = "Kvickly";

    /**
     * Fixed point that getCurrentLocation returns when neither LocationHelper nor the GPS or
     * network providers have a last location.
     */
    public static final double copenhagenLat = 55.674336;
    public static final double copenhagenLon = 12.575311;
    private static LocationManager mLocationManager;
    private static Location mLastKnownLocation;
	public static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapter(Date.class, new JsonDeserializer() {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // SimpleDateFormat is not thread-safe, so a new one is made per call instead of
            // sharing one across threads that deserialize at the same time.
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
            String date = json.getAsJsonPrimitive().getAsString();
            try {
                return format.parse(date);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
    }).create();

    @SuppressWarnings("unused")
	private static final String LOG_TAG = MyApplication.class.getSimpleName();

	private OpskriftFilterBase opskriftFilterFavorits;
	private OpskriftFilterBase opskriftFilterAktuelt;
	private OpskriftFilterBase opskriftFilterGeneral;
	private Facebook facebook;
	/**
	 * Static, so every instance and every static caller shares one helper until onTerminate
	 * releases it.
	 */
	private static DatabaseHelper mDatabaseHelper;
	private static MyApplication instance = null;
	private ImageLoader mImageLoader;
    public static LocationHelper mLocationHelper;
    private ButikStorage mButikStorage;
    /**
     * The most recent store search, kept so that the next runButikStorageUpdate can cancel it if
     * it is still pending or running.
     */
    private BaseDialogTask mFindButikTask;
    private Butik currentButik;

	public MyApplication() {
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}
	
	public Butik getCurrentButik() {
		return currentButik;
	}

	public void setCurrentButik(Butik currentButik) {
		this.currentButik = currentButik;
	}

	private static final int IMAGE_TASK_LIMIT = 1;
	/**
	 * The smaller of half the VM's maximum heap and the 8388608-byte default. A 64 MB heap gives
	 * min(33554432, 8388608) = 8388608; a 12 MB heap gives 6291456.
	 */
	private static final long IMAGE_CACHE_SIZE = Math.min(Runtime.getRuntime().maxMemory() / 2, MemoryLimitedCacheBitmap.DEFAULT_MAX_CACHE_SIZE);

	/**
	 * Calls IrmaCache.install every time a loader is built, including from getImageLoader. It
	 * wraps a bitmap handler and a sink handler with FileResponseCache.capture and passes null for
	 * the URL stream handler factory and the Handler.
	 */
	private static ImageLoader createImageLoader(Context context) {
		IrmaCache.install(context);

		ContentHandler imageContentHandler = FileResponseCache.capture(new BitmapContentHandler(), null);
		ContentHandler imageSinkContentHandler = FileResponseCache.capture(FileResponseCache.sink(), null);

		URLStreamHandlerFactory factory = null;
		Handler handler = null;

		ImageLoader imageLoader = new ImageLoader(IMAGE_TASK_LIMIT, factory, imageContentHandler, imageSinkContentHandler, IMAGE_CACHE_SIZE, handler);
		return imageLoader;
	}

	/**
	 * The helper comes from OpenHelperManager only once; later calls return the same static
	 * instance.
	 */
	public DatabaseHelper getDatabaseHelper() {
		if (mDatabaseHelper == null) {
			mDatabaseHelper = (DatabaseHelper) OpenHelperManager.getHelper(getApplicationContext(), DatabaseHelper.class);
		}

		return mDatabaseHelper;
	}

	public OpskriftFilterBase getOpskriftFilterFavorits() throws SQLException {
		if (opskriftFilterFavorits == null) {
			opskriftFilterFavorits = new OpskriftFilterListAndKeywords();
		}
		return opskriftFilterFavorits;
	}

	public OpskriftFilterBase getOpskriftFilterAktuelt() throws SQLException {
		if (opskriftFilterAktuelt == null) {
			opskriftFilterAktuelt = new OpskriftFilterList();
		}
		return opskriftFilterAktuelt;
	}

	public OpskriftFilterBase getOpskriftFilterGeneral() throws SQLException {
		if (opskriftFilterGeneral == null) {
			opskriftFilterGeneral = new OpskriftFilterGeneral();
		}
		return opskriftFilterGeneral;
	}

	/**
	 * Index 0 gives the general filter, 1 the aktuelt filter and 2 the favourites filter. Any
	 * other index, negative included, returns null, so callers must handle that.
	 */
	public OpskriftFilterBase getOpskriftFilter(int filterIndex) throws SQLException {
		OpskriftFilterBase result = null;

		if (filterIndex == 0) {
			result = getOpskriftFilterGeneral();
		} else {
			if (filterIndex == 1) {
				result = getOpskriftFilterAktuelt();
			} else {
				if (filterIndex == 2) {
					result = getOpskriftFilterFavorits();
				}
			}
		}

		return result;
	}
	
	/**
	 * Tries each source in order and takes the first non-null result: LocationHelper's last
	 * location, then GPS, then network, then the fixed Copenhagen point. Each call overwrites the
	 * static mLastKnownLocation and mLocationHelper.
	 */
	public static Location getCurrentLocation() {
        mLocationHelper = LocationHelper.getInstance();
        mLastKnownLocation = mLocationHelper.getLastLocation();
        // The LocationManager is looked up once through the application context and then reused;
        // this needs the application to have been constructed.
        if (mLocationManager == null) {
            Context context = getContext();
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        if (mLastKnownLocation == null) {
            String locationProvider = LocationManager.GPS_PROVIDER;
            mLastKnownLocation = mLocationManager.getLastKnownLocation(locationProvider);
        }
        if (mLastKnownLocation == null) {
            String locationProvider = LocationManager.NETWORK_PROVIDER;
            mLastKnownLocation = mLocationManager.getLastKnownLocation(locationProvider);
        }
        if (mLastKnownLocation == null) {
            mLastKnownLocation = new Location("dummy: copenhagen");
            mLastKnownLocation.setLatitude(MyApplication.copenhagenLat);
            mLastKnownLocation.setLongitude(MyApplication.copenhagenLon);
        }
        if (mLastKnownLocation == null) {
            mLastKnownLocation = new Location("null");
            mLastKnownLocation.setLatitude(0);
            mLastKnownLocation.setLongitude(0);
        }
        return mLastKnownLocation;
	}
	
	@SuppressWarnings("deprecation")
    public static Context getContext() {
    	return instance != null ? instance.getApplicationContext() : null;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// The image loader is built first, so getImageLoader normally finds it set. The URL fields
		// are filled before any activity can read them.
		setImageLoader(createImageLoader(this));
		initUrls();
		LogWrapper.initLogger(getContext());
	}

    /**
     * Each resource string is URL-decoded as UTF-8 before being stored. "a%2Fb" becomes "a/b" and
     * a "+" becomes a space, so a literal plus in a resource must be written as %2B. If the
     * exception is thrown, fields not yet assigned keep their earlier values.
     */
    protected void initUrls() {
        try {
            String encodingString = "UTF-8";

            String recipesMd5Url = getString(R.string.recipes_md5_list_url);

            COOPWebService.DOWNLOAD_RECIPES_MD5_LIST = URLDecoder.decode(recipesMd5Url, encodingString);
            COOPWebService.DOWNLOAD_CAMPAIGN_LIST = URLDecoder.decode(getString(R.string.campaign_list_url), encodingString);
            COOPWebService.DOWNLOAD_FINDBUTIK_LIST = URLDecoder.decode(getString(R.string.findbutik_list_url), encodingString);
            COOPWebService.DOWNLOAD_FINDOPENBUTIK_LIST = URLDecoder.decode(getString(R.string.findopenbutik_list_url), encodingString);
            COOPWebService.DOWNLOAD_LOADBUTIK = URLDecoder.decode(getString(R.string.loadbutik_url), encodingString);
            CatalogueActivity.CATALOGUE_URL = URLDecoder.decode(getString(R.string.catalogue_url), encodingString);
            ShareUtils.RECIPE_URL = URLDecoder.decode(getString(R.string.recipe_url), encodingString);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
	public void onTerminate() {
		super.onTerminate();
		// Releases the shared helper and clears the static field, so a later getDatabaseHelper
		// obtains a fresh one.
		if (mDatabaseHelper != null) {
			OpenHelperManager.releaseHelper();
			mDatabaseHelper = null;
		}
	}
	
	/**
	 * Created once per application; its location is set from getCurrentLocation only at creation,
	 * and runButikStorageUpdate updates it after that.
	 */
	public ButikStorage getButikStorage() {
		if (mButikStorage == null) {
			mButikStorage = new ButikStorage();
			Location currentLocation = MyApplication.getCurrentLocation();
			mButikStorage.setLocation(currentLocation);
		}
		return mButikStorage;
	}
	
	/**
	 * location may be null: it is only logged, then used according to the storage's location
	 * source, and finally handed back to callback on completion. A null loadAll keeps the
	 * storage's current unrestricted setting.
	 */
	public void runButikStorageUpdate(Activity caller, final BaseDialogTask.OnTaskFinishedListener callback, int type, final Location location, int searchRadius, Boolean loadAll) {
		if (location != null ) {
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			LogWrapper.e(LOG_TAG, "Latitude = " + latitude + " longitude = " + longitude + " searchRadius = " + searchRadius);
		} else {
			LogWrapper.e(LOG_TAG, "Location = null");
		}

		
		// A search that is unfinished and pending or running is cancelled. The reference is
		// cleared in every case, so only the task started below is tracked.
		if (mFindButikTask != null) {
			AsyncTask.Status status = mFindButikTask.getStatus();
			boolean isFinished = mFindButikTask.isFinished();
			
			if (isFinished == false && (status.equals(AsyncTask.Status.PENDING) || status.equals(AsyncTask.Status.RUNNING))) {
                mFindButikTask.cancel(true);
			}
			mFindButikTask = null;
		} 
		
		final ButikStorage butikStorage = getButikStorage();
		int locationSource = butikStorage.getLocationSource();
		// With the geocoder location source, the stored location changes only when a location is
		// passed in. Otherwise it always follows getCurrentLocation.
		if (locationSource == ButikStorage.LOCATION_GEOCODER) {
			// Only a given location replaces the stored one
			if (location != null) {
				butikStorage.setLocation(location);
			} 
		} else {
			Location currentLocation = MyApplication.getCurrentLocation();
			butikStorage.setLocation(currentLocation);
		}
		
		if (loadAll != null) {
			butikStorage.setLoadUnrestricted(loadAll);
		}
		
		// A restricted search asks for 11 stores and an unrestricted one for 1000; the same count
		// is stored and passed to the task.
		int requestedItems;
		if (butikStorage.getLoadUnrestricted() == false) {
			requestedItems = 11;
		} else {
			requestedItems = 1000;
		}
		
		butikStorage.setDataSetCode(type);
		butikStorage.setRequestedItemsCount(requestedItems);
		
		// Casts the result to Butik[] and the task to FindButikTask, and puts the stores into
		// butikStorage. The caller's callback then receives the location argument, not the store
		// array, so it must read the stores from the storage. Cancellation and errors are passed
		// through unchanged.
		BaseDialogTask.OnTaskFinishedListener onTaskFinishedListener = new BaseDialogTask.OnTaskFinishedListener() {
			@Override
			public void onTaskCompleted(BaseDialogTask task, Object result) {
				// Handle the result from the FindButikTask
				Butik [] butikListe = (Butik []) result;
				FindButikTask findButikTaskClass = (FindButikTask) task;
				String url = findButikTaskClass.getUrl();
				
				String logMessage = String.format("FindButikTask completed: found %d results for %s.", butikListe.length, url);
				LogWrapper.e(LOG_TAG, logMessage);
				butikStorage.updateButikStorage(butikListe);

				callback.onTaskCompleted(task, location);
			}
			
			@Override
			public void onTaskCancelled(BaseDialogTask task, Object result) {
				callback.onTaskCancelled(task, result);
			}
			
			@Override
			public void onError(BaseDialogTask task, Object result) {
				callback.onError(task, result);
			}
		};
		
		// Uses the storage's location after the update above. With the geocoder source and a null
		// argument, that is the previously stored location.
		FindButikTask findButikTask = new FindButikTask(caller, onTaskFinishedListener, false, "", "", true, false, "", butikStorage.getLocation(), type, searchRadius, requestedItems);
		findButikTask.execute();
		mFindButikTask = findButikTask;
	}

	/**
	 * Created on first use with the key from the facebook_key string resource, and then reused.
	 */
	public Facebook getFacebook() {
		if(facebook == null) {
			String stringFacebookKey = getString(R.string.facebook_key);
			facebook = new Facebook(stringFacebookKey);
		}
		return facebook;
	}
	
	public void setImageLoader (ImageLoader imageLoader) {
		mImageLoader = imageLoader;
	}
	
	/**
	 * Builds a loader on demand if onCreate has not set one yet.
	 */
	public ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			ImageLoader imageLoader = createImageLoader(this);
			setImageLoader(imageLoader);
		}
		return mImageLoader;
	}

}
