/*
 * Kotlin function type whose invoke takes two Object arguments and returns an Object.
 */
package app.functional;

import kotlin.Function;

public interface BinaryFunction extends Function {
    Object invoke(Object p1, Object p2);
}
