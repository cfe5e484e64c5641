package kd.bos.trace;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public interface TraceSpan extends AutoCloseable {
    @Override
    void close();
}
