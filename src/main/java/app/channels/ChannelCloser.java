/*
 * Public entry point that forwards to ChannelCloseHelper.closeWithCause unchanged.
 */
package app.channels;

public abstract class ChannelCloser
{
	public static final void closeChannel(ReceiveChannel channel, Throwable cause){

		ChannelCloseHelper.closeWithCause(channel, cause);
	}
}
