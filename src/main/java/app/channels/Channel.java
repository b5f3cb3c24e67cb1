/*
 * A channel with both send and receive sides, plus a shared defaults holder whose buffer size is
 * read once from a system property when the class loads.
 */
package app.channels;

import app.core.SystemProps;

public interface Channel extends SendChannel, ReceiveChannel {
   ChannelDefaults defaults = ChannelDefaults.INSTANCE;

   final static class ChannelDefaults {
      static final ChannelDefaults INSTANCE = new ChannelDefaults();
      private final static int defaultBuffer;

      private ChannelDefaults() {
      }

      /**
       * ChannelFactory uses this size when capacity is -2 and the policy is SUSPEND.
       */
      public final int getDefaultBuffer() {
         return this.defaultBuffer;
      }

      static {
         // System property with a default of 64, kept within 1..2147483646
         defaultBuffer = SystemProps.getInt("kotlinx.coroutines.channels.defaultBuffer", 64, 1, 2147483646);
      }
   }
}
