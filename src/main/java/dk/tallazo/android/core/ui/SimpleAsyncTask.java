/*
 * The framework calls the three overrides in order: onPreExecute and onPostExecute on the UI
 * thread, around doInBackground on a worker. A subclass puts its work in backgroundTask. If it
 * also overrides onPostExecute, it must call super so that dialogs close and errors show. A failed
 * run delivers a null result, so the subclass should check exception.
 */
package dk.tallazo.android.core.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import dk.tallazo.android.core.LogWrapper;
import dk.tallazo.android.core.NoConnectionException;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.rlz.Utils;

import java.io.IOException;

/**
 * An AsyncTask whose background work may throw. The exception is kept in {@link #exception}, and
 * after the work the task shows it in an error dialog, held in {@link #loadingDialog} until the
 * user dismisses it. With a message id other than -1, a loading dialog shows that message while
 * the work runs.
 */
public abstract class SimpleAsyncTask<Result> extends AsyncTask<Void, Void, Result> {

	private static final String LOG_TAG = SimpleAsyncTask.class.getSimpleName();

	protected final Activity activity;
	protected final int loadingMessageId;
	protected Exception exception;
	protected Dialog loadingDialog;

	public SimpleAsyncTask(Activity activity, int loadingMessageId) {
		this.activity = activity;
		this.loadingMessageId = loadingMessageId;
	}

	protected abstract Result backgroundTask(Void... params) throws Exception;

	@Override
	protected void onPreExecute() {
		// -1 means no loading dialog; loadingDialog then stays null unless an error is shown.
		if (loadingMessageId != -1) {
			loadingDialog = ProgressDialog.show(activity, null, activity.getString(loadingMessageId), true);
		}
	}

	@Override
	protected Result doInBackground(Void... params) {
		try {
			return backgroundTask(params);
		} catch (Exception e) {
			LogWrapper.w(LOG_TAG, "Background task failed", e);
			// Every exception is caught here, so the worker never fails and the result is null.
			exception = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (exception != null) {
			// Connection and I/O failures get the fixed no-connection text; any other exception
			// shows its own message, or "null" when it has none.
			String message = (exception instanceof NoConnectionException || exception instanceof IOException)
					? activity.getString(R.string.noConnectionMessage) : String.valueOf(exception.getMessage());
			loadingDialog = Utils.handleError(activity, activity.getString(R.string.errordialog_title), message);
			loadingDialog.show();
		}
	}
}
