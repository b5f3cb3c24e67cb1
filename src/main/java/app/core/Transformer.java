/*
 * Abstract base for subclasses that map objects through transform.
 */
package app.core;

public abstract class Transformer {

  @Override
  public String toString() {
    // identityHashCode ignores any hashCode override.
    return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
  }

  public abstract Object transform(Object o);
}
