/*
 * The receiving side of a channel; cancel may be given null, as ChannelCloseHelper does when the
 * consumer had no failure.
 */
package app.channels;

import java.util.concurrent.CancellationException;

import app.coroutines.Continuation;

public interface ReceiveChannel {
    Object receive(Continuation continuation);

    ChannelIterator iterator();

    Object tryReceive();

    void cancel(CancellationException cause);
}
