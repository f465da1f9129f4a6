/*
 * Empty marker interface; implementing it adds no methods or behavior.
 */
package dk.tallazo.coop.generic.db;

public interface IGSONable {
  // empty
}
