/*
 * Turns text typed into a search field into a request for a store list. On the key-down of an
 * editor action it hides the keyboard and geocodes the text. It then uses the single match, lets
 * the user pick among several in a dialog, or shows a toast that nothing was found. A chosen
 * address becomes a Location, which requestStoresListForLocation records in ButikStorage as the
 * geocoder source before starting the store update through MyApplication. An empty field instead
 * resets ButikStorage to the sensor location. The process indicator is started when a lookup
 * begins and stopped on cancel, on no match and on geocoding failure.
 */
package dk.tallazo.coop.generic.core.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.IProcessIndicator;
import dk.tallazo.coop.generic.core.BaseDialogTask;
import dk.tallazo.coop.generic.core.ButikStorage;
import dk.tallazo.coop.generic.core.MyApplication;

import java.io.IOException;
import java.util.List;

public final class GeocodingButikSearchController
    implements TextView.OnEditorActionListener
{
    /**
     * Host used for the input method service, the geocoder, dialogs, toasts, string resources and
     * the store update.
     */
    private final Activity mHostActivity;
    protected final IProcessIndicator mIndicator;
    /**
     * Handed to every store update started by requestStoresListForLocation.
     */
    private final BaseDialogTask.OnTaskFinishedListener mOnTaskFinishedListener;
    
    
    public GeocodingButikSearchController(Activity hostActivity, IProcessIndicator indicator, 
            BaseDialogTask.OnTaskFinishedListener onTaskFinishedListener)
    {
        mHostActivity = hostActivity;
        mIndicator = indicator;
        mOnTaskFinishedListener = onTaskFinishedListener;
    }
    
    /* (non-Javadoc)
     * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
     */
    @Override
    public boolean onEditorAction(final TextView textView, int actionId, KeyEvent event)
    {
        try{
            // Only the key-down event is handled; a null event or any other action returns false
            // and leaves the field unchanged.
            if(event != null && event.getAction() == KeyEvent.ACTION_DOWN ){
                
                // hide keyboard
                InputMethodManager imm = (InputMethodManager)mHostActivity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textView.getWindowToken(),0);
 
                // get searchString
                String searchText = textView.getText().toString();
                final ButikStorage butikStorage
                        = MyApplication.getInstance().getButikStorage();
                
                // An empty field takes the else branch, which asks for stores around the sensor
                // location and clears the saved geocode text.
                if (searchText != null && !searchText.equals(""))
                {
                    mIndicator.startProcessIndication();
                
                    Geocoder coder = new Geocoder(mHostActivity);
                    // At most 15 matches are asked for. The call throws IOException when geocoding
                    // fails, which the catch below turns into a toast; no match may give null.
                    final List<Address> geoCodingResults 
                            = coder.getFromLocationName(searchText, 15);
                    
                    // Two or more matches go to a pick list, exactly one is used directly, and
                    // null or zero matches fall to the toast branch.
                    if (geoCodingResults != null && geoCodingResults.size() > 1 )
                    {
                        // create an array of strings
                        final String[] items = new String[geoCodingResults.size()];
                        int i = 0;
                        
                        // items keeps the order of geoCodingResults, so the index the dialog
                        // reports selects both the label and its Address.
                        for (Address addr : geoCodingResults)
                            items[i++] = addressToString(addr);
                        
                        
                        AlertDialog.Builder choosePlaceDialog = new AlertDialog.Builder(
                                mHostActivity);
                        
                        String stringChooseTitle 
                            = mHostActivity.getString(R.string.choose_place);
                        choosePlaceDialog.setTitle(stringChooseTitle);
                        choosePlaceDialog.setItems(items,
                                new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int choice)
                            {
                                // requestStoresListForAddress starts the store update and its own
                                // process indication; the chosen label is then saved and written
                                // into the field.
                                requestStoresListForAddress(geoCodingResults.get(choice));
                                butikStorage.setGeocodeString(items[choice]);
                                textView.setText(butikStorage.getGeocodeString());
                            }
                        });
                        
                        // Dismissing the list without a choice starts no update, so the indicator
                        // started for the lookup is stopped here.
                        choosePlaceDialog.setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                mIndicator.stopProcessIndication();
                            }
                        });
                        
                        choosePlaceDialog.show();
                    }
                    else if (geoCodingResults != null && geoCodingResults.size() > 0 )
                    {
                        Address addr = geoCodingResults.get(0);
                        
                        // The label is saved before the update starts and then copied back into
                        // the field, replacing the typed text with the geocoder's wording.
                        butikStorage.setGeocodeString(addressToString(addr));
                        requestStoresListForAddress(addr);
                        textView.setText(butikStorage.getGeocodeString());
                    
                    }// end else 
                    else
                    {
                        String stringNothingIsFound 
                                = mHostActivity.getString(R.string.nothing_is_found);
                        
                        Toast.makeText(mHostActivity, stringNothingIsFound, 
                                Toast.LENGTH_SHORT).show();
                        
                        mIndicator.stopProcessIndication();
                    }
                }else { // empty search string
                   
                   // A null location makes requestStoresListForLocation switch the source back to
                   // the sensor.
                   requestStoresListForLocation(null);
                   butikStorage.setGeocodeString("");
               }
               // The event counts as handled for empty and non-empty text alike.
               return true;
            }// end if KeyEvent.ACTION_DOWN
            return false;
            
        } catch (IOException e)
        {
            // Geocoding could not be done, so the indicator is stopped and the user gets a toast
            // instead of a store list.
            e.printStackTrace();
            mIndicator.stopProcessIndication();
            String stringCantFindAddress 
                    = mHostActivity.getString(R.string.cant_find_address);
            Toast.makeText(mHostActivity, stringCantFindAddress, 
                    Toast.LENGTH_SHORT).show();
        }
        // Reached only after the IOException, which still counts as handled.
        return true;
    }
    
    
    /**
     * Joins the address lines from index 0 up to the first missing one with ", " and cuts the
     * trailing separator. For example, lines "Main St 1" and "1000 City" give "Main St 1, 1000
     * City", and an address with no lines gives an empty string.
     */
    private String addressToString(Address addr)
    {
        StringBuilder itemBuilder = new StringBuilder();
        
        for (int j = 0; ; j++)
        {
            String addressLine = addr.getAddressLine(j);
            
            if (addressLine == null)
                break;
            
            itemBuilder.append(addressLine);
            itemBuilder.append(", ");
        }
        if (itemBuilder.length() > 2)
            itemBuilder.setLength(itemBuilder.length() - 2);
        
        return itemBuilder.toString();
    }
    
    /**
     * Wraps only the latitude and longitude of the Address in a Location with the provider name
     * "geocoding" and requests stores around it.
     */
    public void requestStoresListForAddress(Address adr)
    {
        Location loc = new Location("geocoding");
        loc.setLatitude(adr.getLatitude());
        loc.setLongitude(adr.getLongitude());
        
        requestStoresListForLocation(loc);
    }
    
    
    /**
     * Stores the location before starting the update so that ButikStorage reflects the search. loc
     * is null for an empty search, which goes back to the sensor location.
     */
    public void requestStoresListForLocation(Location loc)
    {
        ButikStorage butikStorage 
                = MyApplication.getInstance().getButikStorage();
        
        butikStorage.setLocationSource(loc == null ? ButikStorage.LOCATION_SENSOR : ButikStorage.LOCATION_GEOCODER);
        butikStorage.setLocation(loc);
        
        // The data set code from ButikStorage, the location (null meaning the sensor) and the
        // fixed arguments here go to MyApplication's update together with mOnTaskFinishedListener.
        MyApplication.getInstance().runButikStorageUpdate(mHostActivity,
                mOnTaskFinishedListener, butikStorage.getDataSetCode(),
                loc, 50000, false);
        
        // Indication starts after the update is requested. Every path goes through here, including
        // the dialog choice, so it is started again even when the lookup already started it.
        mIndicator.startProcessIndication();
    }
}
