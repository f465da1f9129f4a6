/*
 * Caches the resource at mUrl through SDCardCache in the background, passing along this task and
 * the image recipient. Once the background work ends, the recipient is applied unless the task was
 * cancelled, and the base task then does its own finishing.
 */
package dk.tallazo.coop.generic.core;

import android.app.Activity;
import android.content.Context;

public class LoadResourceTask extends BaseDialogTask {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = LoadResourceTask.class.getSimpleName();

	private String mUrl;
	private SDCardCache.ImageRecipient mImageRecipient;
	private Context mContext = null;

	public LoadResourceTask(Activity caller, OnTaskFinishedListener onFinishedListener, boolean useProgressDialog, String progressDialogTitle, String progressDialogMessage,
			boolean indeterminate, boolean isCancelable, String url, SDCardCache.ImageRecipient imageRecipient) {
		super(caller, onFinishedListener, useProgressDialog, progressDialogTitle, progressDialogMessage, indeterminate, isCancelable);
		this.mUrl = url;
		this.mImageRecipient = imageRecipient;
	}

	/**
	 * Builds the task without an activity, progress dialog or finish listener. Only this
	 * constructor sets mContext; the other leaves it null for the cache call.
	 */
	public LoadResourceTask(Context context, String url, SDCardCache.ImageRecipient imageRecipient) {
		super(null, null, false, null, null, false, false);
		this.mUrl = url;
		this.mImageRecipient = imageRecipient;
		this.mContext = context;
	}

	@Override
	protected Object doInBackground(String... arg0) {
		long timeStart = System.currentTimeMillis();
		SDCardCache.cacheFileFromUrl(mContext, null, mUrl, this, mImageRecipient);
		long timeEnd = System.currentTimeMillis();
		long deltaTime = timeEnd - timeStart;
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		// mCancelled is inherited from the base task. Only the recipient step is skipped on
		// cancellation; the base onPostExecute below runs in both cases.
		if (!mCancelled) {
			mImageRecipient.apply();
		}
		super.onPostExecute(result);
	}
}
