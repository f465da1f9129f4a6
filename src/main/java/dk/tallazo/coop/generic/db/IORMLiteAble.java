/*
 * Empty marker interface with no methods to implement.
 */
package dk.tallazo.coop.generic.db;

public interface IORMLiteAble {
  // empty
}
