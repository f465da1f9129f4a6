/*
 * A checked exception with no message or cause; callers tell it apart by type alone, as
 * SimpleAsyncTask does.
 */
package dk.tallazo.android.core;

/**
 * Thrown when there is no network connection, or the connection times out. It is not a
 * TallazoException, so callers can catch it apart from the framework's errors.
 */
public class NoConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoConnectionException() {
        super();
    }
}
