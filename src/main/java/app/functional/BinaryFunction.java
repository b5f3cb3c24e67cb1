package app.functional;

import b1.c_2;

public interface BinaryFunction extends c_2 {
    /**
     * Two untyped arguments, passed by position; implementations do their own casting.
     */
    Object invoke(Object p1, Object p2);
}
