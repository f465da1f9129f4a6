/*
 * Runs background work as an AsyncTask that can show a progress dialog owned by the calling
 * activity, and reports the outcome to an OnTaskFinishedListener. onPreExecute clears the error
 * flag and, when hasDialog is set, builds and shows the dialog. Subclasses implement
 * doInBackground and call setErrorCondition(true) on failure; onPostExecute reads that flag to
 * choose onTaskCompleted or onError, then dismisses the dialog. Progress arrives as a [max,
 * current] pair through publishProgressProxy. Cancelling the dialog opens a prompt that either
 * stops the task or shows the progress dialog again.
 */
package dk.tallazo.coop.generic.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;

import java.lang.ref.WeakReference;

public abstract class BaseDialogTask extends AsyncTask<String, Integer, Object> {
	private static final String LOG_TAG = BaseDialogTask.class.getSimpleName();
	/**
	 * Set only by cancelTask; the prompt's stop button calls AsyncTask.cancel directly and leaves
	 * this false.
	 */
	protected boolean mCancelled = false;
	/**
	 * Set true by onPostExecute and onCancelled; the cancel prompt reads it so it does not reopen
	 * the dialog after the task has ended.
	 */
	protected boolean mFinished = false;

	public interface OnTaskFinishedListener {
		public void onTaskCompleted(BaseDialogTask task, Object result); 
		public void onTaskCancelled(BaseDialogTask task, Object result);
		public void onError(BaseDialogTask baseDialogTask, Object result);
	}
	
	protected WeakReference<Activity> weakActivity;
	
	protected String title;
	protected String message;
	protected boolean indeterminate;
	protected boolean cancellable;
	protected boolean hasDialog;
	/**
	 * Written by subclasses from doInBackground and read in onPostExecute to route the result to
	 * onError instead of onTaskCompleted.
	 */
	protected boolean errorCondition = false;
	/**
	 * onProgressUpdate writes the percentage text here only when a dialog is in use and this field
	 * is non-null.
	 */
	protected TextView percentIndicator;
	protected OnTaskFinishedListener onFinishedListener;
	/**
	 * Assigned by initDialog; it stays null when hasDialog is false, which dismissDialog and
	 * onProgressUpdate both tolerate.
	 */
	protected Dialog dialog;
	
	public BaseDialogTask(	Activity caller, 
							OnTaskFinishedListener onFinished,
							boolean hasDialog,
							String title, 
							String message, 
							boolean indeterminate,
							boolean cancellable) {
		// A weak reference does not keep the activity alive; getActivityOrThrow decides what a
		// cleared reference means.
		weakActivity = new WeakReference<Activity>(caller);
		this.onFinishedListener = onFinished;
		this.hasDialog = hasDialog;
		this.title = title; 
		this.message = message;
		this.indeterminate = indeterminate;
		this.cancellable = cancellable;		
	}

