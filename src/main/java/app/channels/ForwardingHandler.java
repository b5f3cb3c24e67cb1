/*
 * Adapts a CancellableWaiter to the Waiter interface by passing each onHandled call, with its
 * segment and count, straight to the wrapped handler.
 */
package app.channels;

import app.core.Segment;
import app.jobs.CancellableWaiter;
import app.jobs.Waiter;

final class ForwardingHandler implements Waiter {
   public final CancellableWaiter handler;

   public ForwardingHandler(CancellableWaiter handler) {
      this.handler = handler;
   }

   @Override
   public void onHandled(Segment context, int numOfHandlers) {
      this.handler.onHandled(context, numOfHandlers);
   }
}
