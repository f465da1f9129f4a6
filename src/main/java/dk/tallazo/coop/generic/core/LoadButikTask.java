/*
 * Fetches a single store (Butik) from the web service by its kardex number, using a URL built in
 * the constructor. doInBackground returns the parsed store, or sets the error flag and returns a
 * message that includes the URL. ButikStorage reads getKardex to key the loaded store.
 */
package dk.tallazo.coop.generic.core;

import android.app.Activity;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import dk.tallazo.android.core.LogWrapper;
import dk.tallazo.coop.generic.core.rlz.TallazoException;
import dk.tallazo.coop.generic.core.webservice.COOPResponse;
import dk.tallazo.coop.generic.core.webservice.COOPWebService;
import dk.tallazo.coop.generic.data.entities.butik.Butik;

import java.lang.reflect.Type;

public class LoadButikTask extends BaseDialogTask {
	private static final String TAG = LoadButikTask.class.getSimpleName();

	private String url;
	private int mKardex;
	
	public LoadButikTask(	Activity caller, 
							OnTaskFinishedListener onFinished, 
							boolean hasDialog, 
							String title,
							String message, 
							boolean indeterminate, 
							boolean cancellable, 
							int kardex
	) {
		super(caller, onFinished, hasDialog, title, message, indeterminate,
				cancellable);
		this.mKardex = kardex;
		// The kardex is formatted into the URL template once, so the URL stays fixed for the
		// task's life.
		this.url = String.format(COOPWebService.DOWNLOAD_LOADBUTIK, kardex);
	}
	
	public int getKardex() {
		return mKardex;
	}

	@Override
	protected Object doInBackground(String... params) {
		Object result = null;
		try {
			Type responseType = new TypeToken<COOPResponse<Butik>>() {
			}.getType();
			LogWrapper.i(TAG, "url: " + this.url);
			
			Butik butikObject = COOPWebService.getEntity(
					getActivityOrThrow(), this.url, responseType);

			result = butikObject;
		} catch (TallazoException ex) {
			setErrorCondition(true);
			// The URL is appended to the error text so the toast in ButikStorage shows which
			// request failed.
			result = String.format("%s: %s\n url: %s", ex.getClass().getSimpleName(),
					ex.getMessage(),this.url);
		} catch (Exception ex) {
			Log.e(TAG, "exception while loading/storing butik"+this.url, ex);
			setErrorCondition(true);
			result = String.format("%s: %s\n url: %s", ex.getClass().getSimpleName(),
					ex.getMessage(),this.url);
		}
		return result;
	}
}
