/*
 * Contract for screens that can start and stop a progress indication.
 */
package dk.tallazo.coop.generic.activities;

public interface IProcessIndicator {
    public abstract void startProcessIndication();
    public abstract void stopProcessIndication();
}
