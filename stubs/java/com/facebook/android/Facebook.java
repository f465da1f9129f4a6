// Stand-in for the old Facebook Android SDK (com.facebook.android), a sign-in service that can't be had here.
// authorize grants a local token at once, and dialog completes as if the user had posted.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * authorize keeps a token built from the app id, a bar and the current milliseconds; dialog
 * returns post ids built from the action, an underscore and a count starting at 1 for each
 * instance.
 */
public class Facebook {
    public static final int FORCE_DIALOG_AUTH = -1;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;
    private String accessToken;
    private int posts;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        accessToken = appId + "|" + System.currentTimeMillis();
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        listener.onComplete(values);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        Bundle values = new Bundle();
        values.putString("post_id", action + "_" + (++posts));
        listener.onComplete(values);
    }
}
