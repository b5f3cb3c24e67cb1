/*
 * Subtype of kotlin.Function that adds no method, only a named type.
 */
package app.functional;

import kotlin.Function;

public interface FunctionTag extends Function {
}
