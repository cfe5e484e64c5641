package kd.bos.trace;

import org.apache.log4j.Logger;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class Tracer {
    private static final Logger LOG = Logger.getLogger(Tracer.class);

    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        long start = System.currentTimeMillis();
        return new TraceSpan() {
            @Override
            public void addTag(String key, String value) {
                LOG.debug(type + "/" + name + " " + key + "=" + value);
            }

            @Override
            public void close() {
                LOG.debug(type + "/" + name + " took " + (System.currentTimeMillis() - start) + " ms");
            }
        };
    }
}
