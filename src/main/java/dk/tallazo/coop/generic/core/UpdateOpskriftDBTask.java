/*
 * Brings the local recipe (Opskrift) table in line with the server, as a background dialog task
 * that reports its progress in an ongoing status-bar notification. doInBackground downloads the
 * server's MD5 list and writes it into a freshly recreated MD5ListItem table inside one
 * transaction. It then deletes the ids the dao marks as obsolete and downloads full records for
 * modified and new ids, in batches of ten, each batch committed in its own SQLite transaction.
 * Progress moves from 5% after the list download, to 20% after deletion, then across the batches
 * up to 100%. The static instance allows only one unfinished task at a time.
 */
package dk.tallazo.coop.generic.core;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import dk.tallazo.android.core.LogWrapper;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.FrontPageActivity;
import dk.tallazo.coop.generic.core.webservice.COOPResponse;
import dk.tallazo.coop.generic.core.webservice.COOPWebService;
import dk.tallazo.coop.generic.data.entities.BaseEntity;
import dk.tallazo.coop.generic.data.entities.opskrift.MD5ListItem;
import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.dao.OpskriftIntegerDao;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * This task will update the database recipe (opskrift) records with those that have changes.
 * The task is kept in a static variable and handed out as a singleton, so that it stays
 * accessible from other UI components; a new task cannot be created until the current
 * instance is finished.
 * <br/>
 * The work is split into a few sub classes responsible for various functions:
 * <ul>
 * <li>filling a temporary table with the MD5 list from the remote server</li>
 * <li>deleting outdated records</li>
 * <li>downloading those records which have been either updated or added</li>
 * </ul>
 */
public class UpdateOpskriftDBTask extends BaseDialogTask {
	private static final String LOG_TAG = UpdateOpskriftDBTask.class.getSimpleName();

	/** id for notificaton manager */
	private static final int NOTIFICATION_ID = 42;

	/** number of recipe ids requested from the server at once */
	private static final int NUMBER_OF_IDS_IN_SINGLE_REQUEST = 10;

	/**
	 * Shared across callers; getInstance replaces it only when it is null or the previous task
	 * reports isFinished().
	 */
	private static UpdateOpskriftDBTask instance = null;
	
	/**
	 * Both notification fields are set only by setupProgressNotification, so they stay null when
	 * it found no activity, and the progress and finish hooks then skip all notification work.
	 */
	private Notification notification;
	private NotificationManager notificationManager;
	
	/**
	 * Source of the MD5 list that doInBackground downloads first.
	 */
	private String url = COOPWebService.DOWNLOAD_RECIPES_MD5_LIST;
	