	public void cancelTask() {
		// cancel(false) lets doInBackground run to its end; AsyncTask then calls onCancelled
		// instead of onPostExecute.
		super.cancel(false);
		mCancelled = true;
	}
	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		setErrorCondition(false);
		if (hasDialog) {
			// This local shadows the field, but initDialog also stores the same ProgressDialog in
			// the field, so dismissDialog can reach it later.
			Dialog dialog = initDialog();
			dialog.show();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// Marked finished before the listener runs, so a pending cancel prompt will not reopen the
		// dialog.
		this.setFinished(true);
		if (this.onFinishedListener != null) {
			// The flag set in doInBackground decides the callback; on error, the subclasses pass
			// their "Exception: message" string as the result.
			if (!errorCondition) {
				this.onFinishedListener.onTaskCompleted(this, result);
			} else {
				this.onFinishedListener.onError(this, result);
			}
		}
		if (hasDialog) {
			dismissDialog();
		}
		
		}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		this.setFinished(true);
		if (this.onFinishedListener != null) {
			this.onFinishedListener.onTaskCancelled(this, null);
		}		
		// Called whether or not hasDialog is set; with no dialog the field is null and nothing
		// happens.
		dismissDialog();
	}
	
	
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Values must be [max, current]; with fewer than two, both stay 0, so the label is blanked
		// and the progress bar is set to 0 of 0.
		int max = 0;
		int cur = 0;
		if (values != null) {
			if (values.length > 1) {
				max = values[0];
				cur = values[1];
			}
		}
		if (hasDialog) {
			if (percentIndicator != null) {
				String percentage = "";
				if (max!=0) {
					String stringWillLoad = getActivityOrThrow().getString(R.string.loading_string_will_load);
					// Example: values (40, 13) give 13/40 = 0.325, times 100 is 32.5, rounded up
					// to 33, shown as the will-load text followed by "33%".
					int ceil = (int) Math.ceil(((float)cur / (float)max) * 100.0);
					percentage = String.format("%s %d%%", stringWillLoad, ceil);
				}
				if (percentIndicator.getVisibility() != View.VISIBLE) {
					percentIndicator.setVisibility(View.VISIBLE);
				}
				percentIndicator.setText(percentage);
			}
		}
		// Independent of hasDialog: when no dialog was built the field is null and this check
		// fails.
		if (dialog instanceof ProgressDialog) {
			ProgressDialog pd = (ProgressDialog) dialog;
			pd.setMax(max);
			pd.setProgress(cur);
		}
	}

	
	/**
	 * See: AsyncTask#publishProgress(Progress... values)
	 * as this method is declared 'protected' in superclass.
	 */
	public void publishProgressProxy(Integer... values) {
		// publishProgress is protected in AsyncTask; this lets code outside the task report
		// progress, which is then delivered to onProgressUpdate on the UI thread.
		this.publishProgress(values);
	}

	/**
	 * Returns null when the activity is gone and the task has no dialog; it throws only when a
	 * dialog needs the activity.
	 */
	public Activity getActivityOrThrow() {
		Activity ret = weakActivity.get();
		if (ret == null) {
			if (ret == null && hasDialog) {
				throw new RuntimeException("Context disappeared!");
			}
		} 
		return ret;
	}
	
	protected Dialog initDialog() {
			Activity activity = getActivityOrThrow();
			// The dialog is always a ProgressDialog, so the instanceof check below always passes.
			dialog = new ProgressDialog(activity);
			dialog.setOwnerActivity(activity);
			dialog.setTitle(title);
			dialog.setCancelable(cancellable);
			dialog.setOnCancelListener(new DialogCancelListener(this, dialog));
			if (dialog instanceof ProgressDialog) {
				ProgressDialog pd = (ProgressDialog) dialog;
				// An indeterminate task gets a spinner; otherwise it gets a horizontal bar that
				// onProgressUpdate fills from max and current.
				pd.setProgressStyle(indeterminate ? 
						ProgressDialog.STYLE_SPINNER : 
						ProgressDialog.STYLE_HORIZONTAL);
				pd.setMessage(message);
				pd.setIndeterminate(indeterminate);
			}
		return dialog;
	}
	
	/**
	 * Holds the task as a plain AsyncTask, so stopping goes through cancel(false) and reaches
	 * onCancelled, not cancelTask.
	 */
	private class DialogCancelListener implements Dialog.OnCancelListener {
		
		protected AsyncTask parentTask;
		protected Dialog dialog;
		
		public DialogCancelListener (AsyncTask parentTask, Dialog dialog) {
			this.parentTask = parentTask;
			this.dialog = dialog;		
		}
		
		@Override
		public void onCancel(final DialogInterface dialog) {
			// Stop cancels the task without interrupting it. Resume, or dismissing the prompt,
			// shows the progress dialog again while the task runs, because cancelling had closed it.
			Activity activity = getActivityOrThrow();
			AlertDialog.Builder dialogCancelOrContinue = new AlertDialog.Builder(activity);
			dialogCancelOrContinue.setTitle(R.string.loading_screen_cancel_prompt);
			dialogCancelOrContinue.setPositiveButton(
					R.string.loading_screen_cancel_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling without interrupting means doInBackground finishes its
							// current work; onCancelled then notifies the listener with a null
							// result.
							parentTask.cancel(false);
						}
					});
			dialogCancelOrContinue.setNegativeButton(
					R.string.loading_screen_cancel_resume,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface thisDialog, int which) {
							thisDialog.dismiss();
							// The task may have finished while the prompt was open; reshowing the
							// dialog then would leave it with nothing to dismiss it.
							if (!isFinished()) {
								DialogCancelListener.this.dialog.show();
							}
						}
					});
			dialogCancelOrContinue.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface thisDialog) {
					thisDialog.dismiss();
					if (!isFinished()) {
						DialogCancelListener.this.dialog.show();
					}
				}
			});
			dialogCancelOrContinue.show();		
		}
	}
	
	protected void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		} 
	}
	
	
	protected void setErrorCondition(boolean error) {
		this.errorCondition = error;
	}

	protected boolean getErrorCondition() {
		return this.errorCondition;
	}

	
	public void setFinished (boolean finished) {
		mFinished = finished;
	}
	
	
	public boolean isFinished() {
		return mFinished;
	}

}
