/*
 * Keeps one shared view of the device location, fed by the GPS and network providers, and notifies
 * a single Refreshable each time it adopts a new fix. registerRefreshable stores the listener and
 * subscribes the provider adapters for the chosen mode. unregisterRefreshable removes both
 * adapters, but only when the same listener asks. GPS fixes always replace the best location,
 * while network fixes are taken only when no GPS fix exists or it lies more than the refresh rate
 * away in time. The LocationManager is fetched from the application context when the singleton is
 * first built.
 */
package dk.tallazo.coop.generic.core.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import dk.tallazo.coop.generic.core.MyApplication;

import java.util.List;

/**
 * Simplifies location usage
 */
public class LocationHelper
{
    /**
     * Results of checkLocationProviders.
     */
    public static final int LP_STATUS_NO_PROVIDERS = 0;
    public static final int LP_STATUS_NO_GPS = 1;
    public static final int LP_STATUS_GPS_AVAILABLE = 2;

    /**
     * Bit flags for registerRefreshable; MODE_ALL is 3, with both bits set.
     */
    public static final int MODE_COARSE_ONLY = 1 << 0;
    public static final int MODE_FINE_ONLY = 1 << 1;
    public static final int MODE_ALL = MODE_COARSE_ONLY | MODE_FINE_ONLY;
    /**
     * refresh rate in ms
     */
    protected long refreshRate = 5 * 60 * 1000;
    /**
     * used location
     */
    protected Location bestLocation;
    /**
     * Last GPS fix. It is never cleared, so network fixes are compared with it even after GPS
     * stops reporting.
     */
    protected Location fineLocation;
    
    /** updating listener */
    protected Refreshable refreshable;
    
    /**
     * Read when the singleton is created, so the application context must already be available by
     * then.
     */
    private Context ctx = MyApplication.getContext();
    
    /**
     * Minimum movement in meters between updates, passed together with refreshRate to every
     * provider request.
     */
    private int minDistance = 200;
    private LocationManager lm = (LocationManager) ctx
            .getSystemService(Context.LOCATION_SERVICE);

    private static LocationHelper theInstance;
    private LocationAdapter coarseAdapter = new LocationAdapter()
    {
        /**
         * use coarse location only when there is no fine location or their
         * times differ by more than the refresh rate
         */
        public void onLocationChanged(Location location)
        {
            // With a GPS fix at time 0 and the default rate of 300000 ms, a network fix at 200000
            // is ignored and one at 400000 becomes the best location.
            if (fineLocation == null ||
                    Math.abs(location.getTime() - fineLocation.getTime()) >
                        refreshRate)
            {
                bestLocation = location;
                if (refreshable != null)
                {
                    refreshable.refresh();
                }
            }
        }
    };
    private LocationAdapter fineAdapter = new LocationAdapter()
    {
        public void onLocationChanged(Location location)
        {
            // save
            fineLocation = location;
            // use
            bestLocation = location;
            // report
            if (refreshable != null)
            {
                refreshable.refresh();
            }
        }
    };

    // singleton
    public static LocationHelper getInstance()
    {
        // Created on the first call and reused by every later one.
        if (theInstance == null)
        {
            theInstance = new LocationHelper();
        }
        return theInstance;
    }

    private LocationHelper()
    {
    }

    public void registerRefreshable(Refreshable refreshable)
    {
        this.registerRefreshable(refreshable, MODE_ALL);
    }

    public void registerRefreshable(Refreshable refreshable, int mode)
    {
        // Only one listener is kept, so a new registration replaces the previous one.
        this.refreshable = refreshable;
        registerLocationListener(mode);
    }

    public void unregisterRefreshable(Refreshable refreshable)
    {
        // A listener that was already replaced cannot cancel updates that a newer registration
        // depends on. Both adapters are removed, whatever mode was used.
        if (this.refreshable == refreshable)
        {
            unregisterLocationListener();
            this.refreshable = null;
        }
    }

    public Location getLastLocation()
    {
        // Null until a first fix arrives; the value is kept after unregistering.
        return bestLocation;
    }

    /**
     * Latitude then longitude, narrowed to float; null when no fix is known.
     */
    public float[] getLastLocationFloat()
    {
        
        float[] coords;
        
        if (bestLocation == null)
            return null;
        else
        {
            coords = new float[2];
            coords[0]= (float) bestLocation.getLatitude();
            coords[1]= (float) bestLocation.getLongitude();
            return coords;
         }
    }

    
    /**
     * Use this code to check location providers
     * 
     * @return one of <code>LP_STATUS_NO_PROVIDERS, LP_STATUS_NO_GPS,
     * LP_STATUS_GPS_AVAILABLE</code>.
     */
    public int checkLocationProviders()
    {
        List<String> pList = lm.getProviders(true);
        // No enabled provider gives NO_PROVIDERS, an enabled set that includes GPS gives
        // GPS_AVAILABLE, and any other set gives NO_GPS.
        return pList.size() == 0 ? LP_STATUS_NO_PROVIDERS
                : pList.contains(LocationManager.GPS_PROVIDER)
                        ? LP_STATUS_GPS_AVAILABLE : LP_STATUS_NO_GPS;
    }

    /**
     * Opens settings view (some "control panel" with provider options).
     * <p>
     * This redirects the user out of the application.
     * 
     * @param activity
     */
    public void openLocationSettings(Activity activity)
    {
        Intent intent =
            new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }

    /**
     * Registers the location listeners for the given mode.
     * 
     * @param mode One of the following:
     *            <ul>
     *            <li>{@link #MODE_COARSE_ONLY}</li>
     *            <li>{@link #MODE_FINE_ONLY}</li>
     *            <li>{@link #MODE_ALL}</li>
     *            </ul>
     */
    private void registerLocationListener(int mode)
    {
        // A mode of 0 registers nothing; MODE_ALL registers both GPS and network.
        if ((mode & MODE_FINE_ONLY) == MODE_FINE_ONLY)
        {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, refreshRate, minDistance,
                fineAdapter);
            
        }
        if ((mode & MODE_COARSE_ONLY) == MODE_COARSE_ONLY)
        {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                refreshRate, minDistance, coarseAdapter);
        }
    }

    private void unregisterLocationListener()
    {
        lm.removeUpdates(fineAdapter);
        lm.removeUpdates(coarseAdapter);
    }

    /**
     * Empty listener base, so the adapters above override only onLocationChanged.
     */
    class LocationAdapter implements LocationListener
    {
        @Override
        public void onLocationChanged(Location location)
        {
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }
}
