// Stand-in for the old Facebook Android SDK (com.facebook.android), a sign-in service that can't be had here.
package com.facebook.android;

/**
 * An error that carries only a message.
 */
public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
