package kd.bos.mq;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean redelivered, MessageAcker acker);
}
