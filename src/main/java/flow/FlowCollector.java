/*
 * Subclasses supply emit and collectFrom. Collecting a flow hands its iterator to collectFrom and
 * then maps any result that is not the suspension marker to Unit.
 */
package flow;

import base.Unit;
import coroutines.Continuation;
import intrinsics.CoroutineSingletons;

import java.util.Iterator;

public abstract class FlowCollector {
    public final Object collect(Flow flow, final Continuation owner) {
        Object result = this.collectFrom(flow.iterator(), owner);
        // The suspension marker is passed through unchanged
        return result == CoroutineSingletons.suspended() ? result : Unit.INSTANCE;
    }

    public abstract Object emit(Object value, Continuation continuation);

    public abstract Object collectFrom(Iterator iterator, Continuation continuation);
}
