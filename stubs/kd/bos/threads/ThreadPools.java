package kd.bos.threads;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class ThreadPools {
}
