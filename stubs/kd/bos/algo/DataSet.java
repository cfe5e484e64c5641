package kd.bos.algo;

import java.util.Iterator;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    @Override
    default Iterator<Row> iterator() { return this; }

    @Override
    default void close() { }
}
