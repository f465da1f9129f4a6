/*
 * Downloads the current campaign (Kampagne) from a fixed URL and saves each of its recipes to the
 * local database in one transaction. The result is a KampagneWithBitmaps holding the ids of the
 * saved recipes, with an empty thumbnails list. On failure, the error flag is set and the result
 * becomes a "ExceptionName: message" string for the listener's onError.
 */
package dk.tallazo.coop.generic.core;

import android.app.Activity;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;

import dk.tallazo.coop.generic.core.rlz.TallazoException;
import dk.tallazo.coop.generic.core.webservice.COOPResponse;
import dk.tallazo.coop.generic.core.webservice.COOPWebService;
import dk.tallazo.coop.generic.core.webservice.Kampagne;
import dk.tallazo.coop.generic.data.entities.BaseEntity;
import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;
import dk.tallazo.coop.generic.data.presentation.KampagneWithBitmaps;
import dk.tallazo.coop.generic.db.DatabaseHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class LoadAktueltGalleryDataAndImages extends BaseDialogTask {
	private static final String TAG = LoadAktueltGalleryDataAndImages.class.getSimpleName();

	private String url;

	/**
	 * Runs inside the transaction; an exception for one recipe is logged and skipped, so that
	 * recipe's id is simply missing while the others are still saved.
	 */
	class SaveOpskrifterToDBCallable implements Callable<List<Integer>> {
		public final String LOG_TAG = SaveOpskrifterToDBCallable.class.getSimpleName();
		DatabaseHelper mHelper;
		Kampagne mKampagneObject;
		public SaveOpskrifterToDBCallable(Kampagne kampagneObject, DatabaseHelper helper) {
			mHelper = helper;
			mKampagneObject = kampagneObject;
		}
		
		@Override
		public List<Integer> call() throws Exception {
			// A null recipe array would throw here, fail the whole transaction and surface as an
			// error result.
			List<Integer> result = new ArrayList<Integer>(mKampagneObject.opskrifter.length);

			long timeStart = System.currentTimeMillis();
			for (Opskrift ops : mKampagneObject.opskrifter) {
				try {
					ops = (Opskrift) BaseEntity
							.persistEntitiesRecursively(mHelper, 0, null,
									null, ops.getClass(), ops);
					// The id is read after persisting, from the returned entity, and cast to int
					// to fit the list.
					result.add((int) ops.id);
				} catch (Exception ex) {
					Log.e(TAG, "opskrift id: " + ops.id, ex);
				}
			}
			long timeEnd = System.currentTimeMillis();
			long delta = timeEnd - timeStart;
			return result;
		}
	}

	public LoadAktueltGalleryDataAndImages(	Activity caller, 
											OnTaskFinishedListener onFinished, 
											boolean hasDialog, 
											String title, 
											String message,
											boolean indeterminate, 
											boolean cancellable
	) {
		super(caller, onFinished, hasDialog, title, message, indeterminate,
				cancellable);
		this.url = COOPWebService.DOWNLOAD_CAMPAIGN_LIST;
	}

	@Override
	protected Object doInBackground(String... params) {
		KampagneWithBitmaps kampagneWithBitmaps = new KampagneWithBitmaps();
		Object result = kampagneWithBitmaps;
		// Both lists start empty, so a successful result never carries null lists.
		kampagneWithBitmaps.thumbnails = new ArrayList<>();
		kampagneWithBitmaps.ids = new ArrayList<>();
		try {
			Type responseType = new TypeToken<COOPResponse<Kampagne>>() {
			}.getType();
			Kampagne kampagneObject = COOPWebService.getEntity(
					getActivityOrThrow(), this.url, responseType);

			DatabaseHelper helper = MyApplication.getInstance()
					.getDatabaseHelper();
			ConnectionSource connectionSource = helper.getConnectionSource();

			// ORMLite commits when the callable returns and rolls back when it throws, so the ids
			// are only stored on a committed save.
			kampagneWithBitmaps.ids = 
					TransactionManager.callInTransaction(connectionSource, new SaveOpskrifterToDBCallable(kampagneObject, helper));
		} catch (TallazoException ex) {
			setErrorCondition(true);
			result = String.format("%s: %s", ex.getClass().getSimpleName(),
					ex.getMessage());
		} catch (Exception ex) {
			Log.e(TAG, "exception while loading/storing kampaign", ex);
			setErrorCondition(true);
			result = String.format("%s: %s", ex.getClass().getSimpleName(),
					ex.getMessage());
		}
		return result;
	}
}
