package app.functional;

import b1.c_2;

public interface QuaternaryFunction extends c_2 {
    /**
     * Four untyped arguments, passed by position; implementations do their own casting.
     */
    Object invoke(Object p1, Object p2, Object p3, Object p4);
}
