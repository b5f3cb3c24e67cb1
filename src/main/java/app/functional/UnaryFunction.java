package app.functional;

import b1.c_2;

public interface UnaryFunction extends c_2 {
    /**
     * One untyped argument and an untyped result; implementations do their own casting.
     */
    Object invoke(Object p1);
}
