package app.functional;

import b1.c_2;

/**
 * Declares no methods of its own, so it only tags implementing types.
 */
public interface FunctionMarker extends c_2 {
}
