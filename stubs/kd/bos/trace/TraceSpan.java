package kd.bos.trace;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public interface TraceSpan extends AutoCloseable {
    void addTag(String key, String value);

    @Override
    void close();
}
