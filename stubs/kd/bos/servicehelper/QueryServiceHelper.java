package kd.bos.servicehelper;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class QueryServiceHelper {
}
