package kd.bos.mq;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public interface MessageAcker {
    void ack(String messageId);
}
