/*
 * Picks a channel implementation from a capacity code and an overflow policy. SUSPEND mostly
 * yields BufferedChannel and other policies yield ConflatedBufferedChannel. The codes -2, -1, 0
 * and Integer.MAX_VALUE have their own rules. createChannelDefault fills omitted arguments from a
 * bitmask before delegating.
 */
package app.channels;

import app.functional.UnaryFunction;

public abstract class ChannelFactory
{

	public static final Channel createChannel(int capacity, BufferOverflow onBufferOverflow, UnaryFunction onUndeliveredElement)
	{
		Channel channel;
		switch (capacity) {
			// With SUSPEND, -2 uses Channel.defaults.getDefaultBuffer() as the capacity, which is
			// 64 unless the property is set. Any other policy gets a one-slot
			// ConflatedBufferedChannel with that policy.
			case -2:
				if (onBufferOverflow == BufferOverflow.SUSPEND) {
					int r = Channel.defaults.getDefaultBuffer();
					channel = (Channel)(new BufferedChannel(r, onUndeliveredElement));
				} else {
					channel = (Channel)(new ConflatedBufferedChannel(1, onBufferOverflow, onUndeliveredElement));
				}
				break;
			case -1:
				// -1 accepts only SUSPEND and then builds a one-slot channel that drops the oldest
				// element. For example, createChannel(-1, DROP_OLDEST, null) throws
				// IllegalArgumentException.
				if (onBufferOverflow != BufferOverflow.SUSPEND) {
					String message = "CONFLATED capacity cannot be used with non-default onBufferOverflow".toString();
					throw new IllegalArgumentException(message);
				}

				channel = (Channel)(new ConflatedBufferedChannel(1, BufferOverflow.DROP_OLDEST, onUndeliveredElement));
				break;
			case 0:
				// 0 with SUSPEND gives an unbuffered BufferedChannel, while any other policy gives
				// a one-slot ConflatedBufferedChannel.
				if (onBufferOverflow == BufferOverflow.SUSPEND) {
					channel = (Channel)(new BufferedChannel(0, onUndeliveredElement));
				} else {
					channel = (Channel)(new ConflatedBufferedChannel(1, onBufferOverflow, onUndeliveredElement));
				}
				break;
			default:
				// Integer.MAX_VALUE ignores the policy and always gives a BufferedChannel. Any
				// other value is passed on unchanged, including values below -2. For example, (5,
				// SUSPEND) gives a 5-slot BufferedChannel and (5, DROP_OLDEST) a 5-slot
				// ConflatedBufferedChannel.
				if (capacity == Integer.MAX_VALUE) {
					channel = (Channel)(new BufferedChannel(Integer.MAX_VALUE, onUndeliveredElement));
				} else {
					if (onBufferOverflow == BufferOverflow.SUSPEND) {
						channel = (Channel)(new BufferedChannel(capacity, onUndeliveredElement));
					} else {
						channel = (Channel)(new ConflatedBufferedChannel(capacity, onBufferOverflow, onUndeliveredElement));
					}
				}
		}

		return channel;
	}

	// Applies the default for each argument whose bit is set in mask
	public static Channel createChannelDefault(int capacity, BufferOverflow onBufferOverflow, UnaryFunction onUndeliveredElement, int mask, Object marker) {
		// Bit 1 defaults capacity to 0, bit 2 the policy to SUSPEND, and bit 4 the handler to
		// null. For example, mask 7 gives createChannel(0, SUSPEND, null). marker is not read.
		if ((mask & 1) != 0) {
			capacity = 0;
		}

		if ((mask & 2) != 0) {
			onBufferOverflow = BufferOverflow.SUSPEND;
		}

		if ((mask & 4) != 0) {
			onUndeliveredElement = null;
		}

		return createChannel(capacity, onBufferOverflow, onUndeliveredElement);
	}
}
