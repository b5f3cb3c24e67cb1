/*
 * Kotlin function type whose invoke takes three Object arguments and returns an Object.
 */
package app.functional;

import kotlin.Function;

public interface TernaryFunction extends Function {
    Object invoke(Object p1, Object p2, Object p3);
}
