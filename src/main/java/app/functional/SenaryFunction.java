/*
 * Kotlin function type whose invoke takes six Object arguments and returns an Object.
 */
package app.functional;

import kotlin.Function;

public interface SenaryFunction extends Function {
    Object invoke(Object p1, Object p2, Object p3, Object p4, Object p5, Object p6);
}
