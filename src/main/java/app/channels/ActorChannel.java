/*
 * Combines a coroutine scope with a send channel; getChannel returns the channel side.
 */
package app.channels;

import app.jobs.CoroutineScope;

public interface ActorChannel extends CoroutineScope, SendChannel {
   SendChannel getChannel();
}
