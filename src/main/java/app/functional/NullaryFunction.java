/*
 * Kotlin function type whose invoke takes no arguments and returns an Object.
 */
package app.functional;

import kotlin.Function;

public interface NullaryFunction extends Function {
    Object invoke();
}
