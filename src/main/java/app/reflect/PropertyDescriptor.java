/*
 * Adds write access to Accessible through a Setter that is also a BinaryFunction.
 */
package app.reflect;

import app.functional.BinaryFunction;

public interface PropertyDescriptor extends Accessible, Property {
   Setter getSetter();

   public interface Setter extends Invocable, BinaryFunction {
   }
}
