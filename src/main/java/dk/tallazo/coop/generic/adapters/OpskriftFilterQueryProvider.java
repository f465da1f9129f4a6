/*
 * Runs filter queries for a cursor adapter. Each runQuery first shows a progress view on the
 * owning activity's UI thread. It then applies the constraint to the application's
 * OpskriftFilterBase for the stored filter type, fetches that filter's cursor, records its row
 * count, and hides the progress view again. The activity is held only through a WeakReference, so
 * the progress updates are skipped once it is gone. The count is an AtomicInteger because runQuery
 * runs on the filter's worker thread while getCount may be read from another thread.
 */
package dk.tallazo.coop.generic.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.FilterQueryProvider;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.db.OpskriftFilterBase;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class OpskriftFilterQueryProvider implements FilterQueryProvider {
	/**
	 * Passing exactly this string to runQuery re-runs the filter with its current query string
	 * left unchanged.
	 */
	public static final String DONT_CHANGE_CONSTRAINT = "#$%UNCHANGED%$#";
	private static final String TAG = OpskriftFilterQueryProvider.class.getSimpleName();
	private WeakReference<Activity> mWeakActivity;
	
	private int mFilterType;

	private AtomicInteger mCount = new AtomicInteger(0);

	public OpskriftFilterQueryProvider(Activity activity, int filterType) {
		this.mWeakActivity = new WeakReference<Activity>(activity);
		this.mFilterType = filterType;
	}
	
	public Cursor runQuery(CharSequence constraint) {
		Cursor cursor = null;
		try {
			final Activity activity = mWeakActivity.get();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						View progress = activity.findViewById(R.id.search_progress);
						if (progress != null) {
							progress.setVisibility(View.VISIBLE);
						}
					}});
			}
			
			OpskriftFilterBase filter = MyApplication.getInstance().getOpskriftFilter(mFilterType);
			// The constraint must be non-null, since equals is called on it.
			if (!constraint.equals(DONT_CHANGE_CONSTRAINT)) {
				filter.setQueryString(constraint);
			}
			cursor = filter.getCursor();
			// A null cursor leaves the previous count in place.
			if (cursor != null) {
				mCount.set(cursor.getCount());
			}
			
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						View progress = activity.findViewById(R.id.search_progress);
						if (progress != null) {
							progress.setVisibility(View.INVISIBLE);
						}
					}});
			}
		} catch (SQLException e) {
			Log.e(TAG, "runQuery", e);
		}
		return cursor;
	}
	
	/**
	 * Row count of the last non-null cursor, or 0 before any query has returned one.
	 */
	public int getCount() {
		return mCount.get();
	}
}
