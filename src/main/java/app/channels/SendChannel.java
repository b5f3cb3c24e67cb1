/*
 * The sending side of a channel, with a helper that emulates default arguments for close.
 */
package app.channels;

import app.coroutines.Continuation;
import app.functional.UnaryFunction;

public interface SendChannel {
    Object send(Object element, Continuation continuation);

    Object offer(Object element);

    boolean isClosedForSend();

    void invokeOnClose(UnaryFunction handler);

    boolean close(Throwable cause);

    abstract static class SendChannelDefaults {
        public static boolean closeDefault(SendChannel channel, Throwable cause, int mask, Object marker) {
            // A non-null marker always throws. Otherwise mask bit 1 means the cause was omitted,
            // so close gets null. For example, closeDefault(ch, err, 1, null) calls
            // ch.close(null), while mask 0 passes err.
            if(marker != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: close");
            return channel.close((mask & 1) != 0 ? null : cause);
        }
    }

}
