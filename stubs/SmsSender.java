/*
 * Stand-in for the carrier billing service that sends the message purchase's text messages; the
 * service is not rebuilt here. It answers unpaid: no message is sent and send returns -1. Only a
 * test sets paid.
 */
public final class SmsSender {
    static boolean paid = false;

    public SmsSender(GameMIDlet midlet) {
    }

    /**
     * 0 when the message was sent.
     */
    public final int send(byte purchase, byte count) {
        return paid ? 0 : -1;
    }
}
