/*
 * Callback contract: recv delivers a sender, its data and a status flag, and getContext supplies
 * the receiver's Context.
 */
package dk.tallazo.coop.generic.core;

import android.content.Context;

public interface Receiver {
	
	public abstract void recv(final Object sender, final Object data, final boolean status);
	
	public abstract Context getContext();
}