	/**
	 * Returns null, and logs a warning with a stack trace, when the current instance is still
	 * running, so callers must check the result before executing it.
	 */
	public static UpdateOpskriftDBTask getInstance (
				Activity caller,
				OnTaskFinishedListener onFinished,
				boolean hasDialog,
				String dialogTitle,
				String dialogMessage,
				boolean indeterminateProgress,
				boolean dialogCancelable) {
		UpdateOpskriftDBTask ret = null;

		if (instance == null || instance.isFinished()) {
			LogWrapper.d(LOG_TAG, "created new UpdateOpskriftDBTask");
			instance = new UpdateOpskriftDBTask(
							caller, onFinished, 
							hasDialog, dialogTitle, dialogMessage, 
							indeterminateProgress, dialogCancelable);
			ret = instance;
		} else {
			LogWrapper.w(LOG_TAG, "Requested UpdateOpskriftDBTask while one is still running!", new Exception());
		}
		
		return ret;
	}
	
	
	private UpdateOpskriftDBTask (
				Activity caller, 
				OnTaskFinishedListener onFinished, 
				boolean hasDialog, 
				String dialogTitle, 
				String dialogMessage, 
				boolean indeterminateProgress,
				boolean dialogCancelable) {
		super(caller, onFinished, hasDialog, dialogTitle, dialogMessage, indeterminateProgress, dialogCancelable);
		
		// Must run before onPreExecute, because setupProgressNotification reads
		// NotificationTextColorWorkaround.notification_text_color for both text views.
		NotificationTextColorWorkaround.extractColors(caller);
	}
	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		setupProgressNotification();
	}
	


	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		// Removes the ongoing notification once the task ends, whether it produced a summary or an
		// empty string.
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}



	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		// values[0] is the bar maximum and values[1] the amount done; with fewer than two values
		// the bar is drawn as 0 of 0.
		int progressTotal = 0;
		int progressDone = 0;

		if (values != null && values.length > 1) {
			progressTotal = values[0];
			progressDone = values[1];
		}

		if (notification != null && notificationManager != null) {
			notification.contentView.setProgressBar(R.id.status_progress,
					progressTotal,
					progressDone,
					false);

			String stringPercentsDone = 
					getActivityOrThrow().getString(
							R.string.percents_format, 
							progressDone);
			notification.contentView.setTextViewText(R.id.percentage_text, stringPercentsDone);
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}



	@Override
	protected Object doInBackground(String... params) {
		String updateSummary = "";
		
		long startMillis = System.currentTimeMillis();
		
		try {
			
			// first: download MD5 list
			Type type = new TypeToken<COOPResponse<MD5ListItem[]>>() {}.getType();
			Activity activity = getActivityOrThrow();
			MD5ListItem[] md5ObjectArray = COOPWebService.getEntity(activity, url, type);
	
			// 5 of 100 after the MD5 list arrives; 20 after deletion; the batches in
			// UpdateItemsCallable cover the remaining 80.
			publishProgress(100, 5);
	
			DatabaseHelper databaseHelper = MyApplication.getInstance().getDatabaseHelper();
			OpskriftIntegerDao dao = (OpskriftIntegerDao) databaseHelper.getDao(Opskrift.class);
		
			// finding IDs of existing entries
			long timeGetAllIdsFromDBBeginn = System.currentTimeMillis();
			
			// Captured before anything is deleted, so the same snapshot feeds both
			// getItemsToDeleteList and getItemsToAddList.
			List<Integer> allPersistedIdsList = dao.getAllPersistedIdsList();
			
			long timeGetAllIdsFromDBTimespan = System.currentTimeMillis() - timeGetAllIdsFromDBBeginn;
		
			// filling temporary table with MD5 data
			ConnectionSource connectionSource = databaseHelper.getConnectionSource();
			// The whole MD5 table rebuild runs in one transaction, so a failing insert leaves no
			// half-filled list behind.
			Integer actualDownloadedItemsCount = (Integer) TransactionManager.callInTransaction(
					connectionSource, 
					new InsertMD5ListCallable(databaseHelper, md5ObjectArray));

			// deleting obsolete entries
			List<Integer> deletedItemsIds = dao.getItemsToDeleteList(allPersistedIdsList, md5ObjectArray);
			connectionSource = databaseHelper.getConnectionSource();
			// deletedRows is the value returned by dao.deleteIds and is reported as the deleted
			// count in the summary.
			Integer deletedRows = (Integer) TransactionManager.callInTransaction(
					connectionSource, 
					new DeleteItemsCallable(databaseHelper, deletedItemsIds));
			
			publishProgress(100, 20);
			
			// downloading all the remaining items
			List<Integer> updatedItemsIds = dao.getItemsToModifyList();
			// Both counts are taken before addAll, so the summary still reports updated and new
			// items separately even though one merged list is downloaded.
			int updatedItemsCount = updatedItemsIds.size();
			List<Integer> newItemsIds = dao.getItemsToAddList(allPersistedIdsList, md5ObjectArray);
			int newItemsCount = newItemsIds.size();
			updatedItemsIds.addAll(newItemsIds);

			// downloading full records for items from MD5 list that have been modified or added
			connectionSource = databaseHelper.getConnectionSource();
			// Called directly rather than through TransactionManager, because the callable opens
			// and commits one SQLite transaction per batch; a failure in a later batch keeps the
			// batches already stored.
			Callable<Object> call = new UpdateItemsCallable(databaseHelper, updatedItemsIds, this);
			call.call();
			
			// Formatted from the new, updated and deleted counts and returned as the task result;
			// any exception above leaves it as the empty string.
			updateSummary = getActivityOrThrow()
					.getString(R.string.update_summary, newItemsCount, updatedItemsCount, deletedRows);
			
			LogWrapper.d(LOG_TAG, updateSummary);
			
			publishProgress(100, 100);
			
		} catch (Exception ex) {
			Log.e(LOG_TAG, "exception while updating DB", ex);
		}
		
		return updateSummary;
	}
	

	/**
	 * An inner, non-static class because call() uses getActivityOrThrow and makeOpskriftUrl of the
	 * enclosing task.
	 */
	public class UpdateItemsCallable implements Callable<Object> {
		private DatabaseHelper databaseHelper;
		private Dao<Opskrift, Integer> dao;
		private List<Integer> itemIds;
		/**
		 * Receives the batch progress through publishProgressProxy.
		 */
		private final BaseDialogTask parentTask;
		
		public UpdateItemsCallable(DatabaseHelper helper, List<Integer> updatedItemsIds, BaseDialogTask task) throws SQLException {
			databaseHelper = helper;
			this.itemIds = updatedItemsIds;
			this.parentTask = task;
			dao = databaseHelper.getDao(Opskrift.class);
		}
		
		public Object call() throws Exception {
			List<Integer> tempList = new ArrayList<Integer>(itemIds); // needed because original list is modified (items are being removed)
			
			int itemsCount = 0;
			String opsUrl = null;
			
			// rounded up, so that a last partial portion is counted too
			int numberOfPortions = (tempList.size() + NUMBER_OF_IDS_IN_SINGLE_REQUEST - 1) / NUMBER_OF_IDS_IN_SINGLE_REQUEST;
			// With 23 ids numberOfPortions is (23 + 9) / 10 = 3; batches of 10, 10 and 3 move
			// progress to 20 + 80/3 = 46, then 20 + 160/3 = 73, then 100. With no ids the loop
			// never runs, so the division by zero is never reached.
			int iterationsCount = 0;
			Iterator<Integer> it = tempList.iterator();
			while (it.hasNext()) {
				StringBuilder idsListString = new StringBuilder(NUMBER_OF_IDS_IN_SINGLE_REQUEST * 5); // just approximate estimate
				// localCounter reaches 0 right after the tenth id and breaks before a comma is
				// added, and the final id of the list gets none either, so every batch is a plain
				// comma-separated list such as "4,7,9".
				for(int localCounter = NUMBER_OF_IDS_IN_SINGLE_REQUEST; it.hasNext();) {
					idsListString.append(it.next());
					it.remove();
					if (--localCounter <= 0) {
						break;
					}
					if (it.hasNext()) {
						idsListString.append(",");
					}
				}
				iterationsCount++;
				opsUrl = makeOpskriftUrl(idsListString.toString());
				
				Type type = new TypeToken<COOPResponse<Opskrift[]>>() {}.getType();
				Activity activity = getActivityOrThrow();
				// A download or parse failure here propagates out of call() before this batch's
				// transaction is begun, and doInBackground's catch ends the whole update.
				Opskrift[] opskriftObject = COOPWebService.getEntity(activity, opsUrl, type);

				SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
				writableDatabase.beginTransaction();
				
				for ( Opskrift ops : opskriftObject ) {
					// A recipe that fails to persist is logged and skipped; itemsCount counts only
					// the stored ones, and the batch is still marked successful.
					try {
						BaseEntity.persistEntitiesRecursively(databaseHelper, 1, null, null, Opskrift.class, ops);
						itemsCount++;
					} catch (Exception e) {
						Log.e(LOG_TAG, "Exception storing opskrieft: id = " + ops.id, e);
					}
				} //  end for
				
				writableDatabase.setTransactionSuccessful();
				writableDatabase.endTransaction();
				
				parentTask.publishProgressProxy(100, 20 + (iterationsCount * 80 / numberOfPortions));
			}
		
			return itemsCount;
		}
	}

	/**
	 * Returns whatever dao.deleteIds returns; doInBackground casts it to Integer.
	 */
	public static final class DeleteItemsCallable implements Callable<Object> {
		private DatabaseHelper databaseHelper;
		private Dao<Opskrift, Integer> dao;
		private List<Integer> itemIds;
		
		public DeleteItemsCallable(DatabaseHelper helper, List<Integer> ids) throws SQLException {
			databaseHelper = helper;
			itemIds = ids;
			dao = databaseHelper.getDao(Opskrift.class);
		}
		
		public Object call() throws Exception {
			return dao.deleteIds(itemIds);
		}
	}

	/**
	 * The string resource is URL-decoded into a format template and String.format inserts the
	 * comma-separated ids; if UTF-8 decoding throws, the empty string is returned.
	 */
	protected String makeOpskriftUrl(String idsList) {
		String henterOpskrifter = "";
		try {
			String henterOpskrifterTemplate = URLDecoder.decode(
					MyApplication.getContext().getString(R.string.henter_opskrift_url), "UTF-8");
			
			LogWrapper.i(LOG_TAG, henterOpskrifterTemplate);
			henterOpskrifter = String.format(henterOpskrifterTemplate, idsList);
			LogWrapper.i(LOG_TAG, "henterOpskrifterUrl = " + henterOpskrifter);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
		return henterOpskrifter;
	}
	

	/**
	 * Wraps createTemporaryMD5ListTable as a Callable so doInBackground can run it through
	 * TransactionManager.callInTransaction.
	 */
	public static final class InsertMD5ListCallable implements Callable<Object> {
		private DatabaseHelper databaseHelper;
		private Dao<Opskrift, Integer> dao;
		private final MD5ListItem[] md5ListObject;

		
		public InsertMD5ListCallable(DatabaseHelper helper, MD5ListItem[] md5ListObject) throws SQLException {
			databaseHelper = helper;
			this.md5ListObject = md5ListObject;
			
			dao = helper.getDao(Opskrift.class);
		}
		
		public Object call() throws Exception {
			return createTemporaryMD5ListTable(md5ListObject, databaseHelper);
		}
	}



	/**
	 * Dropping with ignoreErrors set to true tolerates a missing table, and recreating it means
	 * the table holds only the list just downloaded; returns the number of items persisted, 0 for
	 * an empty array.
	 */
	protected static int createTemporaryMD5ListTable(MD5ListItem[] md5ListObject, DatabaseHelper helper) throws SQLException {
		int counter = 0;
		
		TableUtils.dropTable(helper.getConnectionSource(), MD5ListItem.class, true);
		TableUtils.createTableIfNotExists(helper.getConnectionSource(), MD5ListItem.class);

		for (MD5ListItem item : md5ListObject) {
			BaseEntity.persistEntitiesRecursively(helper, 1, null, null, MD5ListItem.class, item);
			counter++;
		}
		
		return counter;
	}
	

	private void setupProgressNotification () {
		Activity activity = getActivityOrThrow();
		
		// Without an activity nothing is built, and the notification and manager fields remain
		// null.
		if (activity != null) {
			Intent intent = new Intent(weakActivity.get(), FrontPageActivity.class);
	
			
			Context applicationContext = activity.getApplicationContext();
			
			PendingIntent pendingIntent = PendingIntent.getActivity(
					applicationContext, 
					0,
					intent, 
					0);
			
			String stringUpdatingRecipesDatabase = activity.getString(R.string.updating_recipes_database_);
			notification = new Notification(R.drawable.icon, stringUpdatingRecipesDatabase, System.currentTimeMillis());
					
			// FLAG_ONGOING_EVENT keeps the notification from being dismissed by the user;
			// onPostExecute removes it by NOTIFICATION_ID.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			
			notification.contentView = new RemoteViews(applicationContext.getPackageName(), R.layout.notification_download_progress);
			notification.contentIntent = pendingIntent;
			
			
			// set values for the created instance
			notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.icon);
			notification.contentView.setTextViewText(R.id.status_text, stringUpdatingRecipesDatabase);
			
			
			String stringPercents = activity.getString(R.string.percents_format, 0);
			notification.contentView.setTextViewText(R.id.percentage_text, stringPercents);
			// Starts at 0 of 100, the same scale every publishProgress call in this task uses.
			notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
			
			Integer color = NotificationTextColorWorkaround.notification_text_color;
			notification.contentView.setTextColor(R.id.status_text, color);
			notification.contentView.setTextColor(R.id.percentage_text, color);
			
			notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

}
