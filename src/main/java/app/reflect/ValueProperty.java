/*
 * A Property read with no receiver, through get() as a NullaryFunction.
 */
package app.reflect;

import app.functional.NullaryFunction;

public interface ValueProperty extends Property, NullaryFunction {
   Object get();
}
