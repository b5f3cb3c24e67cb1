/*
 * A coroutine that is also a channel: it forwards the plain channel operations to a wrapped
 * delegate and keeps its own job lifecycle. Cancellation links the two. cancel turns a null cause
 * into a JobCancellationException, and closeInternal then cancels the delegate and this coroutine
 * with that same exception. close reaches only the delegate. Subclasses get the wrapped channel
 * through getDelegate, while getChannel returns the wrapper itself.
 */
package app.channels;

import java.util.concurrent.CancellationException;

import app.coroutines.Continuation;
import app.coroutines.CoroutineContext;
import app.coroutines.intrinsics.SuspendIntrinsics;
import app.functional.UnaryFunction;
import app.jobs.AbstractCoroutine;
import app.jobs.JobCancellationException;
import app.jobs.JobSupport;

public abstract class DelegatingChannel extends AbstractCoroutine implements Channel {
   private final Channel delegate;

   public DelegatingChannel(CoroutineContext context, Channel delegate, boolean initParentJob, boolean active) {
      super(context, initParentJob, active);
      this.delegate = delegate;
   }

   @Override
   public ChannelIterator iterator() {
      return this.delegate.iterator();
   }

   @Override
   public Object receive(Continuation continuation) {
      Object result = this.delegate.receive(continuation);
      SuspendIntrinsics.suspendedMarker();
      return result;
   }

   @Override
   public Object offer(Object element) {
      return this.delegate.offer(element);
   }

   @Override
   public boolean isClosedForSend() {
      return this.delegate.isClosedForSend();
   }

   @Override
   public void invokeOnClose(UnaryFunction handler) {
      this.delegate.invokeOnClose(handler);
   }

   @Override
   public void closeInternal(Throwable cause) {
      // One exception object goes to both the delegate and this coroutine, so both see the same
      // cause.
      CancellationException ce = JobSupport.toCancellationExceptionDefault(this, cause, (CancellationException)null, 1, (Object)null);
      this.delegate.cancel(ce);
      this.cancelCoroutine(ce);
   }

   public final Channel getChannel() {
      // Returns the wrapper, not the delegate, so callers keep going through the cancellation
      // logic here.
      return this;
   }

   protected final Channel getDelegate() {
      return this.delegate;
   }

   @Override
   public Object send(Object element, Continuation continuation) {
      return this.delegate.send(element, continuation);
   }

   @Override
   public Object tryReceive() {
      return this.delegate.tryReceive();
   }

   @Override
   public final void cancel(CancellationException cause) {

      Throwable reason = cause;
      // A cancel after cancellation has taken effect returns without touching the delegate.
      if (this.isCancelled())
      {
         return;
      }
      else {
         if (cause == null) {
            // A null cause becomes a JobCancellationException that names this job, so
            // closeInternal always gets a non-null throwable.
            CancellationException exception = new JobCancellationException((String)JobSupport.cancellationExceptionMessage(this), (Throwable)null, this);
            reason = (Throwable)exception;
         }

         this.closeInternal(reason);
      }
   }

   @Override
   public boolean close(Throwable cause) {
      // Unlike cancel, this leaves the coroutine's own job state alone; ActorCoroutine reacts to
      // it in onCancelled and onCompleted instead.
      return this.delegate.close(cause);
   }
}
