/*
 * Kotlin function type whose invoke takes one Object argument and returns an Object.
 */
package app.functional;

import kotlin.Function;

public interface UnaryFunction extends Function {
    Object invoke(Object p1);
}
