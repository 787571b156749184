/* Stand-in for the ERP platform: tells the queue what became of a message. */
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void deny(String messageId);

    void discard(String messageId);
}
