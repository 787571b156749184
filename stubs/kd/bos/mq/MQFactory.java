/* Stand-in for the ERP platform: queues are in-process; a published message is recorded and handed to the consumer
 * that the settings name for the queue (settings.queues.<queue>), when its transaction commits. */
package kd.bos.mq;

import java.util.UUID;

import host.Calls;
import host.Settings;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            public void publish(Object message) {
                Calls.record("mq.publish", "queue", queue, "message", message);
                String consumer = (String) Settings.get("queues", queue);
                if (consumer != null) {
                    // Unlike a broker queue, the consumer runs at once on the publishing thread,
                    // with a fresh id and isResend always false.
                    Settings.instance(consumer, MessageConsumer.class).onMessage(message, UUID.randomUUID().toString(), false,
                        new MessageAcker() {
                            public void ack(String id) {
                            }

                            // A denied message is only recorded and is never delivered again.
                            public void deny(String id) {
                                Calls.record("mq.deny", "queue", queue, "message", message);
                            }

                            public void discard(String id) {
                                Calls.record("mq.discard", "queue", queue, "message", message);
                            }
                        });
                }
            }

            public void publishInDbTranscation(String region, Object message) {
                TX.addCommitListener(new CommitListener() {
                    @Override
                    public void onEnded(boolean rollbacked) {
                        if (!rollbacked) {
                            publish(message);
                        }
                    }
                });
            }

            public void close() {
            }
        };
    }
}
