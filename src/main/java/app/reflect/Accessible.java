/*
 * Read side of a property: fetches a value from a given receiver and exposes a Getter.
 */
package app.reflect;

import app.functional.UnaryFunction;

public interface Accessible extends Property, UnaryFunction {
   Object get(Object receiver);

   Object getDelegate(Object receiver);

   Getter getGetter();

   public interface Getter extends Property.Accessor, UnaryFunction {
   }
}
