package com.oracle.cie.common.util.reporting;

import java.io.InputStream;

/**
 * Starts and stops receivers of messages reported by another process.
 */
public class Receiving
{
    public static Receiver addReceiver(ReceiverTypes type, InputStream in, String messageIndicator)
    {
        Receiver receiver = new Receiver(type, in, messageIndicator);
        // The thread runs before the caller adds recipients or a junk stream, so lines read in
        // between are dropped.
        receiver.start();
        return receiver;
    }

    /**
     * The receiver reads what is still available and then ends.
     */
    public static void stop(Receiver receiver)
    {
        receiver.stop();
    }
}
