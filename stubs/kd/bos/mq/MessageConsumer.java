/* Stand-in for the ERP platform: takes messages from a queue. */
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean isResend, MessageAcker acker);
}
