/*
 * An Element that is also Typed and exposes a name.
 */
package app.reflect;

public interface Named extends Element, Typed {
   String getName();
}
