package app.functional;

import b1.c_2;

/**
 * Zero-argument member of the function family; the result is an unchecked Object.
 */
public interface NullaryFunction extends c_2 {
    Object invoke();
}
