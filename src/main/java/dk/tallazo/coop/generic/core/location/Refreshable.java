/*
 * Callback that LocationHelper invokes whenever it takes a new best location.
 */
package dk.tallazo.coop.generic.core.location;

public interface Refreshable
{
    void refresh();
}
