/*
 * Provides a single shared Flow and Step that holds nothing. Iterating it yields the shared empty
 * iterator, and advancing it by any count returns the same instance.
 */
package flow;

import collections.EmptyIterators;

import java.util.Iterator;

final class EmptyFlow implements Flow, Step {
    public static final EmptyFlow INSTANCE;

    private EmptyFlow() {
    }

    @Override
    public Iterator iterator() {
        return EmptyIterators.INSTANCE;
    }

    @Override
    public EmptyFlow advance(int n) {
        return INSTANCE;
    }

    static {
        EmptyFlow emptyFlow = new EmptyFlow();
        INSTANCE = emptyFlow;
    }
}
