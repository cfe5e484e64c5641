package kd.mmc.mrp.framework.runner;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** What the runners of an MRP calculation share. */
public abstract class AbstractMRPRunner {
    /** This machine's address. */
    public static String getIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
