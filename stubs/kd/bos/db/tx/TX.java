package kd.bos.db.tx;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class TX {
    private TX() {
    }

    public static TXHandle notSupported(String name) {
        return new TXHandle();
    }
}
