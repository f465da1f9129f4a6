package dk.tallazo.android.core;

import android.content.Intent;

/**
 * Hears how the sync with the server at start went, instead of the launcher starting the next
 * Activity itself.
 */
public interface MpxInitDelegate {

    /** The sync went well; nexti is the Intent to start next (null if none was given). */
    public void onSyncAppSuccess(Intent nexti);

    /** The sync failed with the given exception. */
    public void onSyncAppError(Exception exception);
}
