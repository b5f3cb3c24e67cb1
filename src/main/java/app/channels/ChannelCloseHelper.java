/*
 * Cancels a receive channel once its consumer stops. A null cause cancels with null, and a
 * CancellationException is passed through as is. Any other throwable is wrapped in a new
 * CancellationException that carries it as the cause.
 */
package app.channels;

import java.util.concurrent.CancellationException;

import app.jobs.CancellationExceptions;

abstract class ChannelCloseHelper
{

	public static final void closeWithCause(ReceiveChannel channel, Throwable cause){
		CancellationException exception;
		if(cause != null){
			if(cause instanceof CancellationException){
				exception = (CancellationException)cause;
			}else{
				exception = null;
			}

			CancellationException candidate = exception;
			if (candidate == null){
				candidate = CancellationExceptions.create("Channel was consumed, consumer had failed", cause);
			}
			exception = candidate;

		}else{
			exception = null;
		}
		channel.cancel(exception);
	}

}
