package kd.bos.db.tx;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
        // the in-memory store has no transaction to end
    }
}
