package app.functional;

import b1.c_2;

/**
 * Like FunctionMarker, it declares nothing; only the type name tells them apart.
 */
public interface FunctionTag extends c_2 {
}
