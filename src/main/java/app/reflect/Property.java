/*
 * Queries the lateinit and const flags; Accessor joins a property accessor with FunctionModifiers.
 */
package app.reflect;

public interface Property extends Annotated {
   boolean isLateinit();

   boolean isConst();

   public interface Accessor extends FunctionModifiers {
   }
}
