/*
 * Keeps stores (Butik), keyed by their integer kardex number, in a MemoryCache, together with the
 * state of the current store search: location or geocode string, requested count, whether more
 * results exist, and a data set code. Every Cache method simply delegates to that cache.
 * getSingleButikAsync answers from the cache or starts a LoadButikTask with no dialog, whose
 * listener passes the loaded store to a Receiver. updateButikStorage replaces the cache contents
 * with a search result list.
 */
package dk.tallazo.coop.generic.core;

import android.location.Location;
import android.widget.Toast;

import dk.tallazo.android.core.LogWrapper;
import dk.tallazo.coop.generic.core.rlz.Cache;
import dk.tallazo.coop.generic.core.rlz.MemoryCache;
import dk.tallazo.coop.generic.data.entities.butik.Butik;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class ButikStorage implements Cache<Integer, Butik>{
		
	/**
	 * Values for locationSource; setGeocodeString switches between them.
	 */
	public static final int LOCATION_SENSOR = 0;
	public static final int LOCATION_GEOCODER = 1;
	
	private static final String TAG = ButikStorage.class.getSimpleName();

	private String mGeocodeString;
	private int locationSource = LOCATION_SENSOR;
	private Location mLocation = null;
	/**
	 * Compared against the response length in updateButikStorage to decide hasMore; it must be set
	 * before each update.
	 */
	private int mRequestedStoresCount = 0;
	private Date mLastUpdateDate;
	private boolean hasMore = false;
	private Boolean mLoadUnrestricted = false;
	private MemoryCache<Integer, Butik> butikCache = new MemoryCache<Integer, Butik>(60000L, false);
	private int mDataSetCode = 0;
	
	private final class OnGetButikAsyncTaskFinishedListenerImplementation implements
			BaseDialogTask.OnTaskFinishedListener {
		/**
		 * The receiver that gets the loaded store; its context is also used for the error toast.
		 */
		private Receiver mRecv;

		public OnGetButikAsyncTaskFinishedListenerImplementation(Receiver recv) {
			mRecv = recv;
		}

		@Override
		public void onTaskCompleted(BaseDialogTask task, Object result) {
			// The kardex comes from the task, not from the response, and the final true tells the
			// receiver the store was loaded rather than found in the cache.
			mRecv.recv(((LoadButikTask) task).getKardex(), result, true);
		}

		@Override
		public void onTaskCancelled(BaseDialogTask task, Object result) {
		}

		@Override
		public void onError(BaseDialogTask baseDialogTask, Object result) {
			// The cast holds because the load tasks return a formatted String as the result
			// whenever they flag an error.
			Toast.makeText(mRecv.getContext(), "Error: "+(String)result, Toast.LENGTH_SHORT).show();
		}

	}

	public ButikStorage () {
		LogWrapper.e(TAG, "ButikStorage()");
	}
	
	
	/**
	 * Returns true after calling the receiver synchronously on a cache hit, or false after
	 * starting a load whose result reaches the receiver later. The key must be an Integer or the
	 * cast throws. A null activity is accepted because the task has no dialog.
	 */
	public boolean getSingleButikAsync(Object key, Receiver recv) {
		boolean found = true;
		Butik result = butikCache.get(key);
		if (result != null) {
			recv.recv(key, result, false);
		} else {
			LoadButikTask task = new LoadButikTask(null, 
					new OnGetButikAsyncTaskFinishedListenerImplementation(recv),
					false, 
					"", 
					"", 
					true, 
					false, 
					(Integer)key);
			task.execute();
			found = false;
		}
		return found;
	}
	
	public void updateButikStorage(Butik[] butikListe) {
		// Existing entries are dropped first, so the cache holds only the latest search.
		this.clear();
		StringBuilder log = new StringBuilder();
		
		int limit = butikListe.length;
		// Example: with 10 requested, a list of 10 exceeds 9, so 9 stores are copied and hasMore
		// is true; a list of 7 is copied whole and hasMore is false. With 0 requested, even an
		// empty list gives a limit of -1, which copies nothing but sets hasMore.
		if (butikListe.length > mRequestedStoresCount - 1) {
			// if the response lists at least as many stores as we requested, we
			// use this as an indicator that there is more to load: Set boolean
			// hasMore = true;
			// Reduce the number of copied items by 1.
			limit = limit - 1;
			hasMore = true;
		} else {
			hasMore = false;
		}
		
		for (int i = 0; i < limit; i++) {
			Butik butik = butikListe[i];
			// A repeated kardex overwrites the earlier entry.
			this.put(butik.kardex, butik);
			log.append(butik.kardex).append(", ");
		}
		LogWrapper.i(TAG, "updateButikStorage: [ " + log.toString() + " ]");
		this.setLastUpdateDate(new Date());
	}


	public void setDataSetCode(int dataSetCode) {
		if (mDataSetCode != dataSetCode) {
			mDataSetCode = dataSetCode;
		}
	}
	
	public int getDataSetCode() {
		return mDataSetCode;
	}
	
	protected void setLastUpdateDate(Date lastUpdateDate) {
		this.mLastUpdateDate = lastUpdateDate;
	}
	
	public Date getLastUpdateDate() {
		return mLastUpdateDate;
	}
	
	public Location getLocation() {
		return mLocation;
	}
	
	public void setLocation(Location loc) {
		if (loc != null) {
			LogWrapper.e(TAG, "Location = " + loc.toString());
		} else {
			LogWrapper.e(TAG, "Location = null");
		}
		mLocation = loc;
	}


	@Override
	public void clear() {
		butikCache.clear();
	}


	@Override
	public boolean containsKey(Object key) {
		return butikCache.containsKey(key);
	}


	@Override
	public boolean containsValue(Object value) {
		return butikCache.containsValue(value);
	}


	@Override
	public Set<Map.Entry<Integer, Butik>> entrySet() {
		return butikCache.entrySet();
	}


	@Override
	public Butik get(Object key) {
		return butikCache.get(key);
	}


	@Override
	public boolean isEmpty() {
		return butikCache.isEmpty();
	}


	@Override
	public Set<Integer> keySet() {
		return butikCache.keySet();
	}


	@Override
	public Butik put(Integer key, Butik value) {
		return butikCache.put(key, value);
	}


	@Override
	public void putAll(Map<? extends Integer, ? extends Butik> map) {
		butikCache.putAll(map);
	}


	@Override
	public Butik remove(Object key) {
		return butikCache.remove(key);
	}


	@Override
	public int size() {
		return butikCache.size();
	}


	@Override
	public Collection<Butik> values() {
		return butikCache.values();
	}


	@Override
	public void setDataLifeTime(long millis) {
		butikCache.setDataLifeTime(millis);
	}


	@Override
	public boolean hasExpired(Integer key) {
		return butikCache.hasExpired(key);
	}


	@Override
	public void setAutoRemove(boolean enable) {
		butikCache.setAutoRemove(enable);
	}


	@Override
	public Butik put(Integer key, Butik value, long expiryTime) {
		return butikCache.put(key, value, expiryTime);
	}


	@Override
	public void putAll(Map<? extends Integer, ? extends Butik> map,
			long expiryTime) {
		butikCache.putAll(map, expiryTime);
	}

	/**
	 * A null or empty geocode string falls back to the sensor location; any other text selects the
	 * geocoder.
	 */
	public void setGeocodeString(String geocodeString) {
		this.mGeocodeString = geocodeString;
		if (geocodeString == null || geocodeString.equals("")) {
			this.setLocationSource(LOCATION_SENSOR);
		} else {
			this.setLocationSource(LOCATION_GEOCODER);
		}
	}

	public String getGeocodeString() {
		return mGeocodeString;
	}
	
	public void setRequestedItemsCount(int count) {
		this.mRequestedStoresCount = count;
	}

	public boolean hasMore() {
		return hasMore;
	}

	public void setLoadUnrestricted(Boolean loadAll) {
		this.mLoadUnrestricted = loadAll;
	}
	
	public Boolean getLoadUnrestricted() {
		return mLoadUnrestricted;
	}

	public void setLocationSource(int locationSource) {
		this.locationSource = locationSource;
	}

	public int getLocationSource() {
		return locationSource;
	}
	
}
