package app.functional;

import b1.c_2;

public interface SenaryFunction extends c_2 {
    /**
     * Six untyped arguments, passed by position; implementations do their own casting.
     */
    Object invoke(Object p1, Object p2, Object p3, Object p4, Object p5, Object p6);
}
