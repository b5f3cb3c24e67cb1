/*
 * Iterates a channel; hasNext takes the caller's continuation, next takes none.
 */
package app.channels;

import app.coroutines.Continuation;

public interface ChannelIterator {
   Object hasNext(Continuation continuation);

   Object next();
}
