/*
 * Subtype of kotlin.Function that declares no method of its own.
 */
package app.functional;

import kotlin.Function;

public interface FunctionMarker extends Function {
}
