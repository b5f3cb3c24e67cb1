package app.functional;

import b1.c_2;

public interface TernaryFunction extends c_2 {
    /**
     * Three untyped arguments, passed by position; implementations do their own casting.
     */
    Object invoke(Object p1, Object p2, Object p3);
}
