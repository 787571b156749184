/* Stand-in for the ERP platform: puts messages on a queue. */
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void publishInDbTranscation(String region, Object message);

    void close();
}
