/*
 * Holds a Waiter, and toString renders it as WaiterEB(<handler>).
 */
package app.channels;

import app.jobs.Waiter;

final class WaiterWrapper
{
   public final Waiter handler;

   public WaiterWrapper(Waiter handler) {
      this.handler = handler;
   }

   @Override
   public String toString() {
      return "WaiterEB(" + this.handler + ')';
   }
}
