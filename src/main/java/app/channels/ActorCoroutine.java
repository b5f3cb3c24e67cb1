/*
 * A coroutine that owns a channel. Finishing normally closes the channel with no cause.
 * Cancellation closes it with the cancel cause, and that cause goes to UncaughtExceptions only
 * when close returns false and the cancellation was not already handled.
 */
package app.channels;

import app.coroutines.CoroutineContext;
import app.jobs.UncaughtExceptions;
import app.lang.Unit;

final class ActorCoroutine extends DelegatingChannel implements ActorChannel {
   public ActorCoroutine(CoroutineContext parentContext, Channel channel) {
      super(parentContext, channel, true, true);
   }

   @Override
   protected void onCancelled(Throwable cause, boolean handled) {
      if (!this.getDelegate().close(cause) && !handled) {
         UncaughtExceptions.handle(this.getContext(), cause);
      }

   }

   @Override
   public void onCompleted(Object value) {
      this.handleReceive((Unit) value);
   }

   protected void handleReceive(Unit value) {
      // Mask bit 1 tells closeDefault to drop the cause, so this calls close(null), a normal
      // close.
      SendChannel.SendChannelDefaults.closeDefault(this.getDelegate(), (Throwable)null, 1, (Object)null);
   }

   @Override
   public boolean isActive() {
      return super.isActive();
   }
}
