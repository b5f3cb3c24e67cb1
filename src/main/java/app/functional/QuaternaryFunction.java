/*
 * Kotlin function type whose invoke takes four Object arguments and returns an Object.
 */
package app.functional;

import kotlin.Function;

public interface QuaternaryFunction extends Function {
    Object invoke(Object p1, Object p2, Object p3, Object p4);
}
